/*
 * Dialog button handler that closes the photo viewer whichever button it is attached to.
 */
package com.huawei.hotalk.ui.chat;

import android.content.DialogInterface;

final class PhotoExitDialogListener implements DialogInterface.OnClickListener {

    private PhotoView photoView;
    
    PhotoExitDialogListener(PhotoView photoView) {
        this.photoView = photoView;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        photoView.finish();
    }
}
