/*
 * Shows the members of a broadcast or of an SMS thread in a grid and opens a contact card when one
 * is tapped. onCreate reads broadcast_id and thread_id from the intent extras, hides the editing
 * parts of the shared layout, attaches an adapter over memberList, starts a MemberLoadTask and
 * registers for avatar changes. loadMembers fills memberList with one AvatarInfo per recipient id.
 * Both loadMembers and onAvatarChanged send message 2 to the MemberHandler so the grid redraws.
 * The avatar listener is removed again in onBeforeExit, which onDestroy calls.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.avatar.AvatarListener;
import com.huawei.hotalk.logic.broadcast.BroadcastChatManager;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.model.AvatarInfo;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.logic.sms.SmsFacade;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.ui.homepage.card.ContactCardActivity;
import com.huawei.hotalk.ui.invite.MemberGridAdapter;
import com.huawei.hotalk.util.CommonUtil;

import java.util.ArrayList;

public class BroadcastMemberActivity extends SolnoraActivity implements AdapterView.OnItemClickListener, AvatarListener {
    /**
     * Backs the adapter and onItemClick. When it is non-null, loadMembers clears and refills this
     * same list instead of replacing it, so the adapter keeps seeing the current members.
     */
    ArrayList memberList = new ArrayList();
    TextView titleView;
    MemberGridAdapter adapter;
    private GridView gridView;
    private final String tag = "BroadcastMemberActivity";
    /**
     * Raw recipient ids. It stays null until loadMembers runs, and stays null if neither source is
     * set.
     */
    ArrayList recipientIds = null;
    /**
     * broadcastId takes priority. threadId is used only when broadcastId is empty and threadId is
     * above 0.
     */
    String broadcastId = null;
    int threadId = 0;
    private int modeSingle = 1;
    private int modeMulti = 2;
    private float scale = 0.0f;
    Handler handler = new MemberHandler(this);

    /**
     * The adapter is created even when gridView is null, but it is attached and the grid padded
     * only when the view exists.
     */
    final void setupGridView() {
        this.adapter = new MemberGridAdapter(this, this.memberList);
        if (this.gridView != null) {
            this.gridView.setAdapter(this.adapter);
            this.gridView.setBackgroundResource(R.drawable.setting_list_bg);
            this.scale = GlobalState.density;
            // Padding is 15 horizontally and 10 vertically, scaled by density / 1.5. At density
            // 3.0 the factor is 2.0, giving 30 px left and right and 20 px top and bottom.
            this.gridView.setPadding((int) ((((double) this.scale) / 1.5d) * 15.0d), (int) ((((double) this.scale) / 1.5d) * 10.0d), (int) ((((double) this.scale) / 1.5d) * 15.0d), (int) ((((double) this.scale) / 1.5d) * 10.0d));
        }
    }

    // Builds the member list from the broadcast or the SMS thread, then asks the handler to refresh.
    static void loadMembers(BroadcastMemberActivity activity) {
        // An empty or null broadcastId with a threadId of 0 leaves recipientIds as it was.
        if (!TextUtils.isEmpty(activity.broadcastId)) {
            activity.recipientIds = BroadcastChatManager.getInstance(activity.appContext).getBroadcastMembers(activity.broadcastId);
        } else if (activity.threadId > 0) {
            SmsFacade.getInstance(activity.appContext);
            activity.recipientIds = SmsFacade.getItemsForThread(activity.threadId);
        }
        // The list is cleared in place so the adapter built in setupGridView, which holds this
        // list, sees the new members.
        if (activity.memberList != null) {
            activity.memberList.clear();
        } else {
            activity.memberList = new ArrayList();
        }
        // With no recipients, memberList ends up empty, but the refresh message below is still
        // sent.
        if (activity.recipientIds != null && activity.recipientIds.size() > 0) {
            int size = activity.recipientIds.size();
            for (int i = 0; i < size; i++) {
                // For each recipient: description gets the solnora id from the contact's solnoraIds
                // map, and mime gets the raw recipient id.
                ContactRecord contactRecord = LocalContactCache.getInstance(activity.appContext).findContactOrRemote((String) activity.recipientIds.get(i));
                AvatarInfo avatarInfo = new AvatarInfo();
                if (contactRecord != null) {
                    avatarInfo.description = (String) contactRecord.solnoraIds.get(activity.recipientIds.get(i));
                    avatarInfo.mime = (String) activity.recipientIds.get(i);
                    if (avatarInfo.description != null) {
                        // A profile wins over a contact entry: it supplies the signature and, when
                        // non-empty, the name. userInfo is used only when there is no profile, and
                        // it supplies only the signature.
                        ProfileInfo friendProfile = ContactInfoManager.getInstance(activity.appContext).getProfile(avatarInfo.description);
                        ProfileInfo userInfo = ContactInfoManager.getInstance(activity.appContext).getContactBySolnoraId(avatarInfo.description);
                        if (friendProfile != null) {
                            avatarInfo.signature = friendProfile.signature;
                            if (!TextUtils.isEmpty(friendProfile.name)) {
                                avatarInfo.name = friendProfile.name;
                            }
                        } else if (userInfo != null) {
                            avatarInfo.signature = userInfo.signature;
                        } else {
                            // Unknown user: ask the server for the details.
                            ContactManagerImpl.getInstance()
                                    .addContact(new StringBuilder(String.valueOf(avatarInfo.description)).append("@").append("chat.example")
                                    .toString());
                        }
                        // The name may still be null here, when there was no profile or its name
                        // was empty. getDisplayName gets the solnora id alongside it.
                        avatarInfo.name = CommonUtil.getDisplayName(avatarInfo.name, avatarInfo.description);
                    } else {
                        // A contact with no solnora id uses its local nickname, and the signature
                        // stays unset.
                        avatarInfo.name = contactRecord.nickname;
                    }
                } else {
                    // With no contact found, the raw id serves as both number and name, and
                    // description stays null.
                    avatarInfo.mime = (String) activity.recipientIds.get(i);
                    avatarInfo.name = (String) activity.recipientIds.get(i);
                }
                activity.memberList.add(avatarInfo);
            }
        }
        if (activity.handler != null) {
            activity.handler.sendEmptyMessage(2);
        }
    }

    @Override
    public final void onBeforeExit() {
        // Undoes the addListener from onCreate, so avatar changes no longer reach this activity
        // after it exits.
        AvatarCache.getInstance(this.appContext).removeListener(this);
        super.onBeforeExit();
    }

    @Override
    protected void onDestroy() {
        onBeforeExit();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onAvatarChanged() {
        // Same refresh as the end of loadMembers, so a changed avatar redraws the grid.
        if (this.handler != null) {
            this.handler.sendEmptyMessage(2);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.edit_my_group);
        // The intent has to carry extras, since getExtras() is dereferenced directly. A missing
        // thread_id reads as 0, which loadMembers treats as no thread.
        this.broadcastId = getIntent().getExtras().getString("broadcast_id");
        this.threadId = getIntent().getExtras().getInt("thread_id");
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.editmygroup_title_layout);
        // The title bar height is 65 scaled by density / 1.5. Density 3.0 gives 130 px.
        double d = ((double) GlobalState.density) / 1.5d;
        ViewGroup.LayoutParams layoutParams = relativeLayout.getLayoutParams();
        layoutParams.height = (int) (65.0d * d);
        relativeLayout.setLayoutParams(layoutParams);
        // The top bar image is tiled in both directions and dithered to fill the stretched title
        // layout.
        BitmapDrawable bitmapDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.bg_bar_top));
        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        bitmapDrawable.setDither(true);
        relativeLayout.setBackgroundDrawable(bitmapDrawable);
        this.gridView = (GridView) findViewById(R.id.gridview);
        this.gridView.setOnItemClickListener(this);
        this.titleView = (TextView) findViewById(R.id.editmygroup_title);
        this.titleView.setText(R.string.chat_broadcast_member_list);
        ((TextView) findViewById(R.id.icon_edit_my_group)).setVisibility(View.GONE);
        ((RelativeLayout) findViewById(R.id.editmygroup_name_layout)).setVisibility(View.GONE);
        ((RelativeLayout) findViewById(R.id.editmygroup_name_edit_layout)).setVisibility(View.GONE);
        ((RelativeLayout) findViewById(R.id.editmygroup_member_layout)).setVisibility(View.GONE);
        // Runs after gridView is looked up, because setupGridView attaches the adapter to it.
        setupGridView();
        // The loader is started only after the adapter exists over memberList, so its refresh has
        // a grid to redraw.
        new MemberLoadTask(this).execute();
        AvatarCache.getInstance(this.appContext).addListener((AvatarListener) this);
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // The position indexes memberList directly, so the grid must stay backed by that same list.
        AvatarInfo avatarInfo = (AvatarInfo) this.memberList.get(position);
        Bundle bundle = new Bundle();
        bundle.putString("solnoraId", avatarInfo.description);
        // smsphone is added only when a number is known. solnoraId may be null.
        if (avatarInfo.mime != null) {
            bundle.putString("smsphone", avatarInfo.mime);
        }
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(this, ContactCardActivity.class);
        startActivity(intent);
    }
}
