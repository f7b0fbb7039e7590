/*
 * Holds one bus leg of a route: the line name, the first and last station names, the stop points
 * passed, and the station names in riding order.
 */
package com.sydedex.mapapi;

public class BusSegment extends Segment
{

    public String getFirstStationName()
    {
        return firstStationName;
    }

    public String getLastStationName()
    {
        return lastStationName;
    }

    public String getLineName()
    {
        return lineName;
    }

    /**
     * The boarding and alighting names come from the two ends of stationNames, so that array must
     * hold at least one entry.
     */
    public String getOffStationName()
    {
        return stationNames[stationNames.length - 1];
    }

    public String getOnStationName()
    {
        return stationNames[0];
    }

    public int getStopNumber()
    {
        return stopPoints.length;
    }

    protected String firstStationName;
    protected String lastStationName;
    protected String lineName;
    protected GeoPoint stopPoints[];
    protected String stationNames[];
}
