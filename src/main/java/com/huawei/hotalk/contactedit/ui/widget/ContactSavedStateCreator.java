/*
 * Parcelable creator that rebuilds ContactEditorView.SavedState from a parcel and allocates typed
 * arrays of it when the saved view state is restored.
 */
package com.huawei.hotalk.contactedit.ui.widget;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 联系人编辑View的保存状态
 * 
 * 
 */
final class ContactSavedStateCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(final Parcel in)
    {
        return new ContactEditorView.SavedState(in);
    }
    
    @Override
    public final Object[] newArray(final int size)
    {
        return new ContactEditorView.SavedState[size];
    }
}
