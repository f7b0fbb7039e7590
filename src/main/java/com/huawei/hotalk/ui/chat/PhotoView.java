/*
 * Shows one chat picture full screen over a blurred backdrop and lets the user pinch-zoom, drag
 * and double-tap it. onCreate picks the bitmap from an intent URI or from the static photoSource
 * message, which is a MessageItem or an OutboxMessage. When that message's full picture is missing
 * or cannot be decoded, onCreate shows another local file and starts downloadPicture. The view
 * matrix is the shared state: fitImageToScreen seeds it through matrixArr, onTouch rewrites it for
 * each gesture, and on release animateZoom or startMoveAnimation store step values and post a
 * message to animHandler. photoSource must be set before the activity is created, because onCreate
 * reads it.
 */
package com.huawei.hotalk.ui.chat;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.imageproc.FullScreenBlurring;
import com.huawei.hotalk.iflayer.download.impl.DownloadFileImpl;
import com.huawei.hotalk.iflayer.register.impl.RegManagerImpl;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.chat.RoundProgressBar;
import com.huawei.hotalk.logic.bitmap.DownloadHandler;
import com.huawei.hotalk.logic.model.DbankFileInfo;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.logic.request.GetAttrRequest;
import com.huawei.hotalk.logic.transfer.TransferManager;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.MediaUtil;
import com.huawei.hotalk.util.StringUtil;

import java.io.File;

/**
 * Full screen picture viewer that supports zooming and dragging the picture.
 */
public class PhotoView extends SolnoraActivity implements View.OnTouchListener {
    /**
     * Tag for the log lines written by this screen.
     */
    private static final String TAG = "PhotoView";
    /**
     * Values of touchMode: DRAG while one finger moves the picture, ZOOM while two fingers pinch,
     * and 0 when no gesture is active.
     */
    private final int DRAG = 1;
    private final int ZOOM = 2;
    private String photo_name = null;

    /**
     * Picture shown in image_view; its size fills bitmapWidth and bitmapHeight, and onDestroy
     * recycles it.
     */
    Bitmap bitmap;
    /**
     * Row-major 3x3 values handed to matrix through setValues. setFitMatrix writes only index 0 (x
     * scale), 2 (x translation), 4 (y scale) and 5 (y translation), so the remaining entries keep
     * the identity values and the picture is never skewed.
     */
    float[] matrixArr = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
    /**
     * Scratch buffer filled by matrix.getValues in onTouch; index 0 is read as the uniform scale,
     * and indexes 2 and 5 as the screen position of the picture's left and top edges.
     */
    float[] matrixValues = new float[9];
    /**
     * Matrix applied to the image view
     */
    Matrix matrix = new Matrix();
    /**
     * Copy of matrix taken on the first finger down and on the second finger down. Each move
     * rebuilds matrix from this copy, so drag offsets and pinch ratios are measured from the start
     * of the gesture instead of piling up event by event.
     */
    private Matrix savedMatrix = new Matrix();
    /**
     * first touch point
     */
    private PointF startPoint = new PointF();
    /**
     * midpoint between the two fingers
     */
    private PointF midPoint = new PointF();
    /**
     * Message the picture belongs to, set by the caller before the activity starts. onCreate casts
     * it to MessageItem or OutboxMessage, and downloadPicture passes it to
     * CommonUtil.isSolnoraDownload to choose the download route.
     */
    public static Object photoSource;
    /**
     * Current gesture: 0, DRAG or ZOOM. The release branch of onTouch resets it to 0.
     */
    private int touchMode = 0;
    /**
     * Finger spread measured when the second finger goes down; a pinch scale is the new spread
     * divided by this value.
     */
    private float oldDist = 1f;
    private GestureDetector gestureDetector;
    private PhotoGestureListener gestureListener;
    /**
     * Counter for the move animation; startMoveAnimation resets it to 0 before sending message 1
     * to animHandler.
     */
    int moveCount;
    /**
     * Move animation values set by startMoveAnimation: startX and startY are the translation at
     * the start, stepX and stepY a tenth of the distance from there to the target, and scale the
     * target scale.
     */
    float startX, startY, stepX, stepY, scale;
    /**
     * center zoom point
     */
    float pivotX, pivotY;
    /**
     * photoSource cast to its message type by onCreate; downloadPicture reads its fields.
     */
    private MessageItem photoItem;
    private OutboxMessage photoMessage;
    /**
     * Overlay holding the progress bar, made visible when a download starts and hidden when the
     * device is offline.
     */
    RelativeLayout downloadLayout;
    RoundProgressBar progressBar;
    ImageView image_view;
    /**
     * counter of the zoom animation steps
     */
    int zoomStep;

