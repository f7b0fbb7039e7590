/*
 * Pairs a request code, stored as state, with a result flag such as 0, -1 or -24.
 */
package com.huawei.hotalk.iflayer.settings;

import com.huawei.hotalk.iflayer.base.RequestState;

public final class SettingsResultEvent extends RequestState {
    public SettingsResultEvent(int evnetType, int flags) {
        this.state = evnetType;
        this.flags = flags;
    }
}
