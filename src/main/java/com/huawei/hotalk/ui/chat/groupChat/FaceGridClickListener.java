/*
 * Inserts the tapped face's text description into the chat input at the cursor. The grid's id
 * picks a page, and the index is the position plus 21 for each earlier page, so position 4 on
 * facegrid3 reads entry 4 + 2 * 21 = 46. The new text is applied only if it fits the configured
 * maximum length, and the cursor then moves past the inserted text.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.view.View;
import android.widget.AdapterView;

import com.solnora.R;
import com.huawei.hotalk.logic.model.ExpressionResources;

final class FaceGridClickListener implements AdapterView.OnItemClickListener {
    private GroupChatActivity activity;

    FaceGridClickListener(GroupChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView listView, View itemView, int position, long id) {
        activity.cursorPosition = activity.inputEditText.getSelectionStart();
        String old = activity.inputEditText.getText().toString();
        StringBuilder face = new StringBuilder();
        // Grids other than facegrid2 to facegrid4 keep limit 1, which gives an offset of 0.
        int limit = 1;

        switch (listView.getId()) {
            case R.id.facegrid2:
                limit = 2;
                break;
            case R.id.facegrid3:
                limit = 3;
                break;
            case R.id.facegrid4:
                limit = 4;
                break;
        }

        // Each face grid page holds 21 faces
        try {
            // An index past descriptions or a cursor beyond the text end throws inside this try;
            // the error is printed and the input is left unchanged.
            face.append(old).insert(activity.cursorPosition, ExpressionResources.get(activity).descriptions[position + (limit - 1) * 21]);

            if (face.toString().length() <= activity.getResources().getInteger(R.integer.chat_body_textedit_maxlength)) {
                activity.inputEditText.setText(face.toString());
                activity.inputEditText.setSelection(activity.cursorPosition + ExpressionResources.get(activity).descriptions[position + (limit - 1) * 21].length());
                activity.inputEditText.requestFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (activity.emotionPanelShown) {
            activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(110));
        }
    }
}
