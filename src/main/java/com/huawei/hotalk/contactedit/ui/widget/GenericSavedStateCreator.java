/*
 * Parcelable creator that rebuilds GenericEditorView.SavedState from a parcel and allocates typed
 * arrays of it when the saved view state is restored.
 */
package com.huawei.hotalk.contactedit.ui.widget;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 联系人编辑页面的保存状态
 * 
 * 
 */
final class GenericSavedStateCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(final Parcel in)
    {
        return new GenericEditorView.SavedState(in);
    }
    
    @Override
    public final Object[] newArray(final int size)
    {
        return new GenericEditorView.SavedState[size];
    }
}
