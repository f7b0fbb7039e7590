/*
 * Converts a map position between integer latitude/longitude, which CoordConverter turns into
 * degrees, and spherical Mercator pixel coordinates in the finest table level, a world 2^25 pixels
 * wide. Whichever form a constructor receives, setCoordinates derives the other form, and
 * updateTileCoords projects lat/lon to x and y, so the two forms stay consistent. xAtZoom and
 * yAtZoom scale those pixels down by bit shifts, copy clones a point without recomputing, and
 * equality and hashing use only the pixel pair.
 */
package com.sydedex.mapapi;

public class GeoPoint
{

    /**
     * Takes pixel coordinates with y first, matching the way ZoomPathAnimator builds its points.
     */
    GeoPoint(int pixelY, int pixelX)
    {
        setCoordinates(pixelY, pixelX, true);
    }

    /**
     * Takes latitude and then longitude; the byte argument is never read and only separates this
     * signature from the pixel constructor.
     */
    public GeoPoint(int latE6, int lonE6, byte byte0)
    {
        setCoordinates(latE6, lonE6, false);
    }

    /**
     * Stores all four values as given and skips the projection; within this class only copy calls
     * it.
     */
    private GeoPoint(int pixelY, int pixelX, int latE6, int lonE6)
    {
        y = pixelY;
        x = pixelX;
        latitudeE6 = latE6;
        longitudeE6 = lonE6;
    }

    // Projects latitude/longitude to Mercator pixel coordinates at the deepest zoom level.
    private void updateTileCoords()
    {
        // sin(latitude) is clamped to [-0.999, 0.999] so the log term stays finite near the poles.
        double d = 0.99899999999999999D;
        double d1 = -0.99899999999999999D;
        // Index 17 is the finest level in the tables below.
        int i = 17;
        double d2 = CoordConverter.toDegrees(longitudeE6);
        double d3 = CoordConverter.toDegrees(latitudeE6);
        // Longitude maps linearly: 0 degrees lands on centerX 16777216, and 180 degrees lands on
        // 16777216 + 93206.7556 * 180 = 33554432, the right edge.
        int j = GeoPoint.tileSizes[i].centerX;
        x = (int)Math.round(PixelsPerLonDegree[i] * d2 + (double)j);
        double d4 = Math.sin(0.017453292519943295D * d3);
        if(!(d4 < -0.999D))
            d1 = d4;
        if(d1 > 0.999D)
            d1 = d;
        int k = GeoPoint.tileSizes[i].centerY;
        // Mercator y = centerY - R/2 * ln((1+s)/(1-s)), where R is PixelsPerLatRadian; latitude 0
        // gives s = 0 and y = centerY, and y grows southward.
        y = (int)Math.round(0.5D * (-PixelsPerLatRadian[i] * Math.log((1.0D + d1) / (1.0D - d1))) + (double)k);
    }

    private void setCoordinates(int i, int j, boolean isPixel)
    {
        if(!isPixel)
        {
            latitudeE6 = i;
            longitudeE6 = j;
            updateTileCoords();
        } else
        {
            y = i;
            x = j;
            int k = tileSizes[17].centerX;
            double d = ((double)x - (double)k) / PixelsPerLonDegree[17];
            int l = tileSizes[17].centerY;
            // Inverse Mercator: lat = 2 * atan(exp((y - centerY) / -R)) - pi/2, in degrees; y =
            // centerY gives 2 * atan(1) - pi/2 = 0.
            double d1 = 57.295779513082323D * (2D * Math.atan(Math.exp((double)(y - l) / -PixelsPerLatRadian[17])) - 1.5707963267948966D);
            longitudeE6 = CoordConverter.toE6(d);
            latitudeE6 = CoordConverter.toE6(d1);
            // x and y are recomputed from the converted lat/lon instead of being kept as passed,
            // so both forms agree with the forward projection.
            updateTileCoords();
        }
    }

    /**
     * Shifts by 18 - zoom, so each lower level halves the value. Meaningful for zoom up to 18.
     */
    final int yAtZoom(int zoom)
    {
        return y >> 18 - zoom;
    }

