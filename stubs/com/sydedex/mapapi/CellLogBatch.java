// Stand-in for an internal of the bundled map SDK that the tree lacks: log entries taken from
// GlobalStore together with the cell towers they refer to.
package com.sydedex.mapapi;

import java.util.LinkedList;

final class CellLogBatch
{

    CellLogBatch(LinkedList linkedlist, LinkedList linkedlist1)
    {
        towers = linkedlist;
        entries = linkedlist1;
    }

    final LinkedList towers;
    final LinkedList entries;
}
