package com.huawei.hotalk.iflayer.group.handler;

import android.content.Context;
import android.text.TextUtils;

import com.solnora.R;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.FileUploadHandler;
import com.huawei.hotalk.iflayer.PacketCallback;
import com.huawei.hotalk.iflayer.PacketDispatcher;
import com.huawei.hotalk.iflayer.PacketResponse;
import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.iflayer.group.GroupRequest;
import com.huawei.hotalk.iflayer.group.GroupService;
import com.huawei.hotalk.iflayer.register.impl.RegManagerImpl;
import com.huawei.hotalk.iflayer.download.impl.DownloadFileImpl;
import com.huawei.hotalk.iflayer.upload.impl.UploadFileImpl;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.chat2.ConversationManager;
import com.huawei.hotalk.logic.group.GroupManager;
import com.huawei.hotalk.logic.model.AvatarInfo;
import com.huawei.hotalk.logic.model.DbankFileInfo;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.logic.model.SessionItem;
import com.huawei.hotalk.logic.transfer.FileUploadLogic;
import com.huawei.hotalk.logic.transfer.TransferManager;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.logic.request.GetAttrRequest;
import com.huawei.hotalk.logic.bitmap.DownloadHandler;
import com.huawei.hotalk.logic.upload.UploadHandler;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.StringUtil;
import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.NetException;
import com.lorvitro.android.util.log.Logger;
import com.welvelix.com.solnora.packet.GroupExitBatch;
import com.welvelix.com.solnora.packet.GroupNameSet;
import com.welvelix.com.solnora.packet.SolnoraMagicExtension;
import com.welvelix.com.solnora.packet.SolnoraMultimediaExtension;
import com.welvelix.com.solnora.packet.MultiMediaPacketEx;
import com.welvelix.org.jivesoftware.smack.packet.DefaultPacketExtension;
import com.welvelix.org.jivesoftware.smack.packet.GroupChatInfo;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.packet.Message;
import com.welvelix.org.jivesoftware.smack.packet.Packet;
import com.welvelix.org.jivesoftware.smack.packet.Presence;
import com.welvelix.org.jivesoftware.smackx.muc.Affiliate;
import com.welvelix.org.jivesoftware.smackx.packet.DelayInfo;
import com.welvelix.org.jivesoftware.smackx.packet.DiscoverItems;
import com.welvelix.org.jivesoftware.smackx.packet.GeolocPacketExtension;
import com.welvelix.org.jivesoftware.smackx.packet.MUCInitialPresence;
import com.welvelix.org.jivesoftware.smackx.packet.MUCOwner;
import com.welvelix.org.jivesoftware.smackx.packet.MUCUser;
import com.welvelix.org.jivesoftware.smackx.packet.MessageEvent;
import com.welvelix.org.jivesoftware.smackx.packet.MultiMediaPacketExtension;
import com.welvelix.org.jivesoftware.smackx.packet.VCard;
import com.welvelix.org.jivesoftware.smackx.packet.VCardPacketExtension;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves both directions of group chat: outgoing requests come in through the GroupService
 * methods, and the replies to them, plus unsolicited room traffic, come in through the
 * PacketCallback method onResponse.
 */
public final class GroupChatImpl implements PacketCallback, GroupService {
    /**
     * Created on class load. The constructor reads loopers from the SolnoraService threads, so
     * those threads must exist before this class is first touched.
     */
    private static GroupChatImpl instance = new GroupChatImpl();
    private final String tag = "IfGroupChatImpl";
    /**
     * A raw list of ResultCallback objects. Every read and write locks on the list itself, so
     * adding, removing and notifying never interleave across threads, and addListener refuses
     * duplicates.
     */
    private ArrayList listeners = new ArrayList();
    /**
     * Read from the connection manager when the singleton is built, so the manager must already
     * hold a context by then. It serves every ChatManager, ConversationManager and GroupManager
     * lookup, the notification calls, and the string resources used for system lines.
     */
    Context context = XmppConnectionManager.getInstance().getContext();
    /**
     * Takes each outgoing request as an Android Message whose what code is chosen by the public
     * method that built it (1, 2, 3, 4, 5, 6, 8, 9, 1001 or 1002). Posting means the work runs
     * later on the solnora looper, not on the caller's thread.
     */
    private GroupPacketHandler messageHandler;
    /**
     * Passed to the upload callbacks (UploadHandler and FileUploadHandler), so upload results are
     * handled on the upload thread's looper.
     */
    private GroupResultHandler fileHandler;
    /**
     * Package-private so that the static doDownload can reach it through the instance. Every
     * download and attribute callback gets this handler, so download results land on the download
     * looper.
     */
    GroupDownloadHandler transferHandler;

    /**
     * Each handler runs on its own looper: packet work on the solnora thread, upload results on the
     * upload thread, and download results on the download thread.
     */
    private GroupChatImpl() {
        this.messageHandler = new GroupPacketHandler(this, SolnoraService.getSolnoraThread().getLooper());
        this.fileHandler = new GroupResultHandler(this, SolnoraService.getUploadFileThread().getLooper());
        this.transferHandler = new GroupDownloadHandler(this, SolnoraService.getDownloadFileThread().getLooper());
    }

    /**
     * Normally returns the instance built at class load. The null check only creates a new one if
     * that field was never set.
     */
    public static GroupChatImpl getInstance() {
        if (instance == null) {
            instance = new GroupChatImpl();
        }
        return instance;
    }

