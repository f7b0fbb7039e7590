/*
 * Swallows every long click on the view it is attached to by reporting the event as handled.
 */
package com.huawei.hotalk.util;

import android.view.View;

final class ConsumeLongClickListener implements View.OnLongClickListener {
    private RecipientsEditor editor;

    ConsumeLongClickListener(RecipientsEditor editor) {
        this.editor = editor;
    }

    @Override
    public final boolean onLongClick(View v) {
        return true;
    }
}
