/*
 * Shows the parts of one multimedia message as a vertical list under a subject line. onCreate
 * reads the message id and subject from the intent, sizes and tiles the title bar, and adds the
 * subject row and a divider. It then calls loadSlides and showSlides in that order. loadSlides
 * moves parts from MmsHelper into slides, and showSlides turns each part of type 0 to 3 into a
 * text, image, audio or video view, with a divider between consecutive ones. onDestroy empties the
 * list view and slides.
 */
package com.huawei.hotalk.ui.mms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.mms.MmsHelper;
import com.huawei.hotalk.logic.model.ImageRef;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.util.MediaUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class SlideShowActivity extends SolnoraActivity {
    private LinearLayout slideList = null;
    private RelativeLayout titleBar = null;
    private int slideShowMid = -1;
    private String subject = null;
    private ArrayList slides = new ArrayList();
    
    private void loadSlides() {
        // -1 means the intent carried no slide_show_mid, so nothing is loaded and showSlides
        // returns at once.
        if (slideShowMid != -1) {
            MmsHelper.init(getApplicationContext());
            Iterator it = MmsHelper.getParts(slideShowMid).iterator();
            while (it.hasNext()) {
                ImageRef slide = (ImageRef)it.next();
                // Parts of type 4 stay in the collection returned by getParts. Every other part
                // moves into slides and is removed from that collection through the iterator.
                if (slide.type != 4) {
                    slides.add(slide);
                    it.remove();
                }
            }
        }
    }
    
    private void addDivider(LinearLayout layout) {
        // With a null root, the root layout parameters in the divider's XML are not applied, and
        // LinearLayout.addView gives the divider default ones.
        layout.addView(LayoutInflater.from(this).inflate(R.layout.slide_show_line, null, false));
    }

    private void showSlides() {
        if (slides == null || slides.isEmpty()) {
            return;
        }
        for (int i = 0; i < slides.size(); i++) {
            ImageRef slide = (ImageRef)slides.get(i);
            // Types 4 and up get no view here.
            if (slide.type >= 4) {
                continue;
            }
            View item = null;
            Uri uri = null;
            switch (slide.type) {
                // For text parts, the path field holds the text to show.
                case 0:
                    item = LayoutInflater.from(this).inflate(R.layout.slide_text, null, false);
                    TextView slideText = (TextView) item.findViewById(R.id.slide_text_show);
                    slideText.setText(slide.path);
                    break;
                case 1: {
                    uri = slide.uri;
                    item = LayoutInflater.from(this).inflate(R.layout.slide_image, null, false);
                    ImageView slidePicture = (ImageView)item.findViewById(R.id.slide_picture_show);
                    // An image part without a URI gets an empty picture and no click handler.
                    if (uri != null) {
                        slidePicture.setImageURI(uri);
                        slidePicture.setOnClickListener(new ImageClickListener(this, uri));
                    }
                    break;
                }
                case 2: {
                    item = LayoutInflater.from(this).inflate(R.layout.slide_audio,
                            null, false);
                    ImageView slideAudioIcon = (ImageView) item
                            .findViewById(R.id.slide_audio_icon);
                    uri = slide.uri;
                    slideAudioIcon
                            .setOnClickListener(new AudioClickListener(this, uri));
                    TextView audioTime = (TextView) item
                            .findViewById(R.id.slide_audio_time);
                    audioTime.setText(MediaUtil.getMediaDuration(this, uri));
                    break;
                }
                case 3: {
                    item = LayoutInflater.from(this).inflate(R.layout.slide_video,
                            null, false);
                    ImageView slideVideoIcon = (ImageView) item
                            .findViewById(R.id.slide_video_icon);
                    ImageView slideVideoDownloaded = (ImageView) item
                            .findViewById(R.id.slide_video_downloaded);
                    uri = slide.uri;
                    // Below API level 10 no frame is fetched, so the icon and the downloaded
                    // marker keep the layout's defaults.
                    if (Build.VERSION.SDK_INT >= 10) {
                        Bitmap videoIcon = MediaUtil.getVideoFrame(this, uri);
                        if (videoIcon != null) {
                            slideVideoIcon.setImageBitmap(videoIcon);
                            slideVideoDownloaded.setVisibility(View.VISIBLE);
                        } else {
                            slideVideoDownloaded.setVisibility(View.GONE);
                        }
                    }
                    slideVideoIcon
                            .setOnClickListener(new VideoClickListener(this, uri));
                    TextView videoTime = (TextView) item
                            .findViewById(R.id.slide_video_time);
                    videoTime.setText(MediaUtil.getMediaDuration(this, uri));
                    break;
                }
            }
            slideList.addView(item);
            // A divider follows every slide but the last: with 3 slides, dividers come after
            // indices 0 and 1.
            if (i != slides.size() - 1) {
                addDivider(slideList);
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slide_show);
        com.android.mms.model.MmsModels.init(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            slideShowMid = extras.getInt("slide_show_mid", -1);
            // Missing extras leave subject null, and the concatenation below then shows the four
            // letters null after the prefix.
            subject = extras.getString("slide_show_subject");
        }
        slideList = (LinearLayout) findViewById(R.id.slide_list);
        TextView titleText = (TextView)findViewById(R.id.title_text);
        titleText.setText(R.string.chat_edit_mms);
        // 调整顶部区域布局
        titleBar = (RelativeLayout)findViewById(R.id.include1);
        // Bar height scales with density divided by 1.5. A density of 3.0 gives a factor of 2.0
        // and 130 pixels; a density of 2.0 gives 65 × 1.333 = 86.67, truncated to 86.
        double offSettingsHeight = GlobalState.density / 1.5;
        ViewGroup.LayoutParams lly = titleBar.getLayoutParams();
        lly.height = (int)(65 * offSettingsHeight);
        titleBar.setLayoutParams(lly);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                R.drawable.bg_bar_top);
        BitmapDrawable bbmp = new BitmapDrawable(bmp);
        // Repeat tiling fills the bar at any size instead of stretching the bitmap.
        bbmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        bbmp.setDither(true);
        titleBar.setBackgroundDrawable(bbmp);
        View inflatedView = LayoutInflater.from(this).inflate(R.layout.slide_text, null, false);
        TextView slideSubject = (TextView) inflatedView.findViewById(R.id.slide_text_show);
        // setTextSize with one argument uses scaled pixels, so this is 15 sp.
        slideSubject.setTextSize(15);
        String subjectValue = "主题：" + subject;
        SpannableString spannableString = new SpannableString(subjectValue);
        // The bold span covers the three-character prefix 主题：, indices 0 to 3. The color span runs
        // from 3 to the end, for example to 5 when the subject is Hi.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#333333"));
        spannableString.setSpan(span, 3, subjectValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        slideSubject.setText(spannableString);
        slideList.addView(inflatedView);
        addDivider(slideList);
        // loadSlides must fill slides before showSlides reads it. Both run after the subject row,
        // so the slides appear below it.
        loadSlides();
        showSlides();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Fields are nulled after clearing, so no method that touches slideList or slides may run
        // once the activity is destroyed.
        slideList.removeAllViews();
        slideList = null;
        slides.clear();
        slides = null;
    }
}
