/*
 * Callback that AvatarCache.store invokes whenever a new avatar bitmap is cached.
 */
package com.huawei.hotalk.logic.avatar;

public interface AvatarListener {
    void onAvatarChanged();
}
