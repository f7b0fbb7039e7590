package com.huawei.hotalk.ui.mms;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Plays a slide's audio part in the system player.
 */
final class AudioClickListener implements View.OnClickListener {
    private SlideShowActivity activity;
    private final Uri uri;

    AudioClickListener(SlideShowActivity slideShowActivity, Uri uri) {
        activity = slideShowActivity;
        this.uri = uri;
    }

    @Override
    public final void onClick(View v) {
        if (uri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "audio/*");
        // Lets the receiving app read the uri, which it might otherwise have no permission to
        // open.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
