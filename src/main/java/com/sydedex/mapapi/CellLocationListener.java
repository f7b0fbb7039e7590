/*
 * Receives cell-location changes from the telephony service, wraps each one in a CellTowerInfo,
 * and appends it to the shared GlobalStore tower list; when logging is off, only the newest tower
 * is kept.
 */
package com.sydedex.mapapi;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

final class CellLocationListener extends PhoneStateListener
{

    CellLocationListener(GlobalStore globalstore)
    {
        owner = globalstore;
    }

    @Override
    public final void onCellLocationChanged(CellLocation celllocation)
    {
        CellTowerInfo celltowerinfo = new CellTowerInfo(owner.telephonyManager, celllocation);
        boolean logEnabled = owner.logEnabled;
        // With logging on, the list keeps growing so that log entries can refer to towers by
        // index, and GlobalStore.getLogParam trims it later.
        if(!logEnabled)
        {
            owner.curTowers.clear();
        }
        owner.curTowers.add(celltowerinfo);
    }

    private GlobalStore owner;
}
