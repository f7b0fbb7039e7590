// Stand-in for com.sydedex.mapapi.Segment (an internal of the bundled map SDK that the tree
// lacks): the common base of a route's legs, BusSegment and DriveWalkSegment.
package com.sydedex.mapapi;

public abstract class Segment
{
}
