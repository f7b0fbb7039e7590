/*
 * Handler that, on message 1111, reads the current screen of faceScrollLayout and lights the
 * matching one of four page dots, setting the other three to the plain drawable. 1111 is the same
 * code TouchUpListener sends to the activity's delayHandler 100 ms after a touch is released.
 */
package com.huawei.hotalk.ui.message;

import android.os.Handler;
import android.os.Message;

import com.solnora.R;

final class IndicatorHandler extends Handler {
	private NewMessageActivity activity;

	IndicatorHandler(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message message) {
		super.handleMessage(message);
		// A null message is ignored rather than dereferenced.
		if (message != null) {
			switch (message.what) {
                // Any other message code matches no case and has no effect.
                case 1111:
                    // Screens are counted from 0: screen 2, for example, lights page3Dot and
                    // clears page1Dot, page2Dot and page4Dot. A screen outside 0 to 3 leaves all
                    // four dots as they were.
                    int currentPage = activity.faceScrollLayout.getCurrentScreen();
                    if (currentPage == 0) {
                        activity.page1Dot.setImageResource(R.drawable.yefu_on);
                        activity.page2Dot.setImageResource(R.drawable.yefu);
                        activity.page3Dot.setImageResource(R.drawable.yefu);
                        activity.page4Dot.setImageResource(R.drawable.yefu);
                    } else if (1 == currentPage) {
                        activity.page2Dot.setImageResource(R.drawable.yefu_on);
                        activity.page1Dot.setImageResource(R.drawable.yefu);
                        activity.page3Dot.setImageResource(R.drawable.yefu);
                        activity.page4Dot.setImageResource(R.drawable.yefu);
                    } else if (2 == currentPage) {
                        activity.page3Dot.setImageResource(R.drawable.yefu_on);
                        activity.page2Dot.setImageResource(R.drawable.yefu);
                        activity.page1Dot.setImageResource(R.drawable.yefu);
                        activity.page4Dot.setImageResource(R.drawable.yefu);
                    } else if (3 == currentPage) {
                        activity.page4Dot.setImageResource(R.drawable.yefu_on);
                        activity.page2Dot.setImageResource(R.drawable.yefu);
                        activity.page1Dot.setImageResource(R.drawable.yefu);
                        activity.page3Dot.setImageResource(R.drawable.yefu);
                    }
                    break;
            }
		}
	}
}
