/*
 * Shows a web page of magic effects, downloads a chosen effect file with progress reporting, and
 * previews it in an animated GIF view with a send button. Threads meet through one Handler.
 * MagicMessageHandler's message 1 assigns the preview and progress views and starts
 * MagicDownloadThread, whose downloadMagic posts 0 before reading, 2 after each chunk and 3 at the
 * end; message 3 calls showMagicPreview. The playing flag ties the preview, the send button and
 * back handling together: showMagicPreview sets it and hidePreview clears it. A tap on the preview
 * plays a shrink animation whose listener calls hidePreview.
 */
package com.huawei.hotalk.ui.chat.magic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.logic.magic.gif.DecodeMode;
import com.huawei.hotalk.logic.magic.gif.GifView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class MagicMainActivity extends Activity implements 
    View.OnClickListener, View.OnTouchListener {

    /**
     * Written in onCreate here and also by MagicPlayActivity, which reads them back to fit its
     * image to the screen.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    
    /**
     * Used only to scale the title bar height against a density of 1.5.
     */
    private static float density = 0;   
    /**
     * True while a preview is shown; it enables the send button and makes back close the preview
     * instead of leaving.
     */
    private boolean playing = false;
    /**
     * Set by the first back press that finds no preview open; the next back press then leaves.
     */
    private boolean exitPending = false;
    private WebView mainWebView = null;
    private WebView  previewWebView = null;
    private GifView previewGifView = null;
    private TextView backButton = null;
    private TextView sendButton = null;  
    private Animation scaleAnimation = null;
    FrameLayout loadingLayout = null;
    private ImageView loadingImage = null;
    /**
     * Assigned by MagicMessageHandler on message 1; playPreviewAnimation(0) needs it already set.
     */
    FrameLayout previewBackground = null;
    AnimationDrawable loadingAnimation = null;
    /**
     * Also assigned on message 1, before the download thread starts, because messages 0 and 2 from
     * downloadMagic write to the bar and the percent text.
     */
    ProgressBar downloadProgressBar = null;
    TextView percentText = null;
    /**
     * Content length from the server; downloadMagic throws before posting any progress when this
     * is not above 0, so the percent division never sees zero.
     */
    int fileSize = 0;
    int downloadedBytes = 0;   
    /**
     * Holds the remote URL before a download and the saved file name after downloadMagic, and
     * showMagicPreview overwrites it with an asset name.
     */
    String magicUrl = null;
    /**
     * Created while the activity is constructed on the main thread, so messages posted from the
     * download thread are handled on the UI thread.
     */
    private Handler handler = new MagicMessageHandler(this);
  
    /**
     * the method to play the animation effect of preview window
     * @param playType
     */
    private void playPreviewAnimation(int playType) {
        Log.d("MagicMainActivity", "play_type" + playType);
        // Type 0 builds a grow-from-center animation, which showMagicPreview attaches to the GIF
        // view. Type 1 shrinks the GIF view to its center and starts at once, and
        // PlayAnimationListener calls hidePreview when it ends.
        switch (playType) {
        case 0:
            previewBackground.setVisibility(View.GONE);
            // Pivots of 0.5 relative to the view make the scale run around its center; both
            // directions last 400 ms.
            scaleAnimation = new ScaleAnimation(0, 1, 0, 1,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(400);
            break;
        case 1:
            scaleAnimation = new ScaleAnimation(1, 0, 1, 0,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(400);
            scaleAnimation.setAnimationListener(new PlayAnimationListener(this));
            previewGifView.startAnimation(scaleAnimation);
            break;
        default:
            Log.d("MagicMainActivity", "error play type");
            break;
        }
    }

    /**
     * The method to make loading picture to play animation
     * @param iView
     */
    private void startLoadingAnimation(ImageView iView) {
        loadingAnimation = new AnimationDrawable();
        String picName = null;
        int resID = 0;
        // Builds frames loading_01 to loading_08, looked up by resource name at 100 ms each, so
        // one loop lasts 800 ms; j stays a single digit, so each name has two digits.
        for (int j = 1; j <= 8; j++) {
            picName = "loading_0" + j;
            resID = this.getResources().getIdentifier(picName, "drawable", this.getPackageName());
            Drawable drawable = this.getResources().getDrawable(resID);
            loadingAnimation.addFrame(drawable, 100);
        }
        // The animation is not started here; onWindowFocusChanged starts it.
        loadingAnimation.setOneShot(false);
        iView.setBackgroundDrawable(loadingAnimation);
    }

    /**
     * the method to make the view in preview window to gone
     */
    final void hidePreview() {
        // Clearing playing first makes updateSendButton disable send; each view is null-checked
        // because the preview views are only assigned once a preview or download has begun.
        playing = false;
        updateSendButton();
        if (previewGifView != null) {
            previewGifView.setVisibility(View.GONE);
        }
        if (previewWebView != null) {
            previewWebView.setVisibility(View.GONE);
        }
        if (previewBackground != null) {
            previewBackground.setVisibility(View.GONE);
        }
    }

    /**
     * the method to send message through Handler
     * @param type message type
     */
    final void sendHandlerMessage(int type) {
        // Callable from the download thread, since the handler delivers on the thread that created
        // it; MagicMessageHandler decides what each type does.
        Message message = new Message();
        message.what = type;
        handler.sendMessage(message);
    }

    /**
     * the method to update send button enable status
     */
    private void updateSendButton() {
        // Send is usable only while a preview plays; otherwise it is disabled and grayed, and a
        // disabled view receives no clicks.
        if (playing) {
            sendButton.setEnabled(true);
            sendButton.setTextColor(getResources().getColor(R.color.white));
        } else {
            sendButton.setEnabled(false);
            sendButton.setTextColor(getResources()
                    .getColor(R.color.magic_botton_gray));
        }
    }
  
    /**
     * The method to show magic preview window
     */
    public final void showMagicPreview() {
        // playing and the send button are updated first, then playPreviewAnimation(0) creates the
        // scaleAnimation attached below.
        playing = true;
        updateSendButton();
        playPreviewAnimation(0);       

        // Replacing magicUrl with an asset file name sends this call down the GIF branch, which
        // loads from the app's assets.
        magicUrl = "magic_face_04.gif";
        if (magicUrl.endsWith("gif")) {
            Bitmap picBitmap = null;
            previewGifView = (GifView) findViewById(R.id.magic_preview_gifview);
            // The asset is opened twice: the first stream is decoded to a Bitmap only to read its
            // size and is then closed, and the second becomes the GifView's source.
            try {
                InputStream decodeStream = getAssets().open(magicUrl);
                try {
                    picBitmap = BitmapFactory.decodeStream(decodeStream);
                } finally {
                    decodeStream.close();
                }
                InputStream inputStream = getAssets().open(magicUrl);
                previewGifView.setSource(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            previewGifView.setDecodeMode(DecodeMode.COVER);
            previewGifView.setOnClickListener(this);
            previewGifView.setBackgroundColor(0);
            // If decoding failed, the frame size is left unset.
            if (picBitmap != null) {
                previewGifView.setFrameSize(picBitmap.getWidth(), picBitmap.getHeight(), 0);
            }
            previewGifView.setAnimation(scaleAnimation);
            previewGifView.setVisibility(View.VISIBLE);
        }
        // An HTML name loads the preview WebView instead, with touches routed to onTouch, which
        // hides the preview.
        if (magicUrl.endsWith(".html")) {
            previewWebView = (WebView) findViewById(R.id.magic_preview_webview);
            previewWebView.setOnTouchListener(this);
            previewWebView.setVisibility(View.VISIBLE);
            previewWebView.loadUrl("http://" + System.getProperty("solnora.magic.host", "203.0.113.10") + ":28080/d/gf/Hj5S5dc/Hj5S5dc.gif");
        }
    }

    /**
     * to download pictures or web pages according to URL.
     * The last path segment of the URL is taken as the file name
     * @param urlPath
     * @throws IOException
     */
    public final void downloadMagic(String urlPath, String filePath) throws IOException {
        String magicName = null;

        // The file name is everything after the last slash: for a/b/face.gif, pos is 3 and
        // magicName is face.gif; with no slash, pos is -1 and the whole string is used.
        int pos = urlPath.lastIndexOf("/");
        magicName = urlPath.substring(pos + 1);
        // From here on magicUrl is the bare file name, and the output path below is built from it.
        magicUrl = magicName;
        URL url = new URL(urlPath);
        URLConnection connection = url.openConnection();
        connection.connect();
        InputStream infsString = connection.getInputStream();

        // getContentLength gives -1 when no length is sent; any value not above 0 aborts with
        // IOException before message 0 or 2 is posted.
        fileSize = connection.getContentLength();
        if (fileSize <= 0) {
            throw new IOException("无法获知文件大小 ");
        }
        if (null == infsString) {
            throw new RuntimeException("stream is null");
        }
        // filePath must end with a separator, because the file path is built by plain
        // concatenation.
        String path = filePath;
        String fileName = magicName;
        FileOutputStream outputStream = null;
        File fileMkDirs = null;
        File fileSave = null;
        // Errors while creating the folder or an empty file are only printed; the FileOutputStream
        // below creates or truncates the file anyway and fails there if it cannot.
        try {
            fileMkDirs = new File(path);
            if (!fileMkDirs.exists()) {
                fileMkDirs.mkdirs();
            }
            fileSave = new File(path + fileName);
            if (!fileSave.exists()) {
                fileSave.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            outputStream = new FileOutputStream(path + magicUrl);
            byte[] tempbytes = new byte[1024];
            int rtn = 0;
            downloadedBytes = 0;
            // Message 0 sets the progress bar's maximum to fileSize before any chunk arrives.
            sendHandlerMessage(0);

            // Reads up to 1024 bytes at a time until read returns -1; each chunk is written,
            // counted and reported with message 2, so the handler gets one update per chunk.
            while (true) {
                // read now
                rtn = infsString.read(tempbytes);
                if (rtn == -1) {
                    break;
                }
                // write to file
                outputStream.write(tempbytes, 0, rtn);
                downloadedBytes += rtn;
                sendHandlerMessage(2);
            }
            outputStream.close();
            // Message 3 after the close shows the preview.
            sendHandlerMessage(3);
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
            try {
                infsString.close();
            } catch (Exception ex) {
                Log.e("tag", "error: " + ex.getMessage(), ex);
            }
        }
    }

    //----------------------override base method---------------------------------------
    @Override
    public void onBackPressed() {
        // Back works in three steps. An open preview is hidden first; otherwise the first press
        // shows the loading layout and sets exitPending, and a later press ends the process
        // through System.exit.
        if (playing) {
            hidePreview();            
        } else if (!exitPending){
            loadingLayout.setVisibility(View.VISIBLE);
            exitPending = true;         
        } else {
            System.exit(0);
        }
    }

    @Override
    public void onClick(View view) {
        // The back button follows the same steps as onBackPressed, except that its last step uses
        // the default back handling instead of ending the process.
        switch (view.getId()) {
        case R.id.magic_btn_back:
            if (playing) {
                hidePreview();
            } else {
                if (!exitPending){
                    loadingLayout.setVisibility(View.VISIBLE);
                    exitPending = true;
                } else {
                    super.onBackPressed();
                }
            }  
            break;
        // Needs no playing check here, since updateSendButton keeps the button disabled when no
        // preview is shown.
        case R.id.magic_btn_send: {         
                Intent intent = new Intent();
                intent.setClass(this ,MagicPlayActivity.class);
                startActivity(intent);
            }        
            break;
        case R.id.magic_preview_gifview:       
            // playing is cleared now, but the views stay visible until the shrink animation ends
            // and PlayAnimationListener calls hidePreview.
            playing = false;
            playPreviewAnimation(1);
            break;
        case R.id.magic_preview_webview:           
            playing = false;
            playPreviewAnimation(1);
            break;
        default:
            Log.d("MagicMainActivity", "error view id");
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = new DisplayMetrics();
        metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
            WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        setContentView(R.layout.magic_main_layout);

        //------------------add loading view----------------
        loadingLayout = (FrameLayout) findViewById(R.id.magic_loading_layout);
        // The loading layout starts visible; its animation is built here but started in
        // onWindowFocusChanged.
        loadingLayout.setVisibility(View.VISIBLE);
        loadingImage = (ImageView) findViewById(R.id.magics_loading);
        startLoadingAnimation(loadingImage);
        backButton = (TextView) findViewById(R.id.magic_btn_back);
        backButton.setOnClickListener(this);
        // Both buttons also get touch listeners for the press-size effect in onTouch.
        backButton.setOnTouchListener(this);
        sendButton = (TextView) findViewById(R.id.magic_btn_send);
        sendButton.setOnClickListener(this);
        sendButton.setOnTouchListener(this);
 
        // set title bar height and background
        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.magic_title_layout);
        double scale = 1.0;
        // The height is 65 px at density 1.5 and scales linearly: at 2.0 the scale is 1.333,
        // giving 86 px, and at 1.0 it gives 43 px.
        scale = density / 1.5;
        ViewGroup.LayoutParams titleParams = titleLayout.getLayoutParams();
        titleParams.height = (int) (65.0 * scale);
        titleLayout.setLayoutParams(titleParams);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_bar_top);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
        // Repeat tiling fills the title bar by repeating the bar image rather than stretching it.
        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        bitmapDrawable.setDither(true);
        titleLayout.setBackgroundDrawable(bitmapDrawable);
       
        mainWebView = (WebView) findViewById(R.id.magic_webview);        
        mainWebView.getSettings().setSupportMultipleWindows(true);
        mainWebView.getSettings().setSupportZoom(true);
        // Network images are blocked, and cached content is used before the network.
        mainWebView.getSettings().setBlockNetworkImage(true);
        mainWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.setFocusable(true);
        mainWebView.setVerticalScrollBarEnabled(false);
        mainWebView.setHorizontalScrollBarEnabled(false);
        mainWebView.setWebViewClient(new MagicPageClient(this));
        // Page scripts can call this activity's exposed methods under the JavaScript name magic.
        mainWebView.addJavascriptInterface(MagicMainActivity.this, "magic");
        mainWebView.loadUrl("https://www.163.com/");
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Pressing a title button enlarges its text to 22, and releasing restores 18.
        switch (view.getId()) {
        case R.id.magic_btn_back:
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                backButton.setTextSize(22.0f);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                backButton.setTextSize(18.0f);
            }
            break;
        case R.id.magic_btn_send:
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                sendButton.setTextSize(22.0f);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                sendButton.setTextSize(18.0f);
            }
            break;
        // Touching the preview background, the progress bar or the preview WebView hides the
        // preview at once, without the shrink animation.
        case R.id.magic_preview_background:
        case R.id.down_progress_bar:
            hidePreview();           
            break;
        case R.id.magic_preview_webview:
            hidePreview();           
            break;
        default:
            Log.d("MagicMainActivity", "error view id");
            break;
        }
        // Returning false leaves the event unconsumed, so click listeners on the same views still
        // fire.
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) { 
        // Runs on every focus change, gained or lost, and starts the frames built in
        // startLoadingAnimation.
        loadingAnimation.start();
    }
}
