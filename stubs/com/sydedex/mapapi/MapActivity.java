// Stand-in for com.sydedex.mapapi.MapActivity (part of the bundled map SDK that the tree lacks):
// a plain Activity that hosts a stand-in MapView.
package com.sydedex.mapapi;

import android.app.Activity;

public class MapActivity extends Activity
{
}
