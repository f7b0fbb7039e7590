// Stand-in for an internal of the bundled map SDK that the tree lacks: converts between degrees
// and microdegrees (E6), rounding to the nearest microdegree.
package com.sydedex.mapapi;

final class CoordConverter
{

    static double toDegrees(int i)
    {
        return (double)i / 1000000D;
    }

    static int toE6(double d)
    {
        return (int)Math.round(d * 1000000D);
    }
}
