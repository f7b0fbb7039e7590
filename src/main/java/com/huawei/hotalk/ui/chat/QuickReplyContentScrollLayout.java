package com.huawei.hotalk.ui.chat;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The quick reply screen's message pager: a ScrollLayout whose pages are the received messages.
 */
public class QuickReplyContentScrollLayout extends ScrollLayout {

	public QuickReplyContentScrollLayout(Context context, AttributeSet attr, int defaultStyle) {
		super(context, attr, defaultStyle);
	}

	public QuickReplyContentScrollLayout(Context context, AttributeSet attr) {
		super(context, attr);
	}
}
