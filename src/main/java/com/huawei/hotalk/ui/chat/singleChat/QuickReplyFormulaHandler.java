/*
 * Turns status codes posted to the quick-reply activity into its chat-or-SMS mode by writing
 * straight into that activity's fields. Each code sets isSolnoraChat, picks the send button
 * drawable and swaps the input hint. A blank phoneNumber overrides every code. Code 2 may first
 * fill solnoraId from a contact lookup and ask the server for presence. Code 4 changes no mode and
 * only signals callbackHandler. Code 5 follows arg1, which QuickReplyMessageHandler sets from the
 * presence result.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.os.Handler;
import android.os.Message;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.server.service.ScreenState;

/**
 * Switches the reply between chat mode and SMS mode. isSolnoraChat, the send button background and
 * the input hint always change together.
 */
final class QuickReplyFormulaHandler extends Handler {
    /**
     * Shared activity whose fields the handler reads and writes directly.
     */
    private QuickReplyActivity activity;

    /**
     * With no Looper argument, the Handler binds to the Looper of the thread that builds it, so it
     * must be created on such a thread.
     */
    QuickReplyFormulaHandler(QuickReplyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        // A null message is ignored, so no field changes.
        if (msg != null) {
            // A blank phoneNumber forces chat mode for every message and skips
            // super.handleMessage.
            if (this.activity.phoneNumber == null || "".equals(this.activity.phoneNumber.trim())) {
                this.activity.isSolnoraChat = true;
                this.activity.sendButton2.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.chat_send_button));
                this.activity.inputEdit.setHint(R.string.app_name);
                return;
            }
            // The base Handler's handleMessage is empty, so the switch alone sets the mode.
            super.handleMessage(msg);
            switch (msg.what) {
                // Cases 0, 1 and 3 all fall back to SMS mode.
                case 0:
                    Logger.log("QuickReplyActivity", "receive formula from MsgSendFormulaUtil is FORMULA_FAIL.");
                    this.activity.isSolnoraChat = false;
                    this.activity.sendButton2.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.chat_send_sms_button));
                    this.activity.inputEdit.setHint(R.string.chat_edit_sms);
                    break;
                case 1:
                    Logger.log("QuickReplyActivity", "receive formula from MsgSendFormulaUtil is FORMULA_SMS.");
                    this.activity.isSolnoraChat = false;
                    this.activity.sendButton2.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.chat_send_sms_button));
                    this.activity.inputEdit.setHint(R.string.chat_edit_sms);
                    break;
                case 2:
                    Logger.log("QuickReplyActivity", "receive formula from MsgSendFormulaUtil is FORMULA_SOLNORA.");
                    // Without a solnoraId one is looked up from phoneNumber. The server query runs
                    // only if the lookup finds one and the screen is not off.
                    if (this.activity.solnoraId == null || this.activity.solnoraId.trim().equals("")) {
                        if (this.activity.phoneNumber != null) {
                            // The lookup result replaces solnoraId even when it is null. A null
                            // result skips the server query below but still reaches chat mode.
                            this.activity.solnoraId = ContactInfoManager.getInstance(this.activity.getApplicationContext()).getPhoneBySolnoraId(this.activity.phoneNumber);
                            if (!(this.activity.solnoraId == null || SolnoraService.screenState == ScreenState.Screen_Off)) {
                                Logger.log("QuickReplyActivity", "client is not in screen off state, check on line state from server");
                                ContactManagerImpl.getInstance().queryContact(this.activity.solnoraId + "@" + "im.example");
                            }
                        }
                    } else if (SolnoraService.screenState != ScreenState.Screen_Off) {
                        Logger.log("QuickReplyActivity", "client is not in screen off state, check on line state from server");
                        ContactManagerImpl.getInstance().queryContact(this.activity.solnoraId + "@" + "im.example");
                    }
                    // Chat mode is set even when the lookup above finds no id.
                    this.activity.isSolnoraChat = true;
                    // These three assignments match the blank-phoneNumber branch at the top, so
                    // both paths leave the same chat-mode state.
                    this.activity.sendButton2.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.chat_send_button));
                    this.activity.inputEdit.setHint(R.string.app_name);
                    break;
                case 3:
                    Logger.log("QuickReplyActivity", "receive formula from MsgSendFormulaUtil is FORMULA_MAX_NUM_EXCEED.");
                    this.activity.isSolnoraChat = false;
                    this.activity.sendButton2.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.chat_send_sms_button));
                    this.activity.inputEdit.setHint(R.string.chat_edit_sms);
                    break;
                case 4:
                    Logger.log("QuickReplyActivity", "receive formula from MsgSendFormulaUtil is FORMULA_SEARCHING.");
                    // Only forwards message 1 to callbackHandler; the current mode is left
                    // unchanged.
                    this.activity.callbackHandler.sendEmptyMessage(1);
                    break;
                case 5:
                    // arg1 1 means SMS mode; any other value means chat mode.
                    if (msg.arg1 == 1) {
                        this.activity.isSolnoraChat = false;
                        this.activity.sendButton2.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.chat_send_sms_button));
                        this.activity.inputEdit.setHint(R.string.chat_edit_sms);
                        // Returning here has the same effect as break, since nothing follows the
                        // switch.
                        return;
                    }
                    // QuickReplyMessageHandler sends arg1 0 for an online contact, or an offline
                    // one within user_offline_days. It sends 1 when that limit is passed, e.g.
                    // days 8 against a limit of 7.
                    this.activity.isSolnoraChat = true;
                    this.activity.sendButton2.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.chat_send_button));
                    this.activity.inputEdit.setHint(R.string.app_name);
                    break;
                // Any other what value still runs super.handleMessage, then leaves the mode,
                // button and hint as they were.
                default:
                    break;
            }
        }
    }
}
