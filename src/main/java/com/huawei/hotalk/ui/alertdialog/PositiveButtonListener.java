/*
 * Forwards a tap on the dialog's left bottom button to the builder's positive listener with
 * BUTTON_POSITIVE, then dismisses the dialog unless keepOpenOnPositive is set.
 */
package com.huawei.hotalk.ui.alertdialog;

import android.content.DialogInterface;
import android.view.View;

/**
 * 对话框底部左侧按钮的单击事件监听类
 * <p/>
 * 注意：开发中，非必要情况，请不要重写下列代码 
 * 
 */
final class PositiveButtonListener implements View.OnClickListener {
	private SolnoraDialogBuilder builder;
	
	private final SolnoraDialog dialog;

	PositiveButtonListener(SolnoraDialogBuilder builder, SolnoraDialog dialog) {
		this.builder = builder;
		this.dialog = dialog;
	}

	@Override
    public final void onClick(View v) {
        // The listener runs before any dismiss, so it can still use the dialog while it is open.
        builder.positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        if (!builder.keepOpenOnPositive) {
            dialog.dismiss();
        }

	}

}
