package com.huawei.hotalk.ui.chat.groupChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.group.handler.GroupChatImpl;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.chat2.ConversationManager;
import com.huawei.hotalk.logic.model.AvatarInfo;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.logic.model.SessionItem;
import com.huawei.hotalk.logic.notification.RemindMessageManager;
import com.huawei.hotalk.ui.chat.VideoPlayActivity;
import com.huawei.hotalk.ui.chat.singleChat.ChatMediaJobsTest;
import com.huawei.hotalk.ui.chat.singleChat.SingleChatActivity;
import com.huawei.hotalk.ui.homepage.JobSession;
import com.huawei.hotalk.ui.homepage.card.ContactCardActivity;
import com.huawei.hotalk.ui.homepage.friend.ContactsActivity;
import com.huawei.hotalk.ui.homepage.group.GroupListActivity;
import com.huawei.hotalk.ui.homepage.group.GroupListDeleteActivity;
import com.huawei.hotalk.ui.invite.EditMyGroupActivity;
import com.huawei.hotalk.ui.login.AccountLoginRegisterActivity;
import com.huawei.hotalk.ui.message.RecipientItem;
import com.huawei.hotalk.ui.system.SettingsActivity;
import com.huawei.hotalk.ui.system.SettingsExitDialog;
import com.huawei.hotalk.util.StringUtil;
import com.solnora.R;
import com.solnora.standin.StandInProcess;
import com.welvelix.com.solnora.packet.SolnoraMultimediaExtension;
import com.welvelix.org.jivesoftware.smack.PacketCollector;
import com.welvelix.org.jivesoftware.smack.XMPPConnection;
import com.welvelix.org.jivesoftware.smack.filter.PacketFilter;
import com.welvelix.org.jivesoftware.smack.packet.Message;
import com.welvelix.org.jivesoftware.smack.packet.Packet;
import com.welvelix.org.jivesoftware.smack.packet.Presence;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Group chats: the app's user with a second member on a plain client, through the chat stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private XMPPConnection peer;
    private String peerId;

    @Before
    public void logIn() throws Exception {
        // a new phone: the app's group sessions and notifications of an earlier test are not on it
        ReflectionHelpers.setStaticField(ConversationManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ConversationManager.class, "appContext", null);
        ReflectionHelpers.setStaticField(RemindMessageManager.class, "groupMessages", new ArrayList());
        RemindMessageManager.destroy();
        // new numbers for each test: the stand-in keeps its users and rooms for the whole run
        String number = String.valueOf(13900000000L + System.nanoTime() / 1000 % 100000 * 10);
        JobSession.login(number);
        // the screens of an earlier test no longer listen to the group requests
        ArrayList listeners = (ArrayList) ReflectionHelpers.getField(GroupChatImpl.getInstance(), "listeners");
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i) instanceof android.app.Activity) {
                listeners.remove(i);
            }
        }
        // The user sets a nickname to finish registering
        AccountLoginRegisterActivity register = Robolectric.buildActivity(AccountLoginRegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.login_register_edittext)).setText("Anna");
        register.findViewById(R.id.button_register_finish).performClick();
        JobSession.waitUntil("the nickname set", new JobSession.Condition() {
            public boolean holds() {
                return !GlobalState.registerInProgress;
            }
        });
        peer = JobSession.peer(number.substring(0, 10) + "9");
        peerId = StringUtil.getNodeName(peer.getUser());
    }

    @After
    public void logOut() {
        peer.disconnect(null);
        JobSession.logout();
    }

    /** What the other member's client gets of a kind. */
    private PacketCollector collect(final Class kind) {
        return peer.createPacketCollector(new PacketFilter() {
            public boolean accept(Packet packet) {
                return kind.isInstance(packet);
            }
        });
    }

    /** Menu "create": the picked member and a name make the room; the chat opens. */
    private String createGroup(String name) throws Exception {
        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        JobSession.idle();
        shadowOf(list).clickMenuItem(1);
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactsActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("grouplist_page", picker.getStringExtra("come_page"));
        pick();
        Intent edit = new Intent(app, EditMyGroupActivity.class).putExtra("come_page", "contactsactivity");
        EditMyGroupActivity editor = Robolectric.buildActivity(EditMyGroupActivity.class, edit).setup().get();
        JobSession.idle();
        return save(editor, name);
    }

    /** The picker's part (ContactsActivity.saveSelectedContacts): the other member picked. */
    private void pick() {
        RecipientItem picked = new RecipientItem();
        picked.address = peerId;
        picked.solnoraId = peerId;
        GlobalState.pendingList = new ArrayList();
        GlobalState.pendingList.add(picked);
    }

    /** Names the new group and saves it; returns the room of the chat that opens. */
    private String save(EditMyGroupActivity editor, String name) throws Exception {
        EditText nameEdit = (EditText) editor.findViewById(R.id.editmygroup_name_edit);
        // the person types into the name field: it has the focus (Robolectric keeps it for the window)
        nameEdit.requestFocus();
        shadowOf(editor).setCurrentFocus(nameEdit);
        nameEdit.setText(name);
        editor.findViewById(R.id.icon_edit_my_group).performClick();
        final Intent[] chat = new Intent[1];
        JobSession.waitUntil("the group chat opened", new JobSession.Condition() {
            public boolean holds() {
                chat[0] = shadowOf(app).getNextStartedActivity();
                return chat[0] != null && GroupChatActivity.class.getName().equals(chat[0].getComponent().getClassName());
            }
        });
        lastChat = chat[0];
        return chat[0].getStringExtra("room_id");
    }

    private Intent lastChat;

    private GroupChatActivity open(Intent intent) {
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, intent).setup().get();
        JobSession.idle();
        return chat;
    }

    private static void waitShows(final android.view.View view, final String text) throws Exception {
        JobSession.waitUntil("\"" + text + "\" shown", new JobSession.Condition() {
            public boolean holds() {
                if (view instanceof ListView) {
                    shadowOf((ListView) view).populateItems();
                }
                return JobSession.shows(view, text);
            }
        });
    }

    /** The other member says something in the room. */
    private void answer(String room, String text) {
        Message answer = new Message();
        answer.setTo(room + "@groupchat.im.example");
        answer.setType(Message.Type.groupchat);
        answer.setBody(text);
        peer.sendPacket(answer);
    }

    /** The next message the other member gets whose XML holds the text, 10 s at most. */
    private static Message received(PacketCollector messages, String text) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
            JobSession.idle();
            Message m = (Message) messages.nextResult(200);
            if (m != null && m.toXML().indexOf(text) >= 0) {
                return m;
            }
        }
        throw new AssertionError("the member got no message with " + text);
    }

    /** The room is made with both members; the group is listed under its name. */
    @Test
    public void createGroupInvitesMember() throws Exception {
        PacketCollector invites = collect(Presence.class);
        String room = createGroup("Team one");
        assertNotNull(room);
        Presence invite = (Presence) invites.nextResult(5000);
        assertNotNull("the member was not told", invite);
        assertTrue(invite.getFrom().startsWith(room + "@groupchat.im.example/"));
        SessionItem session = ConversationManager.getInstance(app).findItem(room);
        assertNotNull(session);
        assertEquals("Team one", session.nick);
    }

    /**
     * A text typed in the group chat reaches the other member; the member's answer shows in the
     * chat and the group list, whose row opens the chat again.
     */
    @Test
    public void textMessagesBothWays() throws Exception {
        String room = createGroup("Team two");
        GroupChatActivity chat = open(lastChat);
        PacketCollector messages = collect(Message.class);
        ((EditText) chat.findViewById(R.id.chat_body)).setText("hello group");
        chat.findViewById(R.id.chat_send_button).performClick();
        Message got = received(messages, "hello group");
        assertEquals(Message.Type.groupchat, got.getType());
        assertTrue(got.getFrom().startsWith(room + "@groupchat.im.example/"));
        // the other member answers in the room
        answer(room, "hi from Ben");
        waitShows(chat.findViewById(R.id.chat_listview), "hi from Ben");
        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.chatlogs_list);
        waitShows(rows, "hi from Ben");
        // A tap on the group in the list opens its chat
        int row = shadowOf(rows).findIndexOfItemContainingText("Team two");
        rows.performItemClick(rows.getChildAt(row), row, 0);
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(room, again.getStringExtra("room_id"));
        assertEquals("Team two", again.getStringExtra("room_name"));
    }

    private void waitLeft(final String room, PacketCollector presences) throws Exception {
        JobSession.waitUntil("the group left", new JobSession.Condition() {
            public boolean holds() {
                return ConversationManager.getInstance(app).findItem(room) == null;
            }
        });
        Presence left = (Presence) presences.nextResult(5000);
        assertNotNull("the member was not told", left);
        assertEquals(Presence.Type.unavailable, left.getType());
    }

    /** The list's menu marks all read and opens the delete, settings and exit screens; a long-press leaves the group. */
    @Test
    public void groupListMenuAndLeave() throws Exception {
        final String room = createGroup("Team three");
        answer(room, "unread one");
        JobSession.waitUntil("the answer counted unread", new JobSession.Condition() {
            public boolean holds() {
                SessionItem session = ConversationManager.getInstance(app).findItem(room);
                return session != null && session.score == 1;
            }
        });
        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        JobSession.idle();
        ListView rows = (ListView) list.findViewById(R.id.chatlogs_list);
        waitShows(rows, "unread one");
        shadowOf(list).clickMenuItem(2);
        JobSession.idle();
        assertEquals(0, ConversationManager.getInstance(app).findItem(room).score);
        shadowOf(list).clickMenuItem(3);
        assertEquals(GroupListDeleteActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).clickMenuItem(4);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).clickMenuItem(5);
        assertEquals(SettingsExitDialog.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // long-press, "leave group"
        PacketCollector presences = collect(Presence.class);
        shadowOf(rows).populateItems();
        int row = shadowOf(rows).findIndexOfItemContainingText("Team three");
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(row), row, 0);
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListDialog_Listview);
        shadowOf(items).performItemClick(0);
        waitLeft(room, presences);
        JobSession.idle();
        shadowOf(rows).populateItems();
        assertEquals(-1, shadowOf(rows).findIndexOfItemContainingText("Team three"));
    }

    /** GroupListDeleteActivity leaves the groups ticked. */
    @Test
    public void deleteScreenLeavesTickedGroups() throws Exception {
        String room = createGroup("Team four");
        // the list tab stays open under the delete screen; it drops the groups left
        Robolectric.buildActivity(GroupListActivity.class).setup();
        JobSession.idle();
        ActivityController<GroupListDeleteActivity> screen = Robolectric.buildActivity(GroupListDeleteActivity.class).setup();
        GroupListDeleteActivity delete = screen.get();
        JobSession.idle();
        ListView rows = (ListView) delete.findViewById(R.id.chatlogs_list);
        shadowOf(rows).populateItems();
        int row = shadowOf(rows).findIndexOfItemContainingText("Team four");
        rows.performItemClick(rows.getChildAt(row), row, 0);
        PacketCollector presences = collect(Presence.class);
        delete.findViewById(R.id.delete_msg_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        waitLeft(room, presences);
        assertTrue(delete.isFinishing());
        screen.pause().stop().destroy();
    }

    /** The group's screen lists its members from the server, opens a member's card, mutes the group, and leaves it. */
    @Test
    public void editGroupMembersMuteAndLeave() throws Exception {
        final String room = createGroup("Team five");
        Intent intent = new Intent(app, EditMyGroupActivity.class).putExtra("group_id", room).putExtra("room_name", "Team five");
        EditMyGroupActivity editor = Robolectric.buildActivity(EditMyGroupActivity.class, intent).setup().get();
        final GridView grid = (GridView) editor.findViewById(R.id.gridview);
        // the add cell, then both members
        JobSession.waitUntil("the members listed", new JobSession.Condition() {
            public boolean holds() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 3;
            }
        });
        assertEquals("2/50", ((TextView) editor.findViewById(R.id.editmygroup_memeber_count)).getText().toString());
        shadowOf(grid).populateItems();
        int member = -1;
        for (int i = 1; i < 3; i++) {
            if (peerId.equals(((AvatarInfo) grid.getAdapter().getItem(i)).description)) {
                member = i;
            }
        }
        assertTrue("the other member is not listed", member > 0);
        grid.performItemClick(grid.getChildAt(member), member, 0);
        Intent card = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactCardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(peerId, card.getStringExtra("solnoraId"));
        // mute: the group goes on the reminder list and its session keeps the flag
        GlobalState.sendingList = new ArrayList();
        shadowOf(editor).clickMenuItem(1);
        assertEquals(1, ConversationManager.getInstance(app).findItem(room).scope);
        assertTrue(GlobalState.sendingList.contains(room));
        // leave, confirmed
        PacketCollector presences = collect(Presence.class);
        shadowOf(editor).clickMenuItem(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        waitLeft(room, presences);
        assertTrue(editor.isFinishing());
    }

    /** A member's message to a group not on screen posts a notification; it opens the group's chat with the message. */
    @Test
    public void notificationOpensGroupChat() throws Exception {
        String room = createGroup("Team six");
        answer(room, "look at this");
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        JobSession.waitUntil("a notification", new JobSession.Condition() {
            public boolean holds() {
                return shadowOf(notifications).size() > 0;
            }
        });
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GroupChatActivity.class.getName(), intent.getComponent().getClassName());
        GroupChatActivity chat = open(intent);
        waitShows(chat.findViewById(R.id.chat_listview), "look at this");
        assertEquals("Team six", ((TextView) chat.findViewById(R.id.chat_name)).getText().toString());
    }

    /** Whether the group's stored messages hold the text. */
    private boolean stored(String room, String text) {
        ArrayList rows = ChatManager.getInstance(app).getMessageListBySolnoraId(room);
        for (int i = 0; i < rows.size(); i++) {
            if (text.equals(((OutboxMessage) rows.get(i)).sid)) {
                return true;
            }
        }
        return false;
    }

    private static android.view.View row(ListView list, String text) {
        shadowOf(list).populateItems();
        int index = shadowOf(list).findIndexOfItemContainingText(text);
        assertTrue("no row with " + text, index >= 0);
        return list.getChildAt(index - list.getFirstVisiblePosition());
    }

    /** A text that failed while offline is sent again from its row; long-press copies; rows are deleted; the chat is cleared. */
    @Test
    public void resendLongPressDeleteClear() throws Exception {
        String room = createGroup("Team seven");
        GroupChatActivity chat = open(lastChat);
        ListView list = (ListView) chat.findViewById(R.id.chat_listview);
        PacketCollector messages = collect(Message.class);
        // the service is not connected: the message fails and shows the resend button
        GlobalState.serviceReady = false;
        ((EditText) chat.findViewById(R.id.chat_body)).setText("second try");
        chat.findViewById(R.id.chat_send_button).performClick();
        JobSession.idle();
        GlobalState.serviceReady = true;
        android.view.View resend = row(list, "second try").findViewById(R.id.chat_message_repeat_btn);
        assertEquals(android.view.View.VISIBLE, resend.getVisibility());
        resend.performClick();
        received(messages, "second try");
        // long-press: copy
        row(list, "second try").findViewById(R.id.chat_body_text).performLongClick();
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListDialog_Listview);
        shadowOf(items).performItemClick(0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("second try", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // delete mode: tick the row, delete, confirm
        ((EditText) chat.findViewById(R.id.chat_body)).setText("keep me");
        chat.findViewById(R.id.chat_send_button).performClick();
        JobSession.idle();
        shadowOf(chat).clickMenuItem(2);
        row(list, "second try").findViewById(R.id.chat_body_text).performClick();
        chat.findViewById(R.id.delete_msg_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        // the delete runs 200 ms later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(stored(room, "second try"));
        assertTrue(stored(room, "keep me"));
        assertEquals(-1, shadowOf(list).findIndexOfItemContainingText("second try"));
        // clear, confirmed
        shadowOf(chat).clickMenuItem(3);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        JobSession.idle();
        assertEquals(0, ChatManager.getInstance(app).getMessageListBySolnoraId(room).size());
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * The single chat's invite button opens a new group's editor; the person adds the chat's
     * peer through the add cell and saves; the room is made with both. (The single chat hides
     * that button in onCreate in both its branches; its click is what is run here.)
     */
    @Test
    public void singleChatTurnsIntoGroup() throws Exception {
        Intent single = new Intent(app, SingleChatActivity.class).putExtra("solnora_id", peerId);
        SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class, single).setup().get();
        JobSession.idle();
        chat.findViewById(R.id.chat_invite_friend).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(EditMyGroupActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(peerId, edit.getStringExtra("solnoraId"));
        EditMyGroupActivity editor = Robolectric.buildActivity(EditMyGroupActivity.class, edit).setup().get();
        JobSession.idle();
        GridView grid = (GridView) editor.findViewById(R.id.gridview);
        shadowOf(grid).populateItems();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(ContactsActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("multichat_page", picker.getStringExtra("come_page"));
        pick();
        shadowOf(editor).receiveResult(picker, android.app.Activity.RESULT_OK, null);
        JobSession.idle();
        assertEquals("2/50", ((TextView) editor.findViewById(R.id.editmygroup_memeber_count)).getText().toString());
        PacketCollector invites = collect(Presence.class);
        String room = save(editor, "From a chat");
        Presence invite = (Presence) invites.nextResult(5000);
        assertNotNull("the peer was not invited", invite);
        assertTrue(invite.getFrom().startsWith(room + "@groupchat.im.example/"));
    }

    /** A group has at most 50 members; with 51 the save is refused and no room is asked for. */
    @Test
    public void moreThanFiftyMembersRefused() throws Exception {
        GlobalState.pendingList = new ArrayList();
        for (int i = 0; i < 50; i++) {
            RecipientItem picked = new RecipientItem();
            picked.address = String.valueOf(20000000 + i);
            GlobalState.pendingList.add(picked);
        }
        Intent edit = new Intent(app, EditMyGroupActivity.class).putExtra("come_page", "contactsactivity");
        EditMyGroupActivity editor = Robolectric.buildActivity(EditMyGroupActivity.class, edit).setup().get();
        JobSession.idle();
        assertEquals("51/50", ((TextView) editor.findViewById(R.id.editmygroup_memeber_count)).getText().toString());
        ((EditText) editor.findViewById(R.id.editmygroup_name_edit)).setText("Too many");
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the login started
        }
        editor.findViewById(R.id.icon_edit_my_group).performClick();
        JobSession.idle();
        assertEquals(editor.getString(R.string.max_member_num_text, Integer.valueOf(50)), ShadowToast.getTextOfLatestToast());
        assertNull(ReflectionHelpers.getField(editor, "progressDialog"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A contact card picked from the attach menu goes to the other member as a vCard and shows in the chat. */
    @Test
    public void contactCardToGroup() throws Exception {
        createGroup("Team eight");
        GroupChatActivity chat = open(lastChat);
        PacketCollector messages = collect(Message.class);
        chat.findViewById(R.id.chat_send_people_card).performClick();
        GridView menu = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
        shadowOf(menu).populateItems();
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(ContactsActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("groupChatSendVcard", picker.getStringExtra("come_page"));
        // the picker's part: one contact's name and numbers
        ArrayList<String> phones = new ArrayList<String>();
        phones.add("13900000123");
        Intent card = new Intent().putExtra("name", "Carl").putStringArrayListExtra("phones", phones);
        shadowOf(chat).receiveResult(picker, android.app.Activity.RESULT_OK, card);
        JobSession.idle();
        String xml = received(messages, "solnora-vcard").toXML();
        assertTrue(xml, xml.indexOf("13900000123") > 0);
        waitShows(chat.findViewById(R.id.chat_listview), "Carl");
    }

    /** A picture from the phone's gallery is uploaded to the file stand-in and reaches the other member (as in a single chat). */
    @Test
    public void pictureToGroup() throws Exception {
        // the phone's storage card and gallery with one picture
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(AppConstants.picDir).mkdirs();
        new File(AppConstants.thumbnailDir).mkdirs();
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        File file = new File(dir, "picnic.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff33cc66);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ReflectionHelpers.setStaticField(ChatMediaJobsTest.Gallery.class, "path", file.getPath());
        Robolectric.setupContentProvider(ChatMediaJobsTest.Gallery.class, "media");
        String room = createGroup("Team nine");
        GroupChatActivity chat = open(lastChat);
        PacketCollector messages = collect(Message.class);
        chat.findViewById(R.id.chat_send_pic).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(chat).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        String xml = received(messages, "image/").toXML();
        assertTrue(xml, xml.indexOf(room) > 0);
        String list = StandInProcess.admin("/admin/list?kind=media");
        assertTrue(list, list.indexOf("picnic") >= 0);
    }

    private static void touch(android.view.View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, 1f, 1f, 0));
    }

    /** Hold-to-talk in the group chat records a clip; it is uploaded and reaches the other member as audio. */
    @Test
    public void voiceClipToGroup() throws Exception {
        // the phone's storage card with the app's voice folder (CommonUtil.createDirectory makes it under /sdcard)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(AppConstants.voiceDir).mkdirs();
        createGroup("Team ten");
        final GroupChatActivity chat = open(lastChat);
        PacketCollector messages = collect(Message.class);
        // voice mode, then hold the talk button
        chat.findViewById(R.id.chat_send).performClick();
        android.view.View talk = chat.findViewById(R.id.speakAndTextChat);
        assertEquals(android.view.View.VISIBLE, talk.getVisibility());
        touch(talk, MotionEvent.ACTION_DOWN);
        JobSession.waitUntil("recording", new JobSession.Condition() {
            public boolean holds() {
                return chat.voicePath != null && chat.recordView != null;
            }
        });
        // the phone's recorder writes the clip
        FileOutputStream clip = new FileOutputStream(chat.voicePath);
        clip.write("#!AMR\n".getBytes());
        clip.write(new byte[2048]);
        clip.close();
        Thread.sleep(1300L);
        touch(talk, MotionEvent.ACTION_UP);
        received(messages, "audio/amr");
    }

    /**
     * The location button of the "+" panel opens the position screen; its answer reaches the
     * other member as a location; the row's map, once saved, is drawn without asking for more.
     */
    @Test
    public void locationToGroup() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(AppConstants.mapDir).mkdirs();
        createGroup("Team eleven");
        final GroupChatActivity chat = open(lastChat);
        PacketCollector messages = collect(Message.class);
        chat.findViewById(R.id.chat_menu).performClick();
        assertTrue(chat.findViewById(R.id.chat_send_location).isShown());
        chat.findViewById(R.id.chat_send_location).performClick();
        Intent map = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertTrue(map.getAction().startsWith("android.intent.action.GET_POSITION_VIEW"));
        // what SolnoraMapActivity answers (MapJobsTest)
        shadowOf(chat).receiveResult(map, android.app.Activity.RESULT_OK, new Intent().putExtra("latitude", 31.2397)
                .putExtra("longitude", 121.4998).putExtra("locationAddress", "The Bund"));
        String xml = received(messages, "solnora-geoloc").toXML();
        assertTrue(xml, xml.indexOf("31.2397") >= 0 && xml.indexOf("121.4998") >= 0 && xml.indexOf("The Bund") >= 0);
        // the row's map is fetched and saved
        final ListView list = (ListView) chat.findViewById(R.id.chat_listview);
        JobSession.waitUntil("the map saved", new JobSession.Condition() {
            public boolean holds() {
                shadowOf(list).populateItems();
                return new File(AppConstants.mapDir, "31.2397121.4998.jpg").exists();
            }
        });
        // drawn again, the row asks for no other redraw (138) once the fetches are in
        JobSession.waitUntil("a redraw that asks for none", new JobSession.Condition() {
            public boolean holds() {
                shadowOf(list).populateItems();
                return !chat.uiHandler.hasMessages(138);
            }
        });
    }

    /**
     * A video from the other member shows in the group chat with its length and the
     * thumbnail fetched from the file stand-in; a tap opens VideoPlayActivity, which fetches the
     * clip into the app's video folder and plays it.
     */
    @Test
    public void videoFromMember() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final String room = createGroup("Team twelve");
        // the file stand-in answers every op with the stored file: the clip is a picture, so that
        // it also serves as its own thumbnail
        final byte[] clip = java.nio.file.Files.readAllBytes(ChatMediaJobsTest.picture("reel.jpg").toPath());
        // the member's phone sends it to the room as the app does (GroupChatImpl.sendSolnoraMultimedia)
        Message video = new Message();
        video.setTo(room + "@groupchat.im.example");
        video.setType(Message.Type.groupchat);
        SolnoraMultimediaExtension media = new SolnoraMultimediaExtension("data", "solnora-newmedia");
        media.setMediaId(ChatMediaJobsTest.peerUpload(peer, "reel.mp4", clip));
        media.setType("video/mp4");
        media.setTime("00:07");
        media.setSize(String.valueOf(clip.length));
        video.addExtension(media);
        peer.sendPacket(video);
        JobSession.waitUntil("the thumbnail fetched", new JobSession.Condition() {
            public boolean holds() {
                OutboxMessage last = ChatManager.getInstance(app).getConversationBySolnoraId(room);
                return last != null && last.ext != null && last.ext.startsWith(AppConstants.videoThumbnailDir);
            }
        });
        GroupChatActivity chat = open(lastChat);
        ListView list = (ListView) chat.findViewById(R.id.chat_listview);
        waitShows(list, "00:07");
        android.view.View thumbnail = null;
        for (int i = list.getChildCount() - 1; thumbnail == null && i >= 0; i--) {
            thumbnail = list.getChildAt(i).findViewById(R.id.chat_body_video);
        }
        thumbnail.performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), open.getComponent().getClassName());
        // the phone's decoder knows the clip: 7 s
        ChatMediaJobsTest.playsFetchedClip(open, 7000, clip);
    }
}
