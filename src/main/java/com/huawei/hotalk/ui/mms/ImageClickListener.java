/*
 * Opens a tapped slide image full screen. It calls FullScreenBlurring.blur with 8 on the slide
 * activity, clears PhotoView.photoSource, then starts PhotoView with the URI string under the
 * image_uri extra.
 */
package com.huawei.hotalk.ui.mms;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.solnora.R;
import com.huawei.hotalk.imageproc.FullScreenBlurring;
import com.huawei.hotalk.ui.chat.PhotoView;

final class ImageClickListener implements View.OnClickListener {
    private SlideShowActivity activity;
    private final Uri uri;
    
    ImageClickListener(SlideShowActivity slideShowActivity, Uri uri) {
        activity = slideShowActivity;
        this.uri = uri;
    }

    @Override
    public final void onClick(View paramView) {
        FullScreenBlurring.blur(activity, 8);
        PhotoView.photoSource = null;
        Intent intent = new Intent();
        intent.setClass(activity, PhotoView.class);
        Bundle data = new Bundle();
        data.putString("image_uri", uri.toString());
        intent.putExtras(data);
        activity.startActivity(intent);
        // Called right after startActivity so the fade animations apply to this transition.
        activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
}
