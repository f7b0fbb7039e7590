/*
 * Inserts the expression tapped in one of four face grids into the chat input at the cursor. The
 * grid's view id selects a page, and page and position give an index into
 * ExpressionResources.descriptions. The text is replaced only when the result fits the configured
 * maximum length, and the cursor then moves past the inserted description.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.view.View;
import android.widget.AdapterView;

import com.solnora.R;
import com.huawei.hotalk.logic.model.ExpressionResources;
import com.huawei.hotalk.ui.chat.MyEditText;

final class BroadcastChatItemClickListener
  implements android.widget.AdapterView.OnItemClickListener
{
	BroadcastChatItemClickListener(BroadcastChatActivity broadcastchatactivity){
		activity = broadcastchatactivity;
	}

	@Override
	public final void onItemClick(AdapterView adapterview, View view, int position, long rowId){
		// Pages count from 1, and any grid other than facegrid2 to facegrid4 is treated as page 1.
		int page = 1;
		activity.cursorPosition = activity.chatBodyInput.getSelectionStart();
		String text = activity.chatBodyInput.getText().toString();
		StringBuilder stringbuilder = new StringBuilder();
		switch(adapterview.getId())
		{
		case R.id.facegrid2:
			page = 2;
			break;
		case R.id.facegrid3:
			page = 3;
			break;
		case R.id.facegrid4:
			page = 4;
			break;
		default:
			break;
		}
		// After the decrement, position 5 on facegrid3 gives 2 * 21 + 5 = 47.
		page--;
		// each face page holds 21 expressions
		int faceIndex = page * 21 + position;
		try
		{
			StringBuilder appended = stringbuilder.append(text);
			int insertAt = activity.cursorPosition;
			ExpressionResources.get(activity.getApplicationContext());
			appended.insert(insertAt, ExpressionResources.descriptions[faceIndex]);
			// Text longer than the maximum is silently discarded, leaving the input as it was.
			if(stringbuilder.toString().length() <= activity.getResources().getInteger(R.integer.chat_body_textedit_maxlength))
			{
				activity.chatBodyInput.setText(stringbuilder.toString());
				MyEditText edittext = activity.chatBodyInput;
				int start = activity.cursorPosition;
				ExpressionResources.get(activity.getApplicationContext());
				edittext.setSelection(ExpressionResources.descriptions[faceIndex].length() + start);
				activity.chatBodyInput.requestFocus();
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	private BroadcastChatActivity activity;
}
