package com.huawei.hotalk.util;

import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;

/**
 * A link drawn in the link colour without underline. An empty url only marks the text; the
 * click is then left to the view's own listener.
 */
public class LinkSpan extends URLSpan {

    public LinkSpan(String url) {
        super(url);
    }

    @Override
    public void onClick(View widget) {
        if (!TextUtils.isEmpty(getURL())) {
            super.onClick(widget);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
