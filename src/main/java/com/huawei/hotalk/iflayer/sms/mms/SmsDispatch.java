/*
 * Pairs one outgoing record with its conversation: either an MMS MessageItem or an SMS
 * OutboxMessage, chosen by the constructor. The other record field stays null, which shows which
 * kind it carries.
 */
package com.huawei.hotalk.iflayer.sms.mms;

import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.ui.message.MessageRecord;

public final class SmsDispatch {
    public MessageItem mmsRecord = null;
    public OutboxMessage smsRecord = null;
    public MessageRecord conversation = null;
    
    public SmsDispatch(MessageItem msg, MessageRecord conv){
        mmsRecord = msg;
        conversation = conv;
    }
    
    public SmsDispatch(OutboxMessage msg, MessageRecord conv){
        smsRecord = msg;
        conversation = conv;
    }
}
