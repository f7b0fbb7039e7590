/*
 * Connects the app's contact layer to the XMPP connection. Public methods check their input, build
 * vCard, roster, presence, search and lookup packets, and either post them to a RosterHandler
 * running on the service thread's looper or append them to pendingRequests, a queue guarded by
 * lock. Replies come back through onResponse. For result code 4 it writes vCards, roster pushes,
 * introductions and presence probes into the local stores and reports a RosterWorker to every
 * registered ResultCallback; failed sends and other result codes go through dispatchPacket
 * instead. The single instance is built when the class loads, and its constructor starts the
 * sender thread. Int-returning entry points give 0 when accepted, -1 when GlobalState.serviceReady
 * is false and -2 for bad arguments.
 */
package com.huawei.hotalk.iflayer.contact;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.PacketCallback;
import com.huawei.hotalk.iflayer.PacketResponse;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.dispatch.SettingsImpl;
import com.huawei.hotalk.iflayer.roster.KeyValue;
import com.huawei.hotalk.iflayer.roster.RosterService;
import com.huawei.hotalk.iflayer.roster.RosterWorker;
import com.huawei.hotalk.iflayer.roster.VCardWrapper;
import com.huawei.hotalk.logic.card.CardStore;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.contact.ContactOnlineStatusManager;
import com.huawei.hotalk.logic.contact.LocalContactUpdater;
import com.huawei.hotalk.logic.group.GroupDao;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.logic.model.RecordInfo;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.PinyinUtil;
import com.huawei.hotalk.util.StringUtil;
import com.huawei.hotalk.util.SolnoRaPrefs;
import com.welvelix.com.solnora.packet.CheckExist;
import com.welvelix.com.solnora.packet.ContactInfo;
import com.welvelix.com.solnora.packet.ProbeBatchPresenceDate;
import com.welvelix.com.solnora.packet.SearchContacts;
import com.welvelix.com.solnora.packet.probePresenceState;
import com.welvelix.org.jivesoftware.smack.RosterEntry;
import com.welvelix.org.jivesoftware.smack.XMPPException;
import com.welvelix.org.jivesoftware.smack.packet.ContactList;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.packet.Introduce;
import com.welvelix.org.jivesoftware.smack.packet.MyDefaultPacketExtension;
import com.welvelix.org.jivesoftware.smack.packet.Packet;
import com.welvelix.org.jivesoftware.smack.packet.Presence;
import com.welvelix.org.jivesoftware.smack.packet.RosterPacket;
import com.welvelix.org.jivesoftware.smack.packet.XMPPError;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;
import com.welvelix.org.jivesoftware.smackx.packet.DelayInfo;
import com.welvelix.org.jivesoftware.smackx.packet.VCard;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public final class ContactManagerImpl implements PacketCallback, RosterService {
	
	private final String tag = "IfContactImpl";
	/**
	 * Created lazily by addListener, so until the first registration it stays null and
	 * notifyListeners reports to nobody. Add, remove and iteration all synchronize on the list
	 * object itself.
	 */
	private ArrayList listeners = null;
	
	private final int initialCount = 1;
	private final int maxCount = 3;
	/**
	 * FIFO of QueuedRequest entries, each an account plus a request type. Every access is meant to
	 * happen under lock. Producers call notifyAll only when an add makes the size exactly 1, so an
	 * add to a queue that already holds entries wakes nobody.
	 */
	LinkedList pendingRequests = new LinkedList();
	
	Object lock = new Object();
	/**
	 * Packet ID of the latest vCard GET built by getVcard. onResponse compares replies against it
	 * to decide whether the head of pendingRequests has been answered and can be removed.
	 */
	String pendingVcardId;
	
	/**
	 * Both statics are assigned in the constructor; the message "what" codes posted to handler
	 * match the request types used across this class (1 set vCard, 2 get vCard, 4 contact list, 6
	 * search, 7 probe, 8 check, 9 batch).
	 */
	static RosterHandler handler = null;
	static Context context = null;
	/**
	 * Set when a type 2 (vCard GET) send fails; start() clears it and wakes threads waiting on
	 * lock.
	 */
	boolean waiting = false;
	
	private Thread workerThread = new SenderThread(this);
	
	/**
	 * Spins until the connection manager reports a context, so the first access to this class
	 * blocks until then. The handler is bound to the service thread's looper, so the posted
	 * messages are handled on that thread. The sender thread starts last, after handler and
	 * context are assigned.
	 */
	private ContactManagerImpl() {
		
		// busy-wait until the connection manager has a context
		while ((context = XmppConnectionManager.getInstance()
				.getContext()) == null) {}
		
		handler = new RosterHandler(this, SolnoraService.getSolnoraThread()
				.getLooper());
		
		workerThread.start();
	}
	
	/**
	 * Reports a failed or non-4 outcome with the request type as the worker state. Types 2 and 7
	 * carry the recipient's node name, 8 carries the phone from the CheckExist, and 9 carries the
	 * id list. The casts assume the packet class matches the type. A null packet reports nothing.
	 */
	private void dispatchPacket(int resultCode, int requestType, Packet packet) {
		if (packet != null) {
			RosterWorker worker = new RosterWorker();
			worker.setState(requestType);
			if (requestType == 2) {
				worker.contactId = StringUtil.getNodeName(packet.getTo());
			} else if (requestType == 7) {
				worker.contactId = StringUtil.getNodeName(packet.getTo());
			} else if (requestType == 8) {
				worker.requestId = ((CheckExist) packet).getPhone();
			} else if (requestType == 9) {
				worker.results = ((ProbeBatchPresenceDate) packet)
						.getSolnoraIdList();
			}
			notifyListeners(resultCode, worker);
		}
	}
	
	/**
	 * Callbacks run in registration order on the caller's thread, while the list's monitor is
	 * held, so a slow callback delays other add and remove calls.
	 */
	void notifyListeners(int resultCode, RosterWorker worker) {
		
		if (listeners != null) {
			synchronized (listeners) {
				ResultCallback listener = null;
				Iterator iter = listeners.iterator();
				
				while (iter.hasNext()) {
					listener = (ResultCallback) iter.next();
					listener.onResult(resultCode, worker);
				}
			}
		}
	}
	
	/**
	 * Only presence probes (type 7) pass false as the last resend argument. Any nonzero result
	 * counts as failure and goes straight to listeners with that code. For a vCard GET it also
	 * sets waiting, so a later start() can wake the queue.
	 */
	void sendPacket(Packet packet, int requestType) {
		int result;
		if (7 == requestType) {
			result = XmppConnectionManager.getInstance().sendPacketWithResend(packet, requestType, false);
		} else {
			result = XmppConnectionManager.getInstance().sendPacketWithResend(packet, requestType, true);
		}
		if (result != 0) {
			if (requestType == 2) {
				waiting = true;
				Logger.error(tag,
						"the connect with server is not write, sendVcardFail.");
			}
			dispatchPacket(result, requestType, packet);
		}
	}
	
	/**
	 * Requires pendingRequests to hold at least one entry when jid is empty, because
	 * LinkedList.remove() throws on an empty list. Dropping the head there keeps the queue moving
	 * past the bad entry.
	 */
	void getVcard(String solnoraJid, int type) {
		if (TextUtils.isEmpty(solnoraJid)) {
			Logger.debug(tag, "solnoraJid can not be null in getVcard(String, int)");
			synchronized (lock) {
				pendingRequests.remove();
				lock.notifyAll();
			}
		} else {
			// The GET carries the cached version and photo of the contact, with "0" for each when
			// none is cached. For example, a profile with version "5" and no photo sends ver "5"
			// and photo "0".
			VCard card = new VCard();
			card.setType(IQ.Type.GET);
			card.setTo(solnoraJid);
			ProfileInfo profile = ContactInfoManager.getInstance(context)
					.getContactByPhone(StringUtil.getNodeName(solnoraJid));
			if (profile != null) {
				if (!TextUtils.isEmpty(profile.version)) {
					card.setVer(profile.version);
				} else {
					card.setVer("0");
				}
				if (!TextUtils.isEmpty(profile.photo)) {
					card.setPhoto(profile.photo);
				} else {
					card.setPhoto("0");
				}
			} else {
				card.setVer("0");
				card.setPhoto("0");
			}
			// Only types 0 and 1 are registered with LocalContactUpdater by packet ID; every card
			// still reaches it later through onVCardReceived in onResponse.
			if (type == 0 || type == 1) {
				LocalContactUpdater.getInstance(context).addPendingRequest(card.getPacketID(), type);
			}
			// Recorded before posting, so a reply handled on another thread can already match this
			// ID.
			pendingVcardId = card.getPacketID();
			handler.sendMessage(handler.obtainMessage(2, card));
		}
	}
	
	/**
	 * Turns one presence into a RecordInfo and a type 7 report with result 0. Only available and
	 * unavailable set onlineTime; unsubscribed, error and other types store 0. Example: an
	 * available presence checked at time T stores (id, value, T, T). An unavailable one with a
	 * delay stamp stores the stamp's millis and also puts them as text in userName.
	 */
	private void handlePresence(Presence presence) {
		
		long onlineTime = 0l;
		long checkTime = System.currentTimeMillis();
		
		RosterWorker worker = new RosterWorker();
		Presence.Type type = presence.getType();
		
		if (Presence.Type.unsubscribed == type) {
			worker.presenceState = probePresenceState.stateType.unsubscribed;
		}
		else if (Presence.Type.error == type) {
			// Assumes an error presence carries an XMPPError. MODIFY maps to notaUserHere and
			// every other error type to invalid.
			XMPPError error = presence.getError();
			if (XMPPError.Type.MODIFY == error.getType()) {
				worker.presenceState = probePresenceState.stateType.notaUserHere;
			} else {
				worker.presenceState = probePresenceState.stateType.invalid;
			}
		}
		else if (Presence.Type.unavailable == type) {
			DelayInfo timestamp = (DelayInfo) presence.getExtension("urn:xmpp:delay");
			if (timestamp != null) {
				Date date = timestamp.getStamp();
				if (date != null) {
					onlineTime = date.getTime();
					worker.userName = String.valueOf(onlineTime);
				}
				else {
					worker.userName = "";
				}
			}
			else {
				worker.userName = "";
			}
			worker.presenceState = probePresenceState.stateType.offline;
		}
		else if (Presence.Type.available == type) {
			worker.presenceState = probePresenceState.stateType.online;
			onlineTime = checkTime;
		}
		
		String solnoraId = StringUtil.getNodeName(presence.getFrom());
		// Looks up ContactInfoManager by the sender's node name and stores the result in the
		// record's phone slot.
		final String phone = ContactInfoManager.getInstance(context).getSolnoraIdByPhone(solnoraId);
		final RecordInfo record = new RecordInfo(solnoraId, phone, onlineTime, checkTime);
		ContactOnlineStatusManager.getInstance(context).updateOnlineStatus(record);
		Logger.debug(tag, "solnoraId = " + solnoraId + " and phone = " + phone + 
				" and last_online_time = " + onlineTime + 
				" and last_check_time = " + checkTime);
		
		worker.contactId = solnoraId;
		worker.setState(7);
		notifyListeners(0, worker);
	}
	
	/**
	 * Linear scan that must see a consistent queue; the synchronized block is reentrant, so
	 * callers already holding lock do not deadlock. With hasType false any entry for the account
	 * matches; with true the type must match too. contactId must be non-null.
	 */
	private boolean hasPendingRequest(String contactId, int type,
			final boolean hasType) {
		synchronized (lock) {
			QueuedRequest request = null;
			for (Object item : pendingRequests) {
				request = (QueuedRequest) item;
				if (request == null) {
					continue;
				}
				
				if (contactId.equals(request.account)) {
					if (!hasType) {
						return true;
					}
					else if (type == request.type) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Eager initialization runs the constructor, including its wait for a context, the first time
	 * the class is touched.
	 */
	private static ContactManagerImpl instance = new ContactManagerImpl();
	
	public static ContactManagerImpl getInstance() {
		return instance;
	}
	
	/**
	 * Queues a type -1 request for the account unless any request for it, of any type, is already
	 * queued. Returns 0 even when the duplicate check drops the call.
	 */
	@Override
	public final int addContact(String hotalkid) {
		if ( TextUtils.isEmpty(hotalkid)
				|| TextUtils.isEmpty(StringUtil.getNodeName(hotalkid))) {
			return -2;
		}
		
		if (!GlobalState.serviceReady) {
			return -1;
		}

		synchronized (lock) {
			if (!hasPendingRequest(hotalkid, -1, false)) {
				pendingRequests.add(new QueuedRequest(this, hotalkid, -1));
				
				if (1 == pendingRequests.size()) {
					lock.notifyAll();
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Rejects the user's own id and any id whose node name already has a card in CardStore, both
	 * with -2. Otherwise it posts message 5 carrying a RosterEntryRequest.
	 */
	@Override
	public final int addContactWithName(String solnoraId, String name) {
		if ( TextUtils.isEmpty(solnoraId)
				|| solnoraId.equals(GlobalState.solnoraId)) {
			return -2;
		}
		
		if (!GlobalState.serviceReady) {
			return -1;
		}
		
        if (CardStore.getInstance(context).getCardBySolnoraId(
        		StringUtil.getNodeName(solnoraId)) == null) {
        	handler.sendMessage(handler.obtainMessage(5,
    				new RosterEntryRequest(this, solnoraId, name))
    		);
		}
		else {
			return -2;
		}
		
		return 0;
	}
	
	/**
	 * Queues a request of the given type for contactId, skipping it only when the same account and
	 * type are already queued. Returns -2 for an empty id before checking service readiness.
	 */
	@Override
	public final int updatePresence(String contactId, int type) {
		if (!TextUtils.isEmpty(contactId)
				&& !TextUtils.isEmpty(StringUtil.getNodeName(contactId))) {
			if (!GlobalState.serviceReady) {
				return -1;
			}
			
			synchronized (lock) {
				if (!hasPendingRequest(contactId, type, true)) {
					pendingRequests.add(new QueuedRequest(this, contactId, type));
					
					if (1 == pendingRequests.size()) {
						lock.notifyAll();
					}
				}
			}
		}
		else {
			return -2;
		}
		
		return 0;
	}
	
	/**
	 * Readiness is checked before the phone, so an empty phone while the service is down returns
	 * -1, not -2. The reply is reported as state 8 by onResponse.
	 */
	@Override
	public final int checkExist(String phone) {
		
		if (!GlobalState.serviceReady) {
			return -1;
		}

		if (TextUtils.isEmpty(phone)) {
			return -2;
		}
		CheckExist packet = new CheckExist();
		packet.setType(IQ.Type.GET);
		packet.setPhone(phone);
		
		handler.sendMessage(handler.obtainMessage(8, packet));
		
		return 0;
	}
	
	/**
	 * Posts empty message 3 and returns 0; the return value is not a queue size.
	 */
	@Override
	public final int getQueueSize() {
		if (!GlobalState.serviceReady) {
			return -1;
		}
		
		handler.sendEmptyMessage(3);
		return 0;
	}

	/**
	 * Sends a probe presence as message 7; onResponse hands the type 7 reply to handlePresence.
	 */
	@Override
	public final int queryContact(String solnoraId) {
		if (!GlobalState.serviceReady) {
			return -1;
		}

		if (TextUtils.isEmpty(solnoraId)) {
			return -2;
		}

		Presence presence = new Presence(Presence.Type.probe);
		presence.setTo(solnoraId);

		handler.sendMessage(handler.obtainMessage(7, presence));

		return 0;
	}
	
	/**
	 * Builds a SearchContacts GET with search type 2 for the account and posts it as message 6.
	 * The reply reaches listeners as state 6 with the results.
	 */
	@Override
	public final int removeContact(String account) {
		if (!GlobalState.serviceReady) {
			return -1;
		}
		if (TextUtils.isEmpty(account)) {
			return -2;
		}
		SearchContacts contacts = new SearchContacts();
		contacts.setType(IQ.Type.GET);
		contacts.setSearchValue(account);
		contacts.setIsearchType(2);
		handler.sendMessage(handler.obtainMessage(6, contacts));
		return 0;
	}
	
	/**
	 * The IQ type is set to SET on the wrapper before its card is taken and posted as message 1.
	 */
	@Override
	public final int submitVCard(VCardWrapper wrapper) {
		int error = 0;
		if (wrapper == null) {
			error = -2;
		} else if (!GlobalState.serviceReady) {
			error = -1;
		} else {
			wrapper.setIqType(IQ.Type.SET);
			handler.sendMessage(handler.obtainMessage(1, wrapper.getVCard()));
		}
		return error;
	}
	
	/**
	 * Empties the queue under lock but leaves the sender thread and handler running.
	 */
	@Override
	public final void stop() {
		synchronized (lock) {
			if (pendingRequests != null) {
				pendingRequests.clear();
			}
		}
	}
	
	/**
	 * Acts only after a failed vCard send; otherwise it does nothing.
	 */
	@Override
	public final void start() {
		if (waiting) {
			waiting = false;
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}
	
	/**
	 * Duplicates are kept, so a listener added twice is called twice per event.
	 */
	@Override
	public final int addListener(ResultCallback listener) {
		if (listener == null) {
			return -2;
		}
		if (listeners == null) {
			listeners = new ArrayList();
		}
		
		synchronized (listeners) {
			listeners.add(listener);
		}
		
		return 0;
	}
	
	@Override
	public final void removeListener(ResultCallback listener) {
		if (listeners == null || listener == null) {
			return ;
		}
		
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public final int addCallback(ResultCallback listener) {
		return addListener(listener);
	}

	public final void removeCallback(ResultCallback listener) {
		removeListener(listener);
	}

	/**
	 * Called by a closing screen: drops it from the listeners.
	 */
	public final void enqueue(ResultCallback listener) {
		removeListener(listener);
	}

	/**
	 * Queues a vCard request for the jid; the own account's card is type 1, others type 0.
	 */
	public final int requestVCard(String jid) {
		int type = 0;
		// A null jid skips the own-account check and reaches updatePresence, which returns -2.
		if (jid != null && StringUtil.parseUserName(jid).equals(GlobalState.solnoraId)) {
			type = 1;
		}
		return updatePresence(jid, type);
	}

	public final int updateVCard(VCardWrapper wrapper) {
		return submitVCard(wrapper);
	}

	/**
	 * Probes the presence of one jid; the last online time comes back as request type 7.
	 */
	public final int queryLastOnlineTime(String jid) {
		return queryContact(jid);
	}

	/**
	 * Probes the presence dates of several solnora ids; the reply comes back as request type 9.
	 */
	public final int queryLastOnlineTimes(ArrayList solnoraIds) {
		return submitBatch(solnoraIds);
	}

	/**
	 * Every element must be a KeyValue; keys and values are XML-escaped into ContactList items and
	 * posted as message 4. A success reply reaches listeners as an empty state 4 report.
	 */
	@Override
	public final int submitList(List backupContacts) {
		if (!GlobalState.serviceReady) {
			return -1;
		}
		if (backupContacts == null || backupContacts.size() <= 0) {
			return -2;
		}
		
		ContactList contactList = null;
		List contactItems = new ArrayList();
		KeyValue keyValue;
		ContactList.Item contactItem;
		
		Iterator iterator = backupContacts.iterator();
		while (iterator.hasNext()) {
			keyValue = (KeyValue) iterator.next();
			contactItem = new ContactList.Item(StringUtils.escapeForXML(keyValue.key),
					StringUtils.escapeForXML(keyValue.value));
			contactItems.add(contactItem);
		}
		
		contactList = new ContactList();
		contactList.setContactItems(contactItems);
		handler.sendMessage(handler.obtainMessage(4, contactList));
		
		return 0;
	}
	
	/**
	 * The reply comes back as a ProbeBatchPresenceDate and is handled by
	 * handleProbeBatchPresenceDate.
	 */
	@Override
	public final int submitBatch(ArrayList solnoraIdList) {
		if (!GlobalState.serviceReady) {
			return -1;
		}
		if (solnoraIdList == null || solnoraIdList.size() <= 0) {
			return -2;
		}
		
		ProbeBatchPresenceDate batch = new ProbeBatchPresenceDate();
		batch.setSolnoraIdList(solnoraIdList);
		
		handler.sendMessage(handler.obtainMessage(9, batch));
		
		return 0;
	}

	/**
	 * Handles each reply. Result code 4 takes the parsing branch below; any other code goes to the
	 * failure branch at the end. Null responses and responses without a packet are ignored.
	 */
	@Override
	public final void onResponse(PacketResponse response) {
		
		if (response != null && response.getPacket() != null) {
			if (4 == response.getResultCode()) {
				// A type 4 reply only signals completion; its content is not read.
				if (4 == response.getRequestType()) {
					RosterWorker worker = new RosterWorker();
					worker.setState(4);
					notifyListeners(0, worker);
				} else if (response.getPacket() instanceof Presence) {
					Presence presence = (Presence) response.getPacket();
					int type = response.getRequestType();
					if (presence != null) {
						if (7 == type) {
							handlePresence(presence);
						} else if (-1 == type) {
							MyDefaultPacketExtension ext = (MyDefaultPacketExtension) presence
									.getExtension("vcard-temp");
							if (ext != null
									&& ext.getMyValue("ver") != null
									&& !ext.getMyValue("ver").equals("null")
									&& ext.getMyValue("ver").toString()
											.length() > 0) {
								String ver = ext.getMyValue("ver");
								String contactId = presence.getFrom();
								ProfileInfo profile = ContactInfoManager
										.getInstance(context)
										.getContactByPhone(
												StringUtil
														.getNodeName(contactId));
								if (profile != null) {
									if (profile.version != null) {
										if (!profile.version.equals(ver)) {
											synchronized (lock) {
												pendingRequests
														.add(new QueuedRequest(
																this,
																StringUtil
																		.getFullJid(contactId),
																1));
												if (1 == pendingRequests.size()) {
													lock.notifyAll();
												}
											}
										}
									}
								} else {
									synchronized (lock) {
										pendingRequests.add(new QueuedRequest(
												this, StringUtil
														.getFullJid(contactId),
												1));
										if (1 == pendingRequests.size()) {
											lock.notifyAll();
										}
									}
								}
							}
							// Every type -1 presence is then recorded like a probe reply, whether
							// or not a refresh was queued.
							handlePresence(presence);
						}
					}
				} else if (response.getPacket() instanceof IQ) {
					IQ iq = (IQ) response.getPacket();
					if (iq != null) {
						if (iq instanceof VCard) {
							VCard card = (VCard) iq;
							if (card != null) {
								// Size and ID are checked before taking lock; only the card that
								// answers pendingVcardId removes the queue head.
								if (pendingRequests.size() > 0 && card.getPacketID().equals(pendingVcardId)) {
									synchronized (lock) {
										pendingRequests.poll();
										lock.notifyAll();
									}
								}
								// Every received card is passed on, including ones that do not
								// match pendingVcardId.
								LocalContactUpdater.getInstance(context).onVCardReceived(card.getPacketID(), card);
								// A card with no Jabber ID but with a version answers the
								// own-version query. It is consumed only while vcardUpdating
								// is set, and only from the server address or with no sender. The
								// text "null", in any case, becomes "0".
								if (card.getJabberId() == null && card.getVer() != null) {
									String from = card.getFrom();
									if ((from == null || "cn.server.example".equals(from))
											&& GlobalState.vcardUpdating) {
										GlobalState.vcardUpdating = false;
										String ver = card.getVer();
										if (ver != null && !ver.toLowerCase().equals("null")) {
											GlobalState.selfProfile.version = ver;
										} else {
											GlobalState.selfProfile.version = "0";
										}
										ContactInfoManager.getInstance(context).saveContact(GlobalState.selfProfile);
										RosterWorker worker = new RosterWorker();
										worker.setState(1);
										notifyListeners(0, worker);
									}
								} else if (!TextUtils.isEmpty(card.getJabberId())) {
									// The user's own card saves a non-empty nickname to prefs and
									// reports state 51, then becomes selfProfile. It is reported
									// as state 2 with the profile, and public info is requested
									// afterwards.
									String jabberId = card.getJabberId();
									if (jabberId.equals(GlobalState.solnoraId)) {
										ProfileInfo profile = new ProfileInfo(card);
										if (profile.nickName != null && profile.nickName.length() > 0) {
											SolnoRaPrefs.setNickname(profile.nickName);
											RosterWorker worker = new RosterWorker();
											worker.setState(51);
											notifyListeners(0, worker);
										}
										// A cached avatar survives a card that carries none.
										// Insert versus update is decided by the previous self
										// solnoraId.
										if (GlobalState.selfProfile != null) {
											if (GlobalState.selfProfile.avatar != null && card.getAvatar() == null) {
												profile.avatar = GlobalState.selfProfile.avatar;
											}
											if (ContactInfoManager.getInstance(context)
													.getContactByPhone(GlobalState.selfProfile.solnoraId) == null) {
												ContactInfoManager.getInstance(context).updateContact(profile);
											} else {
												ContactInfoManager.getInstance(context).saveContact(profile);
											}
										} else {
											ContactInfoManager.getInstance(context).updateContact(profile);
										}
										GlobalState.selfProfile = profile;
										RosterWorker worker = new RosterWorker();
										worker.setState(2);
										worker.listener = profile;
										worker.contactId = profile.solnoraId;
										notifyListeners(0, worker);
										SettingsImpl.getInstance().getPublicInfo();
									} else {
										// Another contact's card is ignored unless its solnoraId
										// is non-blank. When a profile already exists for the
										// Jabber ID saveContact is used, otherwise updateContact.
										ProfileInfo profile = new ProfileInfo(card);
										if (profile.solnoraId != null && profile.solnoraId.trim().length() > 0) {
											if (ContactInfoManager.getInstance(context).getContactByPhone(jabberId) != null) {
												ContactInfoManager.getInstance(context).saveContact(profile);
											} else {
												ContactInfoManager.getInstance(context).updateContact(profile);
											}
											ContactItem contact = CardStore.getInstance(context).getContact(profile.solnoraId);
											// Name and pinyin in CardStore are overwritten only
											// for relations other than 3 and 4. The chat entry's
											// pinyin field takes the nickname unless its sortOrder
											// is 3.
											if (contact != null && contact.relation != 3 && contact.relation != 4) {
												contact.name = profile.nickName;
												contact.shortPinyin = profile.shortPinyin.toLowerCase();
												contact.pinyin = profile.pinyin.toLowerCase();
												CardStore.getInstance(context).updateContact(contact);
											}
											if (profile.nickName != null && profile.nickName.length() > 0) {
												GroupDao.updateNickname(context, profile.solnoraId, profile.nickName);
											}
											ContactItem chat = ChatListManager.getInstance(context).getChatByAddress(profile.solnoraId);
											if (chat != null && chat.sortOrder != 3) {
												if (profile.nickName != null) {
													chat.pinyin = profile.nickName;
												}
												ChatListManager.getInstance(context).updateChat(chat);
											}
											RosterWorker worker = new RosterWorker();
											worker.setState(2);
											worker.listener = profile;
											worker.contactId = profile.solnoraId;
											notifyListeners(0, worker);
										}
									}
								} else if (IQ.Type.RESULT == card.getType()) {
									RosterWorker worker = new RosterWorker();
									worker.setState(2);
									worker.contactId = card.getJabberId();
									notifyListeners(0, worker);
								} else {
									RosterWorker worker = new RosterWorker();
									worker.setState(2);
									worker.contactId = card.getJabberId();
									notifyListeners(-1, worker);
								}
							}
						} else if (iq instanceof Introduce) {
							Introduce introduce = (Introduce) iq;
							if (introduce != null) {
								// The domain after "@" is cut off each jid, and the user's own
								// entry is skipped.
								for (Introduce.Item item : (Collection<Introduce.Item>) introduce.getRosterItems()) {
									String jid = item.getJid();
									if (jid != null) {
										String solnoraId;
										if (jid.contains("@")) {
											solnoraId = jid.substring(0, jid.indexOf("@"));
										} else {
											solnoraId = jid;
										}
										if (GlobalState.selfProfile != null && GlobalState.selfProfile.solnoraId != null
												&& GlobalState.selfProfile.solnoraId.equals(solnoraId)) {
											continue;
										}
										String ct = item.getCt();
										// contactTimestamp keeps the largest ct by string order;
										// it is persisted once, after the loop, under
										// "solnora_ct". ct must be non-null for compareTo.
										if (GlobalState.contactTimestamp.compareTo(ct) <= 0) {
											GlobalState.contactTimestamp = ct;
										}
										String py = item.getPy();
										String apy = item.getApy();
										String status = item.getStatus();
										ContactItem contact = new ContactItem();
										contact.name = CommonUtil.getDisplayName(item.getName(), solnoraId);
										contact.solnoraId = solnoraId;
										contact.relation = 2;
										// status must be a decimal integer string, or parseInt
										// throws and the rest of the introduction is not
										// processed.
										contact.status = Integer.parseInt(status);
										if (py != null) {
											contact.pinyin = py.toLowerCase();
										} else {
											contact.pinyin = PinyinUtil.toPinyin(contact.name);
										}
										if (apy != null) {
											contact.shortPinyin = apy.toLowerCase();
										} else {
											contact.shortPinyin = PinyinUtil.toPinyinInitials(contact.name).toLowerCase();
										}
										CardStore.getInstance(context);
										// Only contacts not already in CardStore are inserted with
										// relation 2 and get a type 0 vCard request queued.
										if (!CardStore.exists(contact)) {
											CardStore.getInstance(context).insertContact(contact);
											synchronized (lock) {
												pendingRequests.add(new QueuedRequest(this, jid, 0));
												if (1 == pendingRequests.size()) {
													lock.notifyAll();
												}
											}
										}
									}
								}
								SharedPreferences.Editor editor = context.getSharedPreferences("SolnoRa_Properties", 0)
										.edit();
								editor.putString("solnora_ct", GlobalState.contactTimestamp);
								editor.commit();
								return;
							}
						} else if (iq instanceof RosterPacket) {
							RosterPacket rosterPacket = (RosterPacket) iq;
							if (rosterPacket != null) {
								String version = rosterPacket.getVersion();
								if (version != null && !version.equals("")) {
									// A non-empty roster version is kept in GlobalState and in
									// prefs under "solnora_roster_version".
									GlobalState.rosterVersion = version;
									SharedPreferences.Editor editor = context.getSharedPreferences("SolnoRa_Properties", 0)
											.edit();
									editor.putString("solnora_roster_version", version);
									editor.commit();
								}
								for (RosterPacket.Item item : (Collection<RosterPacket.Item>) rosterPacket.getRosterItems()) {
									String user = item.getUser();
									String solnoraId;
									if (user.contains("@")) {
										solnoraId = user.substring(0, user.indexOf("@"));
									} else {
										solnoraId = user;
									}
									if (GlobalState.selfProfile != null && GlobalState.selfProfile.solnoraId != null
											&& GlobalState.selfProfile.solnoraId.equals(solnoraId)) {
										continue;
									}
									String name = item.getName();
									String py = item.getPy();
									String apy = item.getApy();
									ContactItem contact = new ContactItem();
									contact.name = name;
									contact.jid = user;
									contact.solnoraId = solnoraId;
									if (py != null) {
										contact.pinyin = py.toLowerCase();
									} else {
										contact.pinyin = PinyinUtil.toPinyin(name).toLowerCase();
									}
									if (apy != null) {
										contact.shortPinyin = apy.toLowerCase();
									} else {
										contact.shortPinyin = PinyinUtil.toPinyinInitials(name).toLowerCase();
									}
									RosterPacket.ItemType itemType = item.getItemType();
									RosterPacket.ItemStatus itemStatus = item.getItemStatus();
									// Item types map to relations: none 1, from 2, to 3, both 4,
									// remove 5. Items of type from or remove reach the end of the
									// loop body without touching any store.
									if (itemType.equals(RosterPacket.ItemType.none)) {
										contact.relation = 1;
									} else if (itemType.equals(RosterPacket.ItemType.from)) {
										contact.relation = 2;
									} else if (itemType.equals(RosterPacket.ItemType.to)) {
										contact.relation = 3;
									} else if (itemType.equals(RosterPacket.ItemType.both)) {
										contact.relation = 4;
									} else if (itemType.equals(RosterPacket.ItemType.remove)) {
										contact.relation = 5;
									}
									ContactItem stored = CardStore.getInstance(context).getContact(contact.solnoraId);
									// For relation 1 (none): a missing stored contact is skipped.
									// A stored relation 2 is deleted from both stores, and stored
									// relations 1 and 5 are left as they are. For stored 3 or 4,
									// an item without a status deletes the local contact, since
									// its relation always differs from 1. When the connection is
									// authenticated, the roster entry is removed as well.
									if (contact.relation == 1) {
										if (stored != null) {
											if (stored.relation != 3 && stored.relation != 4) {
												if (stored.relation == 2) {
													CardStore.getInstance(context).deleteContact(stored);
													if (contact.solnoraId != null) {
														ContactInfoManager.getInstance(context).removeContact(contact.solnoraId);
													}
												}
												continue;
											}
											if (itemStatus == null) {
												if (stored.relation != contact.relation) {
													if (contact.solnoraId != null) {
														ContactInfoManager.getInstance(context).removeContact(contact.solnoraId);
													}
													CardStore.getInstance(context).deleteContact(stored);
												}
												if (XmppConnectionManager.getInstance().isConnected()
														&& XmppConnectionManager.getInstance().isAuthenticated2()) {
													RosterEntry entry = XmppConnectionManager.getInstance().getConnection()
															.getRosterEx().getEntry(contact.jid);
													if (entry != null) {
														try {
															XmppConnectionManager.getInstance().getConnection()
																	.getRosterEx().removeEntry(entry);
														} catch (XMPPException e) {
															e.printStackTrace();
														}
													}
												}
											}
										}
										continue;
									}
									// For relation 3 (to), an existing contact takes the new
									// relation and, when a profile exists, its nickname and
									// pinyin. A new one is inserted unless CardStore already has
									// it.
									if (contact.relation == 3) {
										if (stored != null) {
											if (stored.relation != contact.relation) {
												stored.relation = contact.relation;
												ProfileInfo profile = ContactInfoManager.getInstance(context)
														.getContactByPhone(stored.solnoraId);
												if (profile != null) {
													stored.name = profile.nickName;
													if (profile.shortPinyin != null) {
														stored.shortPinyin = profile.shortPinyin.toLowerCase();
													}
													if (profile.pinyin != null) {
														stored.pinyin = profile.pinyin;
													}
												}
												CardStore.getInstance(context).updateContact(stored);
											}
											continue;
										}
										CardStore.getInstance(context);
										if (!CardStore.exists(contact)) {
											CardStore.getInstance(context).insertContact(contact);
										}
										continue;
									}
									// For relation 4 (both), only the relation field of an
									// existing contact changes.
									if (contact.relation == 4) {
										if (stored != null) {
											if (stored.relation != contact.relation) {
												stored.relation = contact.relation;
												CardStore.getInstance(context).updateContact(stored);
											}
											continue;
										}
										CardStore.getInstance(context);
										if (!CardStore.exists(contact)) {
											CardStore.getInstance(context).insertContact(contact);
										}
									}
								}
							}
						} else if (iq instanceof SearchContacts) {
							SearchContacts contacts = (SearchContacts) iq;
							if (contacts != null) {
								ArrayList found = contacts.getContacts();
								SearchContacts result = new SearchContacts();
								// Found entries are copied into a new SearchContacts, which is the
								// one sent to listeners as state 6.
								for (ContactInfo info : (ArrayList<ContactInfo>) found) {
									result.getContacts().add(info);
								}
								RosterWorker worker = new RosterWorker();
								worker.setState(6);
								worker.searchContacts = result;
								notifyListeners(0, worker);
								return;
							}
						} else if (iq instanceof CheckExist) {
							CheckExist exist = (CheckExist) iq;
							if (exist != null) {
								RosterWorker worker = new RosterWorker();
								worker.setState(8);
								// requestId carries the queried phone and requestTag the jid
								// returned for it.
								worker.requestId = exist.getPhone();
								worker.requestTag = exist.getJid();
								notifyListeners(0, worker);
							}
						} else if (iq instanceof ProbeBatchPresenceDate) {
							handleProbeBatchPresenceDate((ProbeBatchPresenceDate) iq);
						} else if (pendingRequests.size() > 0) {
							if (iq.getPacketID().equals(pendingVcardId)) {
								Logger.debug(tag,
										"the response of getting vcard is wrong!" + iq.toXML());
								synchronized (lock) {
									pendingRequests.remove();
									lock.notifyAll();
								}
							} else {
								Logger.debug(tag, "the iq type is wrong! " + iq.toXML());
							}
						} else {
							Logger.debug(tag, "the iq type is wrong! " + iq.toXML());
						}
					}
				} else {
					Logger.debug(tag,
							"packet type is wrong, packet type can not be Message here!");
				}
			} else {
				// when left queue is not empty and packet is a vCard;
				if ((response.getPacket() instanceof VCard)
						&& pendingRequests.size() > 0) {
					if (response.getPacket().getPacketID()
							.equals(pendingVcardId)) {
						Logger.debug(tag, "get vcard timeout.");
						synchronized (lock) {
							lock.notifyAll();
						}
					}
				}
				dispatchPacket(response.getResultCode(),
						response.getRequestType(), response.getPacket());
			}
		}
	}
	
	/**
	 * Builds one RecordInfo per id, each with an empty phone, stores them in one batch and reports
	 * state 9. The online array sits in worker.queue and the id-to-millis map in worker.lock.
	 * Online ids use checkTime as both last-online and check time.
	 */
	private void handleProbeBatchPresenceDate(
			ProbeBatchPresenceDate probeBatchPresenceDate) {
		if (probeBatchPresenceDate == null) {
			Logger.debug(tag, "tha param probeBatchPresenceDate is null when call handleProbeBatchPresenceDate.");
			return;
		}
		
		Logger.debug(tag, "in handleProbeBatchPresenceDate.");
		
		ArrayList recordList = new ArrayList();
		String[] onlineSolnoraIdArray = probeBatchPresenceDate
				.getOnlineSolnoraIdArray();
		HashMap solnoraIdDateMap = probeBatchPresenceDate.getSolnoraIdDateMap();
		long lastOnlineTime = 0L;
		final long checkTime = System.currentTimeMillis();
		
		if (null != onlineSolnoraIdArray && onlineSolnoraIdArray.length > 0) {
			int len = onlineSolnoraIdArray.length;
			Logger.debug(tag, "there are " + len + " users online.");
			for (int i = 0; i < len; i++) {
				String solnoraId = onlineSolnoraIdArray[i];
				RecordInfo record = new RecordInfo(solnoraId, "", checkTime, checkTime);
				recordList.add(record);
			}
		}
		
		if (null != solnoraIdDateMap && solnoraIdDateMap.size() > 0) {
			final int size = solnoraIdDateMap.size();
			Logger.debug(tag, "there are " + size + " users offline.");
			String solnoraId = null;
			String temp = null;
			Iterator iter = solnoraIdDateMap.entrySet().iterator();
			Map.Entry entry = null;
			// Offline values are parsed as UTC timestamps with milliseconds and a literal Z. "-1"
			// and unparsable text both become 0.
			SimpleDateFormat utcFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			while (iter.hasNext()) {
				entry = (Map.Entry) iter.next();
				solnoraId = (String) entry.getKey();
				temp = (String) entry.getValue();
				Logger.debug(tag, "temp = " + temp);
				try {
					if ("-1".equals(temp)) {
						lastOnlineTime = 0L;
					}
					else {
						lastOnlineTime = utcFormat.parse(temp).getTime();
					}
				} catch (ParseException e) {
					e.printStackTrace();
					lastOnlineTime = 0L;
				}
				// The map is rewritten in place with millisecond strings, so listeners see for
				// example "0" where the server sent "-1". Replacing values of existing keys leaves
				// the iteration valid.
				solnoraIdDateMap.put(solnoraId,
						String.valueOf(lastOnlineTime));
				
				RecordInfo record = new RecordInfo(solnoraId, "", lastOnlineTime, checkTime);
				recordList.add(record);
			}
		}
		
		Logger.debug(tag, "there are " + recordList.size() + " users need to update last online status.");
		ContactOnlineStatusManager.getInstance(context).updateOnlineStatusList(recordList);
		
		RosterWorker worker = new RosterWorker();
		worker.setState(9);
		worker.queue = onlineSolnoraIdArray;
		worker.lock = solnoraIdDateMap;
		notifyListeners(0, worker);
	}
}
