/*
 * Horizontal pager ViewGroup that lays its children side by side, each the full layout width, and
 * scrolls between them as screens. A drag scrolls by the finger's movement. On release, the fling
 * velocity or the nearest screen picks a target, and snapToScreen animates there through the
 * Scroller, which computeScroll steps on each frame. onInterceptTouchEvent takes events from the
 * children once a horizontal drag passes the touch slop. limitScreens confines dragging to the
 * first three screens.
 */
package com.huawei.hotalk.ui.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class ScrollLayout extends ViewGroup {

	private Scroller scroller;

	private int defaultScreen = 0;

	private int currentScreen;

	private int touchState = 0;

	private int touchSlop;

	private float lastTouchX;

	private float lastTouchY;
	private VelocityTracker velocityTracker;

	/**
	 * When set, drags and flings beyond screen limitCount - 1 or before screen 0 snap back instead
	 * of scrolling.
	 */
	private boolean limited = false;

	private int limitCount = 0;

	public ScrollLayout(Context context, AttributeSet attr, int defaultStyle) {
		super(context, attr, defaultStyle);
		scroller = new Scroller(context);
		currentScreen = defaultScreen;
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public ScrollLayout(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}

	/**
	 * Clamps the target to the child range and animates for twice the pixel distance in ms. For
	 * example, at width 480, screen 0 to 2 gives delta 960 and 1920 ms. currentScreen changes at
	 * once, before the animation ends.
	 */
	public final void snapToScreen(int which) {
		which = Math.max(0, Math.min(which, getChildCount() - 1));
		if (getScrollX() != (which * getWidth())) {
			int delta = which * getWidth() - getScrollX();
			scroller.startScroll(getScrollX(), 0, delta, 0,
					Math.abs(delta) * 2);
			currentScreen = which;
			invalidate();
		}
	}

	private void snapToDestination() {
		final int screenWidth = getWidth();
		// Rounds to the nearest screen: at width 480, scrollX 250 gives (250 + 240) / 480 = 1, and
		// scrollX 200 gives 0.
		final int destScreen = (getScrollX() + screenWidth / 2) / screenWidth;
		snapToScreen(destScreen);
	}

	public final void limitScreens() {
		this.limited = true;
		this.limitCount = 3;
	}

	public final int getCurrentScreen() {
		return currentScreen;
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset returns false once the animation ends, which stops the redraw loop.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();

		// Once scrolling has begun, every later move is taken without checking the slop again.
		if ((action == MotionEvent.ACTION_MOVE)
				&& (touchState != TOUCH_STATE_REST)) {
			return true;
		}

		final float x = ev.getX();
		final float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastTouchX = x;
			lastTouchY = y;
			// A touch that lands during a snap animation is intercepted at once, so onTouchEvent
			// can abort the animation.
			touchState = scroller.isFinished() ? TOUCH_STATE_REST
					: TOUCH_STATE_SCROLLING;
			break;

		case MotionEvent.ACTION_MOVE:
			// Only horizontal distance counts; lastTouchY is stored but never compared.
			final int xDiff = (int) Math.abs(lastTouchX - x);
			if (xDiff > touchSlop) {

				touchState = TOUCH_STATE_SCROLLING;
			}
			break;

		case MotionEvent.ACTION_UP:

		case MotionEvent.ACTION_CANCEL:
			touchState = TOUCH_STATE_REST;
			break;
		}

		return touchState != TOUCH_STATE_REST;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				// Screen i starts at i times the width only while no child is GONE, because GONE
				// children take no space.
				child.layout(childLeft, 0, childLeft + childWidth, child
						.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Screen offsets are multiples of this width, so both dimensions must be exact.
		if (widthMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"ScrollLayout only canmCurScreen run at EXACTLY mode!");
		}

		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"ScrollLayout only can run at EXACTLY mode!");
		}

		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}

		// Realigns the scroll with the current screen after a size change.
		scrollTo(currentScreen * width, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:

			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}

			lastTouchX = x;
			break;

		case MotionEvent.ACTION_MOVE:

			// deltaX is positive when the finger moves left, which scrolls toward later screens.
			int deltaX = (int) (lastTouchX - x);

			if (limited) {
				// A forward drag on the last allowed screen, or a backward drag on screen 0, snaps
				// back. lastTouchX is left unchanged, so the next delta is measured from the
				// blocked point.
				if (deltaX >= 0 && (currentScreen == limitCount - 1)) {
					snapToDestination();
					break;
				} else if (deltaX <= 0 && currentScreen == 0) {
					snapToDestination();
					break;
				}
			}
			lastTouchX = x;
			scrollBy(deltaX, 0);
			break;

		case MotionEvent.ACTION_UP:

			final VelocityTracker velocityTracker = this.velocityTracker;
			// Velocity is in pixels per second. Beyond 600 rightward goes to the previous screen,
			// beyond 600 leftward goes to the next screen, and anything else snaps to the nearest.
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();

			// While limited, a fling to the left on the last allowed screen snaps back instead.
			if (velocityX < -SNAP_VELOCITY && currentScreen >= limitCount - 1
					&& limited) {
				snapToDestination();
			} else if (velocityX > SNAP_VELOCITY && currentScreen > 0) {
				snapToScreen(currentScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY
					&& currentScreen < getChildCount() - 1) {

				snapToScreen(currentScreen + 1);
			} else {
				snapToDestination();
			}

			// The tracker is recycled after each gesture and obtained again on the next touch
			// event.
			if (this.velocityTracker != null) {
				this.velocityTracker.recycle();
				this.velocityTracker = null;
			}
			touchState = TOUCH_STATE_REST;
			break;

		case MotionEvent.ACTION_CANCEL:
			touchState = TOUCH_STATE_REST;
			break;
		}

		return true;
	}

	private static final int SNAP_VELOCITY = 600;

	private static final int TOUCH_STATE_REST = 0;

	private static final int TOUCH_STATE_SCROLLING = 1;
}
