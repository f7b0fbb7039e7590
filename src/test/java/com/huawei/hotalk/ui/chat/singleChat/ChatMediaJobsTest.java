package com.huawei.hotalk.ui.chat.singleChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.GridView;
import android.widget.ListView;

import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.imageproc.FullScreenBlurring;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.model.HotMessage;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.request.GetAttrRequest;
import com.huawei.hotalk.logic.transfer.FileUploadLogic;
import com.huawei.hotalk.ui.chat.BlessListActivity;
import com.huawei.hotalk.ui.chat.ImagePreviewActivity;
import com.huawei.hotalk.ui.chat.PhotoView;
import com.huawei.hotalk.ui.chat.VideoPlayActivity;
import com.huawei.hotalk.ui.homepage.JobSession;
import com.huawei.hotalk.ui.homepage.friend.ContactsActivity;
import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.ExtraJsonArray;
import com.solnora.R;
import com.solnora.standin.StandInProcess;
import com.welvelix.com.solnora.packet.MCode;
import com.welvelix.com.solnora.packet.SolnoraMultimediaExtension;
import com.welvelix.org.jivesoftware.smack.PacketCollector;
import com.welvelix.org.jivesoftware.smack.XMPPConnection;
import com.welvelix.org.jivesoftware.smack.filter.PacketFilter;
import com.welvelix.org.jivesoftware.smack.filter.PacketIDFilter;
import com.welvelix.org.jivesoftware.smack.packet.Message;
import com.welvelix.org.jivesoftware.smack.packet.Packet;
import com.welvelix.org.jivesoftware.smackx.packet.GeolocPacketExtension;
import com.welvelix.org.jivesoftware.smackx.packet.VCard;
import com.welvelix.org.jivesoftware.smackx.packet.VCardPacketExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Sending and viewing media in a chat with another app user. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaJobsTest {

    /** The phone's gallery: one picture, its file path in column 1 as the chat reads it. */
    public static final class Gallery extends ContentProvider {
        static String path;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_data"});
            cursor.addRow(new Object[] {Integer.valueOf(1), path});
            return cursor;
        }

        public String getType(Uri uri) {
            return "image/jpeg";
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * FullScreenBlurring blurs the screen behind a picture with the phone's libimageblur.so, which
     * can't be had here (nor a status bar to crop): no blurred backdrop.
     */
    @Implements(FullScreenBlurring.class)
    public static final class NativeBlur {
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected static Bitmap blur(Activity activity, int step) {
            return null;
        }
    }

    private XMPPConnection peer;
    private PacketCollector inbox;
    private String peerId;

    /** Logged in, with another user online whose messages are collected. */
    @Before
    public void login() throws Exception {
        // the phone's storage card with the app's folders (CommonUtil.createDirectory makes them under /sdcard)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String[] dirs = {AppConstants.picDir, AppConstants.thumbnailDir, AppConstants.voiceDir, AppConstants.mapDir};
        for (int i = 0; i < dirs.length; i++) {
            new File(dirs[i]).mkdirs();
        }
        // a phone book contact
        ContentResolver cr = JobSession.phoneBook().getContentResolver();
        JobSession.addContact(cr, "Han Meimei", "13900000009");
        JobSession.login("13700000071");
        // the media code the app asks for after login: without it an incoming file is not fetched
        JobSession.waitUntil("the media code", new JobSession.Condition() {
            public boolean holds() {
                return GlobalState.mcode != null && GlobalState.mcode.length() > 0;
            }
        });
        peer = JobSession.peer("13700000072");
        peerId = peer.getUser().split("@")[0];
        // the phone's front task, which the app asks about when a message comes in
        JobSession.onTop(SingleChatActivity.class);
        inbox = peer.createPacketCollector(new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Message;
            }
        });
    }

    @After
    public void logout() {
        peer.disconnect(null);
        JobSession.logout();
    }

    private SingleChatActivity openChat() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SingleChatActivity.class)
                .putExtra("solnora_id", peerId);
        SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class, intent).setup().get();
        JobSession.idle();
        return chat;
    }

    /** The next message the peer gets whose XML contains the text, 30 s at most. */
    private String received(String text) throws Exception {
        long end = System.currentTimeMillis() + 30000L;
        while (System.currentTimeMillis() < end) {
            JobSession.idle();
            Packet packet = inbox.nextResult(200);
            if (packet != null && packet.toXML().indexOf(text) >= 0) {
                return packet.toXML();
            }
        }
        throw new AssertionError("the peer got no message with " + text);
    }

    /** A picture in the phone's camera folder. */
    public static File picture(String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** A gallery pick goes through the preview; "send" uploads it to the file stand-in and the peer gets its media id. */
    @Test
    public void sendsAPicture() throws Exception {
        Gallery.path = picture("beach.jpg").getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        SingleChatActivity chat = openChat();
        attach(chat, R.id.chat_send_pic);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/1");
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent preview = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        ImagePreviewActivity screen = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup().get();
        assertNotNull(((android.widget.ImageView) screen.findViewById(R.id.image_preview)).getDrawable());
        screen.findViewById(R.id.image_preview_commit).performClick();
        assertTrue(screen.isFinishing());
        shadowOf(chat).receiveResult(preview, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        String xml = received("solnora-newmedia");
        assertTrue(xml, xml.indexOf("image/") >= 0);
        String list = StandInProcess.admin("/admin/list?kind=media");
        assertTrue(list, list.indexOf("beach.jpg") >= 0);
        // the camera fills the photo file the chat made for it; the picture goes to the peer
        attach(chat, R.id.chat_send_take_pic);
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        File photo = new File(((Uri) camera.getParcelableExtra("output")).getPath());
        java.nio.file.Files.copy(picture("shot.jpg").toPath(), photo.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        xml = received("solnora-newmedia");
        assertTrue(xml, xml.indexOf("image/") >= 0);
        list = StandInProcess.admin("/admin/list?kind=media");
        assertTrue(list, list.indexOf(photo.getName()) >= 0);
    }

    /** "+" opens the function panel; the button shown there is pressed (after the panel's 500 ms guard). */
    static void attach(SingleChatActivity chat, int button) throws Exception {
        android.view.View menu = chat.findViewById(R.id.chat_menu);
        if (menu.isShown()) {
            menu.performClick();
            Thread.sleep(600L);
        }
        assertTrue(chat.findViewById(button).isShown());
        chat.findViewById(button).performClick();
    }

    private void touch(android.view.View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, 1f, 1f, 0));
    }

    /**
     * Hold-to-talk records through MediaRecorder (the phone writes the clip); a press released at
     * once is refused as too short, a take of over a second is uploaded and sent as audio.
     */
    @Test
    public void sendsAVoiceClip() throws Exception {
        final SingleChatActivity chat = openChat();
        final android.view.View talk = chat.findViewById(R.id.speakAndTextChat);
        touch(talk, MotionEvent.ACTION_DOWN);
        JobSession.waitUntil("recording", new JobSession.Condition() {
            public boolean holds() {
                return chat.lastSearchKey != null;
            }
        });
        touch(talk, MotionEvent.ACTION_UP);
        JobSession.waitUntil("the too-short hint", new JobSession.Condition() {
            public boolean holds() {
                return chat.animAlertLayout != null && JobSession.shows(chat.animAlertLayout, chat.getString(R.string.chat_too_short));
            }
        });
        Thread.sleep(1000L);
        touch(talk, MotionEvent.ACTION_DOWN);
        JobSession.waitUntil("recording again", new JobSession.Condition() {
            public boolean holds() {
                return chat.lastSearchKey != null && chat.recordingVoice;
            }
        });
        FileOutputStream clip = new FileOutputStream(chat.lastSearchKey);
        clip.write("#!AMR\n".getBytes());
        clip.write(new byte[2048]);
        clip.close();
        Thread.sleep(1300L);
        touch(talk, MotionEvent.ACTION_UP);
        String xml = received("audio/amr");
        // the length in whole seconds
        assertTrue(xml, xml.indexOf(">00:0") >= 0);
    }

    /** The location button opens the position screen; its answer goes to the peer as a location message. */
    @Test
    public void sendsALocation() throws Exception {
        SingleChatActivity chat = openChat();
        attach(chat, R.id.chat_send_location);
        Intent map = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertTrue(map.getAction().startsWith("android.intent.action.GET_POSITION_VIEW"));
        // what SolnoraMapActivity answers (MapJobsTest)
        shadowOf(chat).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("latitude", 39.9087)
                .putExtra("longitude", 116.3975).putExtra("locationAddress", "Tiananmen"));
        String xml = received("solnora-geoloc");
        assertTrue(xml, xml.indexOf("39.9087") >= 0 && xml.indexOf("116.3975") >= 0 && xml.indexOf("Tiananmen") >= 0);
    }

    /** The attach popup's contact card picks a phone book contact, which goes to the peer as a vCard. */
    @Test
    public void sendsAContactCard() throws Exception {
        SingleChatActivity chat = openChat();
        attach(chat, R.id.chat_send_people_card);
        GridView menu = (GridView) chat.popupWindow.getContentView().findViewById(R.id.gridview);
        shadowOf(menu).populateItems();
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(3, pick.requestCode);
        ContactsActivity picker = Robolectric.buildActivity(ContactsActivity.class, pick.intent).setup().get();
        final ListView contacts = (ListView) ReflectionHelpers.getField(picker, "contactListView");
        JobSession.waitUntil("the phone book", new JobSession.Condition() {
            public boolean holds() {
                return contacts.getCount() > 1;
            }
        });
        contacts.performItemClick(null, 1, contacts.getItemIdAtPosition(1));
        shadowOf(chat).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        String xml = received("solnora-vcard");
        assertTrue(xml, xml.indexOf("Han Meimei") >= 0 && xml.indexOf("13900000009") >= 0);
        // the sender's own row is on the right (with its send state) and names the card
        ListView list = (ListView) chat.findViewById(R.id.chat_listview);
        assertNotNull(cardRow(list, "Han Meimei").findViewById(R.id.chat_state));
        // a card from the peer shows its name on the left
        VCard card = new VCard();
        card.setNickName("Per Olsen");
        card.setPhoneHome("CELL", "13900000010");
        VCardPacketExtension cards = new VCardPacketExtension("data", "solnora-vcard");
        cards.addVCardItems(card);
        Message message = new Message();
        message.setTo(GlobalState.solnoraId + "@chat.example");
        message.setType(Message.Type.chat);
        message.addExtension(cards);
        peer.sendPacket(message);
        assertNull(cardRow(list, "Per Olsen").findViewById(R.id.chat_state));
    }

    /** The card row of the chat list that shows that name, 30 s at most. */
    private static android.view.View cardRow(final ListView list, final String name) throws Exception {
        JobSession.waitUntil("a card row with " + name, new JobSession.Condition() {
            public boolean holds() {
                shadowOf(list).populateItems();
                return shadowOf(list).findIndexOfItemContainingText(name) >= 0;
            }
        });
        return list.getChildAt(shadowOf(list).findIndexOfItemContainingText(name));
    }

    /** The blessing list loads types and messages from the blessing stand-in; "select" puts the text in the input. */
    @Test
    public void insertsABlessing() throws Exception {
        final SingleChatActivity chat = openChat();
        attach(chat, R.id.chat_send_people_card);
        GridView menu = (GridView) chat.popupWindow.getContentView().findViewById(R.id.gridview);
        shadowOf(menu).populateItems();
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        Intent open = shadowOf(chat).getNextStartedActivity();
        BlessListActivity list = Robolectric.buildActivity(BlessListActivity.class, open).setup().get();
        final ListView blessings = (ListView) list.findViewById(R.id.listView);
        JobSession.waitUntil("the blessings", new JobSession.Condition() {
            public boolean holds() {
                return blessings.getAdapter().getCount() > 0;
            }
        });
        shadowOf(blessings).populateItems();
        blessings.performItemClick(blessings.getChildAt(0), 0, 0);
        String text = ((HotMessage) ReflectionHelpers.getField(list, "selectedBlessing")).msgContent;
        list.findViewById(R.id.selected).performClick();
        assertTrue(list.isFinishing());
        JobSession.idle();
        assertEquals(text, chat.chatBodyInput.getText().toString());
        assertTrue(text.length() > 0);
    }

    /**
     * Once a blessing was sent, the blessing list gets its "sent" type (never shown as a row); the
     * first row shown is still selected and its blessings load.
     */
    @Test
    public void blessingListAfterASentBlessing() throws Exception {
        SingleChatActivity chat = openChat();
        for (int round = 0; round < 2; round++) {
            attach(chat, R.id.chat_send_people_card);
            GridView menu = (GridView) chat.popupWindow.getContentView().findViewById(R.id.gridview);
            shadowOf(menu).populateItems();
            menu.performItemClick(menu.getChildAt(1), 1, 1);
            BlessListActivity list = Robolectric.buildActivity(BlessListActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
            final ListView blessings = (ListView) list.findViewById(R.id.listView);
            JobSession.waitUntil("the New Year blessings", new JobSession.Condition() {
                public boolean holds() {
                    shadowOf(blessings).populateItems();
                    return JobSession.shows(blessings, "Happy New Year!");
                }
            });
            blessings.performItemClick(blessings.getChildAt(0), 0, 0);
            list.findViewById(R.id.selected).performClick();
            JobSession.idle();
            chat.findViewById(R.id.chat_send_button).performClick();
            JobSession.idle();
        }
    }

    /**
     * A location from the peer without an address shows the static map from the map stand-in
     * (kept in the map folder) and the address the geocoding stand-in gives.
     */
    @Test
    public void locationMessageShowsMapAndAddress() throws Exception {
        Message position = new Message();
        position.setTo(GlobalState.solnoraId + "@chat.example");
        position.setType(Message.Type.chat);
        GeolocPacketExtension geo = new GeolocPacketExtension("data", "solnora-geoloc");
        geo.addGeolocItem(new GeolocPacketExtension.Item("31.2397", "121.4998", null, null));
        position.addExtension(geo);
        peer.sendPacket(position);
        JobSession.waitUntil("the location stored", new JobSession.Condition() {
            public boolean holds() {
                return ChatManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getLastMessage(peerId) != null;
            }
        });
        final SingleChatActivity chat = openChat();
        JobSession.waitUntil("the map and the address", new JobSession.Condition() {
            public boolean holds() {
                shadowOf((ListView) chat.findViewById(R.id.chat_listview)).populateItems();
                return new File(AppConstants.mapDir, "31.2397121.4998.jpg").isFile()
                        && JobSession.shows(chat.findViewById(R.id.chat_listview), "Pudong");
            }
        });
        // A tap on the map opens the place in the maps app
        lastView((ListView) chat.findViewById(R.id.chat_listview), R.id.chat_body_pic).performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://maps.google.com/maps?q=31.2397,121.4998", open.getDataString());
    }

    /** The peer's phone: its media code from the chat server, the file posted to the file stand-in; returns the media id. */
    public static String peerUpload(XMPPConnection peer, String name, byte[] data) throws Exception {
        MCode ask = new MCode();
        PacketCollector answers = peer.createPacketCollector(new PacketIDFilter(ask.getPacketID()));
        peer.sendPacket(ask);
        String mcode = ((MCode) answers.nextResult(30000)).getMcode();
        answers.cancel();
        HttpURLConnection post = (HttpURLConnection) new URL("http://mt.im.example:8080/MTS/u").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
        OutputStream out = post.getOutputStream();
        out.write(("--b0undary\r\nContent-Disposition: form-data; name=\"mcode\"\r\n\r\n" + mcode + "\r\n--b0undary\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n").getBytes("UTF-8"));
        out.write(data);
        out.write("\r\n--b0undary--\r\n".getBytes("UTF-8"));
        out.close();
        String answer = new String(post.getInputStream().readAllBytes(), "UTF-8");
        return new org.json.JSONObject(answer).getString("mid");
    }

    private void peerSendsMedia(String mediaId, String type, String time) {
        Message message = new Message();
        message.setTo("file@newmultimedia.chat.example");
        message.setType(Message.Type.chat);
        SolnoraMultimediaExtension media = new SolnoraMultimediaExtension("data", "solnora-newmedia");
        media.setMediaId(mediaId);
        media.setType(type);
        media.setTime(time);
        media.setSize("2048");
        media.addReceivers(GlobalState.solnoraId + "@chat.example");
        message.addExtension(media);
        peer.sendPacket(message);
    }

    /** The view of that id in the last row of the chat list that has one. */
    private static android.view.View lastView(ListView list, int id) {
        shadowOf(list).populateItems();
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            android.view.View view = list.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        throw new AssertionError("no row shows view " + id);
    }

    private MessageItem lastFromPeer(final int protocol) throws Exception {
        final MessageItem[] last = new MessageItem[1];
        JobSession.waitUntil("a message of protocol " + protocol, new JobSession.Condition() {
            public boolean holds() {
                last[0] = ChatManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getLastMessage(peerId);
                return last[0] != null && last[0].protocol == protocol;
            }
        });
        return last[0];
    }

    /**
     * A picture from the peer is fetched from the file stand-in (thumbnail in the chat, the whole
     * picture in PhotoView); a voice clip is fetched and played by VoicePlayer.
     */
    @Test
    @Config(shadows = NativeBlur.class)
    public void viewsReceivedPictureAndVoice() throws Exception {
        byte[] jpeg = java.nio.file.Files.readAllBytes(picture("harbour.jpg").toPath());
        peerSendsMedia(peerUpload(peer, "harbour.jpg", jpeg), "image/jpeg", null);
        lastFromPeer(2);
        JobSession.waitUntil("the thumbnail fetched", new JobSession.Condition() {
            public boolean holds() {
                MessageItem now = ChatManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getLastMessage(peerId);
                return now.peer != null && new File(now.peer).isFile();
            }
        });
        SingleChatActivity chat = openChat();
        ListView list = (ListView) chat.findViewById(R.id.chat_listview);
        lastView(list, R.id.chat_thumbnail_shadow).performClick();
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(PhotoView.class.getName(), view.getComponent().getClassName());
        Robolectric.buildActivity(PhotoView.class, view).setup();
        final int size = jpeg.length;
        JobSession.waitUntil("the whole picture", new JobSession.Condition() {
            public boolean holds() {
                File[] pictures = new File(AppConstants.picDir).listFiles();
                for (int i = 0; pictures != null && i < pictures.length; i++) {
                    if (pictures[i].getName().startsWith("jpeg_") && pictures[i].length() == size) {
                        return true;
                    }
                }
                return false;
            }
        });
        // the voice clip
        byte[] amr = new byte[1024];
        System.arraycopy("#!AMR\n".getBytes(), 0, amr, 0, 6);
        peerSendsMedia(peerUpload(peer, "hello.amr", amr), "audio/amr", "00:03");
        lastFromPeer(5);
        final MessageItem[] voice = new MessageItem[1];
        JobSession.waitUntil("the clip fetched", new JobSession.Condition() {
            public boolean holds() {
                voice[0] = ChatManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getLastMessage(peerId);
                return voice[0].text != null && new File(voice[0].text).length() == 1024;
            }
        });
        // the phone's decoder knows the clip: 3 s
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice[0].text), new ShadowMediaPlayer.MediaInfo(3000, 0));
        chat = openChat();
        list = (ListView) chat.findViewById(R.id.chat_listview);
        android.view.View clip = lastView(list, R.id.rl_record);
        // the row shows the clip's length
        assertTrue(JobSession.shows((android.view.View) clip.getParent(), "00:03"));
        clip.performClick();
        assertTrue(GlobalState.mediaPlayer.isPlaying());
    }

    /**
     * A video from the peer shows as a row with its length and the thumbnail fetched from the
     * file stand-in; a tap opens VideoPlayActivity, which fetches the clip into the app's video
     * folder and plays it.
     */
    @Test
    public void viewsReceivedVideo() throws Exception {
        // the file stand-in answers every op with the stored file: the clip is a picture, so that
        // it also serves as its own thumbnail
        final byte[] clip = java.nio.file.Files.readAllBytes(picture("clip.jpg").toPath());
        peerSendsMedia(peerUpload(peer, "clip.mp4", clip), "video/mp4", "00:05");
        lastFromPeer(9);
        JobSession.waitUntil("the thumbnail fetched", new JobSession.Condition() {
            public boolean holds() {
                MessageItem now = ChatManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getLastMessage(peerId);
                return now.peer != null && now.peer.startsWith(AppConstants.videoThumbnailDir) && new File(now.peer).isFile();
            }
        });
        SingleChatActivity chat = openChat();
        android.view.View thumbnail = lastView((ListView) chat.findViewById(R.id.chat_listview), R.id.chat_body_video);
        assertTrue(JobSession.shows((android.view.View) thumbnail.getParent(), "00:05"));
        ((android.view.View) thumbnail.getParent()).findViewById(R.id.chat_thumbnail_shadow).performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), open.getComponent().getClassName());
        // the phone's decoder knows the clip: 5 s
        playsFetchedClip(open, 5000, clip);
    }

    /**
     * A recorded clip's preview (as the video screen's play button opens it) sends at once, before
     * the player has its length: the length comes from the file and the peer gets the clip.
     */
    @Test
    public void sendsARecordedVideoBeforeItPlays() throws Exception {
        SingleChatActivity chat = openChat();
        attach(chat, R.id.chat_send_video);
        Intent record = shadowOf(chat).getNextStartedActivity();
        new File(AppConstants.videoDir).mkdirs();
        File clip = new File(AppConstants.videoDir, "take.mp4");
        File thumb = new File(AppConstants.videoDir, "take.jpg");
        java.nio.file.Files.copy(picture("take.jpg").toPath(), clip.toPath());
        java.nio.file.Files.copy(picture("take.jpg").toPath(), thumb.toPath());
        // the phone's decoder knows the clip: 7 s
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(clip.getPath()),
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "7000");
        Intent preview = new Intent(chat, VideoPlayActivity.class).putExtras(record.getExtras())
                .putExtra("videoPath", clip.getPath()).putExtra("videoThumbPath", thumb.getPath()).putExtra("preview", true);
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, preview).setup().get();
        player.findViewById(R.id.chat_video_send).performClick();
        String xml = received("solnora-newmedia");
        assertTrue(xml, xml.indexOf("video/") >= 0 && xml.indexOf("00:07") >= 0);
        assertTrue(clip.isFile());
    }

    /**
     * The player the intent opens, once its window's surface is made, fetches the clip into
     * the app's video folder (with no clip here yet) and plays it; the decoder gives it millis.
     */
    public static void playsFetchedClip(Intent open, final int millis, byte[] clip) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(millis, 0);
            }
        });
        org.robolectric.android.controller.ActivityController<VideoPlayActivity> screen =
                Robolectric.buildActivity(VideoPlayActivity.class, open).setup();
        final VideoPlayActivity player = screen.get();
        SurfaceView surface = (SurfaceView) player.findViewById(R.id.videoView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        JobSession.waitUntil("the clip fetched and playing", new JobSession.Condition() {
            public boolean holds() {
                String path = (String) ReflectionHelpers.getField(player, "videoPath");
                MediaPlayer playing = (MediaPlayer) ReflectionHelpers.getField(player, "mediaPlayer");
                return path != null && playing != null && playing.isPlaying();
            }
        });
        String path = (String) ReflectionHelpers.getField(player, "videoPath");
        assertTrue(path, path.startsWith(AppConstants.videoDir + "/"));
        assertTrue(java.util.Arrays.equals(clip, java.nio.file.Files.readAllBytes(new File(path).toPath())));
        MediaPlayer playing = (MediaPlayer) ReflectionHelpers.getField(player, "mediaPlayer");
        assertEquals(DataSource.toDataSource(path), shadowOf(playing).getDataSource());
        // the viewer leaves the player
        screen.pause().stop().destroy();
    }

    /**
     * Pictures and voice over the upload threshold: FileUploadLogic puts a file on the netdisk
     * stand-in, in one request (up.php) when small and by blocks (up_init, up_blk) from 100000 bytes.
     */
    @Test
    public void uploadsToTheNetdiskWholeAndByBlocks() throws Exception {
        final List paths = new ArrayList();
        Handler ui = new Handler(Looper.getMainLooper()) {
            public void handleMessage(android.os.Message msg) {
                if (msg.what == 10086) {
                    paths.add(msg.obj);
                }
            }
        };
        int[] sizes = {5000, 300000};
        String[] names = {"small.amr", "large.amr"};
        for (int i = 0; i < sizes.length; i++) {
            File file = new File(AppConstants.voiceDir, names[i]);
            byte[] data = new byte[sizes[i]];
            new java.util.Random(i).nextBytes(data);
            java.nio.file.Files.write(file.toPath(), data);
            FileUploadLogic.getInstance().uploadFile(file.getPath(), ui, "/Netdisk/", "");
            final int count = i + 1;
            JobSession.waitUntil("the netdisk path of " + names[i], new JobSession.Condition() {
                public boolean holds() {
                    return paths.size() == count;
                }
            });
            assertEquals("/Netdisk/" + names[i], paths.get(i));
        }
        String list = StandInProcess.admin("/admin/list?kind=netdisk");
        assertTrue(list, list.indexOf("/Netdisk/small.amr 5000 bytes") >= 0);
        assertTrue(list, list.indexOf("/Netdisk/large.amr 300000 bytes by blocks") >= 0);
        // a receiver asks for the file's attributes (SingleChatManager.downloadByType) and gets its url
        final List files = new ArrayList();
        GetAttrRequest attributes = new GetAttrRequest(new Handler(Looper.getMainLooper()) {
            public void handleMessage(android.os.Message msg) {
                if (msg.what == 10087) {
                    files.add(msg.obj);
                }
            }
        }, "http://api.dbank.com/rest.php");
        attributes.appId = "/Netdisk/large.amr";
        attributes.execute();
        JobSession.waitUntil("the attributes", new JobSession.Condition() {
            public boolean holds() {
                return files.size() == 1;
            }
        });
        ExtraJson file = ((ExtraJsonArray) files.get(0)).get(0);
        assertEquals("300000", file.getString("size"));
        byte[] data = new byte[300000];
        new java.util.Random(1).nextBytes(data);
        assertTrue(java.util.Arrays.equals(data, new URL(file.getString("url")).openStream().readAllBytes()));
    }
}
