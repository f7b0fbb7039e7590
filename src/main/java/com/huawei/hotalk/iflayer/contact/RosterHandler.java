/*
 * Runs roster operations on the looper it is given, dispatching each message by its what code.
 * Codes 1, 2, 4, 6, 7, 8 and 9 cast obj to a packet type and hand it, with the same code, to the
 * owner's sendPacket. Code 3 reloads the roster and code 5 adds an entry, both directly on the
 * shared connection. When 3 or 5 cannot run, the owner notifies listeners with -21 and a
 * RosterWorker whose state is the failing code. Null messages and other codes are ignored.
 */
package com.huawei.hotalk.iflayer.contact;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.roster.RosterWorker;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.welvelix.com.solnora.packet.CheckExist;
import com.welvelix.com.solnora.packet.ProbeBatchPresenceDate;
import com.welvelix.com.solnora.packet.SearchContacts;
import com.welvelix.org.jivesoftware.smack.Roster;
import com.welvelix.org.jivesoftware.smack.XMPPException;
import com.welvelix.org.jivesoftware.smack.packet.ContactList;
import com.welvelix.org.jivesoftware.smack.packet.Presence;
import com.welvelix.org.jivesoftware.smackx.packet.VCard;

final class RosterHandler extends Handler {
    private ContactManagerImpl owner;

    public RosterHandler(ContactManagerImpl contactManagerImpl, Looper looper) {
        super(looper);
        this.owner = contactManagerImpl;
    }

    @Override
    public final void handleMessage(Message message) {
        if (message != null) {
            RosterWorker rosterWorker;
            // obj must be of the type cast for its code, or the cast throws ClassCastException on
            // the looper thread.
            switch (message.what) {
                case 1:
                    this.owner.sendPacket((VCard) message.obj, 1);
                    return;
                case 2:
                    this.owner.sendPacket((VCard) message.obj, 2);
                    return;
                case 3:
                    // Both connected and authenticated2 must hold; if either is false, the -21
                    // report below is sent instead.
                    if (XmppConnectionManager.getInstance().isConnected() && XmppConnectionManager.getInstance().isAuthenticated2()) {
                        // The accept_all mode is set again on every code 3 message, before the
                        // reload.
                        XmppConnectionManager.getInstance().getConnection().getRosterEx().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
                        // A null or empty cached version is refilled from preferences, whose
                        // default is "" when the key is absent, so the reload can still receive an
                        // empty version.
                        if (GlobalState.rosterVersion == null || "".equals(GlobalState.rosterVersion)) {
                            GlobalState.rosterVersion = ContactManagerImpl.context.getSharedPreferences("SolnoRa_Properties", 0).getString("solnora_roster_version", "");
                        }
                        // GlobalState.rosterVersion is shared static state, so once it is
                        // non-empty later code 3 messages reuse it without reading preferences.
                        XmppConnectionManager.getInstance().getConnection().getRosterEx().reload(GlobalState.rosterVersion);
                        return;
                    }
                    rosterWorker = new RosterWorker();
                    // The state carries the code of the failed request, so listeners can tell a
                    // failed reload (3) from a failed add (5).
                    rosterWorker.setState(3);
                    this.owner.notifyListeners(-21, rosterWorker);
                    return;
                case 4:
                    this.owner.sendPacket((ContactList) message.obj, 4);
                    return;
                case 5:
                    if (XmppConnectionManager.getInstance().isConnected() && XmppConnectionManager.getInstance().isAuthenticated2()) {
                        RosterEntryRequest rosterEntryRequest = (RosterEntryRequest) message.obj;
                        // A null request returns quietly, with no -21 notification.
                        if (rosterEntryRequest != null) {
                            try {
                                XmppConnectionManager.getInstance().getConnection().getRosterEx().createEntry(rosterEntryRequest.user, rosterEntryRequest.nickName, null);
                                return;
                            } catch (XMPPException e) {
                                // A failed createEntry is reported the same way as a missing
                                // connection: -21 with state 5. Exceptions other than
                                // XMPPException are not caught here.
                                rosterWorker = new RosterWorker();
                                rosterWorker.setState(5);
                                this.owner.notifyListeners(-21, rosterWorker);
                                e.printStackTrace();
                                return;
                            }
                        }
                        return;
                    }
                    rosterWorker = new RosterWorker();
                    rosterWorker.setState(5);
                    this.owner.notifyListeners(-21, rosterWorker);
                    return;
                case 6:
                    this.owner.sendPacket((SearchContacts) message.obj, 6);
                    return;
                case 7:
                    this.owner.sendPacket((Presence) message.obj, 7);
                    return;
                case 8:
                    this.owner.sendPacket((CheckExist) message.obj, 8);
                    return;
                case 9:
                    this.owner.sendPacket((ProbeBatchPresenceDate) message.obj, 9);
                    return;
                // Unknown codes are dropped without any notification.
                default:
            }
        }
    }
}
