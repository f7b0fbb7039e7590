/*
 * Runs the registration and login sequence as messages on a caller-supplied Looper, with msg.what
 * choosing the step. Steps 1 and 2 send the phone number and then the SMS verification code,
 * passing the number between them through GlobalState.mobile, so step 1 has to run first. Step 3
 * connects and authenticates. Step 5 performs post-login setup and queues steps 12, 11 and 9 on
 * this same handler. Steps 1, 2, 3, 8 and 9 report a non-zero send result through
 * RegManagerImpl.notifyCallbacks with a RegResponse carrying the step number, while steps 11, 12
 * and the presence sent in step 6 only log failures. Codes with no case, such as 10, are ignored.
 */
package com.huawei.hotalk.iflayer.register.impl;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.iflayer.group.handler.GroupChatImpl;
import com.huawei.hotalk.iflayer.register.RegResponse;
import com.huawei.hotalk.logic.card.CardStore;
import com.huawei.hotalk.logic.model.ContactSortKey;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.welvelix.com.solnora.packet.MCode;
import com.welvelix.com.solnora.packet.SecretKey;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.packet.MyDefaultPacketExtension;
import com.welvelix.org.jivesoftware.smack.packet.Presence;
import com.welvelix.org.jivesoftware.smack.packet.Secret;
import com.welvelix.org.jivesoftware.smack.packet.Sid;
import com.welvelix.org.jivesoftware.smack.packet.Verify;
import com.welvelix.org.jivesoftware.smack.packet.VerifyCode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Work runs on the Looper passed to the constructor, which need not be the main thread.
 */
final class RegisterHandler extends Handler {
    private RegManagerImpl manager;

