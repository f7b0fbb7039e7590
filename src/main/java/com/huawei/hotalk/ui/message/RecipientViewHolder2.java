package com.huawei.hotalk.ui.message;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the five views of one recipient row; RecipientListAdapter.getView fills it and stores it
 * as the row's tag.
 */
final class RecipientViewHolder2 {
    
    TextView nameView;
    
    TextView numberView;
    
    ImageView solnoraIcon;
    
    ImageView smsIcon;
    
    ImageView chooseIcon;
 
    private RecipientListAdapter adapter;
    
    RecipientViewHolder2(RecipientListAdapter adapter) {
        this.adapter = adapter;
    }

}
