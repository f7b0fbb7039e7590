/*
 * A plain Dialog with the TransparentDialog style; the builder supplies all of its content.
 */
package com.huawei.hotalk.ui.alertdialog;

import android.app.Dialog;
import android.content.Context;

import com.solnora.R;

public final class SolnoraDialog extends Dialog {
	/**
	 * @param context 当前环境上下文
	 */
	public SolnoraDialog(Context context) {
		super(context, R.style.TransparentDialog);
	}
}