    /**
     * Picture and display sizes in pixels. They stay 0 until known, and fitImageToScreen changes
     * nothing while any of them is 0.
     */
    int bitmapWidth = 0, bitmapHeight = 0, screenWidth = 0, screenHeight = 0;
    /**
     * Display orientation from getOrientation; fitImageToScreen treats 0 as portrait and 1 or 3 as
     * landscape.
     */
    private int screenOrientation = 0;
    /**
     * scale change applied on each zoom animation step
     */
    float stepScale;
    /**
     * whether the picture may be dragged
     */
    boolean canDrag;
    /**
     * True right after the matrix was fitted or re-centred, which makes the release branch of
     * onTouch skip the edge snapping; each new finger down clears it.
     */
    private boolean skipBounds;

    /**
     * Picture zoom
     */
    private float scaleFactor;

    /**
     * Receives download progress and results from the DownloadHandler objects built in
     * downloadPicture; it is built with this activity.
     */
    private Handler loadHandler = new PhotoLoadHandler(this);
    boolean closed = false;
    /**
     * Double-tap toggle: true after a double tap zoomed the picture in from its 1:1 view.
     */
    boolean isLoading = false;

    /**
     * Download picture
     */
    private void downloadPicture() {
        // Without external storage the dialog's OK button runs PhotoExitDialogListener, and the
        // method returns before touching the view or starting any transfer.
        if (!CommonUtil.isExternalStorageMounted()) {
            new SolnoraDialogBuilder(PhotoView.this)
                    .setTitleRes(R.string.dialog_title)
                    .setMessage(getString(R.string.chat_nosdcard))
                    .setPositiveButton(getString(R.string.business_ok),
                            new PhotoExitDialogListener(PhotoView.this)).show();
            return;
        }
        // image_view stays disabled while a download is under way. Every failure branch below
        // enables it again, and the branches that start a download leave it disabled.
        image_view.setEnabled(false);

        // When the connection is down, a toast is shown, the overlay is hidden and nothing is
        // downloaded.
        if (!XmppConnectionManager.getInstance().isConnected()) {
            Toast.makeText(this,
                    getResources().getString(R.string.chat_not_intent_not_download_pic),
                    Toast.LENGTH_SHORT).show();
            downloadLayout.setVisibility(View.GONE);
            image_view.setEnabled(true);
        } else {
            // The picture directory must exist before either route below saves a file into it.
            CommonUtil.createDirectory(AppConstants.picDir);
            // Two routes follow. One downloads straight from the message's label or address URL
            // with an op parameter added. The other downloads from a cached file url, or first
            // requests the file attributes by id when no url is cached.
            if (CommonUtil.isSolnoraDownload(photoSource)) {
                Logger.log("PhotoView", "DownLoadPictureSolnoraImpl~~~~~");
                CommonUtil.createDirectory(AppConstants.picDir);
                if (photoSource instanceof MessageItem) {
                    if (!TextUtils.isEmpty(photoItem.label)) {
                        downloadLayout.setVisibility(View.VISIBLE);
                        // requestCode 3 is used twice: it becomes the op value through
                        // StringUtil.getOpValue, and its number is also passed to the
                        // DownloadHandler.
                        photoItem.requestCode = 3;
                        DownloadHandler downloadHandler = new DownloadHandler(loadHandler,
                                photoItem, this, 3);
                        // Return code -2 and -3 both show a failure toast and enable the view
                        // again; -3 also calls requestMcode first. Any other value leaves the
                        // overlay visible while the download runs.
                        int result = DownloadFileImpl.getInstance().startDownloadToPath(
                                photoItem.label + "?op=" + StringUtil.getOpValue(photoItem.requestCode),
                                AppConstants.picDir+"/",
                                downloadHandler);
                        if (result == -2) {
                            Toast.makeText(this, R.string.error_download_fail,
                                    Toast.LENGTH_SHORT).show();
                            image_view.setEnabled(true);
                        } else if (result == -3) {
                            RegManagerImpl.getInstance().requestMcode();
                            Toast.makeText(this, R.string.error_download_fail,
                                    Toast.LENGTH_SHORT).show();
                            image_view.setEnabled(true);
                        }
                    } else {
                        // With an empty label there is nothing to fetch, so the user gets a toast
                        // and the view is enabled again.
                        Toast.makeText(this, R.string.chat_voice_not_exist,
                                Toast.LENGTH_SHORT).show();
                        image_view.setEnabled(true);
                    }
                }
                // Same steps as the MessageItem branch, but using address in place of label and
                // retries (set to 3) as the op value.
                if (photoSource instanceof OutboxMessage) {
                    if (!TextUtils.isEmpty(photoMessage.address)) {
                        downloadLayout.setVisibility(View.VISIBLE);
                        photoMessage.retries = 3;
                        DownloadHandler downloadHandler = new DownloadHandler(
                                loadHandler, photoMessage, this, 3);
                        int result = DownloadFileImpl.getInstance().startDownloadToPath(
                                photoMessage.address
                                        + "?op="
                                        + StringUtil.getOpValue(photoMessage.retries),
                                        AppConstants.picDir+"/", downloadHandler);
                        if (result == -2) {
                            Toast.makeText(this, R.string.error_download_fail,
                                    Toast.LENGTH_SHORT).show();
                            image_view.setEnabled(true);
                        } else if (result == -3) {
                            RegManagerImpl.getInstance().requestMcode();
                            Toast.makeText(this, R.string.error_download_fail,
                                    Toast.LENGTH_SHORT).show();
                            image_view.setEnabled(true);
                        }
                    } else {
                        Toast.makeText(this, R.string.chat_voice_not_exist,
                                Toast.LENGTH_SHORT).show();
                        image_view.setEnabled(true);
                    }
                }
            } else {
                Logger.log("PhotoView", "DownLoadPictureDbankImpl~~~~~");
                if (photoSource instanceof MessageItem) {
                    // target is the id that the attribute request below sends as appId.
                    if (photoItem.target != null && !"".equals(photoItem.target)) {
                        downloadLayout.setVisibility(View.VISIBLE);
                        DbankFileInfo file = null;
                        // The first attachment, when it has a url, lets the code skip the
                        // attribute request and download at once.
                        if (photoItem.attachments != null
                                && photoItem.attachments.size() > 0) {
                            file = (DbankFileInfo) photoItem.attachments.get(0);
                        }
                        if (file != null && file.url != null) {
                            Logger.log("PhotoView",
                                    "(in photoview) there is file attribute in cache, and call download pic directory. and url = "
                                            + file.url);
                            String extratName = "";
                            String fileName = file.fileName;
                            String oldName = file.fileName;
                            // Splits the name at its last dot: "photo.v2.jpg" gives the extension
                            // ".jpg" and the base "photo.v2". A name without a dot keeps an empty
                            // extension and stays whole as the base.
                            if (oldName != null && oldName.contains(".")) {
                                extratName = oldName.substring(oldName
                                        .lastIndexOf("."));
                                fileName = oldName.substring(0,
                                        oldName.lastIndexOf("."));
                            }
                            // The result of createUniqueTempName is used both as the saved file
                            // name and as part of the local path recorded below.
                            fileName = CommonUtil.createUniqueTempName(extratName, fileName);

                            // Only when no local path is set: the path picDir/fileName is stored
                            // in text and saved through ChatManager, so a later onCreate finds the
                            // downloaded file there.
                            if (photoItem.text == null) {
                                photoItem.text = AppConstants.picDir+"/"
                                        + fileName;
                                ChatManager.getInstance(getApplicationContext())
                                        .updateMessage(photoItem);
                            }
                            // This DownloadHandler, unlike the one in the direct route, comes from
                            // the handler package; it is also built with loadHandler, the message
                            // and the number 3.
                            com.huawei.hotalk.handler.DownloadHandler downloadHandler = new com.huawei.hotalk.handler.DownloadHandler(
                                    loadHandler, photoItem, this, 3);
                            // Starts the transfer of file.url into picDir under the computed name.
                            TransferManager.getInstance().startDownload(
                                    fileName, file.url, downloadHandler,
                                    AppConstants.picDir+"/");
                        } else {
                            // Log line for the case where no url is cached, so the attributes must
                            // be fetched first.
                            Logger.log("PhotoView",
                                    "(in PhotoView) there is no file attribute in cache, and need call getattr firstly.");
                            com.huawei.hotalk.handler.DownloadHandler downloadHandler = new com.huawei.hotalk.handler.DownloadHandler(
                                    loadHandler, photoItem, this, 3);
                            Logger.log("PhotoView",
                                    "downloadpic  Photo_item.msgContent:"
                                            + photoItem.text);
                            // The handler built just above receives the attribute result; the
                            // request is sent with the message target as appId.
                            GetAttrRequest request = new GetAttrRequest(
                                    downloadHandler,
                                    "http://api.dbank.com/rest.php");
                            request.appId = photoItem.target;
                            request.execute();
                        }
                    } else {
                        // An empty target means there is no file to fetch, so a toast is shown and
                        // the view is enabled again.
                        Toast.makeText(this, R.string.chat_voice_not_exist,
                                Toast.LENGTH_SHORT).show();
                        image_view.setEnabled(true);
                    }
                }
                // Same steps as the MessageItem branch above, using guid, files and sid in place
                // of target, attachments and text.
                if (photoSource instanceof OutboxMessage) {
                    if (photoMessage.guid != null && !"".equals(photoMessage.guid)) {
                        downloadLayout.setVisibility(View.VISIBLE);
                        DbankFileInfo file = null;
                        if (photoMessage.files != null
                                && photoMessage.files.size() > 0) {
                            file = (DbankFileInfo) photoMessage.files.get(0);
                        }
                        if (file != null && file.url != null) {
                            Logger.log("PhotoView",
                                    "(in photoview) there is file attribute in cache, and call download pic directory. and url = "
                                            + file.url);
                            String extratName = "";
                            String fileName = file.fileName;
                            String oldName = file.fileName;
                            if (oldName != null && oldName.contains(".")) {
                                extratName = oldName.substring(oldName
                                        .lastIndexOf("."));
                                fileName = oldName.substring(0,
                                        oldName.lastIndexOf("."));
                            }
                            fileName = CommonUtil.createUniqueTempName(extratName, fileName);

                            // sid plays the part that text plays for MessageItem: the local path
                            // is stored there and saved with updateOutboxMessage.
                            if (photoMessage.sid == null) {
                                photoMessage.sid = AppConstants.picDir+"/"
                                        + fileName;
                                ChatManager.getInstance(getApplicationContext())
                                        .updateOutboxMessage(photoMessage);
                            }
                            com.huawei.hotalk.handler.DownloadHandler downloadHandler = new com.huawei.hotalk.handler.DownloadHandler(
                                    loadHandler, photoMessage, this, 3);
                            TransferManager.getInstance().startDownload(
                                    fileName, file.url, downloadHandler,
                                    AppConstants.picDir+"/");
                        } else {
                            Logger.log("PhotoView",
                                    "(in PhotoView) there is no file attribute in cache, and need call getattr firstly.");
                            com.huawei.hotalk.handler.DownloadHandler downloadHandler = new com.huawei.hotalk.handler.DownloadHandler(
                                    loadHandler, photoMessage, this, 3);
                            Logger.log(
                                    "PhotoView",
                                    "downloadpic  Photo_item.msgContent:"
                                            + photoMessage.sid);
                            GetAttrRequest request = new GetAttrRequest(
                                    downloadHandler,
                                    "http://api.dbank.com/rest.php");
                            // guid is the id sent with the attribute request for an outbox
                            // message.
                            request.appId = photoMessage.guid;
                            request.execute();
                        }
                    } else {
                        Toast.makeText(this, R.string.chat_voice_not_exist,
                                Toast.LENGTH_SHORT).show();
                        image_view.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Straight-line distance between the first two pointers, for example (0,0) and (30,40) give
     * 50. The event must carry at least two pointers.
     */
    private static float getFingerDistance(MotionEvent event) {
        float f1 = event.getX(0) - event.getX(1);
        float f2 = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(f1 * f1 + f2 * f2);
    }

    /**
     * Starts the animated zoom of the picture.
     *
     * @param fromScale
     *                scale the picture is displayed with now
     * @param toScale
     *                scale the picture is displayed with when finished
     */
    private void animateZoom(float fromScale, float toScale) {
        // the step scale is the eighth root of the whole change
        scaleFactor = toScale / fromScale;
        // scaleFactor keeps the whole change; for 1 to 2 it is 2.
        Logger.log(TAG, "changeScale===" + scaleFactor);
        // Three square roots in a row give the step: 2 becomes about 1.414, then 1.189, then
        // 1.0905, and eight steps of 1.0905 multiply back to 2.
        stepScale = (float) Math.sqrt(toScale / fromScale);
        Logger.log(TAG, "everyChangeScale===" + stepScale);
        stepScale = (float) Math.sqrt(stepScale);
        Logger.log(TAG, "everyChangeScale===" + stepScale);
        stepScale = (float) Math.sqrt(stepScale);
        Logger.log(TAG, "everyChangeScale===" + stepScale);
        // The step counter restarts at 0, and message 2 starts the zoom animation on animHandler.
        zoomStep = 0;
        animHandler.sendEmptyMessage(2);
    }

    /**
     * Zooms the picture from its current 1:1 view to twice its size around the screen centre.
     */
    final void zoom() {
        // The pivot uses integer division, so an odd width of 1081 gives 540.
        pivotX = screenWidth / 2;
        pivotY = screenHeight / 2;
        // The animation always runs from 1 to 2, whatever scale the matrix has now.
        animateZoom(1.0f, 2.0f);
    }

    /**
     * Sets scale and translation of the fit matrix values.
     *
     * @param scale
     *                scale of both axes
     * @param moveX
     *                x translation
     * @param moveY
     *                y translation
     */
    final void setFitMatrix(float scale, float moveX,
                            float moveY) {
        // Only the scale and translation entries change; the caller must pass matrixArr to
        // matrix.setValues for them to take effect.
        this.matrixArr[0] = scale;
        this.matrixArr[2] = moveX;
        this.matrixArr[4] = scale;
        this.matrixArr[5] = moveY;
    }

    /**
     * Scales the picture to fit the screen and centers it.
     */
    final void fitImageToScreen() {
        float scale = 0, moveX = 0, moveY = 0;
        // Nothing happens while any size is still 0, for example when no bitmap was decoded.
        if (bitmapWidth > 0 && bitmapHeight > 0 && screenWidth > 0 && screenHeight > 0) {
            // Example: picture 800x600 on a 480x800 screen gives rateX 0.6 and rateY about 1.333.
            float rateX = (float) screenWidth / bitmapWidth;
            float rateY = (float) screenHeight / bitmapHeight;
            // If you are a vertical screen
            if (screenOrientation == 0) {
                // A picture narrower in proportion than the screen is fitted to the screen height
                // and centred horizontally; any other picture is fitted to the width and centred
                // vertically. In the example, 800/600 is not less than 480/800, so scale is 0.6
                // and moveY is (800 - 360) / 2 = 220.
                if ((float) bitmapWidth / bitmapHeight > 0
                        && (float) bitmapWidth / bitmapHeight < (float) screenWidth / screenHeight) {
                    scale = rateY;
                    moveX = (screenWidth - bitmapWidth * rateY) / 2f;
                } else {
                    scale = rateX;
                    moveY = (screenHeight - bitmapHeight * rateX) / 2f;
                }
                setFitMatrix(scale, moveX, moveY);
                matrix.setValues(matrixArr);
            } else if (screenOrientation == 1 || screenOrientation == 3) {

                // If you are a horizontal screen
                if ((float) bitmapWidth / bitmapHeight < (float) screenWidth / screenHeight) {
                    scale = rateY;
                    moveX = (screenWidth - bitmapWidth * rateY) / 2;
                } else {
                    scale = rateX;
                    moveY = (screenHeight - bitmapHeight * rateX) / 2;
                }
                setFitMatrix(scale, moveX, moveY);
                matrix.setValues(matrixArr);
            }

            // The matrix is set on the view even for an orientation value other than 0, 1 or 3, in
            // which case it keeps its earlier values.
            image_view.setImageMatrix(matrix);
            Logger.log(TAG, "bmWidth * mscale=====" + bitmapWidth * scale);
            // Dragging is turned off only when the fitted picture is smaller than the screen in
            // both directions. In the example, 800 * 0.6 = 480 is not less than 480, so canDrag
            // becomes true.
            if (bitmapWidth * scale < (float) screenWidth
                    && bitmapHeight * scale < (float) screenHeight) {
                canDrag = false;
            } else {
                canDrag = true;
            }
            // Marks the matrix as just fitted, so the next release skips edge snapping until a new
            // finger down.
            skipBounds = true;
        }
    }

    /**
     * Prepares the start point and the steps of the move animation that
     * brings the picture to the given position.
     *
     * @param targetScale
     *                scale
     * @param targetX
     *                x position to move the bitmap to
     * @param targetY
     *                y position to move the bitmap to
     */
    private void startMoveAnimation(float targetScale, float targetX,
                                    float targetY) {
        Logger.log(TAG, "moveBitmap~~~~~~~~~~~~~");
        // The counter restarts for every move animation.
        moveCount = 0;
        float[] values = new float[9];
        matrix.getValues(values);
        // the starting point
        startX = values[2];
        startY = values[5];
        // The scale is only stored for the animation; the matrix is not rescaled here.
        scale = targetScale;
        // distance moved on each of the ten animation steps
        stepX = (values[2] - targetX) / 10;
        stepY = (values[5] - targetY) / 10;
        // When the picture is already at the target, no animation message is sent.
        if (stepX == 0 && stepY == 0) {
            return;
        }
        animHandler.sendEmptyMessage(1);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a rotation the display size and orientation are read again, and the picture is
        // fitted again once a bitmap size is known.
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        screenOrientation = getWindowManager().getDefaultDisplay().getOrientation();
        Logger.log(TAG, "screenWidth:" + screenWidth + "screenHeight:" + screenHeight
                + "screenOrientation:" + screenOrientation);
        if (bitmapWidth > 0 && bitmapHeight > 0) {
            fitImageToScreen();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, which is why the window flags are
        // set first.
        super.onCreate(savedInstanceState);
        // Remove the title bar and full screen display implementation
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Picture showing the layout
        setContentView(R.layout.chat_photo_view);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.photo_view);
        // The backdrop is the blurred bitmap kept by FullScreenBlurring; onKeyDown restores that
        // state when back is pressed.
        Bitmap blurringBitmap = FullScreenBlurring.getBlurringBitmap();
        layout.setBackgroundDrawable(new BitmapDrawable(blurringBitmap));
        image_view = (ImageView) findViewById(R.id.chat_photo_view_image);
        downloadLayout = (RelativeLayout) findViewById(R.id.chat_photo_view_download);
        progressBar = (RoundProgressBar) findViewById(R.id.chat_photo_view_progress);
        // Get the size of the display
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        screenOrientation = getWindowManager().getDefaultDisplay().getOrientation();
        Logger.log(TAG, "screenWidth:" + screenWidth + "screenHeight:" + screenHeight
                + "screenOrientation:" + screenOrientation);
        // Gets the uri of the picture to show
        Bundle bundle = getIntent().getExtras();
        // With no extras nothing is loaded, and neither the touch listener nor the gesture
        // detector is set.
        if (bundle == null) {
            Logger.log("Photo view", "onCreate: The bundle is null! ");
        } else {
            String uri_photo = null;
            // An image_uri extra is decoded first; either message branch below replaces that
            // bitmap.
            if (bundle.containsKey("image_uri")) {
                uri_photo = bundle.getString("image_uri");
            }
            if (uri_photo != null) {
                // the picture display string to Uri
                Uri photo_uri = Uri.parse(uri_photo);
                bitmap = MediaUtil.decodeBitmap(getApplicationContext(), photo_uri);
            }
            Logger.log(TAG, "receive photo~~~~~");
            // text holds either a local path of the full picture or a content URI; peer is another
            // local path, shown while the full picture downloads.
            if (photoSource instanceof MessageItem) {
                photoItem = (MessageItem) photoSource;
                if (photoItem.text != null && new File(photoItem.text).exists()) {
                    bitmap = BitmapFactory.decodeFile(photoItem.text);
                    // A file that exists but cannot be decoded is deleted and text is cleared, so
                    // the download records a new path; the peer picture is shown meanwhile.
                    if (bitmap == null) { // the local picture cannot be decoded
                        File file = new File(photoItem.text);
                        if (file.exists()) {
                            file.delete();
                        }
                        photoItem.text = null;
                        bitmap = BitmapFactory.decodeFile(photoItem.peer);
                        downloadPicture();
                    }
                } else if (photoItem.text != null
                        && photoItem.text.startsWith("content")) {
                    bitmap = MediaUtil.decodeBitmap(getApplicationContext(),
                            Uri.parse(photoItem.text));
                    photoItem.text = null;
                } else {
                    // With no usable local picture, the peer file is shown and a download is
                    // started.
                    photoItem.text = null;
                    bitmap = BitmapFactory.decodeFile(photoItem.peer);
                    downloadPicture();
                }
            }
            // Same rules for an outbox message, using sid as the full picture path and ext as the
            // file shown while downloading.
            if (photoSource instanceof OutboxMessage) {
                photoMessage = (OutboxMessage) photoSource;
                if (photoMessage.sid != null
                        && new File(photoMessage.sid).exists()) {
                    bitmap = BitmapFactory.decodeFile(photoMessage.sid);
                    if (bitmap == null) { // the local picture cannot be decoded
                        File file = new File(photoMessage.sid);
                        if (file.exists()) {
                            file.delete();
                        }
                        bitmap = BitmapFactory.decodeFile(photoMessage.ext);
                        photoMessage.sid = null;
                        downloadPicture();
                    }
                } else if (photoMessage.sid != null
                        && photoMessage.sid.startsWith("content")) {
                    bitmap = MediaUtil.decodeBitmap(getApplicationContext(),
                            Uri.parse(photoMessage.sid));
                    photoMessage.sid = null;
                } else {
                    photoMessage.sid = null;
                    bitmap = BitmapFactory.decodeFile(photoMessage.ext);
                    downloadPicture();
                }
            }

            // bitmap can still be null, for example when every decode failed; the sizes then stay
            // 0 and no fit is done.
            if (bitmap != null) {
                bitmapWidth = bitmap.getWidth();
                bitmapHeight = bitmap.getHeight();
                Logger.log(TAG, "bmWidth:" + bitmapWidth + "bmHeight:" + bitmapHeight);
            }

            // Call the image show code
            image_view.setImageBitmap(bitmap);
            // Set up touch response function
            image_view.setOnTouchListener(this);
            // Fitting needs both picture sizes; the screen sizes were read above.
            if (bitmapWidth > 0 && bitmapHeight > 0) {
                fitImageToScreen();
            }
            // The gesture detector sees every touch first in onTouch, and double taps go to
            // PhotoDoubleTapListener.
            gestureListener = new PhotoGestureListener(this);
            gestureDetector = new GestureDetector(this, gestureListener);
            gestureDetector.setOnDoubleTapListener(new PhotoDoubleTapListener(
                    this));
        }
    }

    @Override
    protected void onDestroy() {
        // The isRecycled check prevents recycling the same bitmap twice.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 makes a held key restore the backdrop only once.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // Brings back the state that FullScreenBlurring held before this screen opened.
            FullScreenBlurring.restore();
        }
        // Calling super keeps the default handling, so back still closes the activity.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log(TAG, "on pause!!!");
        // Uses fade animations for the transition when this screen is left.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float offset;
        float moveX, moveY;
        boolean ret = true;
        // When the gesture detector consumes the event, none of the matrix handling below runs and
        // the view matrix is not set again.
        if (gestureDetector.onTouchEvent(event)) {
            ret = true;

        } else {
            ImageView imageView = (ImageView) view;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // A new gesture turns edge snapping back on.
                    skipBounds = false;
                    // Set up the current picture matrix to save the matrix
                    savedMatrix.set(matrix);
                    startPoint.set(event.getX(), event.getY());
                    Logger.log(TAG, "mode=DRAG");
                    touchMode = DRAG;
                    break;
                case MotionEvent.ACTION_UP:
                // Both the last finger lifting and one finger of a pinch lifting run the release
                // logic. touchMode is reset to 0 at the end, so after one finger lifts the other
                // finger's moves do nothing until a new down.
                case MotionEvent.ACTION_POINTER_UP:

                    // Get the current content of the value of the matrix
                    matrix.getValues(matrixValues);
                    if (touchMode == ZOOM) {
                        // nZoom compares the spread at release with the spread at the start: above
                        // 1 means the fingers moved apart.
                        float dist = getFingerDistance(event);
                        float nZoom = dist / oldDist;
                        // Spreading past scale 3 restores the saved matrix, scales it back up to
                        // the scale reached and then animates down to 3. Example: saved scale 2
                        // reaching 4 scales by 4/2 = 2, then animateZoom(4, 3) steps by 0.75 to
                        // the power 1/8.
                        if (nZoom >= 1.0F
                                && matrixValues[0] >= 3.0F) {
                            scaleFactor = matrixValues[0];
                            Logger.log(TAG, "changeScale===" + scaleFactor);
                            Logger.log(TAG, "mid.x= " + midPoint.x
                                    + " mid.y " + midPoint.y);
                            // Sets the matrix is restored to the saved
                            matrix.set(savedMatrix);
                            matrix.getValues(matrixValues);
                            // The pivot is the finger midpoint when the saved picture is larger
                            // than the screen in either direction, and the screen centre
                            // otherwise.
                            if (bitmapWidth * matrixValues[0] > screenWidth
                                    || bitmapHeight * matrixValues[0] > screenHeight) {
                                matrix.postScale(scaleFactor / matrixValues[0],
                                        scaleFactor / matrixValues[0],
                                        midPoint.x, midPoint.y);
                                pivotX = midPoint.x;
                                pivotY = midPoint.y;
                            } else {
                                matrix.postScale(scaleFactor / matrixValues[0],
                                        scaleFactor / matrixValues[0], screenWidth / 2,
                                        screenHeight / 2);
                                pivotX = screenWidth / 2;
                                pivotY = screenHeight / 2;
                            }
                            animateZoom(scaleFactor,
                                    3.0F);
                        }
                        // && binds tighter than ||, so the test is (pinched in and the picture
                        // fits within the screen) or scale at most 0.5.
                        if (nZoom <= 1.0F
                                && bitmapWidth * matrixValues[0] <= screenWidth
                                && bitmapHeight * matrixValues[0] <= screenHeight
                                || matrixValues[0] <= 0.5f) {
                            // zoom
                            if (matrixValues[0] <= 0.5f) {
                                moveX = (screenWidth - bitmapWidth * matrixValues[0]) / 2f;
                                moveY = (screenHeight - bitmapHeight * matrixValues[0]) / 2f;
                                setFitMatrix(matrixValues[0], moveX, moveY);
                                matrix.setValues(matrixArr);
                                scaleFactor = matrixValues[0];
                                pivotX = screenWidth / 2;
                                pivotY = screenHeight / 2;
                                animateZoom(scaleFactor,
                                        0.5F);

                            } else {
                                // A fitting picture above 0.5 is just centred at its current
                                // scale, with no animation.
                                moveX = (screenWidth - bitmapWidth * matrixValues[0]) / 2f;
                                moveY = (screenHeight - bitmapHeight * matrixValues[0]) / 2f;
                                setFitMatrix(matrixValues[0], moveX, moveY);
                                matrix.setValues(matrixArr);
                            }
                            // A centred picture is not dragged, and the edge snapping below is
                            // skipped.
                            canDrag = false;
                            skipBounds = true;
                        } else {
                            // Any other release after a pinch lets the edge snapping run.
                            skipBounds = false;
                        }
                    }
                    // Read again, because the branches above may have changed the matrix.
                    matrix.getValues(matrixValues);
                    // Pulls the edges back when the picture is larger than the screen but an edge
                    // has come inside it. A scale of exactly 0.5 and a matrix just fitted or
                    // centred are left alone.
                    if (matrixValues[0] != 0.5f && !skipBounds) {
                        // the image is wider and higher than the screen
                        if ((bitmapWidth * matrixValues[0] > screenWidth)
                                && (bitmapHeight * matrixValues[0] > screenHeight)) {
                            // left edge inside the screen
                            if (matrixValues[2] >= 0) {
                                // top edge inside the screen
                                if ( matrixValues[5] >= 0) {
                                    offset = 0;
                                } else if ( matrixValues[5] < screenHeight - bitmapHeight
                                        * matrixValues[0]) {
                                    offset = screenHeight - bitmapHeight * matrixValues[0];
                                } else {
                                    offset = matrixValues[5];
                                }
                                startMoveAnimation(matrixValues[0], 0, offset);
                                // right edge inside the screen
                            } else if ( matrixValues[2] < screenWidth - bitmapWidth
                                    * matrixValues[0]) {
                                moveX = screenWidth - bitmapWidth * matrixValues[0];
                                // top edge inside the screen
                                if ( matrixValues[5] >= 0) {
                                    offset = 0;
                                } else if ( matrixValues[5] < screenHeight - bitmapHeight
                                        * matrixValues[0]) {
                                    offset = screenHeight - bitmapHeight * matrixValues[0];
                                } else {
                                    offset = matrixValues[5];
                                }
                                startMoveAnimation(matrixValues[0], moveX, offset);
                            }
                            // horizontally within bounds
                            else {
                                moveX =  matrixValues[2];
                                // top edge inside the screen
                                if ( matrixValues[5] >= 0) {
                                    offset = 0;
                                } else if ( matrixValues[5] < screenHeight - bitmapHeight
                                        * matrixValues[0]) {
                                    offset = screenHeight - bitmapHeight * matrixValues[0];
                                } else {
                                    offset = matrixValues[5];
                                }
                                startMoveAnimation(matrixValues[0], moveX, offset);
                            }
                        }
                        // only width is longer than screen
                        else if (bitmapWidth * matrixValues[0] > screenWidth) {
                            // left edge inside the screen
                            if (matrixValues[2] >= 0) {
                                startMoveAnimation(matrixValues[0], 0, matrixValues[5]);
                                // right edge inside the screen
                            } else if (matrixValues[2]  + bitmapWidth
                                    * matrixValues[0] <= screenWidth) {
                                moveX = screenWidth - bitmapWidth * matrixValues[0];
                                startMoveAnimation(matrixValues[0], moveX, matrixValues[5]);
                            }
                        }
                        // only height is higher than screen
                        else if (bitmapHeight * matrixValues[0] > screenHeight) {
                            // top edge inside the screen
                            if (matrixValues[5] >= 0) {
                                startMoveAnimation(matrixValues[0], matrixValues[2], 0);
                            } else if (matrixValues[5] + bitmapHeight
                                    * matrixValues[0] <= screenHeight) {
                                moveY = screenHeight - bitmapHeight * matrixValues[0];
                                startMoveAnimation(matrixValues[0], matrixValues[2], moveY);
                            }
                        }
                    }
                    // Every release ends the gesture.
                    touchMode = 0;
                    Logger.log(TAG, "mode=NONE");
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Gets the distance between the two fingers
                    oldDist = getFingerDistance(event);
                    Logger.log(TAG, "oldDist=" + oldDist);
                    if (oldDist > 10f) {
                        // Saves the base for the pinch and the midpoint it scales around.
                        savedMatrix.set(matrix);
                        // midpoint of the two fingers
                        midPoint.set(
                                (event.getX(0) + event.getX(1)) / 2,
                                (event.getY(0) + event.getY(1)) / 2);
                        touchMode = ZOOM;
                        Logger.log(TAG, "mode=ZOOM");
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Dragging needs canDrag; a pinch sets it and a fit or centring can clear it.
                    if (touchMode == DRAG && canDrag) {
                        // Rebuilds from the saved matrix, so the offset below is the whole
                        // distance from the touch-down point.
                        matrix.set(savedMatrix);
                        matrix.getValues(matrixValues);
                        Logger.log(TAG, "scale= " + matrixValues[0]);
                        // When the scaled picture is not wider than the screen (within 0.001),
                        // horizontal movement is locked; the same holds for height below.
                        if ((double) ( bitmapWidth * matrixValues[0] -  screenWidth) <= 0.001) {
                            moveX = 0;
                        } else {
                            // preTranslate applies the move before the scale, so the finger
                            // distance is divided by the scale to keep the picture under the
                            // finger. At scale 2, a 100 pixel finger move gives 50, which shows as
                            // 100 on screen.
                            moveX = (event.getX() - startPoint.x)
                                    /  matrixValues[0];
                        }
                        if ((double) ( bitmapHeight * matrixValues[0] -  screenHeight) <= 0.001) {
                            moveY = 0;
                        } else {
                            moveY = (event.getY() - startPoint.y)
                                    /  matrixValues[0];
                        }
                        matrix.preTranslate(moveX, moveY);
                    } else if (touchMode == ZOOM) {
                        float newDist = getFingerDistance(event);
                        Logger.log(TAG, "newDist=" + newDist);
                        // Spreads of 10 pixels or less are ignored, and the matrix keeps its last
                        // value.
                        if (newDist > 10f) {
                            matrix.set(savedMatrix);
                            // The ratio is taken against the spread at pinch start and applied to
                            // the saved matrix: 100 growing to 150 gives 1.5.
                            float mscale = newDist / oldDist;
                            // Now is zooming
                            float[] values = new float[9];
                            savedMatrix.getValues(values);
                            // zoom around the fingers only while the picture
                            // exceeds the screen before and after scaling
                            if (values[0] * bitmapHeight > (float) screenHeight
                                    && values[0] * bitmapWidth > (float) screenWidth
                                    && bitmapHeight * mscale > (float) screenHeight
                                    && bitmapWidth * mscale > (float) screenWidth) {
                                // Image zoom point with the middle point
                                matrix.postScale(mscale, mscale,
                                        midPoint.x, midPoint.y);
                            } else {
                                // It is targeted at the screen center
                                matrix.postScale(mscale, mscale, screenWidth / 2, screenHeight / 2);
                            }
                            // After any pinch step the picture may be dragged.
                            canDrag = true;
                        }
                    }
                    break;
            }
            // The matrix is set on the view for every action that reaches this branch, including
            // actions no case handles.
            imageView.setImageMatrix(matrix);
            Logger.log(TAG, "matrix " + matrix);
            ret = true;
        }
        // Always true, so this listener consumes the whole event stream of the view.
        return ret;
    }

    /**
     * Handler that drives the zoom and move animations.
     */
    public Handler animHandler = new PhotoAnimHandler(this);
}
