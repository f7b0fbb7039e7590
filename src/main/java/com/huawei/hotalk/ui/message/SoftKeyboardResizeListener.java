/*
 * Layout callback that infers soft keyboard state from height changes at a constant width,
 * toggling bottomSelectLayout and posting message 144 with a boolean to the UI handler; width
 * changes are ignored.
 */
package com.huawei.hotalk.ui.message;

import android.os.Build;
import android.view.View;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.ui.LayoutCallback;

final class SoftKeyboardResizeListener implements LayoutCallback {
	private NewMessageActivity activity;

	SoftKeyboardResizeListener(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onLayoutChanged(int oldWidth, int oldHeight, int newWidth, int newHeight) {
		Logger.log("NewMessageActivity", "setonresizelistener");
		// height grew: the soft keyboard was shown
		if (oldHeight > newHeight && oldWidth == newWidth) {
			// Reached when the view got shorter. If the old height was under 80% of the display
			// height, e.g. below 1024 of 1280 pixels, the bottom layout is hidden and true posted;
			// otherwise it is shown and false posted.
			if (oldHeight < activity.getWindowManager().getDefaultDisplay().getHeight() * 0.8F) {
				activity.bottomSelectLayout.setVisibility(View.GONE);
				activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(144, true));
			} else {
				activity.bottomSelectLayout.setVisibility(View.VISIBLE);
				activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(144, false));
			}
		}
		// height shrank: the soft keyboard was hidden
		if (oldHeight < newHeight && oldWidth == newWidth) {
			// Reached when the view got taller. The bottom layout returns only if keyboardShown is
			// false and either photoCancelled is set or the SDK level parses above 13; otherwise
			// true is posted and its touch listener cleared.
			if ((activity.photoCancelled || Integer.parseInt(Build.VERSION.SDK) > 13) && !activity.keyboardShown) {
				activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(144, false));
				activity.showBottomLayout();
				activity.bottomSelectLayout.setVisibility(View.VISIBLE);
			} else {
				activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(144, true));
				activity.bottomSelectLayout.setVisibility(View.GONE);
				activity.bottomSelectLayout.setOnTouchListener(null);
			}
		}
	}
}
