/*
 * Holds the five child views of one recipient row. RecipientListAdapter.getView finds them once
 * and keeps the holder as that row view's tag.
 */
package com.huawei.hotalk.ui.message;

import android.widget.ImageView;
import android.widget.TextView;

final class RecipientListViewHolder {
    
    TextView nameView;
    
    TextView numberView;
    
    ImageView solnoraIcon;
    
    ImageView smsIcon;
    
    ImageView chooseIcon;
 
    private RecipientListAdapter adapter;
    
    RecipientListViewHolder(RecipientListAdapter adapter) {
        this.adapter = adapter;
    }

}
