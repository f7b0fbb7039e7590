package com.huawei.hotalk.ui.chat;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Dialog key listener that consumes only the search key; every other key gets the dialog's default
 * handling.
 */
final class SearchKeyListener implements DialogInterface.OnKeyListener {
    private VideoActivity activity;

    SearchKeyListener(VideoActivity videoActivity) {
        this.activity = videoActivity;
    }

    // Consumes the search key so it does not close the dialog.
    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }
}
