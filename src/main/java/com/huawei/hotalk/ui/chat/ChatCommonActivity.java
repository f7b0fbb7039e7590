/*
 * Builds the shared chat screen. onCreate inflates the chat layout, binds its views into public
 * fields and tiles the background images; the other methods are helpers that subclasses and
 * listeners call on those fields. Image helpers shrink a picture into a JPEG thumbnail, fill a
 * message row with a map picture taken from a cached file or requested from a static map service,
 * and fill four avatar slots from the contact caches. A floating alert is added as its own window
 * through windowManager and scaled in, and hideAnimatedLayout scales it out. windowManager and
 * appContext2 are only set in onCreate, so the helpers that use them depend on it having run, and
 * onBeforeExit drops the view references before handing over to the parent.
 */
package com.huawei.hotalk.ui.chat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.NetException;
import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.ThumbnailHandler;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.logic.request.BitmapRequest;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.ui.ResizeLayout;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.ImageAlternateButton;
import com.huawei.hotalk.util.StringUtil;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 单聊和群聊的公共activity
 * 
 */
public class ChatCommonActivity extends SolnoraActivity {

    public TextView deleteMsgChooseNumber;
    public LinearLayout deleteMsgBottomLayout;
    public LinearLayout bottomMenuLayout;
    public View chooseFunctionView;
    private TextView writingText;
    protected TextView deleteMsgButton;
    
    protected TextView deleteMsgAlertText;
    protected LinearLayout bottomLayout;
    public GridView faceGrid1;
    public GridView faceGrid2;
    public GridView faceGrid3;
    public GridView faceGrid4;
    public FaceGridAdapter faceAdapter1;
    public FaceGridAdapter faceAdapter2;
    public FaceGridAdapter faceAdapter3;
    public FaceGridAdapter faceAdapter4;
    public ScrollLayout faceScrollLayout;
    public ClipboardManager clipboardManager;
    public RelativeLayout smsMaskLayout;
    public LinearLayout smsLayout;
    public TextView smsText;
    public ImageView formularButton;
    public RelativeLayout formularAlterLayout;
    public TextView formularAlert;
    public RelativeLayout topLayout;
    public TextView chatName;
    
    protected boolean isFirstLoad = true;
    public boolean isDeleteMode = false;
    
    public ImageView pageIndicator1;
    public ImageView pageIndicator2;
    public ImageView pageIndicator3;
    public ImageView pageIndicator4;
    public LinearLayout selectButtonLayout;
    public ImageView sendPicButton;
    public ImageView takePicButton;
    public ImageView locationButton;
    public ImageView peopleCardButton;
    public ImageView videoButton;
    public ListView chatListView;

    public ImageView menuButton;

    private LinearLayout topBarLayout;
    
    public MyEditText chatBodyInput;
    public RelativeLayout speakAndTextLayout;
    
    private ImageView speakSymbolView;
    private TextView speakTextView;
    
    
    public ImageAlternateButton sendButton;
    public TextView textNumCountView;
    public ImageAlternateButton enterSendButton;
    public RelativeLayout deleteMsgTopLayout; 
    public ImageView guidelinesImage;
    
    public ImageAlternateButton inviteFriendButton;
    public ImageAlternateButton addInviteFriendButton;
    public ImageView groupHead1;
    public ImageView groupHead2;
    public ImageView groupHead3;
    public ImageView groupHead4;
    public ImageView headPicSingle;
    
    public RelativeLayout imageAndTextLayout;
    public LinearLayout multiTextLayout;
    public ResizeLayout mainLayout;
    public RelativeLayout groupHeadBgLayout;
    
    /**
     * Set in onCreate from the window service. While it is null, animAlert builds its layout but
     * never adds the window, and hideAnimatedLayout does nothing.
     */
    WindowManager windowManager;
    public RelativeLayout animAlertLayout;
    private Animation scaleInAnimation;
    private Animation scaleOutAnimation;
    
