/*
 * Keeps one process-wide chat list built from two sources: chats stored through
 * ChatDbHelperManager, cached in chats, and SMS threads from SmsFacade, cached in
 * smsConversations. loadChatList fetches both and indexes the stored sortOrder 1 chats by name in
 * chatsByMembersMd5. reloadChats then merges the two sources into visibleChats, folding an SMS
 * thread into the stored chat named by the same phone. Lookups, updates and removals act on these
 * cached lists, write through to the store and notify listeners through HandlerRegistry. The
 * caches fill lazily, but addChat and removeChat lock on chats and visibleChats directly, so a
 * load must run first.
 */
package com.huawei.hotalk.logic.chat2;

import android.content.Context;
import android.os.Message;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.logic.broadcast.ChatDbHelperManager;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.mms.MmsHelper;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.logic.sms.SmsFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * @Description: keeps the chat list in memory and in the chat database
 */

public final class ChatListManager
{
    private final int maxCount = 3;
    /**
     * Log tag used by getBroadcastChatByMd5.
     */
    private String tag = "ChatListManager";
    /**
     * Database helper; whichever method first needs it creates it with the application context.
     */
    private ChatDbHelperManager store;
    /**
     * Application context taken from the first getInstance caller; contexts passed by later
     * callers are ignored.
     */
    private static Context appContext;
    /**
     * The merged list for display: every stored chat plus the SMS threads. reloadChats assigns it
     * as a new list, and code locks on the list object itself.
     */
    private ArrayList visibleChats;
    /**
     * SMS threads from SmsFacade.getAllThreads; loadChatList fetches them again when this is null
     * or smsListStale is set.
     */
    private ArrayList smsConversations = null;
    /**
     * Stored chats from store.getAllChats; lookups by name search this list.
     */
    private ArrayList chats = null;
    /**
     * Stored chats with sortOrder 1, keyed by their name; reloadChats queries it with a phone
     * number to find the stored chat matching an SMS thread.
     */
    private HashMap chatsByMembersMd5 = null;
    private static ChatListManager instance;
    /**
     * Static monitor, held only by removeChat.
     */
    private static Object lock = new Object();
    /**
     * Set by invalidateSmsCache so that loadChatList fetches the SMS threads again.
     */
    private boolean smsListStale = false;

    /**
     * Private, so instances come only from getInstance.
     */
    private ChatListManager()
    {
    }

