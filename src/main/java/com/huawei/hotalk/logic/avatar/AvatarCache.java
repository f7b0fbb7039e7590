/*
 * Keeps an in-memory map of rounded contact avatars and the source each came from, keyed by
 * contact id, alias name or normalized phone number. getAvatar first looks in the map. On a miss
 * it loads the head image or contact photo on the caller's thread and stores the result. If
 * nothing usable comes back, it posts the contact to AvatarHandler on a background HandlerThread,
 * which loads again and calls store. store notifies registered AvatarListeners when a bitmap
 * arrives. cacheAvatar and removeStaleEntries refresh existing entries from profile data or the
 * local contact list.
 */
package com.huawei.hotalk.logic.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.HandlerThread;
import android.util.Pair;

import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.logic.pinyin.ContactDao;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

public final class AvatarCache {
    
    /**
     * Static and overwritten with the application context on every getInstance call; the static
     * key helpers and AvatarHandler read it, so getInstance must run before them.
     */
    static Context context = null;
    
    private static AvatarCache instance = null;
    
    // key -> Pair(bitmap, source); source 0 = none found, 1 = head image, 2 = contact photo
    private static HashMap cache;
    
    private HandlerThread thread = null;
    
    private AvatarHandler handler = null;
    
    private AvatarCache() {
        cache = new HashMap();
        listeners = new ArrayList();
        thread = new HandlerThread("getAvatarHandlerThread");
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive; the handler would then have no looper.
        thread.start();
        handler = new AvatarHandler(this, thread.getLooper());
    }

    /**
     * Returns the single instance and, on each call, replaces the shared context with the given
     * context's application context.
     */
    public static AvatarCache getInstance(Context context) {
        if (null == instance) {
            instance = new AvatarCache();
        }
        AvatarCache.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Builds an id key with a "*" prefix, e.g. id 42 gives "*42"; ids of zero or below give null
     * so callers fall back to name or phone keys.
     */
    private static String keyForId(int id) {
        if (id > 0) {
            return "*" + id;
        } else {
            return null;
        }
    }

    /**
     * Builds a name key with a "#" prefix, e.g. "alice" gives "#alice", so name keys cannot
     * collide with id keys or the unprefixed phone keys.
     */
    private static String keyForName(String name) {
        if (name != null) {
            return "#" + name;
        } else {
            return null;
        }
    }

    /**
     * Puts a Pair(bitmap, mode) under key after rounding the bitmap's corners, then tells
     * listeners. Callers are the background handler, cacheAvatar and getAvatar's mode 3 marking.
     */
    final synchronized void store(String key, Bitmap bitmap, int mode) {
        if (key != null) {
            // Mode 0 means no image was found, so any bitmap passed in is dropped and a null is
            // cached for that key.
            if (mode == 0) {
                bitmap = null;
            }
            synchronized (cache) {
                if (bitmap != null) {
                    bitmap = CommonUtil.roundCorners(bitmap);
                }
                cache.put(key, Pair.create(bitmap, mode));
            }
        }
        // Listeners hear only of a real bitmap and not of mode 3; since mode 0 forces a null
        // bitmap, it never notifies either.
        if(bitmap != null && 3 != mode && listeners != null) {
            synchronized (listeners) {
                for(AvatarListener l : (ArrayList<AvatarListener>) listeners) {
                    if(l != null) {
                        l.onAvatarChanged();
                    }
                }
            }
        }
    }

    /**
     * Resolves a profile to an existing cache key. It finds the local contact by jabber id, or by
     * phone if that fails, then tries the id key, the "#"+jabberId key and the normalized phone in
     * that order. It returns the first key already present, or null if none is present.
     */
    private static String findCachedKey(ProfileInfo profile) {
        ContactRecord r;
        String key;

        r = LocalContactCache.getInstance(context).findContactBySolnoraId(profile.jabberId);

        if (r == null) {
            r = LocalContactCache.getInstance(context).findContactByNumber(profile.phone);
        }

        boolean have = false;
        synchronized (cache) {
            key = null;
            if (r != null) {
                key = keyForId(r.hash);
                if (key != null) {
                    have = cache.containsKey(key);
                }
            }
            // The id key is skipped when there is no contact, no positive hash or no entry under
            // it.
            if (r == null || key == null || !have) {
                key = keyForName(profile.jabberId);
                if (key != null) {
                    have = cache.containsKey(key);
                }
                if (!have) {
                    key = StringUtil.normalize(profile.phone);
                    if (key != null) {
                        have = cache.containsKey(key);
                    }
                }
            }
            if (!have) {
                key = null;
            }
        }
        return key;
    }

    /**
     * Empties the shared map; later getAvatar calls reload every avatar.
     */
    public static void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }

    /**
     * Finds a cached pair for a contact by trying the id key first, then "#" plus each non-empty
     * alias value, then each non-empty alias key normalized. It returns the first hit, or null
     * when nothing matches or r is null.
     */
    private static Pair findCached(ContactRecord r) {
        Pair cpc = null;
        String key = null;
        if (r == null) {
            return null;
        }
        if (r.hash > 0) {
            key = keyForId(r.hash);
            synchronized (cache) {
                cpc = (Pair) cache.get(key);
            }
        }
        if (cpc == null) {
            String[] values = null;
            if (r.aliases != null && r.aliases.values() != null) {
                values = (String[]) r.aliases.values().toArray(new String[0]);
            }
            String val;
            if (values != null) {
                for (String value : values) {
                    val = value;
                    if (val != null && val.length() > 0) {
                        key = keyForName(val);
                        synchronized (cache) {
                            cpc = (Pair) cache.get(key);
                        }
                        if (cpc != null) {
                            break;
                        }
                    }
                }
            }
        }
        if (cpc == null) {
            String[] values = null;
            if (r.aliases != null && r.aliases.keySet() != null) {
                values = (String[]) r.aliases.keySet().toArray(new String[0]);
            }
            String val;
            if (values != null) {
                for (String value : values) {
                    val = value;
                    if (val != null && val.length() > 0) {
                        val = StringUtil.normalize(val);
                        synchronized (cache) {
                            cpc = (Pair) cache.get(val);
                        }
                        if (cpc != null) {
                            return cpc;
                        }
                    }
                }
            }
        }
        return cpc;
    }

    /**
     * Chooses the key a contact's avatar is stored under, with the same priority as findCached: id
     * key, else the first non-empty alias value as a name key, else the first alias key that
     * normalizes to non-null.
     */
    static String cacheKey(ContactRecord r) {
        String key = null;
        if (r != null) {
            key = keyForId(r.hash);
            if (key == null && (key = keyFromValues(r)) == null) {
                key = keyFromKeys(r);
            }
        }
        return key;
    }

    /**
     * Only the first non-empty alias value is used, even if other values would give different
     * keys.
     */
    private static String keyFromValues(ContactRecord r) {
        String key = null;
        if (r != null) {
            String[] values = null;
            if (r.aliases != null && r.aliases.values() != null) {
                values = (String[]) r.aliases.values().toArray(new String[0]);
            }
            if (values != null) {
                for (String value : values) {
                    String val = value;
                    if (val != null && val.length() > 0) {
                        key = keyForName(val);
                        break;
                    }
                }
            }
        }
        return key;
    }

    /**
     * Alias keys whose normalized form is null are skipped, and the next one is tried.
     */
    private static String keyFromKeys(ContactRecord r) {
        String key = null;
        if (r != null) {
            String[] values = null;
            if (r.aliases != null && r.aliases.keySet() != null) {
                values = (String[]) r.aliases.keySet().toArray(new String[0]);
            }
            if (values != null) {
                for (String value : values) {
                    String val = value;
                    if (val != null && val.length() > 0) {
                        val = StringUtil.normalize(val);
                        if(val != null) {
                            key = val;
                            break;
                        }
                    }
                }
            }
        }
        return key;
    }

    /**
     * Like cacheKey, but each candidate key is kept only if the map already holds it, and null is
     * returned when none does. r must be non-null.
     */
    private static String lookupCachedKey(ContactRecord r) {
        String key;
        boolean have = false;
        synchronized (cache) {
            key = keyForId(r.hash);
            if (key != null) {
                have = cache.containsKey(key);
            }
            if (key == null || !have) {
                key = keyFromValues(r);
                if (key != null) {
                    have = cache.containsKey(key);
                }
                if (!have) {
                    key = keyFromKeys(r);
                    if (key != null) {
                        have = cache.containsKey(key);
                    }
                }
            }
            if (!have) {
                key = null;
            }
        }
        return key;
    }

    /**
     * True when any non-empty alias key is known to the local contact cache. getInstance is called
     * first so that cache exists before the static hasContact check.
     */
    private static boolean hasLocalAvatar(ContactRecord r) {
        String[] values = null;
        if (r.aliases != null && r.aliases.keySet() != null) {
            values = (String[]) r.aliases.keySet().toArray(new String[0]);
        }
        boolean have = false;
        if (values != null) {
            for (String value : values) {
                String val = value;
                if (val != null && val.length() > 0) {
                    LocalContactCache.getInstance(context);
                    have = LocalContactCache.hasContact(val);
                    if (have) {
                        break;
                    }
                }
            }
        }
        return have;
    }