    /**
     * Walks the list in order and returns the first entry whose normalized file name equals name
     * exactly. For example, name "video" picks the entry whose name normalizes to "video". Entries
     * that normalize to null or to an empty string never match. A null list, a null name or no
     * match gives null.
     */
    private static DbankFileInfo findMediaByName(ArrayList arrayList, String name) {
        if (arrayList == null || name == null) {
            return null;
        }
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            DbankFileInfo fileInfo = (DbankFileInfo) it.next();
            String normalizeName = StringUtil.normalizeFileName(fileInfo.name);
            if (normalizeName != null && normalizeName.length() > 0 && normalizeName.equals(name)) {
                return fileInfo;
            }
        }
        return null;
    }

    /**
     * Turns a failed send into a listener event and passes code through unchanged. For types 1, 3,
     * 4, 5, 6 and 8, the bare JID of the packet's target goes into the request's message ident so
     * the listener knows which room failed. Types 2 and 9 carry no ident. Any other type still
     * notifies, but with the request's default type. A null packet notifies nobody.
     */
    private void dispatchPacketEvent(int code, int type, Packet packet) {
        if (packet != null) {
            GroupRequest roomSendingRequest = new GroupRequest();
            switch (type) {
                case 1:
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                    roomSendingRequest.setType(type);
                    roomSendingRequest.getMessage().ident = StringUtil.getBareJid(packet.getTo());
                    break;
                case 2:
                case 9:
                    roomSendingRequest.setType(type);
                    break;
                default:
                    break;
            }
            notifyListeners(code, roomSendingRequest);
        }
    }

    /**
     * Calls each listener in registration order, on the calling thread, while holding the list
     * lock. Code 0 means success; any other value is whatever the caller passes, such as -1 or a
     * send result code.
     */
    private void notifyListeners(int code, RequestState request) {
        synchronized (this.listeners) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                ((ResultCallback) it.next()).onResult(code, request);
            }
        }
    }

    /**
     * Static bridge that reports code 0 for a finished request on behalf of code holding only the
     * instance.
     */
    static void notifySuccess(GroupChatImpl impl, RequestState request) {
        impl.notifyListeners(0, request);
    }

    /**
     * Static bridge to deliverChatMessage, so code outside the instance can deliver a received
     * message to the open chat or to a notification.
     */
    static void deliverReceived(GroupChatImpl impl, OutboxMessage mi, boolean offlineMessage) {
        impl.deliverChatMessage(mi, offlineMessage);
    }

    /**
     * Sends with resend enabled under the given type. A non-zero result goes to
     * dispatchPacketEvent with that type; success produces no event here.
     */
    static void sendPacketAndNotify(GroupChatImpl impl, Packet packet, int type) {
        int code = XmppConnectionManager.getInstance().sendPacketWithResend(packet, type, true);
        if (code != 0) {
            impl.dispatchPacketEvent(code, type, packet);
        }
    }

    /**
     * Starts a file-server upload of the given local path. The UploadHandler callback gets
     * fileHandler, so the result arrives on the upload looper. A null or blank path only logs,
     * leaving the message's stored status as it was.
     */
    private void uploadFileForSend(OutboxMessage mi, String pathForUpload) {
        if (pathForUpload == null || "".equals(pathForUpload.trim())) {
            Logger.info(this.tag, "there is no file content can be sent, there may be somgthing wrong!");
            return;
        }
        Logger.info(this.tag, "pathForUpload is not null.");
        UploadHandler fileCallback = new UploadHandler(mi, this.fileHandler, SolnoraService.getUploadFileThread().getLooper());
        boolean needGenerateThumbnail = true;
        // With retries 7 no thumbnail is generated; every other value asks for one.
        if (7 == mi.retries) {
            needGenerateThumbnail = false;
        }
        int ret = UploadFileImpl.getInstance().upload(pathForUpload, needGenerateThumbnail, fileCallback);
        // A return of -2 fails the message at once. A return of -3 first asks registration for a
        // new mcode and then fails it. Any other return leaves the outcome to the upload callback.
        if (-2 == ret) {
            setUploadFailed(mi);
        } else if (-3 == ret) {
            RegManagerImpl.getInstance().requestMcode();
            setUploadFailed(mi);
        } else if (-3 == ret) {
            setUploadFailed(mi);
        }
    }

    /**
     * Sends a position that has no icon as a groupchat message carrying one solnora-geoloc item
     * with latitude, longitude and title.
     */
    private void sendGeolocMessage(OutboxMessage mi, String latitude, String longitude, String posTitle) {
        Message msg = new Message();
        // The new packet ID is kept in mi.content and registered with ChatManager before sending.
        // The "sent" event and error bounces in onResponse find the stored message by exactly this
        // ID.
        mi.content = msg.getPacketID();
        ChatManager.getInstance(this.context).setGroupMessagePacketId(mi.code, mi.content);
        msg.setType(Message.Type.groupchat);
        msg.setFrom(GlobalState.jid);
        msg.setTo(new StringBuilder(String.valueOf(mi.ident)).append("@groupchat.").append("im.example").toString());
        GeolocPacketExtension ext = new GeolocPacketExtension("data", "solnora-geoloc");
        // The "" + concatenation turns a null coordinate into the text "null" instead of passing
        // null to the item.
        ext.addGeolocItem(new GeolocPacketExtension.Item("" + latitude, "" + longitude, posTitle, ""));
        msg.addExtension(ext);
        sendGroupMessage(msg, mi);
    }

    /**
     * Routes a received message to the screen or to a notification. If the user is viewing this
     * group (currentChatType 2 with the same ident), listeners get type 54 with code 0 and no
     * notification is shown. Otherwise a system notification is posted.
     */
    private void deliverChatMessage(OutboxMessage mi, boolean offlineMessage) {
        if (GlobalState.currentChatId != null && 2 == GlobalState.currentChatType && GlobalState.currentChatId.equals(mi.ident)) {
            GroupRequest roomSendingRequest = new GroupRequest();
            roomSendingRequest.setMessage(mi);
            roomSendingRequest.setType(54);
            notifyListeners(0, roomSendingRequest);
        } else if (offlineMessage) {
            // For offline messages, only the first one after firstMessagePending is set gets true
            // as the last notification argument. The flag is cleared here and a GroupResetTask is
            // scheduled 5000 ms later on the shared timer; offline messages arriving before then
            // use false.
            if (GlobalState.firstMessagePending) {
                GlobalState.firstMessagePending = false;
                CommonUtil.showNotification(mi, this.context, true);
                GroupResetTask task = new GroupResetTask(this);
                GlobalState.timer.schedule(task, 5000L);
            } else {
                CommonUtil.showNotification(mi, this.context, false);
            }
        } else {
            // Live messages always pass true and use the application context rather than the
            // stored context.
            CommonUtil.showNotification(mi, this.context.getApplicationContext(), true);
        }
    }

    /**
     * Syncs local conversation sessions with the rooms in a disco#items reply, keyed by the room's
     * bare JID. The item name becomes nick and the num text becomes syncState. New rooms are added
     * and known ones updated, and a single type 64 success event follows even when the reply lists
     * no rooms.
     */
    private void handleDiscoverItems(IQ packet) {
        Iterator it = ((DiscoverItems) packet).getItems();
        while (it.hasNext()) {
            DiscoverItems.Item item = (DiscoverItems.Item) it.next();
            String jid = StringUtil.getBareJid(item.getEntityID());
            String name = item.getName();
            int num = 0;
            // An empty or missing num keeps 0. Text that is present must be a decimal integer for
            // parseInt.
            if (!TextUtils.isEmpty(item.getNum())) {
                num = Integer.parseInt(item.getNum());
            }
            SessionItem session = ConversationManager.getInstance(this.context).findItem(jid);
            if (session == null) {
                session = new SessionItem();
                session.name = jid;
                session.nick = name;
                // For a new session, phone is set to the current time in milliseconds, written as
                // decimal text.
                session.phone = new StringBuilder(String.valueOf(System.currentTimeMillis())).toString();
                session.syncState = num;
                ConversationManager.getInstance(this.context).add(session, false);
            } else {
                session.nick = name;
                session.syncState = num;
                ConversationManager.getInstance(this.context).update(session, false);
            }
        }
        GroupRequest roomSendingRequest = new GroupRequest();
        roomSendingRequest.setType(64);
        notifyListeners(0, roomSendingRequest);
    }

    /**
     * Handles the older solnora-multimedia format. The sender's From is expected in the form
     * room/nick_owner. With one media item, its type and cid are used along with the time and
     * remark from the Info element. With several items, only the one addressed to our own
     * solnoraId counts. A missing or unknown type stores nothing and sends no receipt.
     */
    private void handleMultiMediaMessage(Message packet, long timestamp, boolean offlineMessage, String title) {
        String thumbnail = null;
        Logger.info(this.tag, "receive a multiMedia message.");
        if (packet == null) {
            Logger.error(this.tag, "the multiMedia message received is null.");
            return;
        }
        String sender = StringUtil.getBareJid(packet.getFrom());
        // The owner is the text after the first "_" and the nick is the text between the first "/"
        // and that "_". For example, a resource "ann_1001" gives nickName "ann" and owner "1001".
        // The sender is the bare JID from StringUtil.
        String owner = packet.getFrom().substring(packet.getFrom().indexOf("_") + 1);
        String nickName = packet.getFrom().substring(packet.getFrom().indexOf("/") + 1, packet.getFrom().indexOf("_"));
        String type = null;
        String cid = null;
        String time = null;
        // onResponse calls this only after finding this extension, so it is present here.
        MultiMediaPacketExtension multiMediaExtension = (MultiMediaPacketExtension) packet.getExtension("data", "solnora-multimedia");
        ArrayList multiMediaItems = new ArrayList();
        MultiMediaPacketExtension.Info tempInfoElement = null;
        Collection multiMediaItemsCollection = multiMediaExtension.getMultiMediaItems();
        if (multiMediaItemsCollection != null) {
            Iterator it = multiMediaItemsCollection.iterator();
            while (it.hasNext()) {
                Object itemobj = it.next();
                if (itemobj instanceof MultiMediaPacketExtension.Item) {
                    multiMediaItems.add((MultiMediaPacketExtension.Item) itemobj);
                } else if (itemobj instanceof MultiMediaPacketExtension.Info) {
                    tempInfoElement = (MultiMediaPacketExtension.Info) itemobj;
                }
            }
            // Items and the Info element are split apart first, so the Info can appear anywhere in
            // the collection. Zero items leaves type null, and the method returns below.
            int itemNum = multiMediaItems.size();
            if (itemNum == 1) {
                type = ((MultiMediaPacketExtension.Item) multiMediaItems.get(0)).getType();
                cid = ((MultiMediaPacketExtension.Item) multiMediaItems.get(0)).getCid();
                if (tempInfoElement != null) {
                    time = tempInfoElement.getTime();
                    thumbnail = tempInfoElement.getRemark();
                }
            } else if (itemNum > 1) {
                // If more than one item matches our solnoraId, the last match wins. If none
                // matches, type stays null and nothing is stored.
                for (int i = 0; i < multiMediaItems.size(); i++) {
                    MultiMediaPacketExtension.Item tempItem = (MultiMediaPacketExtension.Item) multiMediaItems.get(i);
                    if (GlobalState.solnoraId != null && StringUtil.getBareJid(tempItem.getJid()).equals(GlobalState.solnoraId)) {
                        type = tempItem.getType();
                        cid = tempItem.getCid();
                    }
                }
            }
        }
        if (type == null) {
            return;
        }
        // The MIME type picks the stored mode and the download slot. Image types give mode 2 with
        // retries 2, audio gives mode 5 with retries 4, and video/mp4 gives mode 9 with retries 5.
        // Any other type falls through with nothing stored.
        if (type.equals("image/gif") || type.equals("image/png") || type.equals("image/jpeg") || type.equals("image/tiff") || type.equals("image/jpg")) {
            OutboxMessage mi = new OutboxMessage(0, 0, 2, null, timestamp, nickName, null, owner, sender, title, cid);
            if (thumbnail != null) {
                try {
                    ExtraJson jsonObj = new ExtraJson(thumbnail);
                    // The remark is JSON. A non-null photoMarker value in it replaces the owner
                    // taken from the From address, the same key doSendMessage writes for outgoing
                    // images.
                    if (jsonObj.has(GlobalState.photoMarker) && !jsonObj.isNull(GlobalState.photoMarker)) {
                        mi.owner = jsonObj.getString(GlobalState.photoMarker);
                    }
                } catch (NetException e) {
                    e.printStackTrace();
                }
            }
            // Order matters: the packet ID is set, the message is stored (addConversation returns
            // the local code later status updates use), the record is saved and the receipt sent.
            // Only then is it flagged delivered and queued for download.
            mi.content = packet.getPacketID();
            mi.code = ChatManager.getInstance(this.context).addConversation(mi);
            mi.read = offlineMessage;
            CommonUtil.saveMessageRecord(mi, this.context);
            sendReceipt(sender, packet.getPacketID());
            mi.delivered = true;
            mi.read = offlineMessage;
            mi.retries = 2;
            download(mi);
        } else if (type.equals("audio/basic") || type.equals("audio/x-wav") || type.equals("audio/x-mpeg") || type.equals("audio/x-mpeg-2") || type.equals("audio/mp3") || type.equals("audio/amr") || type.equals("audio/wma") || type.equals("audio/wav") || type.equals("audio/caf") || type.equals("audio/aac")) {
            OutboxMessage mi = new OutboxMessage(0, 0, 5, null, timestamp, nickName, time, owner, sender, title, cid);
            mi.content = packet.getPacketID();
            mi.code = ChatManager.getInstance(this.context).addConversation(mi);
            mi.read = offlineMessage;
            CommonUtil.saveMessageRecord(mi, this.context);
            sendReceipt(sender, packet.getPacketID());
            mi.delivered = true;
            mi.read = offlineMessage;
            mi.retries = 4;
            download(mi);
        } else if (type.equals("video/mp4")) {
            OutboxMessage mi = new OutboxMessage(0, 0, 9, null, timestamp, nickName, null, owner, sender, title, cid);
            mi.content = packet.getPacketID();
            // For video, the Info time is kept in mi.sender. This is the field outgoing video uses
            // as its duration, both in sendSolnoraMultimedia and in the netdisk Info item.
            mi.sender = time;
            mi.code = ChatManager.getInstance(this.context).addConversation(mi);
            mi.read = offlineMessage;
            CommonUtil.saveMessageRecord(mi, this.context);
            sendReceipt(sender, packet.getPacketID());
            mi.delivered = true;
            mi.read = offlineMessage;
            mi.retries = 5;
            download(mi);
        }
    }

    /**
     * Starts the fetch that mi.retries selects. Retries 2 is an image; 3, 4 and 7 are single
     * files; 5 and 6 are a video's thumbnail and body. Any other value starts nothing and reports
     * nothing. File-server media use mi.address directly, and other media use cached netdisk
     * attributes in mi.files or fetch them first by mi.dbankFileId.
     */
    static void doDownload(GroupChatImpl impl, OutboxMessage mi) {
        switch (mi.retries) {
            case 2: {
                // File-server images with an address download from the address followed by "?op="
                // and the op code for retries 2. For example, address A becomes A?op= plus that
                // code. Without an address the download is marked failed at once.
                if (CommonUtil.isFileServerMedia(mi)) {
                    if (mi.address != null) {
                        DownloadHandler fileCallback = new DownloadHandler(impl.transferHandler, mi, impl.context, mi.retries);
                        int ret = DownloadFileImpl.getInstance().startDownload(new StringBuilder(String.valueOf(mi.address)).append("?op=").append(StringUtil.getOpCode(mi.retries)).toString(), fileCallback);
                        // A return of -2 fails at once. A return of -3 marks the failure before
                        // asking for a new mcode, the reverse order of downloadFromServer. Other
                        // returns leave the result to the callback.
                        if (-2 == ret) {
                            impl.setDownloadFailed(mi);
                            break;
                        }
                        if (-3 == ret) {
                            impl.setDownloadFailed(mi);
                            RegManagerImpl.getInstance().requestMcode();
                        }
                        break;
                    }
                    Logger.info(impl.tag, "downloadFile fail,mi.mediaUrl=" + mi.address);
                    impl.setDownloadFailed(mi);
                    break;
                }
                // Non-file-server images first ask the netdisk REST endpoint for the file's
                // attributes by dbankFileId. The reply goes to the handler-package
                // DownloadHandler, a different class from the bitmap DownloadHandler used just
                // above, although the simple names match.
                com.huawei.hotalk.handler.DownloadHandler attrCallback = new com.huawei.hotalk.handler.DownloadHandler(impl.transferHandler, mi, impl.context, mi.retries);
                GetAttrRequest attrRequest = new GetAttrRequest(attrCallback, "http://api.netdisk.example/rest.php");
                attrRequest.appId = mi.dbankFileId;
                attrRequest.execute();
                break;
            }
            case 3:
            case 4:
            case 7: {
                if (CommonUtil.isFileServerMedia(mi)) {
                    impl.downloadFromServer(mi);
                    break;
                }
                DbankFileInfo fileInfo = null;
                // These modes use only the first file entry; any further entries are ignored.
                if (mi.files != null && mi.files.size() > 0) {
                    fileInfo = (DbankFileInfo) mi.files.get(0);
                }
                // With a cached URL, the file is downloaded straight away; otherwise the
                // attributes are fetched below by dbankFileId.
                if (fileInfo != null && fileInfo.url != null) {
                    Logger.info("downloadFile", "(in GroupChatActivity) there is file attribute in cache, and call download file directory. and url = " + fileInfo.url);
                    String baseName = fileInfo.name;
                    String extension;
                    // The name splits at the last dot. For example, "photo.big.jpg" gives
                    // extension ".jpg" and base "photo.big". A name without a dot gets an empty
                    // extension and keeps the whole name as the base.
                    if (baseName != null && baseName.contains(".")) {
                        extension = baseName.substring(baseName.lastIndexOf("."));
                        baseName = baseName.substring(0, baseName.lastIndexOf("."));
                    } else {
                        extension = "";
                    }
                    String fileName = CommonUtil.createUniqueTempName(extension, baseName);
                    String dir;
                    // Retries 3 saves into picDir and 7 into mapDir. Retries 4, the only other
                    // value reaching this branch, saves into voiceDir.
                    if (3 == mi.retries) {
                        dir = AppConstants.picDir;
                    } else if (7 == mi.retries) {
                        dir = AppConstants.mapDir;
                    } else {
                        dir = AppConstants.voiceDir;
                    }
                    // The planned local path is stored in mi.sid and written to the conversation
                    // before the transfer starts, so the record already points at the target file.
                    // setDownloadFailed clears this same field when the fetch fails.
                    mi.sid = new StringBuilder(String.valueOf(dir)).append("/").append(fileName).toString();
                    ChatManager.getInstance(impl.context).updateConversation(mi);
                    com.huawei.hotalk.handler.DownloadHandler downloadCallback = new com.huawei.hotalk.handler.DownloadHandler(impl.transferHandler, mi, impl.context, mi.retries);
                    TransferManager.getInstance().startDownload(fileName, fileInfo.url, downloadCallback, new StringBuilder(String.valueOf(dir)).append("/").toString());
                    break;
                }
                // With neither a cached URL nor a dbankFileId, nothing is started and no failure
                // is reported, so the message keeps its current state.
                if (mi.dbankFileId != null) {
                    Logger.info("downloadFile", "(in GroupChatActivity) there is no file attribute in cache, and need call getattr firstly.");
                    com.huawei.hotalk.handler.DownloadHandler attrCallback = new com.huawei.hotalk.handler.DownloadHandler(impl.transferHandler, mi, impl.context, mi.retries);
                    GetAttrRequest attrRequest = new GetAttrRequest(attrCallback, "http://api.netdisk.example/rest.php");
                    attrRequest.appId = mi.dbankFileId;
                    attrRequest.execute();
                }
                break;
            }
            // Retries 5 fetches the video's thumbnail and 6 the video itself, each found by name
            // among the message's files.
            case 5:
            case 6: {
                if (CommonUtil.isFileServerMedia(mi)) {
                    impl.downloadFromServer(mi);
                    break;
                }
                DbankFileInfo fileInfo = null;
                // Retries 5 looks for the entry whose name normalizes to "image" and 6 for the one
                // that normalizes to "video". If no entry matches, the attribute request below is
                // used instead.
                if (mi.files != null && mi.files.size() != 0) {
                    if (mi.retries == 5) {
                        fileInfo = findMediaByName(mi.files, "image");
                    } else if (mi.retries == 6) {
                        fileInfo = findMediaByName(mi.files, "video");
                    }
                }
                if (fileInfo != null && fileInfo.url != null) {
                    Logger.info("downloadFile", "(in SingleChatActivity) there is file attribute in cache, and call download file directory. and url = " + fileInfo.url);
                    String baseName = fileInfo.name;
                    String extension;
                    if (baseName != null && baseName.contains(".")) {
                        extension = baseName.substring(baseName.lastIndexOf("."));
                        baseName = baseName.substring(0, baseName.lastIndexOf("."));
                    } else {
                        extension = "";
                    }
                    String fileName = CommonUtil.createUniqueTempName(extension, baseName);
                    String dir;
                    // The thumbnail path goes into mi.ext and the video path into mi.sid.
                    // setDownloadFailed deletes and clears exactly these fields for retries 5 and
                    // 6.
                    if (5 == mi.retries) {
                        dir = "/sdcard/solnora/videoThumbnail";
                        mi.ext = new StringBuilder(String.valueOf("/sdcard/solnora/videoThumbnail")).append("/").append(fileName).toString();
                    } else {
                        dir = "/sdcard/solnora/video";
                        mi.sid = new StringBuilder(String.valueOf("/sdcard/solnora/video")).append("/").append(fileName).toString();
                    }
                    ChatManager.getInstance(impl.context).updateConversation(mi);
                    com.huawei.hotalk.handler.DownloadHandler downloadCallback = new com.huawei.hotalk.handler.DownloadHandler(impl.transferHandler, mi, impl.context, mi.retries);
                    TransferManager.getInstance().startDownload(fileName, fileInfo.url, downloadCallback, new StringBuilder(String.valueOf(dir)).append("/").toString());
                    break;
                }
                // Same fallback as the single-file case: without a cached URL, the attributes are
                // requested first. Without a dbankFileId nothing happens.
                if (mi.dbankFileId != null) {
                    Logger.info("downloadFile", "(in SingleChatActivity) there is no file attribute in cache, and need call getattr firstly.");
                    com.huawei.hotalk.handler.DownloadHandler attrCallback = new com.huawei.hotalk.handler.DownloadHandler(impl.transferHandler, mi, impl.context, mi.retries);
                    GetAttrRequest attrRequest = new GetAttrRequest(attrCallback, "http://api.netdisk.example/rest.php");
                    attrRequest.appId = mi.dbankFileId;
                    attrRequest.execute();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Chooses between a real upload and an attribute lookup for the netdisk route. Results reach
     * fileHandler on the upload looper.
     */
    private void uploadToNetdisk(OutboxMessage mi, String path) {
        // A non-blank local path is uploaded into the "/Netdisk/" folder with a FileUploadHandler
        // bound to this message.
        if (path != null && !"".equals(path.trim())) {
            FileUploadHandler uploadCallback = new FileUploadHandler(mi, this.fileHandler, SolnoraService.getUploadFileThread().getLooper());
            FileUploadLogic.getInstance().uploadFile(path, uploadCallback, "/Netdisk/", "");
        } else if (mi.dbankFileId != null && !"".equals(mi.dbankFileId.trim())) {
            // Without a path but with a dbankFileId, only the file's attributes are requested. The
            // callback gets 1 as its last argument here, where the download paths pass mi.retries.
            com.huawei.hotalk.handler.DownloadHandler attrCallback = new com.huawei.hotalk.handler.DownloadHandler(this.transferHandler, mi, this.context, 1);
            GetAttrRequest attrRequest = new GetAttrRequest(attrCallback, "http://api.netdisk.example/rest.php");
            attrRequest.appId = mi.dbankFileId;
            attrRequest.execute();
        } else {
            Logger.info(this.tag, "in uploadFile function. there is no file content can be sent, there may be somgthing wrong!");
        }
    }

    /**
     * Reports a rename as type 8 for the room named in the reply's From. An IQ RESULT gives code
     * 0; any other IQ type, including error, gives -1.
     */
    private void handleGroupNameResult(IQ iq) {
        GroupRequest roomSendingRequest = new GroupRequest();
        roomSendingRequest.setType(8);
        roomSendingRequest.getMessage().ident = StringUtil.getBareJid(iq.getFrom());
        // Only the IQ type decides the code; error details are not passed on.
        if (IQ.Type.RESULT == iq.getType()) {
            notifyListeners(0, roomSendingRequest);
        } else {
            notifyListeners(-1, roomSendingRequest);
        }
    }

    /**
     * Sends a delivery receipt for packetId to the room: a groupchat message with a jabber:x:event
     * delivered flag. It is sent once, without resend and without checking the result, so a lost
     * receipt produces no event.
     */
    private static void sendReceipt(String ident, String packetId) {
        Message msg = new Message();
        msg.setType(Message.Type.groupchat);
        // The target is ident plus the groupchat domain suffix, so ident must be the room part as
        // produced by StringUtil.getBareJid.
        msg.setTo(new StringBuilder(String.valueOf(ident)).append("@groupchat.").append("im.example").toString());
        msg.setFrom(GlobalState.jid);
        MessageEvent messageEvent = new MessageEvent();
        messageEvent.setPacketID(packetId);
        messageEvent.setDelivered(true);
        msg.addExtension(messageEvent);
        XmppConnectionManager.getInstance().sendPacket(msg);
    }

    /**
     * Reports a batch quit. Each room gets a type 4 event, then one type 9 summary follows. The
     * summary has code 0 if at least one room exited and -1 otherwise; an empty map gives only the
     * -1 summary.
     */
    private void handleGroupExitResult(IQ iq) {
        GroupExitBatch exitBatch = (GroupExitBatch) iq;
        if (exitBatch.roomMap.size() > 0) {
            boolean anyExited = false;
            for (Object entryObj : exitBatch.roomMap.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObj;
                String room = (String) entry.getKey();
                GroupRequest roomSendingRequest = new GroupRequest();
                roomSendingRequest.setType(4);
                roomSendingRequest.getMessage().ident = room;
                // A room counts as exited when its status value is a suffix of "0", which means
                // "0" or the empty string. For example, {a:"0", b:"1"} gives 4/0 for a, 4/-1 for
                // b, then 9/0.
                if ("0".endsWith((String) entry.getValue())) {
                    notifyListeners(0, roomSendingRequest);
                    anyExited = true;
                } else {
                    notifyListeners(-1, roomSendingRequest);
                }
            }
            GroupRequest roomSendingRequest = new GroupRequest();
            roomSendingRequest.setType(9);
            if (!anyExited) {
                notifyListeners(-1, roomSendingRequest);
                return;
            }
            notifyListeners(0, roomSendingRequest);
            return;
        }
        GroupRequest roomSendingRequest = new GroupRequest();
        roomSendingRequest.setType(9);
        notifyListeners(-1, roomSendingRequest);
    }

    /**
     * The reply is handled in onResponse's GroupChatInfo branch.
     */
    private int queryGroupInfo(String ident) {
        // Returns -2 for a null ident and -1 when the service is not ready, with nothing sent in
        // either case. Otherwise it posts a GroupChatInfo request with what code 6 and returns 0.
        if (ident == null) {
            return -2;
        }
        if (!GlobalState.serviceReady) {
            return -1;
        }
        GroupChatInfo info = new GroupChatInfo();
        info.setFrom(GlobalState.jid);
        info.setTo(new StringBuilder(String.valueOf(ident)).append("@groupchat.").append("im.example").toString());
        this.messageHandler.sendMessage(this.messageHandler.obtainMessage(6, info));
        return 0;
    }

    /**
     * Rebuilds the stored member list of one room from an owner-list reply. Members unknown to
     * ContactInfoManager also trigger a contact query for their full JID. Every outcome is
     * reported as type 3 for the room in From: code 0 after a rebuild, and -1 for an error reply
     * or an empty list.
     */
    private void handleAffiliateList(IQ iq) {
        MUCOwner ownerIQ = null;
        if (iq instanceof MUCOwner) {
            ownerIQ = (MUCOwner) iq;
        }
        GroupRequest roomSendingRequest = new GroupRequest();
        // Only a reply without an error is read. An error keeps the stored members unchanged.
        if (iq.getError() == null) {
            List affiliates = new ArrayList();
            Iterator items = ownerIQ.getItems();
            while (items.hasNext()) {
                affiliates.add(new Affiliate((MUCOwner.Item) items.next()));
            }
            // The old member rows are removed only when the reply lists at least one affiliate, so
            // an empty reply never wipes the cache.
            if (affiliates.size() > 0) {
                // Removing before saving makes the stored list match the reply exactly: members
                // missing from the reply disappear.
                GroupManager.getInstance(this.context).removeGroup(StringUtil.getBareJid(iq.getFrom()));
                for (int i = 0; i < affiliates.size(); i++) {
                    Affiliate affiliate = (Affiliate) affiliates.get(i);
                    String memberJid = StringUtil.getBareJid(affiliate.getJid());
                    if (ContactInfoManager.getInstance(this.context).getContactByPhone(memberJid) == null) {
                        ContactManagerImpl.getInstance().queryContact(affiliate.getJid());
                    }
                    // getDisplayName runs twice, first on the affiliate's nick and then on that
                    // result. member.name holds the second result.
                    String nickName = CommonUtil.getDisplayName(affiliate.getNick(), memberJid);
                    AvatarInfo member = new AvatarInfo();
                    // title holds the room's bare JID and description the member's bare JID.
                    member.title = StringUtil.getBareJid(iq.getFrom());
                    member.description = memberJid;
                    member.name = CommonUtil.getDisplayName(nickName, memberJid);
                    // the first affiliate in the list is marked
                    if (i == 0) {
                        // Only the first affiliate gets version 1; the rest keep the default.
                        member.version = 1;
                    }
                    GroupManager.getInstance(this.context).saveMember(member);
                }
                roomSendingRequest.setType(3);
                roomSendingRequest.getMessage().ident = StringUtil.getBareJid(iq.getFrom());
                notifyListeners(0, roomSendingRequest);
                return;
            }
            roomSendingRequest.setType(3);
            roomSendingRequest.getMessage().ident = StringUtil.getBareJid(iq.getFrom());
            notifyListeners(-1, roomSendingRequest);
            return;
        }
        roomSendingRequest.setType(3);
        roomSendingRequest.getMessage().ident = StringUtil.getBareJid(iq.getFrom());
        notifyListeners(-1, roomSendingRequest);
    }

    // Builds and sends the outgoing message according to its mode.
    final int doSendMessage(OutboxMessage mi) {
        // fileSize stays 0 when there is no local path, and 0 is what useSolnoraFileServer then
        // sees. When a path exists, its byte length overwrites mi.timestamp. sendSolnoraMultimedia
        // later sends timestamp as the size, so a 2048-byte file goes out with size "2048".
        long fileSize = 0L;
        // mode picks the payload: 1 is text, 2 image and 5 audio (one file each), 3 position, 4
        // contact card, and 9 video (two files). Other modes send nothing. The method always
        // returns 0; failures reach listeners through sendGroupMessage, setUploadFailed or later
        // callbacks.
        switch (mi.mode) {
            case 1: {
                Message msg = new Message();
                // Every branch that sends takes the new packet's ID into mi.content and registers
                // it with setGroupMessagePacketId before sending. This lets the sent event and
                // error bounces find the stored message by packet ID.
                mi.content = msg.getPacketID();
                ChatManager.getInstance(this.context).setGroupMessagePacketId(mi.code, mi.content);
                msg.setTo(new StringBuilder(String.valueOf(mi.ident)).append("@groupchat.").append("im.example").toString());
                // For text, mi.sid holds the message body.
                msg.setBody(mi.sid);
                msg.setFrom(GlobalState.jid);
                msg.setType(Message.Type.groupchat);
                sendGroupMessage(msg, mi);
                break;
            }
            case 2:
            case 5:
                if (!TextUtils.isEmpty(mi.sid)) {
                    fileSize = new File(mi.sid).length();
                    mi.timestamp = fileSize;
                }
                // Files under the upload threshold use the file server. If mi.body already holds a
                // media id, the reference message is sent at once; otherwise the file is uploaded
                // first.
                if (CommonUtil.isUnderUploadThreshold(this.context, fileSize)) {
                    if (hasMediaId(mi)) {
                        sendSolnoraMultimedia(mi);
                        break;
                    }
                    uploadFileForSend(mi, mi.sid);
                    break;
                }
                // Larger files use netdisk. If files[0] has url, fileId, name and a non-zero size,
                // the message goes to the file@deliver address with the room JID inside the
                // extension. Otherwise the file at mi.sid is uploaded to netdisk.
                if (hasValidMediaAttribute(mi)) {
                    // The extension's jid is the room JID plus the resource solnoraId_solnoraId.
                    // For example, ident 42 and solnoraId 1001 give room 42 with resource
                    // "1001_1001", the same form createGroup joins with.
                    String jid = new StringBuilder(String.valueOf(mi.ident)).append("@groupchat.").append("im.example").append("/").append(GlobalState.solnoraId).append("_").append(GlobalState.solnoraId).toString();
                    if (mi.files != null && mi.files.size() > 0) {
                        DbankFileInfo fileInfo = (DbankFileInfo) mi.files.get(0);
                        Message msg = new Message();
                        mi.content = msg.getPacketID();
                        ChatManager.getInstance(this.context).setGroupMessagePacketId(mi.code, mi.content);
                        msg.setType(Message.Type.groupchat);
                        msg.setTo("file@deliver.im.example");
                        MultiMediaPacketEx.File mediaFile = new MultiMediaPacketEx.File(fileInfo.url, fileInfo.name, fileInfo.fileType, fileInfo.fileId, String.valueOf(fileInfo.size));
                        MultiMediaPacketEx multiMediaEx = new MultiMediaPacketEx("data", "solnora-multimedia");
                        multiMediaEx.addMultiMediaItems(mediaFile);
                        multiMediaEx.setJid(jid);
                        multiMediaEx.setNsp_sid(GlobalState.nspSid);
                        multiMediaEx.setType(StringUtil.getMimeType(fileInfo.name));
                        // Audio adds an Info whose first value is mi.ext. Image adds an Info whose
                        // remark is a JSON object holding mi.owner under photoMarker, and an empty
                        // owner gives an empty object. Receivers read that key back into owner.
                        if (5 == mi.mode) {
                            multiMediaEx.addMultiMediaItems(new MultiMediaPacketEx.Info(mi.ext, null));
                        }
                        if (2 == mi.mode) {
                            try {
                                ExtraJson jsonObj = new ExtraJson();
                                if (mi.owner != null && mi.owner.length() > 0) {
                                    jsonObj.put(GlobalState.photoMarker, mi.owner);
                                }
                                multiMediaEx.addMultiMediaItems(new MultiMediaPacketEx.Info(null, jsonObj.toString()));
                            } catch (NetException e) {
                                e.printStackTrace();
                            }
                        }
                        msg.addExtension(multiMediaEx);
                        msg.setFrom(GlobalState.jid);
                        sendGroupMessage(msg, mi);
                        break;
                    }
                    Logger.error(this.tag, "sendImageOrVoiceMsg : file attr is null");
                    break;
                }
                uploadToNetdisk(mi, mi.sid);
                break;
            // A position is a "lat,lon" pair plus an optional title, with an optional map icon
            // file in mi.ext that decides the route.
            case 3: {
                // mi.sid holds JSON with "position" as "lat,lon" and an optional "positionText".
                // If parsing fails, positionStr stays empty, so the split check below rejects it,
                // and the title falls back to "".
                String positionStr = "";
                String positionTitle;
                if (mi != null) {
                    try {
                        ExtraJson jsonObj = new ExtraJson(mi.sid);
                        positionStr = jsonObj.getString("position");
                        if (jsonObj.has("positionText") && !jsonObj.isNull("positionText")) {
                            positionTitle = jsonObj.getString("positionText");
                        } else {
                            positionTitle = "";
                        }
                    } catch (NetException e) {
                        e.printStackTrace();
                        positionTitle = "";
                    }
                } else {
                    positionTitle = "";
                }
                // "31.2,121.5" splits into two parts and is accepted, while "31.2" alone gives one
                // part and only logs. Parts beyond two are ignored here, but sendSolnoraMultimedia
                // requires exactly two.
                String[] gps = positionStr.split(",");
                if (gps != null && 2 <= gps.length) {
                    // The icon file's length, not the position text, decides the route, and it
                    // overwrites mi.timestamp so the file-server path sends it as the size.
                    long iconSize = 0L;
                    if (!TextUtils.isEmpty(mi.ext)) {
                        iconSize = new File(mi.ext).length();
                        mi.timestamp = iconSize;
                    }
                    if (CommonUtil.isUnderUploadThreshold(this.context, iconSize)) {
                        // Under the threshold, a non-blank icon goes to the file server: it is
                        // sent at once if a media id exists, or uploaded first. Without an icon, a
                        // plain geoloc message is sent.
                        if (mi.ext != null && !"".equals(mi.ext.trim())) {
                            if (hasMediaId(mi)) {
                                sendSolnoraMultimedia(mi);
                                break;
                            }
                            uploadFileForSend(mi, mi.ext);
                            break;
                        }
                        sendGeolocMessage(mi, gps[0], gps[1], positionTitle);
                        break;
                    }
                    // Over the threshold, an icon with valid attributes is sent through the
                    // delivery address; without attributes it is uploaded to netdisk. Without an
                    // icon, a plain geoloc message is sent here too.
                    if (mi.ext != null && !"".equals(mi.ext.trim())) {
                        if (hasValidMediaAttribute(mi)) {
                            String latitude = gps[0];
                            String longitude = gps[1];
                            // This extension jid is the bare room JID, without the
                            // solnoraId_solnoraId resource that images and video add.
                            String groupJid = new StringBuilder(String.valueOf(mi.ident)).append("@groupchat.").append("im.example").toString();
                            Message msg = new Message();
                            mi.content = msg.getPacketID();
                            ChatManager.getInstance(this.context).setGroupMessagePacketId(mi.code, mi.content);
                            msg.setTo("file@deliver.im.example");
                            msg.setType(Message.Type.groupchat);
                            DbankFileInfo fileInfo;
                            // An empty file list leaves out the Icon item. The message still goes
                            // out with the Info carrying lat, lon and title.
                            if (mi.files != null && mi.files.size() > 0) {
                                fileInfo = (DbankFileInfo) mi.files.get(0);
                            } else {
                                fileInfo = null;
                            }
                            MultiMediaPacketEx.Icon icon = null;
                            if (fileInfo != null) {
                                icon = new MultiMediaPacketEx.Icon(fileInfo.url, fileInfo.name, fileInfo.fileType, fileInfo.fileId, String.valueOf(fileInfo.size));
                            }
                            MultiMediaPacketEx multiMediaEx = new MultiMediaPacketEx("data", "solnora-multimedia");
                            if (icon != null) {
                                multiMediaEx.addMultiMediaItems(icon);
                            }
                            multiMediaEx.setJid(groupJid);
                            multiMediaEx.setNsp_sid(GlobalState.nspSid);
                            multiMediaEx.setType("app/geoloc");
                            multiMediaEx.addMultiMediaItems(new MultiMediaPacketEx.Info(latitude, longitude, positionTitle, ""));
                            msg.addExtension(multiMediaEx);
                            msg.setFrom(GlobalState.jid);
                            sendGroupMessage(msg, mi);
                            break;
                        }
                        uploadToNetdisk(mi, mi.ext);
                        break;
                    }
                    // No icon path at all, so there is nothing to upload and the position goes out
                    // as a solnora-geoloc message.
                    sendGeolocMessage(mi, gps[0], gps[1], positionTitle);
                    break;
                }
                Logger.info(this.tag, "sendPositionMsg error, the param of postion is error.");
                break;
            }
            // A contact card reads "name" and "phones" from the JSON in mi.sid into a VCard. The
            // phone is stored as the home phone under the "CELL" label.
            case 4: {
                Message msg = new Message();
                mi.content = msg.getPacketID();
                ChatManager.getInstance(this.context).setGroupMessagePacketId(mi.code, mi.content);
                msg.setFrom(GlobalState.jid);
                msg.setType(Message.Type.groupchat);
                msg.setTo(new StringBuilder(String.valueOf(mi.ident)).append("@groupchat.").append("im.example").toString());
                VCardPacketExtension vCardExtension = new VCardPacketExtension("data", "solnora-vcard");
                VCard vCard = new VCard();
                // If parsing fails, the card is still sent with whatever fields were set before
                // the failure, possibly none.
                try {
                    ExtraJson jsonObj = new ExtraJson(mi.sid);
                    vCard.setNickName(jsonObj.getString("name"));
                    vCard.setPhoneHome("CELL", jsonObj.getString("phones"));
                } catch (NetException e) {
                    e.printStackTrace();
                }
                vCardExtension.addVCardItems(vCard);
                msg.addExtension(vCardExtension);
                sendGroupMessage(msg, mi);
                break;
            }
            // Video follows the image route for size and the file server. The netdisk route,
            // however, needs two attribute entries, one whose name normalizes to "video" and one
            // that normalizes to "image".
            case 9:
                if (!TextUtils.isEmpty(mi.sid)) {
                    fileSize = new File(mi.sid).length();
                    mi.timestamp = fileSize;
                }
                if (CommonUtil.isUnderUploadThreshold(this.context, fileSize)) {
                    if (hasMediaId(mi)) {
                        sendSolnoraMultimedia(mi);
                        break;
                    }
                    uploadFileForSend(mi, mi.sid);
                    break;
                }
                if (hasFileAttributes(mi)) {
                    // hasFileAttributes already checked both entries. The message is then sent
                    // only if both names are also found; otherwise this breaks without sending or
                    // logging.
                    if (mi != null && mi.files != null && 2 == mi.files.size() && mi.files.get(0) != null && ((DbankFileInfo) mi.files.get(0)).url != null && ((DbankFileInfo) mi.files.get(0)).name != null && ((DbankFileInfo) mi.files.get(0)).fileId != null && mi.files.get(1) != null && ((DbankFileInfo) mi.files.get(1)).url != null && ((DbankFileInfo) mi.files.get(1)).name != null && ((DbankFileInfo) mi.files.get(1)).fileId != null) {
                        String jid = new StringBuilder(String.valueOf(mi.ident)).append("@groupchat.").append("im.example").append("/").append(GlobalState.solnoraId).append("_").append(GlobalState.solnoraId).toString();
                        Message msg = new Message();
                        mi.content = msg.getPacketID();
                        ChatManager.getInstance(this.context).setGroupMessagePacketId(mi.code, mi.content);
                        msg.setType(Message.Type.groupchat);
                        msg.setTo("file@deliver.im.example");
                        MultiMediaPacketEx multiMediaEx = new MultiMediaPacketEx("data", "solnora-multimedia");
                        DbankFileInfo videoInfo = findMediaByName(mi.files, "video");
                        if (videoInfo != null) {
                            multiMediaEx.addMultiMediaItems(new MultiMediaPacketEx.File(videoInfo.url, videoInfo.name, videoInfo.fileType, videoInfo.fileId, String.valueOf(videoInfo.size)));
                            DbankFileInfo imageInfo = findMediaByName(mi.files, "image");
                            if (imageInfo != null) {
                                multiMediaEx.addMultiMediaItems(new MultiMediaPacketEx.Icon(imageInfo.url, imageInfo.name, imageInfo.fileType, imageInfo.fileId, String.valueOf(imageInfo.size)));
                                // The Info carries mi.sender, which holds the video's duration,
                                // the same field received video stores its time in.
                                multiMediaEx.addMultiMediaItems(new MultiMediaPacketEx.Info(mi.sender, null));
                                multiMediaEx.setJid(jid);
                                multiMediaEx.setNsp_sid(GlobalState.nspSid);
                                multiMediaEx.setType(StringUtil.getMimeType(videoInfo.name));
                                msg.addExtension(multiMediaEx);
                                msg.setFrom(GlobalState.jid);
                                sendGroupMessage(msg, mi);
                            }
                        }
                        break;
                    }
                    Logger.info(this.tag, "error. the param is null or error while calling sendVideoMsg().");
                    break;
                }
                // Without attributes, both files go to netdisk as two separate uploads for the
                // same message: first the thumbnail in mi.ext, then the video in mi.sid.
                uploadToNetdisk(mi, mi.ext);
                uploadToNetdisk(mi, mi.sid);
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Sends media already on the file server to the room as a solnora-newmedia extension,
     * referenced by the media id in mi.body. mi.timestamp goes out as the size and mi.replyTo as
     * the remark. Nothing is sent when mi is null or the body is blank, and no failure is recorded
     * then.
     */
    final void sendSolnoraMultimedia(OutboxMessage mi) {
        if (mi == null) {
            Logger.error(this.tag, "the param mi is null.");
        } else if (mi.body == null || "".equals(mi.body.trim())) {
            Logger.error(this.tag, "the param mi.mediaId is null or \"\".");
        } else {
            Message msg = new Message();
            mi.content = msg.getPacketID();
            ChatManager.getInstance(this.context).setGroupMessagePacketId(mi.code, mi.content);
            msg.setFrom(GlobalState.jid);
            msg.setTo(new StringBuilder(String.valueOf(mi.ident)).append("@groupchat.").append("im.example").toString());
            msg.setType(Message.Type.groupchat);
            SolnoraMultimediaExtension multiMediaExtension = new SolnoraMultimediaExtension("data", "solnora-newmedia");
            if (mi.body == null || "".equals(mi.body.trim())) {
                multiMediaExtension.setUrl(mi.address);
            } else {
                multiMediaExtension.setMediaId(mi.body);
            }
            multiMediaExtension.setSize(String.valueOf(mi.timestamp));
            multiMediaExtension.setRemark(mi.replyTo);
            // Audio and video set the duration from mi.sender, then fall through to set the MIME
            // type from the file path in mi.sid; images set only the type. A position instead
            // parses lat, lon and an optional title from the JSON in mi.sid. Other modes add no
            // type.
            switch (mi.mode) {
                case 5:
                case 9:
                    multiMediaExtension.setTime(mi.sender);
                case 2:
                    multiMediaExtension.setType(StringUtil.getMimeType(mi.sid));
                    break;
                case 3:
                    multiMediaExtension.setType("app/geoloc");
                    String positionStr = "";
                    String positionTitle = "";
                    try {
                        ExtraJson jsonObj = new ExtraJson(mi.sid);
                        positionStr = jsonObj.getString("position");
                        if (jsonObj.has("positionText") && !jsonObj.isNull("positionText")) {
                            positionTitle = jsonObj.getString("positionText");
                        }
                    } catch (NetException e) {
                        e.printStackTrace();
                    }
                    // If the JSON lacks "position", positionStr stays "", so the split check below
                    // decides rather than this null check.
                    if (positionStr == null) {
                        Logger.error(this.tag, "the position info is null when sending a position multiMedia message.");
                        return;
                    }
                    String[] gps = positionStr.split(",");
                    // Requires exactly two parts, such as "31.2,121.5". Anything else logs and
                    // returns without sending, and the stored message gets no failure status.
                    if (gps != null && 2 == gps.length) {
                        multiMediaExtension.setLat(gps[0]);
                        multiMediaExtension.setLon(gps[1]);
                        if (positionTitle != null && !"".equals(positionTitle.trim())) {
                            multiMediaExtension.setPosition(positionTitle);
                        }
                        break;
                    }
                    Logger.error(this.tag, "the position info is null or the latitude/longtitude is null when sending a position multiMedia message.");
                    return;
                default:
                    break;
            }
            msg.addExtension(multiMediaExtension);
            sendGroupMessage(msg, mi);
        }
    }

    /**
     * On a send error, the message is marked channel 5 and record status 5, and type 7 carries the
     * send code. Success is confirmed later by the "sent" event handled in onResponse
     * (status 3, type 63).
     */
    private void sendGroupMessage(Message msg, OutboxMessage mi) {
        // Type 7 is used for every group message send. It is the same type onResponse matches in
        // its non-category-4 branch to mark a failed send.
        int code = XmppConnectionManager.getInstance().sendPacketWithResend(msg, 7, true);
        if (code != 0) {
            // A failed send is stored as channel 5 on the conversation and status 5 on the record.
            // The same pair marks failures in setUploadFailed and in onResponse.
            mi.channel = 5;
            ChatManager.getInstance(this.context).updateConversation(mi);
            CommonUtil.updateRecordStatus(mi.ident, mi.code, 5);
            GroupRequest roomSendingRequest = new GroupRequest();
            roomSendingRequest.setType(7);
            roomSendingRequest.setMessage(mi);
            notifyListeners(code, roomSendingRequest);
        }
    }

    /**
     * Marks an upload failure the same way a send failure is stored (channel 5, record status 5),
     * then reports type 59 with code -1 and the message attached.
     */
    final void setUploadFailed(OutboxMessage mi) {
        Logger.info(this.tag, "setUploadFail");
        mi.channel = 5;
        ChatManager.getInstance(this.context).updateConversation(mi);
        CommonUtil.updateRecordStatus(mi.ident, mi.code, 5);
        GroupRequest roomSendingRequest = new GroupRequest();
        roomSendingRequest.setType(59);
        roomSendingRequest.setMessage(mi);
        notifyListeners(-1, roomSendingRequest);
    }

    /**
     * Deletes the partial file of the failed download, clears the field that pointed at it, and
     * saves the conversation. mode and retries together pick the field. For example, an image with
     * retries 2 clears mi.ext, and with retries 3 clears mi.sid. A position always clears mi.ext.
     */
    final void setDownloadFailed(OutboxMessage mi) {
        String path = null;
        switch (mi.mode) {
            case 2:
                if (2 == mi.retries) {
                    path = mi.ext;
                    mi.ext = null;
                } else if (3 == mi.retries) {
                    path = mi.sid;
                    mi.sid = null;
                }
                break;
            case 3:
                path = mi.ext;
                mi.ext = null;
                break;
            case 5:
                if (4 == mi.retries) {
                    path = mi.sid;
                    mi.sid = null;
                }
                break;
            case 9:
                if (5 == mi.retries) {
                    path = mi.ext;
                    mi.ext = null;
                } else if (6 == mi.retries) {
                    path = mi.sid;
                    mi.sid = null;
                }
                break;
            default:
                break;
        }
        File file = null;
        // A missing path or a file that does not exist is skipped; only an existing file is
        // deleted.
        if (path != null) {
            file = new File(path);
        }
        if (file != null && file.exists()) {
            file.delete();
        }
        ChatManager.getInstance(this.context.getApplicationContext()).updateConversation(mi);
        // The receive paths set delivered before queuing their first download. In that case the
        // flag and retries are reset and no listener is told. Otherwise listeners get type 62 with
        // -1.
        if (mi.delivered) {
            Logger.info(this.tag, "fail. this is a new multimedia message, but download thumbnail or file in background fail.");
            mi.delivered = false;
            mi.retries = 0;
            return;
        }
        GroupRequest roomSendingRequest = new GroupRequest();
        roomSendingRequest.setType(62);
        roomSendingRequest.setMessage(mi);
        notifyListeners(-1, roomSendingRequest);
    }

    /**
     * A non-empty mi.body counts as the media id that sendSolnoraMultimedia sends. This decides
     * whether an under-threshold file must be uploaded first.
     */
    static boolean hasMediaId(OutboxMessage mi) {
        return mi != null && !TextUtils.isEmpty(mi.body);
    }

    /**
     * Single-file modes 2, 3 and 5 need exactly one entry, and mode 9 needs exactly two, each with
     * url, name and fileId. Other modes return false. Unlike hasValidMediaAttribute, size is not
     * checked here, and any extra entry fails.
     */
    static boolean hasFileAttributes(OutboxMessage mi) {
        switch (mi.mode) {
            case 2:
            case 3:
            case 5:
                if (mi.files == null || 1 != mi.files.size() || mi.files.get(0) == null || ((DbankFileInfo) mi.files.get(0)).url == null || ((DbankFileInfo) mi.files.get(0)).name == null || ((DbankFileInfo) mi.files.get(0)).fileId == null) {
                    return false;
                }
                return true;
            case 9:
                if (mi.files == null || 2 != mi.files.size() || mi.files.get(0) == null || ((DbankFileInfo) mi.files.get(0)).url == null || ((DbankFileInfo) mi.files.get(0)).name == null || ((DbankFileInfo) mi.files.get(0)).fileId == null || mi.files.get(1) == null || ((DbankFileInfo) mi.files.get(1)).url == null || ((DbankFileInfo) mi.files.get(1)).name == null || ((DbankFileInfo) mi.files.get(1)).fileId == null) {
                    return false;
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Checks only files[0]. A size of 0 counts as missing, so an entry for a zero-byte file never
     * passes.
     */
    private static boolean hasValidMediaAttribute(OutboxMessage mi) {
        DbankFileInfo dfi = null;
        if (mi.files != null && mi.files.size() > 0) {
            dfi = (DbankFileInfo) mi.files.get(0);
        }
        if (dfi == null || dfi.url == null || dfi.fileId == null || dfi.name == null || 0L == dfi.size) {
            return false;
        }
        return true;
    }

    /**
     * retries picks the directory. A value outside 3 to 7 leaves the path as "", so the target
     * becomes "/". For example, retries 6 targets AppConstants.videoDir + "/". Result -3 requests a
     * new mcode before the download is marked failed.
     */
    final void downloadFromServer(OutboxMessage mi) {
        // Without an address the download is marked failed at once. Nothing is started, and no
        // mcode is requested.
        if (mi.address != null) {
            String path = "";
            if (5 == mi.retries) {
                path = AppConstants.videoThumbnailDir;
            } else if (6 == mi.retries) {
                path = AppConstants.videoDir;
            } else if (3 == mi.retries) {
                path = AppConstants.picDir;
            } else if (4 == mi.retries) {
                path = AppConstants.voiceDir;
            } else if (7 == mi.retries) {
                path = AppConstants.mapDir;
            }
            // The bitmap-package DownloadHandler carries mi and its retries, so the callback can
            // tell which of the message's files finished.
            DownloadHandler fileCallback = new DownloadHandler(this.transferHandler, mi, this.context, mi.retries);
            int ret = DownloadFileImpl.getInstance().startDownloadToPath(new StringBuilder(String.valueOf(mi.address)).append("?op=").append(StringUtil.getOpCode(mi.retries)).toString(), new StringBuilder(String.valueOf(path)).append("/").toString(), fileCallback);
            if (-2 == ret) {
                setDownloadFailed(mi);
            } else if (-3 == ret) {
                RegManagerImpl.getInstance().requestMcode();
                setDownloadFailed(mi);
            }
        } else {
            Logger.info(this.tag, "downloadFile fail,mi.mediaUrl = " + mi.address);
            setDownloadFailed(mi);
        }
    }

    /**
     * Handles every response routed here. Category 4 carries an incoming packet, dispatched by
     * class: Message, Presence or IQ. Any other category is a send result. For type 7 the stored
     * message is marked failed and listeners get the category as the code; other types go to
     * dispatchPacketEvent.
     */
    @Override
    public final void onResponse(PacketResponse response) {
        if (response != null && response.getPacket() != null) {
            if (4 == response.getCategory()) {
                if (response.getPacket() == null) {
                    return;
                }
                // Messages are checked in order: an event extension first, then groupchat
                // payloads, then anything else, which is treated as a bounce for one of our own
                // messages.
                if (response.getPacket() instanceof Message) {
                    Message msg = (Message) response.getPacket();
                    // A jabber:x:event with the sent flag confirms one of our groupchat messages.
                    // The message is found by the packet ID stored in mi.content at send time, its
                    // record gets status 3, and listeners get type 63 with that ID. Events without
                    // the sent flag are dropped.
                    if (((MessageEvent) msg.getExtension("jabber:x:event")) != null) {
                        MessageEvent messageEvent = (MessageEvent) msg.getExtension("jabber:x:event");
                        if (messageEvent != null && messageEvent.isSent() && msg.getType() == Message.Type.groupchat) {
                            // setLastMessage runs with the event's packet ID even when no stored
                            // message matches it.
                            ChatManager.getInstance(this.context).setLastMessage(messageEvent.getPacketID());
                            OutboxMessage mi = ChatManager.getInstance(this.context).findConversation(messageEvent.getPacketID());
                            if (mi != null) {
                                CommonUtil.updateRecordStatus(mi.ident, mi.code, 3);
                                GroupRequest roomSendingRequest = new GroupRequest();
                                roomSendingRequest.setType(63);
                                roomSendingRequest.getMessage().content = messageEvent.getPacketID();
                                notifyListeners(0, roomSendingRequest);
                            }
                        }
                    } else if (msg.getType() == Message.Type.groupchat) {
                        // The room ident is the bare JID of the sender's full room address.
                        // Receipts and stored messages are filed under it.
                        String ident = StringUtil.getBareJid(msg.getFrom());
                        long time = System.currentTimeMillis();
                        boolean offlineMessage;
                        // A urn:xmpp:delay stamp marks an offline message, and its stamp replaces
                        // the arrival time.
                        DelayInfo offline = (DelayInfo) msg.getExtension("urn:xmpp:delay");
                        if (offline != null) {
                            time = offline.getStamp().getTime();
                            // If this packet ID is already stored, only the receipt is sent again.
                            // A redelivered offline message is therefore not stored or shown
                            // twice.
                            if (ChatManager.getInstance(this.context).findConversation(msg.getPacketID()) != null) {
                                sendReceipt(ident, msg.getPacketID());
                                Logger.info(this.tag, "the message has reveived and stored in local. dispath the delay message received.");
                                return;
                            }
                            offlineMessage = true;
                        } else {
                            offlineMessage = false;
                        }
                        String groupName = null;
                        SessionItem session = ConversationManager.getInstance(this.context).findItem(ident);
                        // A room with no local session is unknown here. Its member list and info
                        // are requested, and groupName stays null for this message.
                        if (session == null) {
                            checkGroup(ident);
                            queryGroupInfo(ident);
                        } else {
                            groupName = session.nick;
                        }
                        // The payload is picked in this order: body, geoloc, vcard, newmedia,
                        // multimedia, magic. A message with a body is treated as text even if it
                        // also carries extensions. Anything else goes to
                        // PacketDispatcher.notifyUnsupported.
                        if (msg.getBody() != null) {
                            Logger.info(this.tag, "receive a text message.");
                            if (msg == null) {
                                Logger.error(this.tag, "the text message received is null.");
                                return;
                            }
                            String sender = StringUtil.getBareJid(msg.getFrom());
                            // From is split the same way as in handleMultiMediaMessage: the owner
                            // after the first "_" and the nick between "/" and that "_".
                            String owner = msg.getFrom().substring(msg.getFrom().indexOf("_") + 1);
                            String nickName = msg.getFrom().substring(msg.getFrom().indexOf("/") + 1, msg.getFrom().indexOf("_"));
                            OutboxMessage mi = new OutboxMessage(0, 0, 1, msg.getBody(), time, nickName, null, owner, sender, groupName, null);
                            mi.content = msg.getPacketID();
                            // mi.code takes the local code returned by addConversation. The record
                            // is saved only after that, with the code set, and the receipt goes
                            // out before delivery.
                            mi.code = ChatManager.getInstance(this.context).addConversation(mi);
                            mi.read = offlineMessage;
                            CommonUtil.saveMessageRecord(mi, this.context);
                            sendReceipt(sender, msg.getPacketID());
                            deliverChatMessage(mi, offlineMessage);
                        } else if (((GeolocPacketExtension) msg.getExtension("data", "solnora-geoloc")) != null) {
                            Logger.info(this.tag, "receive a position message.");
                            if (msg == null) {
                                Logger.error(this.tag, "the position message received is null.");
                                return;
                            }
                            String sender = StringUtil.getBareJid(msg.getFrom());
                            String owner = msg.getFrom().substring(msg.getFrom().indexOf("_") + 1);
                            String nickName = msg.getFrom().substring(msg.getFrom().indexOf("/") + 1, msg.getFrom().indexOf("_"));
                            Collection geolocItems = ((GeolocPacketExtension) msg.getExtension("data", "solnora-geoloc")).getGeolocItems();
                            if (geolocItems != null) {
                                Iterator it = geolocItems.iterator();
                                // Only the first geoloc item is read; further items are ignored.
                                if (it.hasNext()) {
                                    GeolocPacketExtension.Item geolocItem = (GeolocPacketExtension.Item) it.next();
                                    ExtraJson jsonObj = new ExtraJson();
                                    String cid = null;
                                    try {
                                        double latitude = Double.valueOf(geolocItem.getLat()).doubleValue();
                                        double longitude = Double.valueOf(geolocItem.getLon()).doubleValue();
                                        String posTitle = geolocItem.getPosition();
                                        cid = geolocItem.getCid();
                                        // The bounds are exclusive: latitude must lie strictly
                                        // between -90 and 90, and longitude strictly between -180
                                        // and 180, so 90.0 is rejected. A rejected position is not
                                        // stored and gets no receipt.
                                        if (-180.0d >= longitude || 180.0d <= longitude || -90.0d >= latitude || 90.0d <= latitude) {
                                            Logger.info(this.tag, "error. the longitude is not in (-180, 180), or the latitude is not in (-90, 90).");
                                            return;
                                        }
                                        // Stored as "lat,lon" using Double's text form, e.g.
                                        // "31.2,121.5". This is the format doSendMessage and
                                        // sendSolnoraMultimedia parse back.
                                        jsonObj.put("position", new StringBuilder(String.valueOf(latitude)).append(",").append(longitude).toString());
                                        if (posTitle != null) {
                                            jsonObj.put("positionText", posTitle);
                                        }
                                    } catch (NetException e) {
                                        e.printStackTrace();
                                    }
                                    // The JSON built above becomes the message text, so a stored
                                    // position reads back in the same shape doSendMessage expects
                                    // in mi.sid.
                                    OutboxMessage mi = new OutboxMessage(0, 0, 3, jsonObj.toString(), time, nickName, null, owner, sender, groupName, cid);
                                    mi.content = msg.getPacketID();
                                    mi.code = ChatManager.getInstance(this.context).addConversation(mi);
                                    mi.read = offlineMessage;
                                    CommonUtil.saveMessageRecord(mi, this.context);
                                    sendReceipt(sender, msg.getPacketID());
                                    // A non-blank cid with no cached map image for these
                                    // coordinates queues a map download (retries 7, delivered set)
                                    // instead of delivering now. Otherwise the message is
                                    // delivered at once.
                                    if (cid != null && !"".equals(cid.trim()) && "".equals(CommonUtil.getCachedAvatarPath(geolocItem.getLat(), geolocItem.getLon()))) {
                                        mi.delivered = true;
                                        mi.retries = 7;
                                        download(mi);
                                    } else {
                                        deliverChatMessage(mi, offlineMessage);
                                    }
                                }
                            }
                        } else if (((VCardPacketExtension) msg.getExtension("data", "solnora-vcard")) != null) {
                            Logger.info(this.tag, "receive a vcard message.");
                            if (msg == null) {
                                Logger.error(this.tag, "the vcard message received is null.");
                                return;
                            }
                            String sender = StringUtil.getBareJid(msg.getFrom());
                            String owner = msg.getFrom().substring(msg.getFrom().indexOf("_") + 1);
                            String nickName = msg.getFrom().substring(msg.getFrom().indexOf("/") + 1, msg.getFrom().indexOf("_"));
                            // Only the first VCard is read. Its nick and "CELL" home phone go into
                            // JSON under "name" and "phones", the keys doSendMessage reads for
                            // outgoing cards.
                            Collection vCardItems = ((VCardPacketExtension) msg.getExtension("data", "solnora-vcard")).getVCardItems();
                            if (vCardItems != null) {
                                Iterator it = vCardItems.iterator();
                                if (it.hasNext()) {
                                    VCard vCard = (VCard) it.next();
                                    ExtraJson jsonObj = new ExtraJson();
                                    try {
                                        if (vCard.getNickName() != null) {
                                            jsonObj.put("name", vCard.getNickName());
                                        }
                                        if (vCard.getPhoneHome("CELL") != null) {
                                            jsonObj.put("phones", vCard.getPhoneHome("CELL"));
                                        }
                                    } catch (NetException e) {
                                        e.printStackTrace();
                                    }
                                    OutboxMessage mi = new OutboxMessage(0, 0, 4, jsonObj.toString(), time, nickName, null, owner, sender, groupName, null);
                                    mi.content = msg.getPacketID();
                                    mi.code = ChatManager.getInstance(this.context).addConversation(mi);
                                    mi.read = offlineMessage;
                                    CommonUtil.saveMessageRecord(mi, this.context);
                                    sendReceipt(sender, msg.getPacketID());
                                    deliverChatMessage(mi, offlineMessage);
                                }
                            }
                        } else if (((SolnoraMultimediaExtension) msg.getExtension("data", "solnora-newmedia")) != null) {
                            Logger.info(this.tag, "receive a multiMedia message(solnora file server).");
                            if (msg == null) {
                                Logger.error(this.tag, "the multiMedia message received is null.");
                                return;
                            }
                            // Same From split as the other branches. The extension supplies type,
                            // url, duration, size and remark for the stored message.
                            String owner = msg.getFrom().substring(msg.getFrom().indexOf("_") + 1);
                            String sender = StringUtil.getBareJid(msg.getFrom());
                            String nickName = msg.getFrom().substring(msg.getFrom().indexOf("/") + 1, msg.getFrom().indexOf("_"));
                            SolnoraMultimediaExtension multiMediaExtension = (SolnoraMultimediaExtension) msg.getExtension("data", "solnora-newmedia");
                            String type = multiMediaExtension.getType();
                            String url = multiMediaExtension.getUrl();
                            String duration = multiMediaExtension.getTime();
                            String size = multiMediaExtension.getSize();
                            String thumbnail = multiMediaExtension.getRemark();
                            // Without a url, nothing is stored and no receipt is sent; only an
                            // error is logged.
                            if (url != null && !"".equals(url.trim())) {
                                // The position check here uses the same exclusive bounds as the
                                // solnora-geoloc branch, and a missing lat or lon also stops
                                // before storing.
                                if ("app/geoloc".equals(type)) {
                                    Logger.info(this.tag, "the type of message received is app/geoloc.");
                                    String lat = multiMediaExtension.getLat();
                                    String lon = multiMediaExtension.getLon();
                                    if (lat == null || lon == null) {
                                        Logger.error(this.tag, "receive a geoloc message, but the lat or lon is null.");
                                        return;
                                    }
                                    Double latDouble = Double.valueOf(lat);
                                    Double lonDouble = Double.valueOf(lon);
                                    if (-180.0d >= lonDouble.doubleValue() || 180.0d <= lonDouble.doubleValue() || -90.0d >= latDouble.doubleValue() || 90.0d <= latDouble.doubleValue()) {
                                        Logger.error(this.tag, "the position info is erro. the longitude is not in (-180, 180), or the latitude is not in (-90, 90).");
                                        return;
                                    }
                                    String posTitle = multiMediaExtension.getPosition();
                                    ExtraJson jsonObj = new ExtraJson();
                                    try {
                                        jsonObj.put("position", latDouble + "," + lonDouble);
                                        if (posTitle != null) {
                                            jsonObj.put("positionText", posTitle);
                                        }
                                    } catch (NetException e) {
                                        e.printStackTrace();
                                    }
                                    // Unlike the other receive paths, the record is saved with
                                    // read already set, and the url goes into address for
                                    // downloadFromServer.
                                    OutboxMessage positionMsg = CommonUtil.createSmsMessage(0, 0, 3, jsonObj.toString(), time, nickName, null, owner, sender, groupName);
                                    positionMsg.address = url;
                                    if (size != null) {
                                        positionMsg.timestamp = Long.valueOf(size).longValue();
                                    } else {
                                        Logger.warn(this.tag, "the size column of multimedia message is null.");
                                    }
                                    // The remark goes into replyTo, the field sendSolnoraMultimedia
                                    // sends as the remark.
                                    positionMsg.replyTo = thumbnail;
                                    positionMsg.content = msg.getPacketID();
                                    positionMsg.read = offlineMessage;
                                    positionMsg.code = ChatManager.getInstance(this.context).addConversation(positionMsg);
                                    CommonUtil.saveMessageRecord(positionMsg, this.context);
                                    sendReceipt(sender, msg.getPacketID());
                                    // An empty cached path for these coordinates means no local
                                    // map image, so the map is queued for download with retries 7.
                                    if ("".equals(CommonUtil.getCachedAvatarPath(lat, lon))) {
                                        positionMsg.delivered = true;
                                        positionMsg.retries = 7;
                                        int ret = download(positionMsg);
                                        // A download result of -2 or -1 means the request was not
                                        // queued. The flags are reset and the message is delivered
                                        // without its file, so it still shows up.
                                        if (-2 == ret || -1 == ret) {
                                            Logger.info(this.tag, "there is no thumbnail in local, and BAD_REQUEST or NONETWORK is returned when calling downloadFile.");
                                            positionMsg.delivered = false;
                                            positionMsg.retries = 0;
                                            deliverChatMessage(positionMsg, offlineMessage);
                                            return;
                                        }
                                        return;
                                    }
                                    deliverChatMessage(positionMsg, offlineMessage);
                                    return;
                                }
                                // mainType is the part before the first "/"; for example,
                                // "image/png" gives "image". Main types other than image, video
                                // and audio are neither stored nor acknowledged.
                                String mainType = type.substring(0, type.indexOf("/"));
                                Logger.info(this.tag, "type = " + mainType);
                                OutboxMessage mi = null;
                                // Image gives mode 2 with retries 2, video gives mode 9 with
                                // retries 5, and audio gives mode 5 with retries 4. Video and
                                // audio keep the duration in mi.sender, the field
                                // sendSolnoraMultimedia sends as the time.
                                if ("image".equals(mainType)) {
                                    mi = CommonUtil.createSmsMessage(0, 0, 2, null, time, nickName, null, owner, sender, groupName);
                                    if (thumbnail != null) {
                                        try {
                                            ExtraJson jsonObj = new ExtraJson(thumbnail);
                                            if (jsonObj.has(GlobalState.photoMarker) && !jsonObj.isNull(GlobalState.photoMarker)) {
                                                mi.owner = jsonObj.getString(GlobalState.photoMarker);
                                            }
                                        } catch (NetException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    mi.retries = 2;
                                } else if ("video".equals(mainType)) {
                                    mi = CommonUtil.createSmsMessage(0, 0, 9, null, time, nickName, null, owner, sender, groupName);
                                    mi.sender = duration;
                                    mi.retries = 5;
                                } else if ("audio".equals(mainType)) {
                                    mi = CommonUtil.createSmsMessage(0, 0, 5, null, time, nickName, null, owner, sender, groupName);
                                    mi.sender = duration;
                                    mi.retries = 4;
                                }
                                // The size text becomes mi.timestamp, matching the outgoing side,
                                // where timestamp carries the file size.
                                if (mi != null) {
                                    mi.address = url;
                                    if (size != null) {
                                        mi.timestamp = Long.valueOf(size).longValue();
                                    } else {
                                        Logger.warn(this.tag, "the size column of multimedia message is null.");
                                    }
                                    mi.content = msg.getPacketID();
                                    mi.code = ChatManager.getInstance(this.context).addConversation(mi);
                                    CommonUtil.saveMessageRecord(mi, this.context);
                                    sendReceipt(sender, msg.getPacketID());
                                    mi.read = offlineMessage;
                                    mi.delivered = true;
                                    int ret = download(mi);
                                    if (-2 == ret || -1 == ret) {
                                        Logger.info(this.tag, "there is no thumbnail in local, and BAD_REQUEST or NONETWORK is returned when calling downloadFile.");
                                        mi.delivered = false;
                                        mi.retries = 0;
                                        deliverChatMessage(mi, offlineMessage);
                                        return;
                                    }
                                    return;
                                }
                                return;
                            }
                            Logger.error(this.tag, "the url of multimedia message received is null or \"\".");
                        } else if (((MultiMediaPacketExtension) msg.getExtension("data", "solnora-multimedia")) != null) {
                            handleMultiMediaMessage(msg, time, offlineMessage, groupName);
                        } else if (msg.getExtension("data", "solnora-magic") != null) {
                            Logger.info(this.tag, "receive a magic message(solnora magic server).");
                            if (msg == null) {
                                Logger.error(this.tag, "the magic message received is null.");
                                return;
                            }
                            String magicUrl = ((SolnoraMagicExtension) msg.getExtension("data", "solnora-magic")).getMagicurl();
                            if (magicUrl == null || "".equals(magicUrl.trim())) {
                                Logger.error(this.tag, "the url of magic message received is null or \"\".");
                                return;
                            }
                            String owner = msg.getFrom().substring(msg.getFrom().indexOf("_") + 1);
                            String sender = StringUtil.getBareJid(msg.getFrom());
                            // The nick is taken inline with the same "/" and "_" split used by the
                            // other branches.
                            OutboxMessage mi = CommonUtil.createSmsMessage(0, 0, 7, null, time, msg.getFrom().substring(msg.getFrom().indexOf("/") + 1, msg.getFrom().indexOf("_")), null, owner, sender, groupName);
                            mi.retries = 8;
                            mi.address = magicUrl;
                            mi.content = msg.getPacketID();
                            mi.code = ChatManager.getInstance(this.context).addConversation(mi);
                            CommonUtil.saveMessageRecord(mi, this.context);
                            sendReceipt(sender, msg.getPacketID());
                            mi.read = offlineMessage;
                            mi.delivered = true;
                            int ret = download(mi);
                            if (-2 == ret || -1 == ret) {
                                Logger.info(this.tag, "there is no thumbnail in local, and BAD_REQUEST or NONETWORK is returned when calling downloadFile.");
                                mi.delivered = false;
                                mi.retries = 0;
                                deliverChatMessage(mi, offlineMessage);
                            }
                        } else {
                            // No known payload; the packet is handed on unchanged.
                            PacketDispatcher.notifyUnsupported(msg);
                        }
                    } else {
                        // A non-groupchat Message here is taken as an error bounce for one of
                        // ours. The stored message is marked failed (channel 5, status 5), and
                        // listeners get type 54 with -1 and the message attached.
                        OutboxMessage mi = ChatManager.getInstance(this.context).findConversation(msg.getPacketID());
                        if (mi != null) {
                            mi.channel = 5;
                            ChatManager.getInstance(this.context).updateConversation(mi);
                            CommonUtil.updateRecordStatus(mi.ident, mi.code, 5);
                            GroupRequest roomSendingRequest = new GroupRequest();
                            roomSendingRequest.setMessage(mi);
                            roomSendingRequest.setType(54);
                            // Only an error code of 405 is copied into the request; other error
                            // codes leave the request's error code unset.
                            if (msg.getError() != null && 405 == msg.getError().getCode()) {
                                roomSendingRequest.setErrorCode(msg.getError().getCode());
                            }
                            notifyListeners(-1, roomSendingRequest);
                        }
                    }
                } else if (response.getPacket() instanceof Presence) {
                    int requestType = response.getType();
                    Presence presence = (Presence) response.getPacket();
                    // A muc#user extension with an item is a membership change. Without an item,
                    // only a 201 status or a 400 error is reported, both as type 1.
                    if (presence.getExtension("http://jabber.org/protocol/muc#user") != null) {
                        MUCUser mucUser = (MUCUser) presence.getExtension("http://jabber.org/protocol/muc#user");
                        MUCUser.Item item = mucUser.getItem();
                        if (item != null) {
                            MUCUser.Destroy destroy = mucUser.getDestroy();
                            String memberJid;
                            // A destroy element supplies the member JID instead of the item.
                            if (destroy == null) {
                                memberJid = StringUtil.getBareJid(item.getJid());
                            } else {
                                memberJid = StringUtil.getBareJid(destroy.getJid());
                            }
                            String groupIdent = StringUtil.getBareJid(presence.getFrom());
                            // Changes about other members: affiliation "none" means they left and
                            // "owner" means they joined. Each adds a system line (mode 6) to the
                            // room and refreshes the room info. Presence about ourselves is
                            // handled in the branch below.
                            if (memberJid != null && GlobalState.solnoraId != null && !memberJid.equals(GlobalState.solnoraId)) {
                                String grade = item.getAffiliation().toLowerCase();
                                String nickName = CommonUtil.getDisplayName(item.getNick(), memberJid);
                                OutboxMessage mi = null;
                                if (grade.equals("none")) {
                                    GroupManager.getInstance(this.context).removeMember(groupIdent, StringUtil.getBareJid(item.getJid()));
                                    SessionItem groupSession = ConversationManager.getInstance(this.context).findItem(groupIdent);
                                    String groupName = null;
                                    if (groupSession != null) {
                                        groupName = groupSession.nick;
                                        // syncState holds the count taken from the server's num
                                        // fields. It goes down by one on a leave and up by one on
                                        // a join, until the next room info reply overwrites it.
                                        groupSession.syncState--;
                                        ConversationManager.getInstance(this.context).update(groupSession);
                                    }
                                    mi = new OutboxMessage();
                                    mi = CommonUtil.createSmsMessage(0, 1, 6, new StringBuilder(String.valueOf(StringUtil.formatNickname(nickName))).append(this.context.getString(R.string.chat_group_invite_leave)).toString(), System.currentTimeMillis(), memberJid, null, null, groupIdent, groupName);
                                    ChatManager.getInstance(this.context).addConversation(mi);
                                    CommonUtil.saveMessageRecord(mi, this.context);
                                    // The room info is requested again so the name and count come
                                    // from the server.
                                    queryGroupInfo(groupIdent);
                                    GroupRequest roomSendingRequest = new GroupRequest();
                                    roomSendingRequest.setType(57);
                                    roomSendingRequest.getMessage().guid = mi.guid;
                                    roomSendingRequest.getMessage().ident = mi.ident;
                                    notifyListeners(0, roomSendingRequest);
                                } else if (grade.equals("owner") && item != null) {
                                    SessionItem groupSession = ConversationManager.getInstance(this.context).findItem(groupIdent);
                                    String groupName = null;
                                    if (groupSession != null) {
                                        groupName = groupSession.nick;
                                        groupSession.syncState++;
                                        ConversationManager.getInstance(this.context).update(groupSession);
                                    }
                                    // A joining member is saved only if not already stored. The
                                    // join line is added only when hasMessage is false for this
                                    // room and member, so repeated owner presences do not repeat
                                    // the line or the type 58 event.
                                    if (GroupManager.getInstance(this.context).getMember(groupIdent, memberJid) == null) {
                                        AvatarInfo member = new AvatarInfo();
                                        member.title = groupIdent;
                                        member.description = memberJid;
                                        member.name = nickName;
                                        GroupManager.getInstance(this.context).saveMember(member);
                                    }
                                    if (!ChatManager.getInstance(this.context).hasMessage(groupIdent, memberJid)) {
                                        mi = new OutboxMessage();
                                        mi = CommonUtil.createSmsMessage(0, 1, 6, new StringBuilder(String.valueOf(StringUtil.formatNickname(nickName))).append(this.context.getString(R.string.chat_group_invite_add)).toString(), System.currentTimeMillis(), memberJid, null, null, groupIdent, groupName);
                                        ChatManager.getInstance(this.context).addConversation(mi);
                                        CommonUtil.saveMessageRecord(mi, this.context);
                                        queryGroupInfo(groupIdent);
                                        GroupRequest roomSendingRequest = new GroupRequest();
                                        roomSendingRequest.setType(58);
                                        roomSendingRequest.getMessage().guid = memberJid;
                                        roomSendingRequest.getMessage().ident = mi.ident;
                                        notifyListeners(0, roomSendingRequest);
                                    }
                                }
                                // After either branch, a type 56 (owner) or type 55 (other
                                // affiliations) event goes out with mi. mi is null when no system
                                // line was created, for example for a repeated join or an
                                // affiliation other than none or owner.
                                GroupRequest roomSendingRequest = new GroupRequest();
                                roomSendingRequest.setMessage(mi);
                                if (grade.equals("owner")) {
                                    roomSendingRequest.setType(56);
                                } else {
                                    roomSendingRequest.setType(55);
                                }
                                notifyListeners(0, roomSendingRequest);
                            } else if (item.getAffiliation().toLowerCase().equals("owner")) {
                                String packetFrom = presence.getFrom();
                                if (packetFrom != null) {
                                    String resource = packetFrom.substring(packetFrom.lastIndexOf("/") + 1);
                                    String userName = resource.substring(0, resource.indexOf("_"));
                                    String nick = resource.substring(resource.indexOf("_") + 1);
                                    OutboxMessage mi = CommonUtil.createSmsMessage(0, 1, 6, new StringBuilder(String.valueOf(StringUtil.formatNickname(CommonUtil.getDisplayName(nick, userName)))).append(this.context.getString(R.string.chat_group_invite_mine)).toString(), System.currentTimeMillis(), null, null, null, groupIdent, "");
                                    ChatManager.getInstance(this.context).addConversation(mi);
                                    CommonUtil.saveMessageRecord(mi, this.context);
                                    checkGroup(groupIdent);
                                    queryGroupInfo(groupIdent);
                                }
                            }
                        } else {
                            // Without an item, status 201 reports room creation as type 1 with
                            // code 0, and a 400 error reports type 1 with -1 and the error code.
                            MUCUser.Status status = mucUser.getStatus();
                            if (status != null && status.getCode().equals("201")) {
                                GroupRequest roomSendingRequest = new GroupRequest();
                                roomSendingRequest.setType(1);
                                roomSendingRequest.getMessage().ident = StringUtil.getBareJid(presence.getFrom());
                                notifyListeners(0, roomSendingRequest);
                            } else if (presence.getError() != null && 400 == presence.getError().getCode()) {
                                GroupRequest roomSendingRequest = new GroupRequest();
                                roomSendingRequest.setErrorCode(presence.getError().getCode());
                                roomSendingRequest.setType(1);
                                roomSendingRequest.getMessage().ident = StringUtil.getBareJid(presence.getFrom());
                                notifyListeners(-1, roomSendingRequest);
                            }
                        }
                    } else if (presence.getExtension("solnora:iq:groupchat") != null) {
                        DefaultPacketExtension changeSubject = (DefaultPacketExtension) presence.getExtension("x", "solnora:iq:groupchat");
                        if (changeSubject != null) {
                            SessionItem temp = ConversationManager.getInstance(this.context).findItem(StringUtil.getBareJid(presence.getFrom()));
                            temp.nick = changeSubject.getValue("roomname");
                            ConversationManager.getInstance(this.context).update(temp);
                            GroupRequest roomSendingRequest = new GroupRequest();
                            roomSendingRequest.setType(65);
                            roomSendingRequest.getMessage().ident = StringUtil.getBareJid(presence.getFrom());
                            roomSendingRequest.getMessage().secondary = changeSubject.getValue("roomname");
                            notifyListeners(0, roomSendingRequest);
                        }
                    } else {
                        // Presence with neither extension only matters for request type 1, where
                        // an error presence gives -1 with no ident. Anything else is only logged.
                        switch (requestType) {
                            case 1:
                                if (Presence.Type.error == presence.getType()) {
                                    GroupRequest roomSendingRequest = new GroupRequest();
                                    roomSendingRequest.setType(requestType);
                                    notifyListeners(-1, roomSendingRequest);
                                }
                                break;
                            default:
                                Logger.info(this.tag, "the presence is wrong!" + presence.toXML());
                                break;
                        }
                    }
                } else if (response.getPacket() instanceof IQ) {
                    int requestType = response.getType();
                    IQ iq = (IQ) response.getPacket();
                    if (iq instanceof DiscoverItems) {
                        handleDiscoverItems(iq);
                    } else if (iq instanceof GroupChatInfo) {
                        if (((GroupChatInfo) iq).getGroupItems() != null && ((GroupChatInfo) iq).getGroupItems().size() > 0) {
                            String groupIdent = StringUtil.getBareJid(iq.getFrom());
                            GroupChatInfo.Item groupItem = (GroupChatInfo.Item) ((GroupChatInfo) iq).getGroupItems().toArray()[0];
                            String groupname = groupItem.getName();
                            String groupnum = groupItem.getNum();
                            OutboxMessage mi = new OutboxMessage();
                            mi.secondary = groupname;
                            mi.ident = groupIdent;
                            SessionItem tempSessionItem = ConversationManager.getInstance(this.context).findItem(groupIdent);
                            if (tempSessionItem != null) {
                                tempSessionItem.nick = groupname;
                                if (!TextUtils.isEmpty(groupnum)) {
                                    tempSessionItem.syncState = Integer.parseInt(groupnum);
                                }
                                ConversationManager.getInstance(this.context).update(tempSessionItem);
                                GroupRequest roomSendingRequest = new GroupRequest();
                                roomSendingRequest.setType(53);
                                notifyListeners(0, roomSendingRequest);
                            }
                            GroupRequest roomSendingRequest = new GroupRequest();
                            roomSendingRequest.setMessage(mi);
                            roomSendingRequest.setType(6);
                            notifyListeners(0, roomSendingRequest);
                        }
                    } else if (iq instanceof GroupNameSet) {
                        handleGroupNameResult(iq);
                    } else if (iq instanceof GroupExitBatch) {
                        handleGroupExitResult(iq);
                    } else {
                        // Other IQs are handled by the request type they answered: 3 as an owner
                        // list, 4 and 5 as plain results for the room in From, and 8 as a rename
                        // result. Other types are only logged.
                        switch (requestType) {
                            case 3:
                                handleAffiliateList(iq);
                                break;
                            case 4: {
                                GroupRequest roomSendingRequest = new GroupRequest();
                                roomSendingRequest.setType(4);
                                roomSendingRequest.getMessage().ident = StringUtil.getBareJid(iq.getFrom());
                                if (IQ.Type.RESULT == iq.getType()) {
                                    notifyListeners(0, roomSendingRequest);
                                    break;
                                }
                                // For type 4, an error 405 is still reported as success, code 0.
                                if (iq.getError() != null && 405 == iq.getError().getCode()) {
                                    notifyListeners(0, roomSendingRequest);
                                    break;
                                }
                                notifyListeners(-1, roomSendingRequest);
                                break;
                            }
                            case 5: {
                                GroupRequest roomSendingRequest = new GroupRequest();
                                roomSendingRequest.setType(5);
                                roomSendingRequest.getMessage().ident = StringUtil.getBareJid(iq.getFrom());
                                if (IQ.Type.RESULT == iq.getType()) {
                                    notifyListeners(0, roomSendingRequest);
                                    break;
                                }
                                notifyListeners(-1, roomSendingRequest);
                                break;
                            }
                            case 8:
                                handleGroupNameResult(iq);
                                break;
                            default:
                                Logger.info(this.tag, "the iq is wrong!" + iq.toXML());
                                break;
                        }
                    }
                }
            } else {
                GroupRequest roomSendingRequest = new GroupRequest();
                // A send result, not an incoming packet. The category is passed to listeners as
                // the result code.
                switch (response.getType()) {
                    case 7:
                        OutboxMessage mi = ChatManager.getInstance(this.context).findConversation(response.getPacket().getPacketID());
                        if (mi != null) {
                            mi.channel = 5;
                            ChatManager.getInstance(this.context).updateConversation(mi);
                            CommonUtil.updateRecordStatus(mi.ident, mi.code, 5);
                            roomSendingRequest.setType(response.getType());
                            roomSendingRequest.setMessage(mi);
                            notifyListeners(response.getCategory(), roomSendingRequest);
                        }
                        break;
                    default:
                        // For types other than 7, the category and type pass straight to
                        // dispatchPacketEvent, which adds the room ident where the type has one.
                        dispatchPacketEvent(response.getCategory(), response.getType(), response.getPacket());
                        break;
                }
            }
        }
    }

    /**
     * Joins the room by sending available presence with a MUC initial-presence extension, which in
     * MUC also creates a room that does not exist yet. A 201 status in the reply is reported as
     * type 1. Returns -2 for null, -1 when not ready, and 0 once queued with what code 1.
     */
    @Override
    public final int createGroup(String ident) {
        if (ident == null) {
            return -2;
        }
        if (!GlobalState.serviceReady) {
            return -1;
        }
        Presence pres = new Presence(Presence.Type.available);
        // The nickname resource is solnoraId_solnoraId, the same resource the netdisk messages put
        // in their extension jid.
        pres.setTo(new StringBuilder(String.valueOf(ident)).append("@groupchat.").append("im.example").append("/").append(GlobalState.solnoraId).append("_").append(GlobalState.solnoraId).toString());
        pres.addExtension(new MUCInitialPresence());
        this.messageHandler.sendMessage(this.messageHandler.obtainMessage(1, pres));
        return 0;
    }

    /**
     * Queues mi with what code 1001 on the packet handler's looper, so building and sending happen
     * later off the caller's stack. Returns -2 for null, -1 when not ready and 0 once queued; a
     * send failure arrives later as a listener event.
     */
    @Override
    public final int sendGroupMessage(OutboxMessage mi) {
        if (mi == null) {
            return -2;
        }
        if (!GlobalState.serviceReady) {
            return -1;
        }
        this.messageHandler.sendMessage(this.messageHandler.obtainMessage(1001, mi));
        return 0;
    }

    /**
     * Queues mi with what code 1002. Returns -2 for a null mi or when CommonUtil.hasMessageText is
     * false, and -1 when not ready. The receive paths in onResponse rely on these two values to
     * fall back to plain delivery.
     */
    public final int download(OutboxMessage mi) {
        if (mi == null || !CommonUtil.hasMessageText(mi)) {
            return -2;
        }
        if (!GlobalState.serviceReady) {
            return -1;
        }
        this.messageHandler.sendMessage(this.messageHandler.obtainMessage(1002, mi));
        return 0;
    }

    /**
     * Fetches the file of a received message again; mi.retries picks which one (see doDownload).
     */
    @Override
    public final int retryGroupMessage(OutboxMessage mi) {
        return download(mi);
    }

    /**
     * arrayList holds member JIDs and arrayList2 their nicks, paired by index. Both must be
     * non-empty and the same length, or -2 is returned. Each pair becomes an owner item in one
     * SET; for example, [a, b] with [Ann, Bob] gives two items.
     */
    @Override
    public final int inviteMembers(String groupName, ArrayList arrayList, ArrayList arrayList2) {
        if (groupName == null || arrayList == null || arrayList.size() <= 0 || arrayList2 == null || arrayList2.size() <= 0 || arrayList.size() != arrayList2.size()) {
            return -2;
        }
        if (!GlobalState.serviceReady) {
            return -1;
        }
        MUCOwner ownerIQ = new MUCOwner();
        ownerIQ.setTo(new StringBuilder(String.valueOf(groupName)).append("@groupchat.").append("im.example").toString());
        ownerIQ.setType(IQ.Type.SET);
        for (int i = 0; i < arrayList.size(); i++) {
            MUCOwner.Item oItem = new MUCOwner.Item("owner");
            oItem.setJid((String) arrayList.get(i));
            oItem.setNick((String) arrayList2.get(i));
            ownerIQ.addItem(oItem);
        }
        this.messageHandler.sendMessage(this.messageHandler.obtainMessage(5, ownerIQ));
        return 0;
    }

    /**
     * Leaves by setting our own affiliation to "none" in one SET to the room, queued with what
     * code 4.
     */
    @Override
    public final int leaveGroup(String ident) {
        if (ident == null) {
            return -2;
        }
        if (!GlobalState.serviceReady) {
            return -1;
        }
        MUCOwner muc = new MUCOwner();
        muc.setTo(new StringBuilder(String.valueOf(ident)).append("@groupchat.").append("im.example").toString());
        muc.setType(IQ.Type.SET);
        MUCOwner.Item item = new MUCOwner.Item("none");
        // Our own JID is solnoraId at the bare domain, without the groupchat prefix or a resource.
        item.setJid(new StringBuilder(String.valueOf(GlobalState.solnoraId)).append("@").append("im.example").toString());
        muc.addItem(item);
        this.messageHandler.sendMessage(this.messageHandler.obtainMessage(4, muc));
        return 0;
    }

    /**
     * groupNumber names the room and roomName is the new name; both must be non-empty. The reply
     * is handled as a GroupNameSet IQ or under request type 8, both ending in a type 8 event.
     */
    @Override
    public final int renameGroup(String roomName, String groupNumber) {
        if (roomName == null || "".equals(roomName) || groupNumber == null || "".equals(groupNumber)) {
            return -2;
        }
        if (!GlobalState.serviceReady) {
            return -1;
        }
        GroupNameSet nameSet = new GroupNameSet();
        nameSet.setType(IQ.Type.SET);
        nameSet.setFrom(new StringBuilder(String.valueOf(GlobalState.solnoraId)).append("@").append("im.example").toString());
        nameSet.setTo(new StringBuilder(String.valueOf(groupNumber)).append("@groupchat.").append("im.example").toString());
        nameSet.setRoomName(roomName);
        this.messageHandler.sendMessage(this.messageHandler.obtainMessage(8, nameSet));
        return 0;
    }

    /**
     * Sends a disco#items GET for all rooms at the groupchat service and returns 0 once queued,
     * not a count. handleDiscoverItems processes the answer, refreshing sessions and reporting
     * type 64.
     */
    @Override
    public final int getUnreadCount() {
        if (!GlobalState.serviceReady) {
            return -1;
        }
        DiscoverItems queryAll = new DiscoverItems();
        queryAll.setType(IQ.Type.GET);
        queryAll.setTo("groupchat.im.example");
        queryAll.setNode(null);
        this.messageHandler.sendMessage(this.messageHandler.obtainMessage(2, queryAll));
        return 0;
    }

    /**
     * Quits every room in the list with one GroupExitBatch IQ, queued with what code 9. Per-room
     * and summary results come from handleGroupExitResult as types 4 and 9.
     */
    @Override
    public final int sendGroupMessages(ArrayList arrayList) {
        if (arrayList == null || arrayList.size() <= 0) {
            return -2;
        }
        if (!GlobalState.serviceReady) {
            return -1;
        }
        GroupExitBatch exit = new GroupExitBatch();
        // The batch goes to this fixed service address rather than to any single room.
        exit.setTo("bacthquit@groupchat.im.example");
        exit.setRoomList(arrayList);
        this.messageHandler.sendMessage(this.messageHandler.obtainMessage(9, exit));
        return 0;
    }

    /**
     * Requests the room's owner list with a GET, queued with what code 3. handleAffiliateList
     * processes owner lists answering request type 3, which replaces the stored members.
     */
    @Override
    public final int checkGroup(String ident) {
        if (ident == null) {
            return -2;
        }
        if (!GlobalState.serviceReady) {
            return -1;
        }
        MUCOwner muc = new MUCOwner();
        muc.setTo(new StringBuilder(String.valueOf(ident)).append("@groupchat.").append("im.example").toString());
        muc.setType(IQ.Type.GET);
        // A single empty owner item asks for every member with owner affiliation, the affiliation
        // inviteMembers grants.
        muc.addItem(new MUCOwner.Item("owner"));
        this.messageHandler.sendMessage(this.messageHandler.obtainMessage(3, muc));
        return 0;
    }

    /**
     * The member list is the room's owner list.
     */
    public final int requestMembers(String ident) {
        return checkGroup(ident);
    }

    /**
     * Returns -2 for null. Registering a callback that is already present changes nothing and
     * still returns 0.
     */
    @Override
    public final int addListener(ResultCallback callback) {
        if (callback == null) {
            return -2;
        }
        synchronized (this.listeners) {
            if (!this.listeners.contains(callback)) {
                this.listeners.add(callback);
            }
        }
        return 0;
    }

    /**
     * Removes the callback by equals under the list lock. An unknown callback is ignored.
     */
    @Override
    public final void removeListener(ResultCallback callback) {
        synchronized (this.listeners) {
            if (this.listeners.contains(callback)) {
                this.listeners.remove(callback);
            }
        }
    }
}