    final int getY()
    {
        return y;
    }

    /**
     * At zoom 18, x is returned unchanged, and each lower level halves it; for example, x = 1000
     * at zoom 16 gives 250.
     */
    final int xAtZoom(int zoom)
    {
        return x >> 18 - zoom;
    }

    final int getX()
    {
        return x;
    }

    /**
     * Returns an equal point without running the projection again.
     */
    final GeoPoint copy()
    {
        return new GeoPoint(y, x, latitudeE6, longitudeE6);
    }

    /**
     * Prints degrees, unlike toString, which prints the raw integer values.
     */
    final String formatLatLon()
    {
        double d = CoordConverter.toDegrees(latitudeE6);
        double d1 = CoordConverter.toDegrees(longitudeE6);
        return (new StringBuilder()).append(d).append(",").append(d1).toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Only pixel x and y are compared, and the classes must match exactly, so a subclass
        // instance never equals a plain GeoPoint.
        if(obj != null)
        {
            if(obj.getClass() != getClass())
                return false;
            GeoPoint geopoint = (GeoPoint)obj;
            int i = y;
            int j = geopoint.y;
            if(i != j)
                return false;
            int k = x;
            int l = geopoint.x;
            if(k != l)
                return false;
        } else
        {
            return false;
        }
        return true;
    }

    public int getLatitudeE6()
    {
        return latitudeE6;
    }

    public int getLongitudeE6()
    {
        return longitudeE6;
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, so equal points hash alike; for example, y = 2 and x
        // = 3 give 14 + 33 = 47.
        return 7 * y + 11 * x;
    }

    @Override
    public String toString()
    {
        return (new StringBuilder()).append(latitudeE6).append(",").append(longitudeE6).toString();
    }

    static 
    {
        // Level i has its center at 128 * 2^i on both axes, which is half of a square world 256 *
        // 2^i pixels wide.
        tileSizes = (new TileSize[] {
            new TileSize(128, 128), new TileSize(256, 256), new TileSize(512, 512), new TileSize(1024, 1024), new TileSize(2048, 2048), new TileSize(4096, 4096), new TileSize(8192, 8192), new TileSize(16384, 16384), new TileSize(32768, 32768), new TileSize(65536, 65536), 
            new TileSize(0x20000, 0x20000), new TileSize(0x40000, 0x40000), new TileSize(0x80000, 0x80000), new TileSize(0x100000, 0x100000), new TileSize(0x200000, 0x200000), new TileSize(0x400000, 0x400000), new TileSize(0x800000, 0x800000), new TileSize(0x1000000, 0x1000000)
        });
    }

    /**
     * Pixel coordinates in the level-17 world, running from 0 to 2^25.
     */
    private int y;
    private int x;
    private int latitudeE6;
    private int longitudeE6;
    /**
     * Each entry is 256 * 2^i / 360, the world width per degree of longitude at level i.
     */
    private static double PixelsPerLonDegree[] = {
        0.7111111111111111D, 1.4222222222222223D, 2.8444444444444446D, 5.688888888888889D, 11.377777777777778D, 22.755555555555556D, 45.51111111111111D, 91.02222222222223D, 182.04444444444445D, 364.0888888888889D, 
        728.1777777777778D, 1456.3555555555556D, 2912.711111111111D, 5825.422222222222D, 11650.844444444445D, 23301.68888888889D, 46603.37777777778D, 93206.75555555556D
    };
    /**
     * Each entry is 256 * 2^i / (2 * pi), the Mercator scale per radian at level i.
     */
    private static double PixelsPerLatRadian[] = {
        40.74366543152521D, 81.48733086305042D, 162.97466172610083D, 325.94932345220167D, 651.8986469044033D, 1303.7972938088067D, 2607.5945876176133D, 5215.189175235227D, 10430.378350470453D, 20860.756700940907D, 
        41721.51340188181D, 83443.02680376363D, 166886.05360752725D, 333772.1072150545D, 667544.214430109D, 1.335088428860218E06D, 2.670176857720436E06D, 5.340353715440872E06D
    };
    static final TileSize tileSizes[];

}