    /**
     * Returns the cached avatar for a contact, or null while no image is available yet.
     */
    public final Bitmap getAvatar(ContactRecord r) {
        Bitmap bitmap = null;
        
        if(r == null) {
            return null;
        }
        
        Pair cpc = findCached(r);
        Bitmap rounded = null;
        // On a miss the image is loaded synchronously: the head image first (mode 1), then, only
        // for a positive hash, the local contact photo (mode 2).
        if (cpc == null) {
            Bitmap bmp = null;
            int mode = 0;
            bmp = StringUtil.decodeBitmap(new ContactDao(context).findHeadImage(r));
            if (bmp != null) {
                mode = 1;
            } else {
                if (r.hash > 0) {
                    bmp = StringUtil.decodeBitmap(LocalContactCache.getInstance(context).loadPhoto(r));
                    if (bmp != null) {
                        mode = 2;
                    }
                }
            }
            // With no usable key the loaded bitmap is not cached and cpc stays null, so the
            // request falls through to the background handler.
            String key = cacheKey(r);
            if (key != null) {
                if (mode == 0) {
                    bmp = null;
                }
                synchronized (cache) {
                    if (bmp != null) {
                        rounded = CommonUtil.roundCorners(bmp);
                    }
                    cpc = Pair.create(rounded, mode);
                    cache.put(key, cpc);
                }
            }
        }
        // A hit is returned directly unless it is a mode 1 entry without a bitmap; mode 0 entries
        // yield null without queuing another load.
        if ((cpc != null) && ((((Integer) cpc.second).intValue() != 1) || (cpc.first != null))) {
            if (((Integer) cpc.second).intValue() != 0) {
                bitmap = (Bitmap) cpc.first;
            }
        } else {
            if ((cpc != null) && ((((Integer) cpc.second).intValue() != 1) || (cpc.first != null))) {
                // mark the entry as stale
                store(cacheKey(r), null, 3);
            }
            
            // Queues an asynchronous reload; when it finds an image, store notifies listeners so
            // callers can ask again.
            handler.sendMessage(handler.obtainMessage(AvatarHandler.MESSAGE_GET_AVATAR_FROM_EXTERNAL_STORAGE, r));
            bitmap = rounded;
        }
        return bitmap;
    }


    /**
     * Walks every local contact with a positive hash that already has a cache entry. It removes
     * the entry when its source is not the head image, or when no alias key matches a local
     * contact, then reloads it through getAvatar.
     */
    public final void removeStaleEntries() {
        ArrayList updates = new ArrayList();
        
        ArrayList<ContactRecord> contacts = LocalContactCache.getInstance(context).getContacts();

        for (ContactRecord r : contacts) {
            if (r.hash > 0) {
                String key = lookupCachedKey(r);
                if (key != null) {
                    boolean have = hasLocalAvatar(r);
                    boolean drop;
                    synchronized (cache) {
                        Pair cached = (Pair) cache.get(key);
                        drop = cached != null && (((Integer) cached.second).intValue() != 1 || !have);
                        if (drop) {
                            cache.remove(key);
                        }
                    }
                    if (drop) {
                        // getAvatar runs outside the cache lock because it takes that lock itself
                        // and may post to the handler.
                        getAvatar(r);
                    }
                }
            }
        }
    }
    
    /**
     * Listener list; addListener skips duplicates. The constructor creates it, and store iterates
     * it under the same lock.
     */
    private ArrayList listeners;

    public final void addListener(AvatarListener listener) {
        synchronized(listeners) {
            if(!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }
    
    /**
     * Refreshes an existing entry from profile data, using the profile's own avatar bytes or, if
     * absent, the stored head image. It does nothing when no cache key for the profile exists yet
     * or the bytes are empty or undecodable.
     */
    public final void cacheAvatar(ProfileInfo pInfo) {
        if(pInfo == null) 
            return;
        
        String key = findCachedKey(pInfo);
        if (key != null) {
            byte [] rawPhoto = pInfo.avatar;
            if (rawPhoto == null) {
                rawPhoto = new ContactDao(context).queryHeadImage(pInfo);
            }

            if (rawPhoto != null && rawPhoto.length > 0) {
                // decode the raw photo data and cache it
                Bitmap photo = StringUtil.decodeBitmap(rawPhoto);
                if (photo != null) {
                    store(key, photo, 1);
                }
            }
        }
    }
    
    /**
     * Removes one listener under the list lock; removing an absent listener leaves the list
     * unchanged.
     */
    public final void removeListener(AvatarListener listener) {
        synchronized(listeners) {
            try {
                listeners.remove(listener);
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }
    }

}
