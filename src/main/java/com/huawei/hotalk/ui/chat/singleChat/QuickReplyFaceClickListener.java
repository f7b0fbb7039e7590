/*
 * Inserts the text of a tapped expression from one of four face grids into the quick-reply input
 * at the cursor, then moves the cursor to just after it. Before inserting, it hides the function
 * panel and shows the message area again, making the input multi-line with up to 6 lines. The
 * grid's id gives the page and the tapped cell gives the position within it, and together they
 * index ExpressionResources.descriptions. If the result would be longer than the configured
 * maximum, the input is left as it was.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.view.View;
import android.widget.AdapterView;

import com.solnora.R;
import com.huawei.hotalk.logic.model.ExpressionResources;

final class QuickReplyFaceClickListener implements AdapterView.OnItemClickListener {
    private QuickReplyActivity activity;

    QuickReplyFaceClickListener(QuickReplyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int index;
        // The cursor is read into the activity's contentIndex before anything changes, because it
        // serves both as the insertion point and as the base for the new cursor position.
        this.activity.contentIndex = this.activity.inputEdit.getSelectionStart();
        String content = this.activity.inputEdit.getText().toString();
        StringBuilder sb = new StringBuilder();
        if (this.activity.chooseFunctionView2 != null) {
            this.activity.chooseFunctionView2.setVisibility(View.GONE);
            this.activity.contentScrollLayout.setVisibility(View.VISIBLE);
            this.activity.inputEdit.setSingleLine(false);
            this.activity.inputEdit.setMaxLines(6);
        }
        // Grids 2 to 4 map to pages 2 to 4, and any other grid, including the first one, counts as
        // page 1.
        switch (parent.getId()) {
            case R.id.quick_reply_facegrid2:
                index = 2;
                break;
            case R.id.quick_reply_facegrid3:
                index = 3;
                break;
            case R.id.quick_reply_facegrid4:
                index = 4;
                break;
            default:
                index = 1;
                break;
        }
        // each face grid page holds 21 expressions
        int position2 = ((index - 1) * 21) + position;
        try {
            sb.append(content);
            ExpressionResources.get(this.activity.getApplicationContext());
            // For example, a tap on grid 3 at position 5 reads description 47. An index or cursor
            // out of range throws here, and the catch below swallows it, so the input stays
            // unchanged.
            sb.insert(this.activity.contentIndex, ExpressionResources.descriptions[position2]);
            // If the text with the insertion is longer than chat_body_textedit_maxlength, the
            // expression is dropped silently.
            if (sb.toString().length() <= this.activity.getResources().getInteger(R.integer.chat_body_textedit_maxlength)) {
                this.activity.inputEdit.setText(sb.toString());
                int selection = this.activity.contentIndex;
                ExpressionResources.get(this.activity.getApplicationContext());
                // The cursor ends just after the inserted text. For example, a cursor at 4 and a
                // 3-character description give a selection at 7.
                this.activity.inputEdit.setSelection(ExpressionResources.descriptions[position2].length() + selection);
                this.activity.inputEdit.requestFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
