/*
 * Handles a tap in the kind section's label dialog by closing it and recording the chosen
 * LabelOption as the section's pending label.
 */
package com.huawei.hotalk.contactedit.ui.widget;

import android.content.DialogInterface;

import com.huawei.hotalk.contactedit.model.LabelOption;

import java.util.List;

/**
 *  类型点击事件
 * 
 * 
 */
final class KindChoiceClickListener implements DialogInterface.OnClickListener
{
    private KindSectionView section;
    
    private final List choices;
    
    KindChoiceClickListener(final KindSectionView view, final List list)
    {
        section = view;
        choices = list;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        dialog.dismiss();
        final LabelOption labelOption = (LabelOption)choices.get(which);
        // An option with a labelColumn is only kept as pending, while any other option also
        // becomes the current label and the section rebuilds its editors at once.
        if (labelOption.labelColumn != null)
        {
            section.pendingLabel = labelOption;
        }
        else
        {
            section.pendingLabel = labelOption;
            section.currentLabel = labelOption;
            section.rebuildEditors();
        }
    }
}