    /**
     * Synchronized on the class, so concurrent first calls create a single instance.
     */
    public synchronized static ChatListManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ChatListManager();
        }

        if (appContext == null)
        {
            appContext = context.getApplicationContext();
        }

        return instance;
    }

    /**
     * Returns the visibleChats entry whose position equals threadId, or null. If visibleChats has
     * not been built yet, it is filled straight from the store, so SMS threads are not searched
     * until loadChatList rebuilds it. A threadId of -1 returns null without touching the store.
     */
    private ContactItem findByThreadId(int threadId)
    {
        ContactItem chat;
        if (-1 == threadId)
            return null;
        if (store == null)
            store = new ChatDbHelperManager(appContext);
        if (visibleChats == null)
        {
            visibleChats = store.getAllChats();
        }

        synchronized(visibleChats)
        {
            for(Iterator iterator = visibleChats.iterator(); iterator.hasNext();)
            {
                chat = (ContactItem)iterator.next();
                if(threadId == chat.position)
                    return chat;
            }
        }

        return null;
    }

    /**
     * Looks up the stored chat named by the first argument and asks SmsFacade for the thread id of
     * the second. A found chat gets that thread id written into its position, so later thread
     * lookups find it. Otherwise the result is the chat whose position equals the thread id, or
     * null when the id is -1 or unmatched.
     */
    private ContactItem resolveConversation(String solnoraId, String phone)
    {
        int threadId;
        ContactItem chat = getChatByAddress(solnoraId);
        String numbers[] = {
            phone
        };
        // getInstance runs before the static query so that SmsFacade is set up with the
        // application context.
        SmsFacade.getInstance(appContext);
        threadId = SmsFacade.getStatusForNumbers(numbers);
        if(chat != null)
            chat.position = threadId;
        else
            chat = findByThreadId(threadId);
        return chat;
    }

    /**
     * Rebuilds visibleChats: first every cached stored chat, then each SMS thread, handled by its
     * sortOrder. Requires chats and chatsByMembersMd5 to be non-null, which loadChatList ensures
     * before calling it.
     */
    private void reloadChats()
    {
        LocalContactCache contactManager = LocalContactCache.getInstance(appContext);
        visibleChats = null;
        // A fresh list is assigned rather than the old one cleared, so a caller still iterating
        // the previous list does not see it change.
        visibleChats = new ArrayList();

        synchronized(chats)
        {
            for(Iterator iterator = chats.iterator(); iterator.hasNext();)
            {
                ContactItem chatItem = (ContactItem)iterator.next();
                synchronized(visibleChats)
                {
                    visibleChats.add(chatItem);
                }
            }
        }

        // When no SMS threads are cached, visibleChats holds only the stored chats.
        if(smsConversations != null)
            synchronized(smsConversations)
            {
                for(Iterator iterator1 = smsConversations.iterator(); iterator1.hasNext();)
                {
                    ContactItem smsItem = (ContactItem)iterator1.next();
                    // sortOrder 1 is a single-peer conversation, and groups[0] holds the peer's
                    // solnora id. The display name falls back to that id when no contact is found.
                    if(1 == smsItem.sortOrder)
                    {
                        String solnoraId = (String)smsItem.groups.get(0);
                        // The nickname comes from the contact cache; without a contact, pinyin
                        // falls back to the raw id.
                        ContactRecord remoteContact = contactManager.findContactOrRemote(solnoraId);
                        String phoneNum = ContactInfoManager.getInstance(appContext).getPhoneBySolnoraId(solnoraId);
                        if(remoteContact == null)
                            smsItem.pinyin = solnoraId;
                        else
                            smsItem.pinyin = remoteContact.nickname;
                        // A peer with no known phone cannot match a stored chat, so its thread is
                        // listed on its own.
                        if(phoneNum == null || phoneNum.length() <= 0)
                            synchronized(visibleChats)
                            {
                                visibleChats.add(smsItem);
                            }
                        else
                        {
                            // Example: the peer's phone is P, and a stored sortOrder 1 chat named
                            // P exists; that stored chat is then replaced in visibleChats by a
                            // merged copy.
                            ContactItem existed = (ContactItem)chatsByMembersMd5.get(phoneNum);
                            if(existed == null)
                                synchronized(visibleChats)
                                {
                                    visibleChats.add(smsItem);
                                }
                            else
                            {
                                // merge the sms conversation into a copy of the stored chat
                                ContactItem newChat = null;
                                try
                                {
                                    // Cloning leaves the stored chat in chats untouched; only
                                    // visibleChats holds the merged result.
                                    newChat = (ContactItem)existed.clone();
                                }
                                catch (CloneNotSupportedException e)
                                {
                                    e.printStackTrace();
                                }
                                // The copy takes the thread's position and groups, so thread-id
                                // lookups and member matching see the SMS side.
                                newChat.position = smsItem.position;
                                newChat.groups = smsItem.groups;
                                // Both signatures are parsed as decimal longs, and the larger one
                                // wins. Example: stored "100" and SMS "250", so the SMS avatarUrl,
                                // signature, status, flags, weight, level and mark replace the
                                // stored ones. A non-numeric signature makes parseLong throw
                                // NumberFormatException.
                                if(Long.parseLong(smsItem.signature) > Long.parseLong(newChat.signature))
                                {
                                    newChat.avatarUrl = smsItem.avatarUrl;
                                    newChat.signature = smsItem.signature;
                                    newChat.status = smsItem.status;
                                    newChat.flags = smsItem.flags;
                                    newChat.weight = smsItem.weight;
                                    newChat.level = smsItem.level;
                                    newChat.mark = smsItem.mark;
                                }
                                // Counts add up: stored unread 2 plus SMS hidden 3 gives unread 5
                                // on the merged copy.
                                newChat.unread += smsItem.hidden;
                                synchronized(visibleChats)
                                {
                                    // The stored instance was added to visibleChats by the first
                                    // loop, so removing it by identity finds it.
                                    visibleChats.remove(existed);
                                    visibleChats.add(newChat);
                                }
                            }
                        }
                    } else
                    if(4 == smsItem.sortOrder)
                        synchronized(visibleChats)
                        {
                            // sortOrder 4 threads are added unchanged, with no display name set
                            // here.
                            visibleChats.add(smsItem);
                        }
                    else
                    {
                        // Any other sortOrder is treated as multi-member: pinyin becomes the
                        // members' nicknames joined by commas, each falling back to its raw id.
                        // Example: groups ["a", "b"] with only "a" known as "Ann" gives "Ann,b".
                        StringBuffer pinyinstr = new StringBuffer();
                        int i = 0;
                        for(int size = smsItem.groups.size(); i < size; i++)
                        {
                            if(i > 0)
                                pinyinstr.append(",");
                            ContactRecord remoteContact = contactManager.findContactOrRemote((String)smsItem.groups.get(i));
                            if(remoteContact != null && remoteContact.nickname != null && remoteContact.nickname.length() > 0)
                                pinyinstr.append(remoteContact.nickname);
                            else
                                pinyinstr.append((String)smsItem.groups.get(i));
                        }

                        smsItem.pinyin = pinyinstr.toString();
                        synchronized(visibleChats)
                        {
                            visibleChats.add(smsItem);
                        }
                    }
                }

            }
    }

    /**
     * Queries the store directly and bypasses the caches; a null membersMd5 is logged and yields
     * null.
     */
    public ContactItem getBroadcastChatByMd5(String membersMd5)
    {

        if(membersMd5 == null)
        {
            Logger.info(tag, "the param membersMd5 is null when call getBroadcastChatByMembersMd5(String membersMd5).");
        } else
        {
            if(store == null)
                store = new ChatDbHelperManager(appContext);
            return store.findBroadcastChat(membersMd5);
        }

        return null;
    }

    /**
     * Compares groups with Arrays.asList(members) through List.equals, so order matters: groups
     * [a, b] matches {"a", "b"} but not {"b", "a"}. Returns null until visibleChats has been
     * built.
     */
    public ContactItem findChatByMembers(String members[])
    {
        if(visibleChats != null)
        {
            ContactItem contact = null;
            synchronized(visibleChats)
            {
                Iterator iterator;
                for(iterator = visibleChats.iterator(); iterator.hasNext();)
                {
                    contact = (ContactItem)iterator.next();
                    if(contact.groups != null && contact.groups.equals(Arrays.asList(members)))
                        return contact;
                }

            }
        }

        return null;
    }

    /**
     * Only marks the SMS cache; the threads are fetched again on the next loadChatList.
     */
    public void invalidateSmsCache()
    {
        smsListStale = true;
    }


    /**
     * Acts only on sortOrder 2 chats and on other chats whose count is 0; any other chat is
     * ignored. The cached chat with the same name is replaced by chat at the same index and then
     * upserted. A chat with no cached match is neither cached nor stored.
     */
    public void updateChat(ContactItem chat)
    {

        ContactItem tempChat;
        int index;
        if(chat == null)
        {
            return;
        }

        if(store == null)
        {
            store = new ChatDbHelperManager(appContext);
        }

        if(chats == null)
        {
            chats = store.getAllChats();
        }

        if(chat.sortOrder == 2)
        {
            tempChat = getChatByAddress(chat.name);
            index = -1;
            synchronized(chats)
            {
                index = chats.indexOf(tempChat);
                if(index >= 0)
                {
                    chats.set(index, chat);
                }
            }

            if(index < 0)
            {
                return;
            }
            store.upsertChat(chat);
        } else if(chat.count == 0)
        {
            String solnoraId;
            ContactRecord contact;
            solnoraId = chat.name;
            LocalContactCache contactManager = LocalContactCache.getInstance(appContext);
            // The nickname comes from the first group member through findContactOrRemote when that
            // member is non-empty, otherwise from the name through findContactBySolnoraId. pinyin
            // keeps its old value when no nickname is found.
            if(chat.groups != null && chat.groups.get(0) != null && ((String) chat.groups.get(0)).length() > 0)
            {
                contact = contactManager.findContactOrRemote((String)chat.groups.get(0));
            } else
            if(solnoraId != null && solnoraId.length() > 0)
            {
                contact = contactManager.findContactBySolnoraId(solnoraId);
            } else
            {
                contact = null;
            }
            if(contact != null && contact.nickname != null && contact.nickname.length() > 0)
            {
                chat.pinyin = contact.nickname;
            }
            index = -1;
            // When no cached chat has this name, index stays below zero and the method returns
            // without storing.
            tempChat = getChatByAddress(solnoraId);

            synchronized(chats)
            {
                index = chats.indexOf(tempChat);
                if(index >= 0)
                {
                    chats.set(index, chat);
                }
            }

            if(index < 0)
            {
                return;
            }

            store.upsertChat(chat);

        }

    }

    /**
     * Type 0 means number is a phone and type 1 means a solnora id. Any other type leaves both
     * null, so no stored chat is found by name.
     */
    public boolean hasConversation(String number, int type)
    {
        boolean isExist;
        ContactItem existed;
        String solnoraId = null;
        String phone = null;
        ContactInfoManager infoManager = ContactInfoManager.getInstance(appContext);
        switch(type)
        {
        default:
            break;

        case 0:
            phone = number;
            solnoraId = infoManager.getSolnoraIdByPhone(phone);
            break;

        case 1:
            solnoraId = number;
            phone = infoManager.getPhoneBySolnoraId(solnoraId);
            break;
        }

        // The phone goes in as the first argument, so the stored chat is looked up by a name equal
        // to the phone, the way getOrCreateChat names new chats. The solnora id goes to SmsFacade.
        existed = resolveConversation(phone, solnoraId);
        isExist = null != existed;
        return isExist;
    }

    /**
     * Linear search of chats for an exact name match, loading chats from the store on first use;
     * null input returns null.
     */
    public ContactItem getChatByAddress(String solnoraId)
    {
        ContactItem contact = null;
        if(solnoraId != null)
        {
            if(store == null)
            {
                store = new ChatDbHelperManager(appContext);
            }

            if(chats == null)
            {
                chats = store.getAllChats();
            }

            synchronized(chats)
            {
                Iterator iterator;
                for(iterator = chats.iterator(); iterator.hasNext();)
                {
                    contact = (ContactItem)iterator.next();
                    if(solnoraId.equals(contact.name))
                    {
                        return contact;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A newly built chat is neither cached nor stored. Callers must pass it to addChat to keep it.
     * The name holds the phone and groups holds the single solnora id.
     */
    public ContactItem getOrCreateChat(String number, int type)
    {
        ContactItem newChat;
        String solnoraId = null;
        String phone = null;
        ContactInfoManager infoManager = ContactInfoManager.getInstance(appContext);
        switch(type)
        {
        case 0:
            phone = number;
            solnoraId = infoManager.getSolnoraIdByPhone(phone);
            break;

        case 1:
            solnoraId = number;
            phone = infoManager.getPhoneBySolnoraId(solnoraId);
            break;
        }

        // An existing chat, found by name or by thread id, is returned as is; otherwise a new
        // sortOrder 1 chat is built. An unknown type leaves the name null and groups holding one
        // null.
        newChat = resolveConversation(phone, solnoraId);
        if(newChat == null)
        {
            newChat = new ContactItem();
            newChat.sortOrder = 1;
            newChat.name = phone;
            newChat.groups = new ArrayList();
            newChat.groups.add(solnoraId);
        }
        return newChat;
    }

    /**
     * Shares the instance monitor with loadChatList, so only one caller builds the lists at a
     * time.
     */
    public synchronized void ensureChatsLoaded()
    {
        if(visibleChats == null)
        {
            loadChatList();
        }
    }


    /**
     * Appends chat to the cached chats and inserts it into the store only when its name is set,
     * then calls sendEmpty(5, 8801), plus 20 and 23 for sortOrder 0. chats must already be loaded,
     * since locking on a null list throws NullPointerException. visibleChats changes only on the
     * next loadChatList.
     */
    public void addChat(ContactItem chat)
    {
        if(chat != null)
        {

            if(store== null)
            {
                store = new ChatDbHelperManager(appContext);
            }

            synchronized(chats)
            {
                chats.add(chat);
            }

            if(chat.name != null)
            {
                store.insertChat(chat);
            }

            HandlerRegistry.sendEmpty(5, 8801);
            if(chat.sortOrder == 0)
            {
                HandlerRegistry.sendEmpty(20, 8801);
                HandlerRegistry.sendEmpty(23, 8801);
            }
        }
    }

    /**
     * The name lookup runs first; the thread-id lookup is only a fallback and only for threadId >
     * 0, so threadId 0 with no name match returns null.
     */
    public ContactItem findChat(String solnoraId, int threadId)
    {
        ContactItem chat = null;
        if(solnoraId != null)
        {
            chat = getChatByAddress(solnoraId);
        }
        return chat == null && threadId > 0 ? findByThreadId(threadId) : chat;
    }

    /**
     * Returns the visible chats except sortOrder 0 and publishes their unread total. The order
     * matters: fetch SMS threads, load stored chats, rebuild the name index, merge, then build the
     * result.
     */
    public synchronized ArrayList loadChatList()
    {
        // Fetches the threads again when none are cached or invalidateSmsCache has been called.
        if(smsConversations == null || smsListStale)
        {
            smsConversations = null;
            SmsFacade.getInstance(appContext);
            smsConversations = SmsFacade.getAllThreads();
        }
        if(chats == null)
        {
            if(store == null)
            {
                store = new ChatDbHelperManager(appContext);
            }
            chats = store.getAllChats();
            // A null store result becomes an empty list, so the locking and iteration below work.
            if(chats == null)
            {
                chats = new ArrayList();
            }
        }
        // Rebuilt on every load, so it reflects the current contents of chats.
        if(chatsByMembersMd5 == null)
            chatsByMembersMd5 = new HashMap();
        else
            chatsByMembersMd5.clear();
        synchronized(chats)
        {
            int i = 0;
            for(int size = chats.size(); i < size; i++)
            {
                ContactItem one = (ContactItem)chats.get(i);

                if(one.sortOrder == 1)
                {
                    chatsByMembersMd5.put(one.name, one);
                }
            }

        }
        // Must follow the index rebuild, since reloadChats reads both chats and chatsByMembersMd5.
        reloadChats();
        // Message 141 is dispatched to HandlerRegistry 2 after visibleChats is rebuilt and before
        // the result list is built.
        Message message = new Message();
        message.what = 141;
        HandlerRegistry.dispatch(2, message);
        LocalContactCache contactManager = LocalContactCache.getInstance(appContext);
        ArrayList chatlist = new ArrayList();
        int unread = 0;
        synchronized(visibleChats)
        {
            // the found contact is reset for each item
            ContactRecord remoteContact = null;
            for(Iterator iterator = visibleChats.iterator(); iterator.hasNext();)
            {
                ContactItem contact = (ContactItem)iterator.next();
                remoteContact = null;
                  // sortOrder 0 chats stay in visibleChats but are left out of the result and the
                  // unread total. Example: items with sortOrder 0 (unread 4), 1 (unread 2) and 2
                  // (unread 3) give a list of two and a total of 5.
                  if(contact.sortOrder != 0)
                  {
                      String solnoraID = contact.name;
                      unread += contact.unread;
                      // For sortOrder 1 chats the display name is looked up again, by first member
                      // or else by name; without a match pinyin keeps the value reloadChats set.
                      if(1 == contact.sortOrder)
                      {
                          if(contact.groups != null && contact.groups.get(0) != null && ((String) contact.groups.get(0)).length() > 0)
                              remoteContact = contactManager.findContactOrRemote((String)contact.groups.get(0));
                          else
                              if(solnoraID != null && solnoraID.length() > 0)
                                  remoteContact = contactManager.findContactBySolnoraId(solnoraID);
                          if(remoteContact != null)
                              contact.pinyin = remoteContact.nickname;
                      }
                      chatlist.add(contact);
                    }
            }
        }
        // The total is stored in GlobalState before sendEmpty(slot14, 1111) goes out.
        GlobalState.unreadChatCount = unread;
        HandlerRegistry.sendEmpty(HandlerRegistry.slot14, 1111);
        return chatlist;
    }


    /**
     * Writes the chat (found in the cache, so already changed there) to the store.
     */
    public void updateContactItem(ContactItem chat)
    {
        if(chat == null)
        {
            return;
        }
        if(store == null)
        {
            store = new ChatDbHelperManager(appContext);
        }
        store.upsertChat(chat);
    }

    /**
     * Copies avatarUrl, signature and name from chat onto the first cached chat with sortOrder 3,
     * stores a summary through updateBroadcastChatSummary and sends (5, 8804). If no sortOrder 3
     * chat is cached, nothing changes and nothing is sent.
     */
    public void updateSpecialChat(ContactItem chat)
    {
        if(chat != null)
        {
            if(chats == null)
            {
                if(store == null)
                {
                    store = new ChatDbHelperManager(appContext);
                }

                chats = store.getAllChats();
                if(chats == null)
                    chats = new ArrayList();
            }
            synchronized(chats)
            {
                for(Iterator iterator = chats.iterator(); iterator.hasNext();)
                {
                    ContactItem contact = (ContactItem)iterator.next();
                    if(contact.sortOrder != 3)
                    {
                        continue;
                    }
                    contact.avatarUrl = chat.avatarUrl;
                    contact.signature = chat.signature;
                    contact.name = chat.name;
                    if(store == null)
                    {
                        store = new ChatDbHelperManager(appContext);
                    }
                    store.updateBroadcastChatSummary(chat);
                    HandlerRegistry.sendEmpty(5, 8804);
                    break;
                }

            }
        }
    }

    /**
     * Returns the first cached chat with sortOrder 3, loading chats if needed, or null if there is
     * none.
     */
    public ContactItem getDraftChat()
    {
        ContactItem chat = null;
        if(chats == null)
        {
            if(store == null)
            {
                store = new ChatDbHelperManager(appContext);
            }

            chats = store.getAllChats();
            if(chats == null)
                chats = new ArrayList();
        }
        synchronized(chats)
        {
            for(Iterator iterator = chats.iterator(); iterator.hasNext();)
            {
                chat = (ContactItem)iterator.next();
                if(chat.sortOrder == 3)
                    return chat;
            }

        }
        return null;
    }


    /**
     * Holding the static lock serializes removals. Each known sortOrder removes chat from
     * visibleChats and chats before deleting its stored data. Both lists must be loaded, since
     * locking on a null list throws NullPointerException.
     */
    public void removeChat(ContactItem chat)
    {
        synchronized(lock)
        {
            if(chat == null)
            {
                return;
            }
            if(store == null)
            {
                store = new ChatDbHelperManager(appContext);
            }
            switch(chat.sortOrder)
            {
            case 0:
                synchronized(visibleChats)
                {
                    visibleChats.remove(chat);
                }
                synchronized(chats)
                {
                    // chats.remove compares with equals; if it finds nothing, the first cached
                    // chat with the same name is removed instead. A chat with a null name leaves
                    // chats unchanged.
                    if(chat.name != null && !chats.remove(chat))
                    {
                        // not the same instance: drop the first cached chat with the same name
                        for(Iterator iterator = chats.iterator(); iterator.hasNext();)
                        {
                            ContactItem cached = (ContactItem)iterator.next();
                            if(cached != null && cached.name != null && cached.name.equals(chat.name))
                            {
                                iterator.remove();
                                break;
                            }
                        }
                    }
                }
                store.deleteChatAndGroupMessages(chat);
                break;

            case 1:
            case 4:
                synchronized(visibleChats)
                {
                    visibleChats.remove(chat);
                }
                synchronized(chats)
                {
                    if(chat.name != null && !chats.remove(chat))
                    {
                        for(Iterator iterator = chats.iterator(); iterator.hasNext();)
                        {
                            ContactItem cached = (ContactItem)iterator.next();
                            if(cached != null && cached.name != null && cached.name.equals(chat.name))
                            {
                                iterator.remove();
                                break;
                            }
                        }
                    }
                }
                // sortOrder 1 and 4 delete the stored chat and its messages by name, then use
                // position as the thread id for SmsFacade.markRead and MmsHelper.deleteThread.
                store.deleteChatAndMessagesBySolnoraId(chat.name);
                SmsFacade.getInstance(appContext);
                SmsFacade.markRead(chat.position);
                MmsHelper.init(appContext);
                MmsHelper.deleteThread(chat.position);
                break;

            case 2:
                synchronized(visibleChats)
                {
                    visibleChats.remove(chat);
                }
                synchronized(chats)
                {
                    if(chat.name != null && !chats.remove(chat))
                    {
                        for(Iterator iterator = chats.iterator(); iterator.hasNext();)
                        {
                            ContactItem cached = (ContactItem)iterator.next();
                            if(cached != null && cached.name != null && cached.name.equals(chat.name))
                            {
                                iterator.remove();
                                break;
                            }
                        }
                    }
                }
                // sortOrder 2 handles the thread at position the same way, then deletes the
                // broadcast chat by name.
                SmsFacade.getInstance(appContext);
                SmsFacade.markRead(chat.position);
                MmsHelper.init(appContext);
                MmsHelper.deleteThread(chat.position);
                store.deleteBroadcastChat(chat.name);
                break;

            case 3:
                synchronized(visibleChats)
                {
                    visibleChats.remove(chat);
                }
                synchronized(chats)
                {
                    if(chat.name != null && !chats.remove(chat))
                    {
                        for(Iterator iterator = chats.iterator(); iterator.hasNext();)
                        {
                            ContactItem cached = (ContactItem)iterator.next();
                            if(cached != null && cached.name != null && cached.name.equals(chat.name))
                            {
                                iterator.remove();
                                break;
                            }
                        }
                    }
                }
                // Deletes every stored broadcast chat, while the cache loses only this one.
                store.deleteAllBroadcastChats();
                break;

            default:
                break;
            }
            // Sent after the switch, so listeners are notified even for an unknown sortOrder that
            // removed nothing.
            HandlerRegistry.sendEmpty(5, 8801);
            if(chat.sortOrder == 0)
            {
                HandlerRegistry.sendEmpty(20, 8801);
                HandlerRegistry.sendEmpty(23, 8801);
            }
        }
    }

    /**
     * Sets flags on the cached chat with this name and passes it to updateChat, which stores it
     * only for sortOrder 2 or count 0. Notifications go out for any found chat.
     */
    public void setChatStatus(String solnoraId, int flags)
    {
        if(solnoraId != null)
        {
            ContactItem existed = getChatByAddress(solnoraId);
            if(existed != null)
            {
                existed.flags = flags;
                updateChat(existed);
                HandlerRegistry.sendEmpty(5, 8801);
                if(existed.sortOrder == 0)
                {
                    HandlerRegistry.sendEmpty(20, 8801);
                    HandlerRegistry.sendEmpty(23, 8801);
                }
            }
        }
    }

    /**
     * Returns whatever store.markChatsSendingFailed returns. Cached chats with flags 1 are then
     * set to flags 5.
     */
    public int getUnreadCount()
    {

        if(store == null)
        {
            store = new ChatDbHelperManager(appContext);
        }

        int unread = store.markChatsSendingFailed();
        if(chats != null && chats.size() > 0)
        {
            // ArrayList.clone is shallow, so iteration runs over a copy while the flag changes
            // reach the cached items themselves.
            ArrayList<ContactItem> tempList = (ArrayList<ContactItem>) chats.clone();
            for(Iterator iterator = tempList.iterator(); iterator.hasNext();)
            {
                ContactItem chat = (ContactItem)iterator.next();
                if(chat != null && 1 == chat.flags)
                {
                    chat.flags = 5;
                }
            }
        }
        return unread;
    }


    /**
     * Drops every cache. Lookups reload from the store on next use, but addChat and removeChat
     * need loadChatList to run first.
     */
    public void clearCache()
    {
        visibleChats = null;
        chats = null;
        smsConversations = null;
        chatsByMembersMd5 = null;
    }


    /**
     * Returns the sortOrder 0 chats found in a shallow copy of chats, so the items are shared with
     * the cache; the list is empty when chats is not loaded.
     */
    public ArrayList getNormalChats()
    {
        ArrayList nomalChats = new ArrayList();
        if(chats != null && chats.size() > 0)
        {
            for(Iterator iterator = ((ArrayList<ContactItem>) chats.clone()).iterator(); iterator.hasNext();)
            {
                ContactItem chat = (ContactItem)iterator.next();
                if(chat.sortOrder == 0)
                {
                    nomalChats.add(chat);
                }
            }
        }
        return nomalChats;
    }


    /**
     * Deletes only in the store; the cached lists are left as they are.
     */
    public void clearStore()
    {
        if(store == null)
        {
            store = new ChatDbHelperManager(appContext);
        }
        store.deleteChatsOfTypeZero();
    }
}
