/*
 * Sends a request with no parameters and does nothing with the reply itself. Because `handleJson`
 * returns false, `JsonRequest` posts the raw reply text with `what` 300.
 */
package com.huawei.hotalk.logic.request;

import com.lorvitro.android.core.ExtraJson;

public final class IgnoreResultRequest extends JsonRequest {

    private String name = null;

    public IgnoreResultRequest(String url) {
        super(url);
    }

    @Override
    protected final void buildParams() {

    }

    @Override
    protected final boolean handleJson(ExtraJson json) {

        return false;
    }

}
