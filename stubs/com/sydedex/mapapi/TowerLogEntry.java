// Stand-in for an internal of the bundled map SDK that the tree lacks: one entry of GlobalStore's
// log, with the index of the cell tower current when it was made.
package com.sydedex.mapapi;

final class TowerLogEntry
{

    int towerIndex;
    String info;
    int type;
    long startTime;
    int duration;
}
