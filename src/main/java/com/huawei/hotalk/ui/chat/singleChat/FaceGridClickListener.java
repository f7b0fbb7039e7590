/*
 * Inserts the expression text for a tapped face into the chat input at the cursor and moves the
 * cursor past it. The grid's id picks a page and the tap position picks the item within it;
 * together they give the index into ExpressionResources.descriptions.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.view.View;
import android.widget.AdapterView;

import com.solnora.R;
import com.huawei.hotalk.logic.model.ExpressionResources;

final class FaceGridClickListener implements AdapterView.OnItemClickListener {
    private SingleChatActivity activity;

    FaceGridClickListener(SingleChatActivity chatActivity) {
        activity = chatActivity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
        int faceIndex = 1;
        this.activity.selectionStart = this.activity.chatBodyInput.getSelectionStart();
        CharSequence content = this.activity.chatBodyInput.getText().toString();
        StringBuilder faceS = new StringBuilder();
        switch (parent.getId()) {
        case R.id.facegrid2:
            faceIndex = 2;
            break;
        case R.id.facegrid3:
            faceIndex = 3;
            break;
        case R.id.facegrid4:
            faceIndex = 4;
            break;
        default:
            break;
        }
        // Pages are counted from zero for the index. A tap at position 5 on facegrid3 gives (3 -
        // 1) * 21 + 5 = 47, and any grid not named above counts as page one.
        faceIndex--;
        // Each face grid page holds 21 expressions
        int faceIndex2 = (faceIndex * 21) + position;
        try {
            StringBuilder stringBuilder = faceS.append(content);
            int insertPosition = this.activity.selectionStart;
            ExpressionResources.get(this.activity.getApplicationContext());
            stringBuilder.insert(insertPosition, ExpressionResources.descriptions[faceIndex2]);
            // When the text with the expression would pass the configured maximum length, the
            // input is left unchanged.
            if (faceS.toString().length() <= this.activity.getResources().getInteger(R.integer.chat_body_textedit_maxlength)) {
                this.activity.chatBodyInput.setText(faceS.toString());
                this.activity.onInputChanged();
                int selection = this.activity.selectionStart;
                ExpressionResources.get(this.activity.getApplicationContext());
                this.activity.chatBodyInput.setSelection(ExpressionResources.descriptions[faceIndex2].length() + selection);
                this.activity.chatBodyInput.requestFocus();
            }
        } catch (Exception e) {
            // A failure, such as an index past the end of descriptions, is only printed.
            e.printStackTrace();
        }
    }
}
