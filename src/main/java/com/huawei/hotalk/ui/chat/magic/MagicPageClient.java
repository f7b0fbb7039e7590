/*
 * Hides the activity's loading layout and stops its loading animation once the WebView reports
 * that a page has finished loading.
 */
package com.huawei.hotalk.ui.chat.magic;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class MagicPageClient extends WebViewClient {
	private MagicMainActivity activity;

	MagicPageClient(MagicMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		activity.loadingLayout.setVisibility(View.GONE);
		activity.loadingAnimation.stop();
	}
}
