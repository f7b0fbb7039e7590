/*
 * Abstract base for contact editor layouts: subclasses supply the contact id, a handler and the
 * binding of an EntityDelta with its AccountType, while this class holds the shared inflater, the
 * photo editor and the hasPhoto flag.
 */
package com.huawei.hotalk.contactedit.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.huawei.hotalk.contactedit.model.AccountType;
import com.huawei.hotalk.contactedit.model.EntityDelta;
import com.huawei.hotalk.contactedit.ui.ViewIdGenerator;

public abstract class BaseContactEditorView extends LinearLayout {

	protected LayoutInflater inflater;
	protected boolean hasPhoto = false;
	protected PhotoEditorView photoEditor;
	public BaseContactEditorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract long getContactId();
	/**
	 * photoEditor is not assigned in this class; a subclass must set it first, as
	 * ContactEditorView does in onFinishInflate.
	 */
	public final void setPhoto(Bitmap bitmap) {
		photoEditor.setPhoto(bitmap);
	}
	
	public abstract void setHandler(Handler handler);

	public abstract void bind(EntityDelta entity, AccountType type, ViewIdGenerator generator);
	
	public final PhotoEditorView getPhotoEditor() {
		return photoEditor;
	}
}
