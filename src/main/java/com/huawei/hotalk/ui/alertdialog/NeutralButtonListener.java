/*
 * Forwards a tap on the dialog's middle bottom button to the builder's neutral listener with
 * BUTTON_NEUTRAL, then dismisses the dialog unless keepOpenOnNeutral is set.
 */
package com.huawei.hotalk.ui.alertdialog;

import android.content.DialogInterface;
import android.view.View;

/**
 * 对话框中间按钮的单击事件监听类
 * <p/>
 * 注意：开发中，非必要情况，请不要重写下列代码 
 * 
 */
final class NeutralButtonListener implements View.OnClickListener {
	private SolnoraDialogBuilder builder;
	
	private final SolnoraDialog dialog;

	NeutralButtonListener(SolnoraDialogBuilder builder, SolnoraDialog dialog) {
		this.builder = builder;
		this.dialog = dialog;
	}

	@Override
    public final void onClick(View v) {
        // The builder attaches this listener only when neutralListener is non-null, so the call
        // has a target.
        builder.neutralListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
        if (!builder.keepOpenOnNeutral) {
            dialog.dismiss();
        }

	}
}
