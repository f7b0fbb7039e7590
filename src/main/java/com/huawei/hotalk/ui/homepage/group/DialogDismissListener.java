/*
 * Dialog button listener for the delete screen whose onClick runs no code, so a click has only the
 * effect the dialog itself applies.
 */
package com.huawei.hotalk.ui.homepage.group;

import android.content.DialogInterface;

final class DialogDismissListener implements android.content.DialogInterface.OnClickListener
{

	private GroupListDeleteActivity activity;

    DialogDismissListener( GroupListDeleteActivity activity )
    {
        this.activity = activity;
    }

    public final void onClick( DialogInterface dialog,int which )
    {

    }
}
