// Stand-in for an internal of the bundled map SDK that the tree lacks: the cell a device is in,
// as CellLocationListener records it. The no-argument form is GlobalStore's placeholder for "no
// tower known".
package com.sydedex.mapapi;

import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

final class CellTowerInfo
{

    CellTowerInfo()
    {
        networkOperator = "";
        cellLocation = null;
    }

    CellTowerInfo(TelephonyManager telephonymanager, CellLocation celllocation)
    {
        networkOperator = telephonymanager.getNetworkOperator();
        cellLocation = celllocation;
    }

    final String networkOperator;
    final CellLocation cellLocation;
}