    /**
     * Set true once animAlert has added the alert window, so the same layout is never handed to
     * the window manager a second time.
     */
    public boolean animAlertShown = false;
       
    public Button sendTextButton;
    
    public ImageView inputMethodButton;
    /**
     * Application context captured at the end of onCreate and passed to the contact and avatar
     * caches in setGroupHeadImages, which therefore must not run before onCreate.
     */
    private Context appContext2;
    public TextView onlineText=null;
    
    /**
     * Returns the backing bitmap only when the resource resolves to a BitmapDrawable. Any other
     * drawable type, such as a nine-patch or a shape, yields null, so callers must check the
     * result.
     */
    public static Bitmap getBitmapResource(Resources res, int resourceID) {
        Drawable d = res.getDrawable(resourceID);

        if (d instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) d;
            return bd.getBitmap();
        } else {
            return null;
        }
    }    
    
    
    /**
     * 适配高中低分辨率-设置padding
     * @param view
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    public static void setScaledPadding(View view, int left, int top, int right,
            int bottom) {
        // The densities are compared exactly. At 1.5 each side becomes value times 1.5 minus one
        // (10 gives 14), at 1.0 it is used as is, and at 0.75 it is divided by 1.3 and truncated
        // (10 gives 7). For any other density the view keeps its current padding.
        if (GlobalState.density == 1.5f) {
            view.setPadding((int) (left * 1.5) - 1, (int) (top * 1.5) - 1,
                    (int) (right * 1.5) - 1, (int) (bottom * 1.5) - 1);
        } else if (GlobalState.density == 1.0f) {
            view.setPadding(left, top, right, bottom);
        } else if (GlobalState.density == 0.75f) {
            view.setPadding((int) (left / 1.3), (int) (top / 1.3),
                    (int) (right / 1.3), (int) (bottom / 1.3));
        }
    }
    
    /**
     * Returns null for a null or empty url and the empty string when the picture could not be
     * decoded. Otherwise it returns the thumbnail path under thumbnailDir, built from
     * StringUtil.toFileName of the url plus .jpg. Errors while decoding or writing, including
     * running out of memory, are printed rather than thrown.
     */
    public static String saveCompressedPicture(String url) {
        String newPath = "";
        
        if (url == null || url.length() ==0) return null;
       
            try {
                int bitmapWidth = GlobalState.bitmapWidth;
                // Decoding is limited to GlobalState.bitmapWidth, so a large photo is never loaded
                // at full size before cropping.
                Bitmap originalBitmap = CommonUtil.loadScaledBitmap(url, bitmapWidth);
                if ( originalBitmap != null){
                    String fileName = StringUtil.toFileName(url);
                    newPath = AppConstants.thumbnailDir+"/"+ fileName+".jpg";
                    Logger.log("newPath", "newPath="+newPath);
                    
                    // crop, then save as a JPEG thumbnail
                    originalBitmap = CommonUtil.centerCropBitmap(originalBitmap);
                    // The stream is closed in the finally block, so a failed compress or flush
                    // still releases the file handle. Quality 50 keeps the thumbnail file small.
                    FileOutputStream out = new FileOutputStream(newPath);
                    try {
                        originalBitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
                        out.flush();
                    } finally {
                        out.close();
                    }
                    // The cropped bitmap is recycled as soon as the file is written, because only
                    // the path is handed back to the caller.
                    if (originalBitmap.isRecycled() == false)
                        originalBitmap.recycle();
                }

            } catch (FileNotFoundException e1) {
                e1.printStackTrace();//is not success, nothing to do
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e2) {
                e2.printStackTrace();
            }
            
            return newPath;
    }
    
    /**
     * Looks only at the part after the last slash and reports true when it contains a dot. For
     * /sdcard/pics/photo.jpg the name is photo.jpg, the extension .jpg and the result true.
     */
    public static boolean hasFileExtension(String localUrl) {
        boolean result = false;
        
        if (localUrl == null || localUrl.equals("")) {
            return false;
        }
        
        // hAVE EXTENSION
        String localFile = localUrl.substring(localUrl.lastIndexOf("/") + 1);
        try {
            if (localFile != null) {
                // With no dot, indexOf returns -1 and substring(-1) throws
                // StringIndexOutOfBoundsException. That is caught below, so /sdcard/pics/readme
                // gives false. A leading dot as in .nomedia still counts, because the empty name
                // is not null.
                String ext = localFile.substring(localFile.indexOf(".")).toString();
                String name = localFile.substring(0, localFile.indexOf(".")).toString();
                if (ext != null && name != null) {
                    result = true;
                } 
            }
  
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }

    /**
     * Stops the shared player only while it is playing. It is neither reset nor released here, so
     * the same instance stays in GlobalState.
     */
    public static void stopPlayer() {
        if (GlobalState.mediaPlayer != null && GlobalState.mediaPlayer.isPlaying()) {
            GlobalState.mediaPlayer.stop();
        }
    }
      
    /**
     * Maps 1 to Sunday through 7 to Saturday, the same numbering as
     * java.util.Calendar.DAY_OF_WEEK. Any other value returns null.
     */
    public final String getWeekdayName(int week){

        String weekName = null;
        
        switch (week) {
        case 1:
            weekName = getString(R.string.chat_sunday);
            break;
        case 2:
            weekName = getString(R.string.chat_monday);
            break;
        case 3:
            weekName = getString(R.string.chat_tuesday);
            break;
        case 4:
            weekName = getString(R.string.chat_wednesday);
            break;
        case 5:
            weekName = getString(R.string.chat_thursday);
            break;
        case 6:
            weekName = getString(R.string.chat_friday);
            break;
        case 7:
            weekName = getString(R.string.chat_saturday);
            break;
        default:
            break;
        }
        
        return weekName;
    }
    
    /**
     * Reads a position of the form latitude,longitude from the item's JSON: a MessageItem carries
     * it in text and an OutboxMessage in sid. Items of any other type, a null field, a JSON parse
     * failure or a missing or null position end the call without touching the view.
     */
    public final void loadLocationImage(View resultView,final Object messageItem, Context cont) {
        
        String longitude = null;
        String latitude = null;
        if (messageItem instanceof MessageItem) {
            if(((MessageItem)messageItem).text == null){
                return;
            }
            try {
                ExtraJson extra = new ExtraJson(((MessageItem)messageItem).text);
                
                if (extra.has("position") && !extra.isNull("position")) {
                    latitude = extra.getString("position");
                    // The longitude is cut out before the latitude is shortened, because both come
                    // from the same string. Swapping the two lines would search for the comma in
                    // the already shortened latitude.
                    longitude = latitude.substring(latitude.indexOf(",")+1);
                    latitude = latitude.substring(0, latitude.indexOf(","));
                }
            } catch (NetException e) {
                e.printStackTrace();
            }
        } else if ((messageItem instanceof OutboxMessage)) {
            if(((OutboxMessage)messageItem).sid == null){
                return;
            }

            try {
                ExtraJson extra = new ExtraJson(((OutboxMessage)messageItem).sid);
                
                if (extra.has("position") && !extra.isNull("position")) {
                    latitude = extra.getString("position");
                    longitude = latitude.substring(latitude.indexOf(",")+1);
                    latitude = latitude.substring(0, latitude.indexOf(","));
                }
            } catch (NetException e) {
                e.printStackTrace();
            }
        }
        
        // The cache key joins the first nine characters of each coordinate. 39.9087243,116.3974723
        // gives 39.908724 plus 116.39747, that is 39.908724116.39747, so positions that agree to
        // that precision share one map file.
        String shortkey = null;
        if (latitude != null && longitude != null) {
            shortkey = "";
            if (latitude.length() > 9) {
                shortkey += latitude.substring(0,9); 
            } else {
                shortkey += latitude; 
            }
            
            if (longitude.length() > 9) {
                shortkey += longitude.substring(0,9);
            } else {
                shortkey += longitude;
            }
        } else {
           return; 
        }
        
        String localUrl = AppConstants.mapDir 
                + "/" + shortkey + ".jpg";
        
        // Read From FILE
        File localFile = new File(localUrl);
        // For a cached map, the progress layout is hidden and the file is decoded to a width of
        // 280 and set as the picture's background. A MapLocationClickListener is built with the
        // two coordinates and the context.
        if (localFile.exists()) {
            ((RelativeLayout)resultView.findViewById(R.id.chat_pic_progress_layout)).setVisibility(View.GONE);
            ImageView picBody = (ImageView)resultView.findViewById(R.id.chat_body_pic);
            Bitmap bitmap = CommonUtil.loadScaledBitmap(localUrl, 280);
            picBody.setBackgroundDrawable(new BitmapDrawable(bitmap));
            
            if (latitude != null && longitude != null) {
                picBody.setOnClickListener(new MapLocationClickListener(this, latitude, longitude, cont));
            }
            
            // The cached file path is stored on the item: in peer for received items and in ext
            // for outbox items. Outbox items are always written through
            // ChatManager.updateConversation.
            if (messageItem instanceof MessageItem) {
                ((MessageItem)messageItem).peer = localUrl;

                // When saveToDatabase is false the item is not persisted. The row already shows
                // the map: no 138 (a redraw would draw it again and post again).
                if (saveToDatabase) {
                    ChatManager.getInstance(cont).updateMessageItem((MessageItem)messageItem);
                }
                
            } else if ((messageItem instanceof OutboxMessage)) {
                ((OutboxMessage)messageItem).ext = localUrl;
                ChatManager.getInstance(cont).updateConversation((OutboxMessage)messageItem);
            }
            
            
        } else {
            // With no cached file, a 280x165 road map at zoom 12, with a marker on the position
            // and in the system language, is requested from the static map service.
            StringBuffer sb = new StringBuffer();
            sb.append("http://maps.google.com/maps/api/staticmap?" +
                    "center=").append(latitude).append(",").append(longitude).append("&" +
                    "markers=color:yellow|").append(latitude).append(",").append(longitude).append("&" +
                    "zoom=").append(12).append("&maptype=roadmap&" +
                    "size=").append(280).append("x").append(165).append("&" +
                    "mobile=true&language=").append(GlobalState.systemLanguage).append("&" +
                    "visible=true&sensor=false");   
            // Spaces and the pipe in the marker parameter are percent-encoded, because the string
            // is passed on as the request URL.
            String fixBad = sb.toString().replaceAll(" ","%20");
            String location = fixBad.replace("|", "%7C");
            // The handler is built from this row view, the item and the context, and is passed to
            // the request together with the URL.
            ThumbnailHandler h1 = new ThumbnailHandler(resultView, messageItem, cont);
            new BitmapRequest(h1, location).loadUrl(location);
        }
    }
    
    /**
     * Shrinks the layout's first child to nothing around its centre with zero duration, so the
     * change is immediate, and SlideOutAnimationListener receives the animation events. The layout
     * must have at least one child. Nothing happens for a null layout or before onCreate has set
     * windowManager.
     */
    public final void hideAnimatedLayout(RelativeLayout layout) {
        if (windowManager != null && layout != null) {
            scaleOutAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, 
                    Animation.RELATIVE_TO_PARENT, 0.5f, 
                    Animation.RELATIVE_TO_PARENT, 0.5f);
            scaleOutAnimation.setDuration(0);
            scaleOutAnimation.setAnimationListener(new SlideOutAnimationListener(this));
            layout.getChildAt(0).startAnimation(scaleOutAnimation);
        }
    }
    
    private int groupHeadSize = 64;
    private int groupHeadSizeAlt = 64;
    /**
     * Read by loadLocationImage. When it is false, a received item shown from the map cache gets
     * its path set in memory but is not written through ChatManager.
     */
    public boolean saveToDatabase = true;
    
    /**
     * Fills the four avatar slots groupHead1 to groupHead4 after hiding the single avatar. A
     * non-null phones array takes priority over mainMembers and must hold at least four entries,
     * because indexes 0 to 3 are read without a length check. A null or blank entry clears its
     * slot.
     */
    public final void setGroupHeadImages(String [] phones,
            ArrayList mainMembers) {
        if (headPicSingle != null) {
            headPicSingle.setVisibility(View.GONE);
        }
        // set group icon here
        if (phones != null) {
            for (int i = 0; i < 4; i++) {
                if (phones[i] != null && phones[i].trim().length() > 0) {
                    // The phone is first looked up as an id in the local cache. Failing that, it
                    // is mapped to an id that is looked up locally or remotely. If both fail, a
                    // bare record holding only the alias is built so that AvatarCache still
                    // receives a record.
                    ContactRecord record = LocalContactCache.getInstance(appContext2).findContactBySolnoraId(phones[i]);
                    String contactId=ContactInfoManager.getInstance(appContext2).getSolnoraIdByPhone(phones[i]);
                    if(record==null && contactId!=null){
                        record=LocalContactCache.getInstance(appContext2).findContactOrRemote(contactId);
                    }
                    if(record==null){
                        record = new ContactRecord();
                        record.aliases.put(StringUtil.toAliasKey(contactId), phones[i]);
                    }
                    switch (i) {
                    case 0:
                        groupHead1.setImageBitmap(AvatarCache.getInstance(appContext2).getAvatar(record));
                        break;
                    case 1:
                        groupHead2.setImageBitmap(AvatarCache.getInstance(appContext2).getAvatar(record));
                        break;
                    case 2:
                        groupHead3.setImageBitmap(AvatarCache.getInstance(appContext2).getAvatar(record));
                        break;
                    case 3:
                        groupHead4.setImageBitmap(AvatarCache.getInstance(appContext2).getAvatar(record));
                        break;
                    default:
                        break;
                    }
                } else {
                    if (i == 0) {
                        groupHead1.setImageBitmap(null);
                    } else if (i == 1) {
                        groupHead2.setImageBitmap(null);
                    } else if (i == 2) {
                        groupHead3.setImageBitmap(null);
                    } else if (i == 3) {
                        groupHead4.setImageBitmap(null);
                    }
                }
            }
        } else if (mainMembers != null ) {
            // With four or more members, the last one is inserted at index 3 of the caller's list,
            // which is changed in place, and only four slots are drawn. [a, b, c, d, e] becomes
            // [a, b, c, e, d, e] and shows a, b, c and e. With fewer than four, slots from the
            // list size upward keep the image they already had.
            int leng = mainMembers.size();
            if (leng >= 4) {
               
                mainMembers.add(3, (String)mainMembers.get(leng-1));//set last headpic for the fourth headpic
                leng = 4;
            }

            for (int i=0; i<leng; i++) {
                // Each entry is cast to String, so the list must contain only strings. A member
                // with no record gets a placeholder keyed by the raw member value with a null
                // alias.
                if (mainMembers.get(i) != null && ((String)mainMembers.get(i)).length() > 0) {
                    ContactRecord record = LocalContactCache.getInstance(appContext2).findContactOrRemote((String)mainMembers.get(i));
                    Logger.log("CharCommonActivity", "phone" + i + "="+ (String)mainMembers.get(i));
                    if(record == null){
                        record = new ContactRecord();
                        record.aliases.put((String)mainMembers.get(i), null);
                    }
                    
                    switch (i) {
                    case 0:
                        groupHead1.setImageBitmap(AvatarCache.getInstance(appContext2).getAvatar(record));
                        break;
                    case 1:
                        groupHead2.setImageBitmap(AvatarCache.getInstance(appContext2).getAvatar(record));
                        break;
                    case 2:
                        groupHead3.setImageBitmap(AvatarCache.getInstance(appContext2).getAvatar(record));
                        break;
                    case 3:
                        groupHead4.setImageBitmap(AvatarCache.getInstance(appContext2).getAvatar(record));
                        break;
                    default:
                        break;
                    }
                } else {
                    if (i == 0) {
                        groupHead1.setImageBitmap(null);
                    } else if (i == 1) {
                        groupHead2.setImageBitmap(null);
                    } else if (i == 2) {
                        groupHead3.setImageBitmap(null);
                    } else if (i == 3) {
                        groupHead4.setImageBitmap(null);
                    }
                }
            }
        }
    }
    
    /**
     * Builds the alert only when no alert layout exists, so later calls do nothing until
     * animAlertLayout is null again, as onBeforeExit leaves it. The view is wrapped in a new
     * RelativeLayout and added as a centred application panel window sized to its content. It then
     * scales in over 100 ms from a pivot at half the width and a fifth of the height.
     */
    public void animAlert(View v) {
        if (animAlertLayout == null && v != null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSPARENT);
    
            params.gravity = Gravity.CENTER;
            animAlertLayout = new RelativeLayout(this);
            // v must not already have a parent, or addView
            // throws IllegalStateException.
            animAlertLayout.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            animAlertLayout.setGravity(Gravity.CENTER);
            
            scaleInAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 
                    Animation.RELATIVE_TO_PARENT, 0.5f, 
                    Animation.RELATIVE_TO_PARENT, 0.2f);
            scaleInAnimation.setDuration(100);
            
            // When windowManager is null the layout is still built and animated, but it is never
            // attached to a window.
            if (windowManager != null && !animAlertShown) {
                windowManager.addView(animAlertLayout, params);
                animAlertShown = true;
            }
    
            v.startAnimation(scaleInAnimation);
        }
    }
    
    /**
     * Returns a detached time row whose background tiles the dotted-line image in both directions.
     * It is inflated without a parent, so whoever adds it supplies the layout parameters.
     */
    public final View createTimeItemView(String time) {
        View itemView = LayoutInflater.from(this).inflate(R.layout.chat_time_item, null, false);
        TextView timeText = (TextView)itemView.findViewById(R.id.chat_time_text);
        LinearLayout timeBgLayout = (LinearLayout)itemView.findViewById(R.id.chat_time_bg);
        timeText.setText(time);
        Bitmap timeTileBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.chat_dotted_line);
        BitmapDrawable timeTileBitmapDraw = new BitmapDrawable(timeTileBitmap); 
        timeTileBitmapDraw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);                   
        timeTileBitmapDraw.setDither(true);
        timeBgLayout.setBackgroundDrawable(timeTileBitmapDraw);
        return itemView;
    }
    
    /**
     * Drops the adapter, grid, layout, animation and list references, then asks the runtime to
     * clear soft references before the parent's exit handling runs. Any later use of these fields,
     * such as the face grids or chatListView, finds null.
     */
    @Override
    public void onBeforeExit() {
        // clear resources here
        faceAdapter1 = null;
        faceAdapter2 = null;
        faceAdapter3 = null;
        faceAdapter4 = null;
        faceGrid1 = null;
        faceGrid2 = null;
        faceGrid3 = null;
        faceGrid4 = null;
        bottomLayout = null;
        chooseFunctionView = null;
        topBarLayout = null;
        animAlertLayout = null;
        scaleInAnimation = null;
        scaleOutAnimation = null;
        chatListView = null;
           
        
        VMRuntime.getRuntime().gcSoftReferences();
        super.onBeforeExit();
        
    }
    
    /**
     * Schedules a ChatCommonResetTask for this activity on the shared GlobalState timer with a
     * 3000 ms delay.
     */
    public final void delayedInit() {
        GlobalState.timer.schedule(new ChatCommonResetTask(this), 3000);
        
    }

    /**
     * The dialog has a single positive button, and its listener is a NoOpDialogListener built with
     * this activity.
     */
    public final void showNoSdcardDialog() {
        new SolnoraDialogBuilder(this).setTitleRes(R.string.dialog_title)
                .setMessage(getString(R.string.chat_nosdcard)).setPositiveButton(getString(R.string.business_ok),
                        new NoOpDialogListener(this)).create()
                .show();
    }

    /**
     * Inflates the recording view, fades its microphone image from 10% to full opacity over one
     * second, and hands the view to animAlert. While an alert layout already exists, animAlert
     * ignores the new view.
     */
    public final void showVoiceAnimation() {
        // show pop up wind form here
        View recordView = LayoutInflater.from(this).inflate(R.layout.chat_voice, null);
        ImageView recordImg = (ImageView)recordView.findViewById(R.id.chat_record_ani);
        recordImg.setImageResource(R.drawable.icon_voice_chat_mic);
        AlphaAnimation alpha = new AlphaAnimation(0.1f, 1.0f);
        alpha.setDuration(1000);
        recordImg.setAnimation(alpha);
        alpha.start();
        
        animAlert(recordView);
    }
    
    /* (non-Javadoc)
     * @see com.huawei.hotalk.ui.SolnoraActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature has to come before setContentView, because Android refuses window
        // features once content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.single_chat);
        
        initScreenMetrics();
        
        imageAndTextLayout = (RelativeLayout)this.findViewById(R.id.image_and_text);
        // The tag holds the string "false" rather than a Boolean.
        imageAndTextLayout.setTag("false");
        
        multiTextLayout = (LinearLayout)this.findViewById(R.id.multi_text);
        formularButton = (ImageView)findViewById(R.id.chat_fomular_button);
        formularAlert = (TextView)findViewById(R.id.chat_fomular_alert);
        formularAlterLayout = (RelativeLayout) findViewById(R.id.chat_fomular_alter_layout);
        
        smsLayout = (LinearLayout) findViewById(R.id.chat_is_sms_layout);
        smsText = (TextView) findViewById(R.id.chat_is_sms_txt);
        // Colour 0 is fully transparent, so both the text and its mask let the views beneath them
        // show through.
        smsText.setBackgroundColor(0);
        smsMaskLayout = (RelativeLayout) findViewById(R.id.chat_is_sms_layout_mask);
        smsMaskLayout.setBackgroundColor(0);
        clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        
        windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        
        onlineText = (TextView)findViewById(R.id.chat_online);
        
        headPicSingle = (ImageView)findViewById(R.id.head_pic_single);
        chatName = (TextView)findViewById(R.id.chat_name);
        menuButton = (ImageView)findViewById(R.id.chat_menu);
        inputMethodButton = (ImageView)findViewById(R.id.chat_input_method); 
        
       // eidtText为可输入的输入框
        chatBodyInput = (MyEditText) findViewById(R.id.chat_body);
        chatBodyInput.requestFocus();

   // speakAndTextLayout为左边麦克风下的开始录音
        speakAndTextLayout = (RelativeLayout)findViewById(R.id.speakAndTextChat);
        speakSymbolView = (ImageView)findViewById(R.id.speakSymbolChat);
        speakTextView = (TextView)findViewById(R.id.speakTextChat);
        
        
    // 字数显示控件
      sendButton = (ImageAlternateButton) findViewById(R.id.chat_send);
        sendTextButton = (Button) findViewById(R.id.chat_send_button);
      textNumCountView = (TextView)findViewById(R.id.textNum_countChat);
        enterSendButton=(ImageAlternateButton)findViewById(R.id.chatSend_txtEnterChat);
                
        faceGrid1=(GridView)findViewById(R.id.facegrid1);
        faceGrid2=(GridView)findViewById(R.id.facegrid2);
        faceGrid3=(GridView)findViewById(R.id.facegrid3);
        faceGrid4=(GridView)findViewById(R.id.facegrid4);
        faceScrollLayout = (ScrollLayout)findViewById(R.id.face_scroll_layout);
        pageIndicator1=(ImageView)findViewById(R.id.page1);
        pageIndicator2=(ImageView)findViewById(R.id.page2);
        pageIndicator3=(ImageView)findViewById(R.id.page3);
        pageIndicator4=(ImageView)findViewById(R.id.page4);
        writingText = (TextView)findViewById(R.id.chat_writing);
        bottomLayout = (LinearLayout)findViewById(R.id.chat_bottom);
        chooseFunctionView = this.findViewById(R.id.chat_choose_fuction);
        selectButtonLayout = (LinearLayout)findViewById(R.id.buttom_selectButton);
        sendPicButton = (ImageView)findViewById(R.id.chat_send_pic);
        takePicButton = (ImageView)findViewById(R.id.chat_send_take_pic);
        locationButton = (ImageView)findViewById(R.id.chat_send_location);
        peopleCardButton = (ImageView)findViewById(R.id.chat_send_people_card);
        videoButton = (ImageView)findViewById(R.id.chat_send_video);
        chatListView = (ListView)findViewById(R.id.chat_listview);
        
        inviteFriendButton = (ImageAlternateButton)findViewById(R.id.chat_invite_friend);
        addInviteFriendButton = (ImageAlternateButton)findViewById(R.id.chat_add_invite_friend);
        
        groupHeadBgLayout = (RelativeLayout)findViewById(R.id.chat_group_head_pic_bg);
        groupHead1 = (ImageView)findViewById(R.id.group_head_1);
        groupHead2 = (ImageView)findViewById(R.id.group_head_2);
        groupHead3 = (ImageView)findViewById(R.id.group_head_3);
        groupHead4 = (ImageView)findViewById(R.id.group_head_4);
        mainLayout = (ResizeLayout)findViewById(R.id.chat_main);
        // The chat background tiles its image in both directions with dithering, as the top bar
        // and the time rows do.
        Bitmap bgTileBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.chat_bg_shading);
        BitmapDrawable bgTileBitmapDraw = new BitmapDrawable(bgTileBitmap); 
        bgTileBitmapDraw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);                   
        bgTileBitmapDraw.setDither(true);
        mainLayout.setBackgroundDrawable(bgTileBitmapDraw);

        
        deleteMsgBottomLayout = (LinearLayout)findViewById(R.id.chat_delete_msg_bottom_layout);
        bottomMenuLayout = (LinearLayout)findViewById(R.id.chat_bottom_menu_layout);
        topLayout = (RelativeLayout) findViewById(R.id.chat_top_layout);
        //  调整控件-依不同分辨率调整高度
        double resizeScale = GlobalState.density / 1.5; // scale is changed here
        ViewGroup.LayoutParams topLayoutParams = topLayout.getLayoutParams();
        topLayoutParams.height = (int) (resizeScale * 65);
        topLayout.setLayoutParams(topLayoutParams);
        
        
              Bitmap tileBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_bar_top);
              BitmapDrawable tileBitmapDraw = new BitmapDrawable(tileBitmap); 
              tileBitmapDraw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);                   
              tileBitmapDraw.setDither(true);
              topLayout.setBackgroundDrawable(tileBitmapDraw);
        
        deleteMsgTopLayout = (RelativeLayout)findViewById(R.id.chat_delete_msg_top_layout);
        deleteMsgAlertText = (TextView)findViewById(R.id.delete_msg_alert_msg);
        deleteMsgButton = (TextView)findViewById(R.id.delete_msg_button);
        deleteMsgChooseNumber = (TextView)findViewById(R.id.delete_msg_choose_number);
        
        // 引导
        guidelinesImage = (ImageView)findViewById(R.id.singlechat_guidelines);
        formularButton.setVisibility(View.GONE);

        // appContext2 is assigned last, so setGroupHeadImages can only be used once onCreate has
        // reached this point.
        appContext2 = getApplicationContext();

    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events are passed to the parent unchanged, and onLowMemory below likewise only
        // delegates.
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
