package com.huawei.hotalk.contactedit.ui.widget;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * Persists only the secondary-section expansion flag. The order must match on both sides: super
 * state first, then one int where nonzero means expanded.
 */
class ContactEditorView$SavedState extends View.BaseSavedState {

    public static final Parcelable.Creator CREATOR = new ContactSavedStateCreator();
    public boolean expanded;

    ContactEditorView$SavedState(Parcel parcel) {
        this(parcel, (byte) 0);
    }

    private ContactEditorView$SavedState(Parcel in, byte b) {
        super(in);
        expanded = in.readInt() != 0;
    }

    ContactEditorView$SavedState(Parcelable parcelable) {
        super(parcelable);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(expanded ? 1 : 0);
    }

    
}
