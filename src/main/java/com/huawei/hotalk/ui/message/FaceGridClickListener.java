/*
 * Inserts the description text of a tapped expression into the message body at the cursor, but
 * only when the result stays within the configured maximum length. The tapped grid's view id picks
 * a page of 21 items. The page and position give an index into ExpressionResources.descriptions.
 * After the insert, the cursor moves past the inserted text.
 */
package com.huawei.hotalk.ui.message;

import android.view.View;
import android.widget.AdapterView;

import com.solnora.R;
import com.huawei.hotalk.logic.model.ExpressionResources;

final class FaceGridClickListener implements AdapterView.OnItemClickListener {

  private NewMessageActivity activity;

  FaceGridClickListener(NewMessageActivity activity) {
    this.activity = activity;
  }

  /* mediaKind is the current location of cursor. */
  @Override
  public final void onItemClick(final AdapterView<?> parent, View v, final int position, long id) {
    activity.mediaKind = activity.messageBody.getSelectionStart();
    StringBuilder appendString = new StringBuilder();
    String contactName = activity.messageBody.getText().toString();
    int pageIndex = 1;
    // Any grid id other than pages two to four counts as page one.
    switch (parent.getId()) {
      case R.id.message_facegrid2:
        pageIndex = 2;
        break;
      case R.id.message_facegrid3:
        pageIndex = 3;
        break;
      case R.id.message_facegrid4:
        pageIndex = 4;
        break;
      default:
        pageIndex = 1;
    }

    // each page holds 21 expressions
    int descriptionIndex = (pageIndex - 1) * 21 + position;
    try {
      appendString.append(contactName);
      int cursor = activity.mediaKind;
      ExpressionResources.get(activity);
      appendString.insert(cursor, ExpressionResources.descriptions[descriptionIndex]);
      // If the text would exceed the limit, the tap is dropped and the body keeps its old text.
      if (appendString.toString().length() <= activity.getResources().getInteger(
          R.integer.chat_body_textedit_maxlength)) {
        activity.messageBody.setText(appendString.toString());
        int selection = activity.mediaKind;
        ExpressionResources.get(activity);
        activity.messageBody.setSelection(selection
            + ExpressionResources.descriptions[descriptionIndex].length());
        activity.messageBody.requestFocus();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