    RegisterHandler(RegManagerImpl manager, Looper loop) {
        super(loop);
        this.manager = manager;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Each case reads msg.obj as the type its sender posted: a String for 1 and 2, a
        // RegResponse for 7, and nothing for the other steps.
        switch (msg.what) {
            case 1:
                String mobile = (String) msg.obj;
                // A null number skips the whole step silently, with no callback.
                if (mobile != null) {
                    // Stored globally because step 2 reads the number from here instead of from
                    // its own message.
                    GlobalState.mobile = mobile;
                    VerifyCode veriCode = new VerifyCode();
                    veriCode.setMobile(mobile);
                    veriCode.setDevice(GlobalState.device);
                    // A non-zero return counts as a failed send and is reported as RegResponse(1,
                    // errCode); zero only logs.
                    int errCode = XmppConnectionManager.getInstance()
                            .sendPacketWithResend(veriCode, 1, true);
                    if (errCode != 0) {
                        RegManagerImpl.notifyCallbacks(new RegResponse(1, errCode));
                        Logger.info("IfRegManagerImpl", "Sending the SMS to the phone number: " + mobile
                                + " failed, reason: " + errCode);
                    } else {
                        Logger.info("IfRegManagerImpl", "Sending the SMS to the phone number: " + mobile);
                    }
                }
                break;

            case 2:
                String veri = (String) msg.obj;
                if (veri != null) {
                    Verify verify = new Verify();
                    // Uses the number saved by step 1; if step 1 never ran, whatever
                    // GlobalState.mobile currently holds is sent.
                    verify.setMobile(GlobalState.mobile);
                    verify.setVerifycode(veri);
                    int errCode = XmppConnectionManager.getInstance()
                            .sendPacketWithResend(verify, 2, true);
                    if (errCode != 0) {
                        RegManagerImpl.notifyCallbacks(new RegResponse(2, errCode));
                        Logger.info("IfRegManagerImpl", "send code to verify failed, reason: " + errCode);
                    } else {
                        Logger.info("IfRegManagerImpl", "send code to verify.");
                    }
                }
                break;

            case 3:
                // The connection is set up before ensureConnected is checked, and authentication
                // is attempted only when that check returns true.
                XmppConnectionManager.getInstance().initConnection();
                if (XmppConnectionManager.getInstance().ensureConnected()) {
                    int errCode = XmppConnectionManager.getInstance().authenticate2();
                    if (errCode != 0) {
                        RegManagerImpl.notifyCallbacks(new RegResponse(3, errCode));
                        Logger.info("IfRegManagerImpl", "send authenticate failed, reason: " + errCode);
                    } else {
                        Logger.info("IfRegManagerImpl", "send authenticate.");
                    }
                } else {
                    // -21 is the code this handler reports when the connection could not be
                    // established.
                    RegManagerImpl.notifyCallbacks(new RegResponse(3, -21));
                    Logger.info("IfRegManagerImpl", "ConnectToServer failed, reason: -21");
                }
                break;

            case 4:
                // Clears connection state and reports code 0 for step 4 unconditionally, unlike
                // steps that report only on failure.
                XmppConnectionManager.getInstance().onDisconnected();
                RegManagerImpl.notifyCallbacks(new RegResponse(4, 0));
                Logger.info("IfRegManagerImpl", "connectToServer fail.");
                break;

            case 5:
                RegManagerImpl.getInstance().requestSecretKey();
                Logger.info("IfRegManagerImpl", "INITIATION getSecretKey.");
                // The self profile is looked up in the local contact store by
                // GlobalState.solnoraId, so that id has to be set before step 5 runs.
                GlobalState.selfProfile = ContactInfoManager.getInstance(RegManagerImpl.context)
                        .getContactByPhone(GlobalState.solnoraId);
                // Gives the user's own JID, built from the id plus the server domain, presence
                // value 1.
                ContactManagerImpl.getInstance()
                        .updatePresence(GlobalState.solnoraId + "@" + "im.example", 1);
                Logger.info("IfRegManagerImpl", "INITIATION GetVCard.");
                ContactManagerImpl.getInstance().getQueueSize();
                Logger.info("IfRegManagerImpl", "INITIATION reload roster.");
                GroupChatImpl.getInstance().getUnreadCount();
                Logger.info("IfRegManagerImpl", "INITIATION getGroupList.");
                // These three steps are queued rather than called, so they run after this case
                // returns, in the order queued: Sid (12), Secret (11), then MCode (9).
                sendEmptyMessage(12);
                sendEmptyMessage(11);
                sendEmptyMessage(9);
                SolnoraService.getInstance().runBackgroundTask();
                Logger.info("IfRegManagerImpl", "INITIATION sendPendingMessages.");
                new PushRegisterThread(this).start();
                Logger.info("IfRegManagerImpl", "INITIATION processPush.");
                break;

            case 6: {
                HandlerRegistry.sendEmpty(HandlerRegistry.DUMMY_HANDLER, 11010);

                Logger.info("IfRegManagerImpl", "INITIATION upauth.");
                Presence presence = new Presence(Presence.Type.available);
                // Highest roster version found among eligible contacts; if none has a version it
                // stays empty and is still sent as the ver value.
                String rosterVersion = "";

                ArrayList contactDisplayDataFromDB = CardStore.getInstance(RegManagerImpl.context).getAll();
                if (null != contactDisplayDataFromDB && contactDisplayDataFromDB.size() > 0) {// 判断存取是否有联系人
                    ArrayList<ContactSortKey> listData = new ArrayList<ContactSortKey>(contactDisplayDataFromDB);// 得到联系人对象List的副本
                    for (Iterator i = listData.iterator(); i.hasNext();) {
                        ContactSortKey contactSortKey = (ContactSortKey) i.next();
                        // Only ranks 2, 3 and 4 are considered; every other rank is skipped.
                        if (contactSortKey.rank != 4 && contactSortKey.rank != 3
                                && contactSortKey.rank != 2) {
                            continue;
                        }
                        ProfileInfo contact = ContactInfoManager.getInstance(RegManagerImpl.context)
                                .getContactByPhone(contactSortKey.email);
                        // Rank 2 entries and entries with no local profile never contribute a
                        // version. A missing profile triggers a presence update for that JID, with
                        // value 0 for rank 2 and 1 for ranks 3 and 4; a rank 2 entry that has a
                        // profile is skipped with no update.
                        if (contactSortKey.rank == 2 || contact == null) {
                            if (contact == null) {
                                ContactManagerImpl.getInstance().updatePresence(
                                        contactSortKey.email + "@" + "im.example",
                                        contactSortKey.rank == 2 ? 0 : 1);
                            }
                            continue;
                        }
                        // Versions are compared as strings, character by character: given "10" and
                        // "9", "9" is kept. A null version is ignored.
                        if (contact.version != null && contact.version.compareTo(rosterVersion) > 0) {
                            rosterVersion = contact.version;
                        }

                    }
                }

                MyDefaultPacketExtension versionExtension = new MyDefaultPacketExtension("x", "roster-vcard");
                versionExtension.setMyValue("ver", rosterVersion);

                MyDefaultPacketExtension packageVersionExtension = new MyDefaultPacketExtension("x",
                        "solnora-version");
                String localVersion = "";
                // If the package lookup fails, the version stays empty and the solnora-version
                // extension is sent without a ver value.
                try {
                    localVersion = RegManagerImpl.context
                            .getPackageManager()
                            .getPackageInfo(RegManagerImpl.context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.info("IfRegManagerImpl", "get package name exception:NameNotFoundException.");
                }
                if (localVersion.trim().length() > 0) {
                    packageVersionExtension.setMyValue("ver", localVersion);
                }
                // Priority and the channel id from GlobalState are set alongside both extensions
                // before the single send.
                presence.setPriority(1);
                presence.setRts(GlobalState.channelId);
                presence.addExtension(versionExtension);
                presence.addExtension(packageVersionExtension);
                // Sent once without the resend mechanism used by the other steps; a failure is
                // only logged, and the sync thread starts either way.
                int errCode = XmppConnectionManager.getInstance().sendPacket(presence);
                if (errCode != 0) {
                    Logger.info("IfRegManagerImpl", "send Presence failed, reason: " + errCode);
                }
                Logger.info("IfRegManagerImpl", "INITIATION Presence.");
                new SyncShutdownThread(this).start();
                Logger.info("IfRegManagerImpl", "INITIATION uploadChannelInfo.");

                break;
            }

            case 7:
                // A null obj makes this step do nothing, with no toast shown.
                if (msg.obj != null) {
                    // ensures the manager instance exists before the result is posted
                    RegManagerImpl.getInstance();
                    RegManagerImpl.notifyCallbacks((RegResponse) msg.obj);
                    // The toast uses the static RegManagerImpl.context, so that context has to be
                    // set before step 7 arrives.
                    Toast.makeText(RegManagerImpl.context, R.string.valid_token_re_login, Toast.LENGTH_SHORT)
                            .show();
                }
                break;

            case 8: {
                SecretKey secretKey = new SecretKey();
                // The SecretKey request carries no fields; a failure is reported as RegResponse(8,
                // errCode).
                int errCode = XmppConnectionManager.getInstance().sendPacketWithResend(secretKey,
                        8, true);
                if (errCode != 0) {
                    Logger.info("IfRegManagerImpl", "SecuretKey error");
                    RegManagerImpl.notifyCallbacks(new RegResponse(8, errCode));
                }
                break;
            }

            case 9: {
                MCode mCode = new MCode();
                // MCode is a GET query to the server domain, reported under step 9 on failure.
                mCode.setTo("im.example");
                mCode.setType(IQ.Type.GET);
                int errCode = XmppConnectionManager.getInstance().sendPacketWithResend(mCode,
                        9, true);
                if (errCode != 0) {
                    Logger.info(
                            "IfRegManagerImpl",
                            "fail to call sendPacket to get mcode, the response from sendPacket() is not ReturnCodeOfIf.SUCCESS.");
                    RegManagerImpl.notifyCallbacks(new RegResponse(9, errCode));
                }
                break;
            }

            case 11: {
                Secret secret2 = new Secret();
                secret2.setType(IQ.Type.GET);
                secret2.setTo("im.example");
                // Secret and Sid pass 3 as the second argument rather than their own step number,
                // and a failure is only logged, with no callback.
                int errCode = XmppConnectionManager.getInstance()
                        .sendPacketWithResend(secret2, 3, true);
                if (errCode != 0) {
                    Logger.info("IfRegManagerImpl", "send secret failed, reason: " + errCode);
                }
                break;
            }

            case 12: {
                Sid sid = new Sid();
                sid.setTo("im.example");
                int errCode = XmppConnectionManager.getInstance().sendPacketWithResend(sid,
                        3, true);
                if (errCode != 0) {
                    Logger.info("IfRegManagerImpl", "send Sid failed, reason: " + errCode);
                }
                break;
            }

        }

    }

}
