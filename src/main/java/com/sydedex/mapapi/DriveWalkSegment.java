/*
 * Describes a driving or walking leg of a route by its numeric action code, its text description
 * and its road name.
 */
package com.sydedex.mapapi;

public class DriveWalkSegment extends Segment
{

    protected int actionCode;
    protected String actionDescription;
    protected String roadName;

    public int getActionCode()
    {
        return actionCode;
    }

    public String getActionDescription()
    {
        return actionDescription;
    }

    public String getRoadName()
    {
        return roadName;
    }
}
