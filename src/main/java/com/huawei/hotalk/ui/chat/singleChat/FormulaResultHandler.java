/*
 * Acts on the outcome code in msg.what from the formula lookup that decides how the current chat
 * is sent. It sets saveToDatabase and sometimes formulaMode, then tells messageHandler what to do.
 * Every path that reaches messageHandler sends 122333 first. The failure, SMS and limit-exceeded
 * outcomes and one case-5 path then send 81518, while the blank-number path and the other case-5
 * path send 81519. Case 2 instead resolves solnoraId and queries the contact, and case 4 passes
 * control to callbackHandler.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.util.StringUtil;

final class FormulaResultHandler extends Handler {
    private SingleChatActivity activity;

    FormulaResultHandler(SingleChatActivity chatActivity) {
        super();
        activity = chatActivity;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg != null) {
            // With no usable phone number the result code is ignored: the chat is saved and 81519
            // follows, whatever msg.what holds.
            if (this.activity.phoneNumber == null || "".equals(this.activity.phoneNumber.trim())) {
                this.activity.saveToDatabase = true;
                this.activity.messageHandler.sendEmptyMessage(122333);
                this.activity.messageHandler.sendEmptyMessage(81519);
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
            case 0:
                Logger.log("SingleChatActivity", "receive formula from MsgSendFormulaUtil is FORMULA_FAIL.");
                // saveToDatabase and formulaMode are left as they were on this path.
                this.activity.formularAlterLayout.setVisibility(View.GONE);
                this.activity.messageHandler.sendEmptyMessage(122333);
                this.activity.messageHandler.sendEmptyMessage(81518);
                return;
            case 1:
                // The mode comes from arg1. Case 3 sets the same flags but keeps the earlier
                // formulaMode.
                this.activity.formulaMode = msg.arg1;
                Logger.log("SingleChatActivity", "receive formula from MsgSendFormulaUtil is FORMULA_SMS.");
                this.activity.formularAlterLayout.setVisibility(View.GONE);
                this.activity.saveToDatabase = false;
                this.activity.messageHandler.sendEmptyMessage(122333);
                this.activity.messageHandler.sendEmptyMessage(81518);
                return;
            case 2:
                Logger.log("SingleChatActivity", "receive formula from MsgSendFormulaUtil is FORMULA_SOLNORA.");
                // A blank solnoraId is looked up from the phone number first and, failing that,
                // taken from the solnora_id extra. The contact query runs only when an id was
                // found.
                if (this.activity.solnoraId == null || this.activity.solnoraId.trim().equals("")) {
                    if (this.activity.phoneNumber != null) {
                        this.activity.solnoraId = ContactInfoManager.getInstance(this.activity.getApplicationContext()).getSolnoraIdByPhone(this.activity.phoneNumber);
                        // else the id the chat server's CheckExist answer carried (FormulaSendCallback)
                        if (this.activity.solnoraId == null && msg.getData().containsKey("solnora_id")) {
                            this.activity.solnoraId = StringUtil.toSolnoraId(msg.getData().getString("solnora_id"));
                        }
                        if (this.activity.solnoraId != null) {
                            // The contact is queried by the id joined with the im.example domain.
                            ContactManagerImpl.getInstance().queryContact(this.activity.solnoraId + "@" + "im.example");
                        }
                    }
                } else {
                    ContactManagerImpl.getInstance().queryContact(this.activity.solnoraId + "@" + "im.example");
                }
                // Unlike the other outcomes, no 81518 or 81519 follows here.
                this.activity.saveToDatabase = true;
                this.activity.messageHandler.sendEmptyMessage(122333);
                return;
            case 3:
                Logger.log("SingleChatActivity", "receive formula from MsgSendFormulaUtil is FORMULA_MAX_NUM_EXCEED.");
                this.activity.formularAlterLayout.setVisibility(View.GONE);
                this.activity.saveToDatabase = false;
                this.activity.messageHandler.sendEmptyMessage(122333);
                this.activity.messageHandler.sendEmptyMessage(81518);
                return;
            case 4:
                Logger.log("SingleChatActivity", "receive formula from MsgSendFormulaUtil is FORMULA_SEARCHING.");
                this.activity.formularAlterLayout.setVisibility(View.GONE);
                // Searching hides this view and hands over to callbackHandler.
                this.activity.callbackHandler.sendEmptyMessage(1);
                return;
            case 5:
                // An arg1 of 1 forces formulaMode 3 and the 81518 path without saving; any other
                // arg1 saves and takes the 81519 path.
                if (msg.arg1 == 1) {
                    this.activity.saveToDatabase = false;
                    this.activity.messageHandler.sendEmptyMessage(122333);
                    this.activity.formulaMode = 3;
                    this.activity.messageHandler.sendEmptyMessage(81518);
                    return;
                }
                this.activity.saveToDatabase = true;
                this.activity.messageHandler.sendEmptyMessage(122333);
                this.activity.messageHandler.sendEmptyMessage(81519);
                return;
            // Unknown codes change nothing.
            default:
                return;
            }
        }
    }
}
