/*
 * Handles the buttons of the group multi-choice dialog. On the positive button it copies the
 * checked flags into the editor's groupSelected, rebuilds groupList from the checked group names,
 * sends that list to the editor's handler, and shows the names comma-separated in groupInfo. Any
 * other button only closes the dialog. checked is indexed in step with groupNames, so it needs at
 * least as many entries as there are names.
 */
package com.huawei.hotalk.contactedit.ui.widget;

import android.content.DialogInterface;
import android.os.Message;
import android.util.Log;

import com.solnora.R;

/**
 * 联系页面群组选择点击事件
 * 
 * 
 */
final class GroupSelectionClickListener implements DialogInterface.OnClickListener
{
    private ContactEditorView editor;
    
    private final boolean[] checked;
    
    GroupSelectionClickListener(final ContactEditorView view, final boolean[] flags)
    {
        editor = view;
        checked = flags;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                final int size = editor.groupNames.size();
                // Clearing first makes the list hold only this confirmation's picks and not those
                // of earlier ones.
                editor.groupList.clear();
                final StringBuilder groupStringBuilder = new StringBuilder();
                for (int i = 0; i < size; i++)
                {
                    Log.i("ME", (String)editor.groupNames.get(i) + " selected: " + checked[i]);
                    if (checked[i])
                    {
                        editor.groupSelected[i] = true;
                        editor.groupList.add((String)editor.groupNames.get(i));
                        groupStringBuilder.append((String)editor.groupNames.get(i));
                        groupStringBuilder.append(",");
                    }
                    else
                    {
                        editor.groupSelected[i] = false;
                    }
                }
                // Code 1001 marks a group change, and obj is the editor's own groupList reference,
                // so the receiver sees that same list object.
                Message msg = new Message();
                msg.what = 1001;
                msg.arg1 = (int)editor.rawContactId;
                msg.obj = editor.groupList;
                if (editor.handler != null)
                {
                    editor.handler.sendMessage(msg);
                }
                // Every name is followed by a comma, so the trailing one is dropped; for example,
                // checking A and B gives "A,B", and checking nothing shows the placeholder string.
                if (groupStringBuilder.length() != 0)
                {
                    groupStringBuilder.deleteCharAt(groupStringBuilder.length() - 1);
                    editor.groupInfo.setText(groupStringBuilder.toString());
                }
                else
                {
                    editor.groupInfo.setText(R.string.upgroup);
                }
                break;
            default:
                break;
        }
        // This runs for every button, so any click closes the dialog.
        if (dialog != null)
        {
            dialog.dismiss();
        }
        
    }
}
