/*
 * Text span that shows a view as an inline image. The view is wrapped in a LinearLayout, and each
 * getDrawable call turns that container's drawing cache into a drawable. The span also carries the
 * view's String tag and two text values set by callers.
 */
package com.huawei.hotalk.ui.message;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.widget.LinearLayout;

public class ViewDrawableSpan extends DynamicDrawableSpan {

	private String firstText;
	private String secondText;

	private final LinearLayout.LayoutParams layoutParams;
	private final LinearLayout container;
	private final Resources resources;

	private String tag = "";
	private boolean expanded = false;

	/**
	 * A size of 0 with UNSPECIFIED mode lets the container measure to its content's natural size.
	 */
	private static final int measureSpec = View.MeasureSpec.makeMeasureSpec(0,
			View.MeasureSpec.UNSPECIFIED);

	public ViewDrawableSpan(Context context, View view) {
		resources = context.getResources();
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		container = new LinearLayout(context);
		container.addView(view, layoutParams);
		container.setDrawingCacheEnabled(true);
		// If the view's tag is not a String, the cast fails, the exception is printed and tag
		// keeps its initial value; a null tag is stored as null.
		try {
			this.tag = (String) view.getTag();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final String getTag() {
		return tag;
	}

	public final void setFirstText(String text) {
		this.firstText = text;
	}

	public final void setSecondText(String text) {
		this.secondText = text;
	}

	public final boolean isExpanded() {
		return expanded;
	}

	public final String getFirstText() {
		return firstText;
	}

	public final String getSecondText() {
		return secondText;
	}

	@Override
	public Drawable getDrawable() {
		// Measure and layout run before getDrawingCache so the detached container has a size to
		// draw at. The bounds are set to the bitmap's own size, so the span takes up exactly that
		// area.
		container.measure(measureSpec, measureSpec);
		container.layout(0, 0, container.getMeasuredWidth(),
				container.getMeasuredHeight());
		Bitmap b = container.getDrawingCache();
		BitmapDrawable d = new BitmapDrawable(resources, b);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		return d;
	}

}
