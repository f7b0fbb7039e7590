// Stand-in for an internal of the bundled map SDK that the tree lacks: the pixel centre of the
// world at one zoom level, as GeoPoint's table gives it (half the world's width and height).
package com.sydedex.mapapi;

final class TileSize
{

    TileSize(int i, int j)
    {
        centerX = i;
        centerY = j;
    }

    final int centerX;
    final int centerY;
}
