/*
 * Keeps one process-wide, in-memory cache of the group chat sessions stored through
 * ChatDbHelperManager, and applies adds, updates and removes to both the cache and the database.
 * getInstance must run first, since it supplies the context that every method uses to create the
 * helper lazily. loadItems fills the cache on first use or after reset and hands out a copy, while
 * findItem searches the cache by session name. add, update and remove change the list while
 * holding its monitor, then update the database and send message 8801 to handler slots 20 and 23;
 * add and update can skip that message.
 */
package com.huawei.hotalk.logic.chat2;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.logic.broadcast.ChatDbHelperManager;
import com.huawei.hotalk.logic.model.SessionItem;

import java.util.ArrayList;
import java.util.Iterator;

public final class ConversationManager {
    /**
     * Application context from the first getInstance call. Every lazy ChatDbHelperManager creation
     * uses it, so getInstance must have run before the helper is first needed.
     */
    private static Context appContext;
    /**
     * Static monitor taken only by remove, so removes run one at a time but are not serialized
     * with add, update or loadItems.
     */
    private static Object lock;
    private static ConversationManager instance = null;
    private ChatDbHelperManager dbHelper = null;
    /**
     * Cached sessions as returned by getAllGroupChats. Null means not loaded yet, and changes to
     * the contents are made while holding the list's own monitor.
     */
    private ArrayList items = null;

    static {
        lock = new Object();
    }

    private ConversationManager() {
    }

    /**
     * Loads the cache only when it is null, and discards the copy that loadItems returns.
     */
    public final synchronized void ensureLoaded() {
        if (this.items == null) {
            loadItems();
        }
    }

    /**
     * Class-level synchronization keeps two first callers from creating two instances. A context
     * passed after the first call is ignored.
     */
    public static synchronized ConversationManager getInstance(Context context) {
        ConversationManager conversationManager;
        if (instance == null) {
            instance = new ConversationManager();
        }
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        conversationManager = instance;
        return conversationManager;
    }

    /**
     * Only drops the reference and leaves the database untouched. The next call that needs the
     * list reloads it through loadItems, which also recomputes the unread total.
     */
    public final void reset() {
        this.items = null;
    }

