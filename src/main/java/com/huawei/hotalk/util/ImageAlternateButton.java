/*
 * Image view that swaps between a normal and a pressed drawable while the user touches it. Both
 * drawables are read from styled attributes when the view is inflated, and the view registers
 * itself as its own touch listener. onTouch changes the image, and its return value depends on
 * whether a click listener was set through the overridden setOnClickListener. That return value
 * decides whether the touch also reaches the view's normal click handling.
 */
package com.huawei.hotalk.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.solnora.StyleableIds;

public class ImageAlternateButton extends ImageView implements View.OnTouchListener {
    private OnClickListener clickListener;
    private Drawable normalDrawable;
    private Drawable pressedDrawable;

    public ImageAlternateButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // The attribute at index 1 supplies the pressed image and the one at index 0 the normal
        // image. The styled array is recycled once both resource ids are read, before any drawable
        // is loaded.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, StyleableIds.iaButton, 0, 0);
        int resourceId = obtainStyledAttributes.getResourceId(1, 0);
        int resourceId2 = obtainStyledAttributes.getResourceId(0, 0);
        obtainStyledAttributes.recycle();
        this.normalDrawable = context.getResources().getDrawable(resourceId2);
        this.pressedDrawable = context.getResources().getDrawable(resourceId);
        // The view starts in its resting state, showing the normal image.
        setImageDrawable(this.normalDrawable);
        setOnTouchListener(this);
    }

    /**
     * Replacing the normal image shows it at once, even in the middle of a press.
     */
    public final void setNormalDrawable(Drawable drawable) {
        this.normalDrawable = drawable;
        setImageDrawable(this.normalDrawable);
    }

    /**
     * The pressed image is only stored here and appears on the next touch down.
     */
    public final void setPressedDrawable(Drawable drawable) {
        this.pressedDrawable = drawable;
    }

    @Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
        // Down shows the pressed image. Up and any move restore the normal one, so a drag
        // drops the pressed look at once.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ((ImageView) view).setImageDrawable(this.pressedDrawable);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
                ((ImageView) view).setImageDrawable(this.normalDrawable);
                break;
            default:
                break;
        }
        // With no click listener, true consumes the touch, so the view's own touch handling never
        // runs. Once a listener is set, false lets that handling run and deliver the click.
        return this.clickListener == null;
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        // The listener is kept here so onTouch can test for it, and it is also passed to super so
        // clicks are delivered. Passing null makes onTouch consume touches again.
        this.clickListener = onClickListener;
        super.setOnClickListener(this.clickListener);
    }
}
