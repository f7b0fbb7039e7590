package com.huawei.hotalk.ui.chat.singleChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.ui.homepage.JobSession;
import com.huawei.hotalk.ui.homepage.chatlog.ChatLogsActivity;
import com.huawei.hotalk.ui.chat.ChatMessageDetailActivity;
import com.huawei.hotalk.ui.chat.ImagePreviewActivity;
import com.huawei.hotalk.ui.message.NewMessageActivity;
import com.huawei.hotalk.ui.message.PhoneMmsProvider;
import com.huawei.hotalk.ui.message.SmsSteps;
import com.solnora.R;
import com.solnora.standin.StandInProcess;
import com.welvelix.org.jivesoftware.smack.PacketCollector;
import com.welvelix.org.jivesoftware.smack.XMPPConnection;
import com.welvelix.org.jivesoftware.smack.filter.PacketFilter;
import com.welvelix.org.jivesoftware.smack.packet.Message;
import com.welvelix.org.jivesoftware.smack.packet.Packet;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;

import java.io.File;
import java.util.Collections;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowListView;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The chat between two registered users over the chat stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SingleChatImJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private XMPPConnection peer;

    /** The phone's part: its SMS store and a SIM that sends SMS (subscription 1). */
    @Before
    public void phone() {
        SmsSteps.phone();
    }

    @After
    public void end() {
        if (peer != null) {
            peer.disconnect(null);
        }
        JobSession.logout();
    }

    /** The messages with a body that reach a connection. */
    private static PacketCollector messages(XMPPConnection connection) {
        return connection.createPacketCollector(new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Message && ((Message) packet).getBody() != null;
            }
        });
    }

    /** A chat message to the user of that id, as another user's phone sends it. */
    private static Message to(String solnoraId, String body) {
        Message message = new Message();
        message.setTo(solnoraId + "@chat.example");
        message.setType(Message.Type.chat);
        message.setBody(body);
        return message;
    }

    /** A chat message that comes in while another app is in front pops up the quick reply with its text. */
    @Test
    public void chatMessagePopsUpQuickReply() throws Exception {
        peer = JobSession.peer("13900000033");
        JobSession.login("13900000032");
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(home));
        peer.sendPacket(to(GlobalState.solnoraId, "dinner at eight?"));
        final Intent[] popup = new Intent[1];
        JobSession.waitUntil("the quick reply", new JobSession.Condition() {
            public boolean holds() {
                popup[0] = shadowOf(app).getNextStartedActivity();
                return popup[0] != null && QuickReplyActivity.class.getName().equals(popup[0].getComponent().getClassName());
            }
        });
        QuickReplyActivity quick = Robolectric.buildActivity(QuickReplyActivity.class, popup[0]).setup().get();
        JobSession.idle();
        assertTrue(JobSession.shows(quick.getWindow().getDecorView(), "dinner at eight?"));
    }

    private SingleChatActivity openChat(String solnoraId) {
        Intent intent = new Intent(app, SingleChatActivity.class).putExtra("solnora_id", solnoraId);
        SingleChatActivity activity = Robolectric.buildActivity(SingleChatActivity.class, intent).setup().get();
        JobSession.idle();
        return activity;
    }

    /**
     * A text typed and sent goes through the chat server to the other user; an empty one goes
     * nowhere; an emoticon picked from the face panel goes into the input.
     */
    @Test
    public void textReachesTheOtherUser() throws Exception {
        peer = JobSession.peer("13900000031");
        PacketCollector inbox = messages(peer);
        JobSession.login("13900000030");
        SingleChatActivity chat = openChat(StringUtils.parseName(peer.getUser()));
        ((EditText) chat.findViewById(R.id.chat_body)).setText("hello over im");
        chat.findViewById(R.id.chat_send_button).performClick();
        JobSession.idle();
        Message got = (Message) inbox.nextResult(5000);
        assertNotNull("the other user got nothing", got);
        assertEquals("hello over im", got.getBody());
        // the sender's chat shows it and its input is empty again; the chat log lists it
        assertTrue(JobSession.shows(chat.findViewById(R.id.chat_listview), "hello over im"));
        assertEquals("", ((EditText) chat.findViewById(R.id.chat_body)).getText().toString());
        ChatLogsActivity log = Robolectric.buildActivity(ChatLogsActivity.class).setup().get();
        JobSession.idle();
        ListView logs = (ListView) log.findViewById(R.id.chatlogs_list);
        shadowOf(logs).populateItems();
        assertTrue(JobSession.shows(logs, "hello over im"));
        // an empty input sends nothing
        chat.findViewById(R.id.chat_send_button).performClick();
        JobSession.idle();
        assertNull(inbox.nextResult(1000));
        // the other user's answer shows in the open chat
        JobSession.onTop(SingleChatActivity.class);
        final ListView list = (ListView) chat.findViewById(R.id.chat_listview);
        peer.sendPacket(to(GlobalState.solnoraId, "hello back"));
        JobSession.waitUntil("the answer in the open chat", new JobSession.Condition() {
            public boolean holds() {
                shadowOf(list).populateItems();
                return JobSession.shows(list, "hello back");
            }
        });
        // "+" opens the face panel, which puts the picked emoticon's text in the input
        chat.findViewById(R.id.chat_menu).performClick();
        assertTrue(chat.findViewById(R.id.facegrid1).isShown());
        ((GridView) chat.findViewById(R.id.facegrid1)).performItemClick(null, 0, 0);
        assertEquals(app.getResources().getStringArray(R.array.solnora_expression_definition)[0],
                ((EditText) chat.findViewById(R.id.chat_body)).getText().toString());
    }

    /**
     * A number the phone doesn't know is checked at the chat server (CheckExist); an app
     * user's number gets the IM formula. Menu 1 forces SMS, the formula button goes back to auto.
     */
    @Test
    public void sendModeIsCheckedAndChosen() throws Exception {
        peer = JobSession.peer("13900000041");
        PacketCollector inbox = messages(peer);
        JobSession.login("13900000040");
        Intent intent = new Intent(app, SingleChatActivity.class).putExtra("phone", "13900000041");
        final SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class, intent).setup().get();
        JobSession.waitUntil("the IM formula", new JobSession.Condition() {
            public boolean holds() {
                return chat.isSendAllowed();
            }
        });
        EditText input = (EditText) chat.findViewById(R.id.chat_body);
        input.setText("by im");
        chat.findViewById(R.id.chat_send_button).performClick();
        JobSession.idle();
        Message got = (Message) inbox.nextResult(5000);
        assertNotNull("the other user got nothing", got);
        assertEquals("by im", got.getBody());
        // menu 1: SMS by hand
        shadowOf(chat).clickMenuItem(1);
        assertTrue(!chat.isSendAllowed());
        input.setText("by sms");
        chat.findViewById(R.id.chat_send_button).performClick();
        JobSession.idle();
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertNotNull(sent);
        assertEquals("13900000041", sent.getDestinationAddress());
        assertTrue(sent.getParts().get(0).startsWith("by sms"));
        assertNull(inbox.nextResult(500));
        // the formula button: back to auto, IM again
        chat.findViewById(R.id.chat_fomular_button).performClick();
        assertTrue(chat.isSendAllowed());
    }

    /**
     * A message that failed shows the retry button; a tap sends it again and the other user gets it
     * (a text, a voice clip, a text sent while the link is down).
     */
    @Test
    public void failedMessageIsResent() throws Exception {
        peer = JobSession.peer("13900000051");
        PacketCollector inbox = messages(peer);
        JobSession.login("13900000050");
        String peerId = StringUtils.parseName(peer.getUser());
        // a message that could not go out, as the chat stores it (subtype 5)
        ChatManager.getInstance(app).addMessage(new MessageItem(1, 5, 1, "try again", System.currentTimeMillis(), peerId, null, null, null));
        // and a voice clip that could not go out (the phone's storage card holds it)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(AppConstants.voiceDir).mkdirs();
        File clip = new File(AppConstants.voiceDir, "retry.amr");
        java.nio.file.Files.write(clip.toPath(), "#!AMR\n0123456789".getBytes());
        // the phone's decoder knows the clip: 2 s
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ChatManager.getInstance(app).addMessage(new MessageItem(1, 5, 5, clip.getPath(), System.currentTimeMillis() + 1, peerId, null, null, null));
        SingleChatActivity chat = openChat(peerId);
        ListView list = (ListView) chat.findViewById(R.id.chat_listview);
        shadowOf(list).populateItems();
        int row = shadowOf(list).findIndexOfItemContainingText("try again");
        View retry = list.getChildAt(row).findViewById(R.id.chat_message_repeat_btn);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        JobSession.idle();
        Message got = (Message) inbox.nextResult(5000);
        assertNotNull("the other user got nothing", got);
        assertEquals("try again", got.getBody());
        assertEquals(View.GONE, retry.getVisibility());
        // the clip's row shows its retry mark too; a tap uploads the clip and the other user gets it as audio
        JobSession.waitUntil("the media code", new JobSession.Condition() {
            public boolean holds() {
                return GlobalState.mcode != null && GlobalState.mcode.length() > 0;
            }
        });
        shadowOf(list).populateItems();
        View voice = null;
        for (int k = 0; k < list.getChildCount() && voice == null; k++) {
            if (list.getChildAt(k).findViewById(R.id.chat_record_body_layout) != null) {
                voice = list.getChildAt(k).findViewById(R.id.chat_message_repeat_btn);
            }
        }
        assertNotNull("no sent clip row", voice);
        assertEquals(View.VISIBLE, voice.getVisibility());
        PacketCollector clips = peer.createPacketCollector(new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Message && packet.toXML().indexOf("audio/") >= 0;
            }
        });
        voice.performClick();
        JobSession.idle();
        assertNotNull("the other user got no clip", clips.nextResult(10000));
        // the link drops (the app waits to reconnect): a text typed now shows the retry mark;
        // when the link is back, a tap on it sends the text to the other user
        JobSession.network(app, false);
        XmppConnectionManager.getInstance().scheduleReconnect();
        ((EditText) chat.findViewById(R.id.chat_body)).setText("while offline");
        chat.findViewById(R.id.chat_send_button).performClick();
        final ListView rows = list;
        final View[] mark = new View[1];
        JobSession.waitUntil("the retry mark", new JobSession.Condition() {
            public boolean holds() {
                shadowOf(rows).populateItems();
                View shown = rows.getChildAt(shadowOf(rows).findIndexOfItemContainingText("while offline"));
                mark[0] = shown.findViewById(R.id.chat_message_repeat_btn);
                return mark[0].getVisibility() == View.VISIBLE;
            }
        });
        JobSession.network(app, true);
        JobSession.waitUntil("the link back", new JobSession.Condition() {
            public boolean holds() {
                return XmppConnectionManager.getInstance().isAuthenticated2();
            }
        });
        mark[0].performClick();
        JobSession.idle();
        got = (Message) inbox.nextResult(5000);
        assertNotNull("the other user got nothing", got);
        assertEquals("while offline", got.getBody());
    }

    /** A number that is no app user (CheckExist): the tip offers the invite, a tap sends it by SMS. */
    @Test
    public void nonUserIsInvited() throws Exception {
        JobSession.login("13900000052");
        Intent intent = new Intent(app, SingleChatActivity.class).putExtra("phone", "13900000059");
        final SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class, intent).setup().get();
        final String tip = app.getString(R.string.chat_single_no_solnoraUser);
        JobSession.waitUntil("the no-user tip", new JobSession.Condition() {
            public boolean holds() {
                return chat.formularAlterLayout.getVisibility() == View.VISIBLE && tip.equals(chat.formularAlert.getText().toString());
            }
        });
        chat.findViewById(R.id.chat_is_sms_layout).performClick();
        JobSession.idle();
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("13900000059", sent.getDestinationAddress());
        assertTrue(sent.getParts().get(0).startsWith(app.getString(R.string.invite_firend_message)));
        assertEquals(app.getString(R.string.firend_invite_message_sended), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A message that failed over IM is sent again as an SMS to the user's number from its
     * long-press menu; the menu also forwards it to the composer and shows its details.
     */
    @Test
    public void longPressResendsBySmsForwardsAndShowsDetails() throws Exception {
        peer = JobSession.peer("13900000061");
        JobSession.login("13900000060");
        String peerId = StringUtils.parseName(peer.getUser());
        // the phone holds the user's card (number and id)
        ProfileInfo card = new ProfileInfo();
        card.phone = "13900000061";
        card.jabberId = peerId;
        ContactInfoManager.getInstance(app).updateContact(card);
        ChatManager.getInstance(app).addMessage(new MessageItem(1, 5, 1, "call me later", System.currentTimeMillis(), peerId, null, null, null));
        SingleChatActivity chat = openChat(peerId);
        // no numbers in the text: copy, forward, delete, resend by SMS, details
        menuOf(chat, "call me later").performItemClick(3);
        JobSession.idle();
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertNotNull(sent);
        assertEquals("13900000061", sent.getDestinationAddress());
        assertTrue(sent.getParts().get(0).startsWith("call me later"));
        menuOf(chat, "call me later").performItemClick(1);
        Intent forward = shadowOf(app).getNextStartedActivity();
        assertEquals(NewMessageActivity.class.getName(), forward.getComponent().getClassName());
        NewMessageActivity composer = Robolectric.buildActivity(NewMessageActivity.class, forward).setup().get();
        assertEquals("call me later", ((EditText) composer.findViewById(R.id.message_body)).getText().toString());
        menuOf(chat, "call me later").performItemClick(4);
        assertEquals(ChatMessageDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The long-press menu of the first row showing text. */
    private static ShadowListView menuOf(SingleChatActivity chat, String text) {
        ListView list = (ListView) chat.findViewById(R.id.chat_listview);
        shadowOf(list).populateItems();
        list.getChildAt(shadowOf(list).findIndexOfItemContainingText(text)).findViewById(R.id.chat_body_text).performLongClick();
        return shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListDialog_Listview));
    }

    /** A location to a number that is no app user is uploaded (UploadCode, upload.example/u) and goes as an SMS with its link. */
    @Test
    public void nonUserGetsALink() throws Exception {
        // another message is in the MMS store, so the new message's id differs from its thread's
        PhoneMmsProvider.install();
        app.getContentResolver().insert(Uri.parse("content://mms/inbox"), new ContentValues());
        JobSession.login("13900000053");
        Intent intent = new Intent(app, SingleChatActivity.class).putExtra("phone", "13900000058");
        ActivityController<SingleChatActivity> screen = Robolectric.buildActivity(SingleChatActivity.class, intent).setup();
        final SingleChatActivity chat = screen.get();
        JobSession.waitUntil("the SMS formula", new JobSession.Condition() {
            public boolean holds() {
                return chat.formulaMode == 2;
            }
        });
        // a location (the phone's storage card mounted): uploaded, the SMS carries its link
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(AppConstants.mapDir).mkdirs();
        new File(AppConstants.picDir).mkdirs();
        new File(AppConstants.thumbnailDir).mkdirs();
        // the "+" button shows the panel with the location button
        ChatMediaJobsTest.attach(chat, R.id.chat_send_location);
        Intent map = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("latitude", 39.9087)
                .putExtra("longitude", 116.3975).putExtra("locationAddress", "Tiananmen"));
        JobSession.waitUntil("the link SMS", new JobSession.Condition() {
            public boolean holds() {
                ShadowSmsManager.TextMultipartParams last = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
                return last != null && last.getParts().get(0).indexOf("http://upload.example/f/") >= 0;
            }
        });
        String uploads = StandInProcess.admin("/admin/list?kind=mms");
        assertTrue(uploads, uploads.indexOf("(39.9087,116.3975)") >= 0);
        // the row's map is fetched and saved; redrawn, the row sends nothing again
        final ListView list = (ListView) chat.findViewById(R.id.chat_listview);
        JobSession.waitUntil("the map saved", new JobSession.Condition() {
            public boolean holds() {
                shadowOf(list).populateItems();
                return new File(AppConstants.mapDir, "39.9087116.3975.jpg").exists();
            }
        });
        for (int i = 0; i < 20; i++) {
            shadowOf(list).populateItems();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        uploads = StandInProcess.admin("/admin/list?kind=mms");
        assertEquals(uploads, 2, uploads.split("39.9087,116.3975").length);
        // the stored MMS shows as a sent row marked as a phone message, and the chat keeps the number's thread
        shadowOf(list).populateItems();
        View row = list.getAdapter().getView(list.getAdapter().getCount() - list.getFooterViewsCount() - 1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.chat_message_type).getVisibility());
        Cursor thread = app.getContentResolver().query(Uri.parse("content://mms-sms/threadID?recipient=13900000058"), null, null, null, null);
        assertTrue(thread.moveToFirst());
        assertEquals(thread.getInt(0), chat.contactItem.position);
        thread.close();
        // a picture from the gallery, through its preview: uploaded, the SMS carries its link
        ChatMediaJobsTest.Gallery.path = ChatMediaJobsTest.picture("beach.jpg").getPath();
        Robolectric.setupContentProvider(ChatMediaJobsTest.Gallery.class, "media");
        ChatMediaJobsTest.attach(chat, R.id.chat_send_pic);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Intent preview = shadowOf(chat).getNextStartedActivityForResult().intent;
        ImagePreviewActivity edit = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup().get();
        edit.findViewById(R.id.image_preview_commit).performClick();
        shadowOf(chat).receiveResult(preview, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        JobSession.waitUntil("the picture's link SMS", new JobSession.Condition() {
            public boolean holds() {
                ShadowSmsManager.TextMultipartParams last = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
                return last.getParts().get(0).startsWith(app.getString(R.string.mms_picture) + "http://upload.example/f/");
            }
        });
        uploads = StandInProcess.admin("/admin/list?kind=mms");
        assertTrue(uploads, uploads.indexOf("beach.jpg") >= 0);
        // the person leaves the chat: it no longer takes the chat's notices
        screen.pause();
    }
}