    /**
     * Returns the cached SessionItem object itself, not a clone, whose name exactly equals the
     * argument; if several match, the first one wins. A null or empty name, or no match, gives
     * null.
     */
    public final SessionItem findItem(String name) {
        if (!TextUtils.isEmpty(name)) {
            if (this.dbHelper == null) {
                this.dbHelper = new ChatDbHelperManager(appContext);
            }
            ArrayList list = this.items;
            if (list == null) {
                list = loadItems();
            }
            // Synchronizing on the cached list matches the lock used by add, remove and update;
            // a fresh copy from loadItems is not shared.
            synchronized (list) {
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    SessionItem item = (SessionItem) iterator.next();
                    if (name.equals(item.name)) {
                        return item;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Returns a new list, so callers can iterate it while others add or remove entries. Each call
     * also sets GlobalState.unreadGroupCount to the sum of score. For example, scores 2, 0 and 3 give
     * 5.
     */
    public final synchronized ArrayList loadItems() {
        ArrayList result;
        synchronized (this) {
            if (this.items == null) {
                if (this.dbHelper == null) {
                    this.dbHelper = new ChatDbHelperManager(appContext);
                }
                // The database is read only when the cache is null, on the first call or after
                // reset; later calls copy the existing list.
                this.items = this.dbHelper.getAllGroupChats();
            }
            result = new ArrayList();
            int unreadCount = 0;
            // Holding the list's monitor keeps add, update and remove from changing the list while
            // it is summed and copied.
            synchronized (this.items) {
                Iterator iterator = this.items.iterator();
                while (iterator.hasNext()) {
                    SessionItem msg = (SessionItem) iterator.next();
                    unreadCount += msg.score;
                    result.add(msg);
                }
                GlobalState.unreadGroupCount = unreadCount;
                // Message 1112 goes out on every call, even when nothing was reloaded.
                HandlerRegistry.sendEmpty(HandlerRegistry.slot14, 1112);
            }
        }
        return result;
    }

    /**
     * Removes the session from the cache, deletes its row and its messages in the database, then
     * sends the refresh messages. Unlike add and update, it has no flag to suppress them.
     */
    public final void remove(SessionItem item) {
        synchronized (lock) {
            if (item != null) {
                if (this.dbHelper == null) {
                    this.dbHelper = new ChatDbHelperManager(appContext);
                }
                if (this.items == null) {
                    loadItems();
                }
                boolean removed;
                synchronized (this.items) {
                    removed = this.items.remove(item);
                }
                synchronized (this.items) {
                    boolean result = true;
                    // A null name counts as done, so the fallback below runs only for a named item
                    // that identity removal missed. SessionItem keeps Object.equals, so a fresh
                    // object named "g1" is not removed by remove(item); the loop then removes the
                    // cached entry named "g1".
                    if (item.name != null) {
                        result = removed;
                    }
                    // Fall back to removing the first entry with the same name
                    if (!result) {
                        Iterator iterator = this.items.iterator();
                        while (true) {
                            if (!iterator.hasNext()) {
                                break;
                            }
                            SessionItem temp = (SessionItem) iterator.next();
                            if (temp != null && temp.name != null && temp.name.equals(item.name)) {
                                iterator.remove();
                                break;
                            }
                        }
                    }
                }
                // These database deletes run whether or not a cached entry was found.
                this.dbHelper.deleteGroupChat(item);
                this.dbHelper.deleteGroupMessagesOfGroup(item.name);
                HandlerRegistry.sendEmpty(20, 8801);
                HandlerRegistry.sendEmpty(23, 8801);
            }
        }
    }

    public final void add(SessionItem item) {
        add(item, true);
    }

    /**
     * Same as add(item): caches the item, stores it and sends the refresh messages.
     */
    public final void insert(SessionItem item) {
        add(item, true);
    }

    /**
     * Appends without checking for an entry with the same name. Adding a cached name twice leaves
     * two entries, and findItem returns the earlier one.
     */
    public final void add(SessionItem item, boolean send) {
        if (item != null) {
            if (this.dbHelper == null) {
                this.dbHelper = new ChatDbHelperManager(appContext);
            }
            if (this.items == null) {
                loadItems();
            }
            synchronized (this.items) {
                this.items.add(item);
            }
            // A nameless item is cached but not written to the database.
            if (!TextUtils.isEmpty(item.name)) {
                this.dbHelper.insertGroupChat(item);
            }
            if (send) {
                HandlerRegistry.sendEmpty(20, 8801);
                HandlerRegistry.sendEmpty(23, 8801);
            }
        }
    }

    public final void update(SessionItem item) {
        update(item, true);
    }

    /**
     * Replaces the cached entry that has the same name as item with item itself, then writes it
     * with upsertGroupChat. If no entry has that name, neither the cache nor the database changes,
     * but the refresh messages still go out when send is true.
     */
    public final void update(SessionItem item, boolean send) {
        if (item != null) {
            if (this.dbHelper == null) {
                this.dbHelper = new ChatDbHelperManager(appContext);
            }
            if (this.items == null) {
                loadItems();
            }
            SessionItem oldItem = findItem(item.name);
            int pos = -1;
            // The position is looked up again under the list lock because the list may have
            // changed between findItem and this block.
            synchronized (this.items) {
                pos = this.items.indexOf(oldItem);
                if (pos >= 0) {
                    this.items.set(pos, item);
                }
            }
            if (pos >= 0) {
                this.dbHelper.upsertGroupChat(item);
            }
            if (send) {
                HandlerRegistry.sendEmpty(20, 8801);
                HandlerRegistry.sendEmpty(23, 8801);
            }
        }
    }
}
