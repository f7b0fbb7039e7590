/*
 * Handles a tap in the account chooser dialog by closing the dialog, sending the chosen account to
 * the editor's handler, and showing that account's name in the editor.
 */
package com.huawei.hotalk.contactedit.ui.widget;

import android.accounts.Account;
import android.content.DialogInterface;
import android.os.Message;

import java.util.ArrayList;

/**
 * 账户标签点击
 * 
 * 
 */
final class AccountChoiceClickListener implements DialogInterface.OnClickListener
{
    private ContactEditorView editor;
    
    private final ArrayList accounts;
    
    AccountChoiceClickListener(final ContactEditorView view, final ArrayList list)
    {
        editor = view;
        accounts = list;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        dialog.dismiss();
        // which is the index of the tapped row, so the accounts list must be in the dialog's item
        // order.
        final Account account = (Account)accounts.get(which);
        Message msg = new Message();
        // Code 1000 marks an account choice, and arg1 holds the raw contact id narrowed to int.
        msg.what = 1000;
        msg.arg1 = (int)editor.rawContactId;
        msg.obj = account;
        if (editor.handler != null)
        {
            editor.handler.sendMessage(msg);
        }
        editor.accountInfo.setText(account.name);
    }
}
