/*
 * On long press, collects the distinct phone numbers from a message's tel: links. It then shows a
 * dialog with call and save entries for each number, followed by copy, forward, delete and
 * details. The chosen entry goes to ContactActionDialogListener with a copy of the number list,
 * the message and the anchor view.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.net.Uri;
import android.text.style.URLSpan;
import android.view.View;

import com.solnora.R;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;

import java.util.ArrayList;
import java.util.Iterator;

final class PhoneNumberLongClickListener implements View.OnLongClickListener {

	PhoneNumberLongClickListener(
		BroadcastChatActivity activity, 
		URLSpan[] spans, 
		MessageItem message,
		View view)
	{
		super();
		this.activity = activity;
		this.spans = spans;
		this.message = message;
		anchorView = view;
	}

	public final boolean onLongClick(View v) {
		final ArrayList phoneList = new ArrayList();
		URLSpan urlSpanArray[] = this.spans;
		for(int i=0, len=urlSpanArray.length; i<len; i++) {
            URLSpan urlSpan = spans[i];
			Uri uri = Uri.parse(urlSpan.getURL());
			// Only URLs starting with tel: count. The prefix is removed and repeats are dropped,
			// so tel:123 appearing twice gives one number, 123, and one pair of entries.
			if(uri != null && uri.toString().startsWith("tel:")) {
				String s = uri.toString().substring("tel:".length());
                if (!phoneList.contains(s)) {
                	phoneList.add(s);
                }
			}
		}

		// The dialog listener gets a shallow copy of the numbers, in the same order as the entries
		// built below.
		ArrayList clonedList = (ArrayList) phoneList.clone();
		// With two numbers the array has 8 slots: call and save for the first at 0 and 1, for the
		// second at 2 and 3, then the four fixed actions at 4 to 7.
		int stringArraySize = phoneList.size();
		// two entries per phone number plus four fixed entries
		String stringArray[] = new String[stringArraySize * 2 + 4];
		int j = 0;
		Iterator iter = phoneList.iterator();
		while (iter.hasNext()) {
			String phone = (String) iter.next();
            stringArray[j] = activity.getString(R.string.chat_text_callphone, phone);            
            j++;
            stringArray[j] = activity.getString(R.string.chat_text_savephone, phone);
            j++;
		}
		stringArray[j++] = activity.getString(R.string.chat_copy);
		stringArray[j++] = activity.getString(R.string.chat_forward);
		stringArray[j++] = activity.getString(R.string.delete_string);
		stringArray[j++] = activity.getString(R.string.chat_detail);

        new SolnoraDialogBuilder(activity)
        	.setTitleRes(R.string.chat_text_title)        	
        	.setItemsList(stringArray, new ContactActionDialogListener(this, clonedList, this.message, this.anchorView))
        	.show();
		
		// Returning true consumes the long press, so no ordinary click follows it.
		return true;
	}

    final BroadcastChatActivity activity;
    private final URLSpan[] spans;
    private final View anchorView;
    private final MessageItem message;
	
}
