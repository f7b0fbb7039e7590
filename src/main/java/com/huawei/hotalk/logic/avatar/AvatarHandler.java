/*
 * Runs avatar loads on the cache's background looper. For each queued contact it tries the stored
 * head image, then the local contact photo for contacts with a positive hash, and hands the bitmap
 * and its source mode to AvatarCache.store under the contact's cache key.
 */
package com.huawei.hotalk.logic.avatar;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.pinyin.ContactDao;
import com.huawei.hotalk.util.StringUtil;

public final class AvatarHandler extends Handler {
    
    /**
     * Message code that getAvatar posts with the ContactRecord as msg.obj.
     */
    protected static final int MESSAGE_GET_AVATAR_FROM_EXTERNAL_STORAGE = 0x6000;

    private AvatarCache owner;

    public AvatarHandler(AvatarCache owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        int mode;
        
        switch (msg.what) {
        case MESSAGE_GET_AVATAR_FROM_EXTERNAL_STORAGE:
            ContactRecord r = (ContactRecord) msg.obj;

            mode = 0;
            Bitmap bitmap = StringUtil.decodeBitmap(
                    new ContactDao(AvatarCache.context).findHeadImage(r));
            if (bitmap != null) {
                mode = 1;
            } else {
                if (r.hash <= 0) {
                    // A contact without a head image and without a positive hash has no photo
                    // source, so nothing is stored and no listener is notified.
                    break;
                }
                bitmap = StringUtil.decodeBitmap(LocalContactCache.getInstance(AvatarCache.context)
                        .loadPhoto(r));

                if (bitmap != null) {
                    mode = 2;
                }
            }

            String key = AvatarCache.cacheKey(r);
            // Stores mode 0 with a null bitmap when neither source yields an image, so the key is
            // recorded as having none.
            owner.store(key, bitmap, mode);
            break;
        default:
            break;
        }
    }
}
