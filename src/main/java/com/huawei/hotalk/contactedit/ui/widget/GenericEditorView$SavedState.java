package com.huawei.hotalk.contactedit.ui.widget;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * Saves field visibilities as a count followed by the array. The reader must take the count,
 * allocate, then call readIntArray, matching the order in writeToParcel.
 */
class GenericEditorView$SavedState extends View.BaseSavedState {

    public static final Parcelable.Creator CREATOR = new GenericSavedStateCreator();
    public boolean expanded;
    public int[] fieldVisibilities;

    GenericEditorView$SavedState(Parcel parcel) {
        this(parcel, (byte) 0);
    }

    private GenericEditorView$SavedState(Parcel in, byte b) {
        super(in);
        fieldVisibilities = new int[in.readInt()];
        in.readIntArray(fieldVisibilities);
    }

    GenericEditorView$SavedState(Parcelable parcelable) {
        super(parcelable);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(fieldVisibilities.length);
        parcel.writeIntArray(fieldVisibilities);
    }

    
}
