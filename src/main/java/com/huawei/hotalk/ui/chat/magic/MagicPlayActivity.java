/*
 * Shows the magic logo in a GifView sized to fit the screen. The fit keeps the logo's aspect ratio
 * and never enlarges it. Screen size is stored into MagicMainActivity's static fields and read
 * back for the fit, and the logo drawable is loaded only for its intrinsic size.
 */
package com.huawei.hotalk.ui.chat.magic;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.solnora.R;
import com.huawei.hotalk.logic.magic.gif.DecodeMode;
import com.huawei.hotalk.logic.magic.gif.GifView;

public class MagicPlayActivity extends Activity implements 
    View.OnClickListener, View.OnTouchListener {

    /**
     * Holds the last computed fit; being static, it is shared by every instance and recomputed on
     * each onCreate.
     */
    private static float imageWidth = 0;
    private static float imageHeight = 0;

    private GifView gifView = null;
    private WebView webView = null;
    private LinearLayout container = null;
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = new DisplayMetrics();
        metrics = getResources().getDisplayMetrics();
        MagicMainActivity.screenWidth = metrics.widthPixels;
        MagicMainActivity.screenHeight = metrics.heightPixels;
        setContentView(R.layout.magic_play_layout);
       
        container = (LinearLayout) findViewById(R.id.play_layout);
        gifView = new GifView(this);
        Drawable magic = getResources().getDrawable(R.drawable.magic_logo);
        gifView.showLogo();
        gifView.setDecodeMode(DecodeMode.WAIT_FINISH);
        gifView.setOnClickListener(this);
        gifView.setBackgroundColor(Color.GRAY);
        gifView.getBackground().setAlpha(0);
        gifView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.FILL_PARENT));       
        //-------------get image's width and height----------------
        if (magic.getIntrinsicWidth() > MagicMainActivity.screenWidth
            || magic.getIntrinsicHeight() > MagicMainActivity.screenHeight) {
            float picWidth = magic.getIntrinsicWidth();
            float picHeight = magic.getIntrinsicHeight();
            // When one side is too large, that side is clamped to the screen and the other is
            // scaled by the same factor; on a 480 x 800 screen a 600 x 400 logo becomes 480 x 320.
            if (picWidth > MagicMainActivity.screenWidth
                && picHeight <= MagicMainActivity.screenHeight) {
                imageWidth = MagicMainActivity.screenWidth;
                imageHeight = MagicMainActivity.screenWidth * picHeight / picWidth;
            } else if (picWidth <= MagicMainActivity.screenWidth
                && picHeight > MagicMainActivity.screenHeight) {
                imageWidth = MagicMainActivity.screenHeight * picWidth / picHeight;
                imageHeight = MagicMainActivity.screenHeight;
            } else {
                // When both sides are too large, the side with the larger overflow ratio is
                // clamped; a 1200 x 1000 logo on 480 x 800 has ratios 2.5 and 1.25, so it becomes
                // 480 x 400.
                if ((picWidth / MagicMainActivity.screenWidth)
                    > (picHeight / MagicMainActivity.screenHeight)) {
                    imageWidth = MagicMainActivity.screenWidth;
                    imageHeight = MagicMainActivity.screenWidth * picHeight / picWidth;
                } else {
                    imageWidth = MagicMainActivity.screenHeight * picWidth / picHeight;
                    imageHeight = MagicMainActivity.screenHeight;
                }               
            }
        } else {
            imageWidth = magic.getIntrinsicWidth();
            imageHeight = magic.getIntrinsicHeight();
        }

        // Fractional sizes are truncated to whole pixels here.
        gifView.setFrameSize((int) imageWidth, (int) imageHeight, 1);
        gifView.setVisibility(View.VISIBLE);
        container.addView(gifView);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
       
        // Returning false leaves touches unconsumed.
        return false;
    }

    @Override
    public void onClick(View view) {
       
    }
}
