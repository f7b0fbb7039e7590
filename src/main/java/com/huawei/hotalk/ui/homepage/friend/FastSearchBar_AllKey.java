/*
 * Vertical letter index bar that jumps a ListView to the section of a touched letter. On first
 * draw it renders two bitmaps, one with a stretched background for while a finger is down and one
 * plain, and then draws whichever matches the touching flag. Touches map to rows of indexLetters.
 * Row 0 returns focus to the search field; other rows show the letter in a floating overlay window
 * and select the first matching SectionIndex from friendList. setListView or setListAndSearchEdit
 * must be called before touches, and release removes the overlay and recycles the bitmaps.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;

import java.util.ArrayList;

public class FastSearchBar_AllKey extends View {
	/**
	 * Entry 0 is an empty row drawn as the search icon area, and rows 1 to 27 are '#' then A to Z.
	 * The 28 rows in all set the row height used for both drawing and hit testing.
	 */
	private static String[] indexLetters = { "", "#", "A", "B", "C", "D", "E",
			"F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
			"S", "T", "U", "V", "W", "X", "Y", "Z" };
	private int bitmapHeight;

	private int bitmapWidth;

	private Bitmap bottomBitmap;

	private Bitmap backgroundBitmap;

	private float letterHeight;

	private TextView overlayView;

	private String currentLetter;

	private ListView listView;

	private EditText searchEdit;

	private Bitmap normalBitmap;

	private Bitmap searchBitmap;

	private Bitmap topBitmap;

	private Bitmap touchBitmap;

	private ArrayList friendList;

	private WindowManager windowManager;
	private Context context;

	private boolean touching;
	private int textSize;
	private final int textColor;

	// draws the letter index; the touched variant also gets the stretched background
	private Bitmap createIndexBitmap(boolean isTouching) {
		int height = getHeight();
		int width = topBitmap.getWidth();
		// Rows are spaced evenly. A 561 px tall view gives (561 - 1) / 28 = 20 px per row, and row
		// i's baseline sits at 20 * i plus the search icon height.
		float letterHeight = (float) (height - 1) / indexLetters.length;
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		if (bitmap != null) {
			Canvas canvas = new Canvas(bitmap);
			if (isTouching) {
				int bgHeight = backgroundBitmap.getHeight();
				int bgWidth = backgroundBitmap.getWidth();
				Matrix matrix = new Matrix();
				// The middle strip is stretched to fill the gap between the top and bottom pieces.
				// With height 561, 20 px caps and a 10 px strip, scaleY is 52.1.
				float bgScaleY = (float) (height - topBitmap.getHeight() - bottomBitmap
						.getHeight()) / bgHeight;
				matrix.postScale(1.0F, bgScaleY);
				Bitmap bg = Bitmap.createBitmap(backgroundBitmap, 0, 0, bgWidth,
						bgHeight, matrix, true);
				canvas.drawBitmap(topBitmap, 0.0F, 0.0F, null);
				canvas.drawBitmap(searchBitmap,
						width - searchBitmap.getWidth(), 0.0F, null);
				canvas.drawBitmap(bg, 0.0F, topBitmap.getHeight(), null);
				canvas.drawBitmap(bottomBitmap, 0.0F,
						height - bottomBitmap.getHeight(), null);
			} else {
				canvas.drawBitmap(searchBitmap,
						width - searchBitmap.getWidth(), 0.0F, null);
			}
			Paint paint = new Paint();
			paint.setColor(textColor);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setAntiAlias(true);
			paint.setTextSize(textSize);
			// Letters are centred in the column under the right-aligned search icon.
			float x = width - searchBitmap.getWidth() / 2.0F;
			int count = indexLetters.length;
			for (int i = 1; i < count; i++)
				canvas.drawText(indexLetters[i], x, letterHeight * i
						+ searchBitmap.getHeight(), paint);
		} else {
			Logger.error("***FastSearchBar_AllKey***",
					"drawBitmap create failed!");
			bitmap = null;
		}
		return bitmap;
	}

	private void createOverlay() {
		this.windowManager = ((WindowManager) this.context
				.getSystemService("window"));
		this.overlayView = ((TextView) ((LayoutInflater) this.context
				.getSystemService("layout_inflater")).inflate(
				R.layout.overlay, null));
		
		// The overlay TextView becomes its own application window that takes neither touches nor
		// focus, so the letter floats above the screen without taking the index bar's touch
		// stream.
		this.windowManager.addView(this.overlayView, new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT));
	}

	private void hideOverlay() {
		// Recreates the overlay if release cleared it, so hiding never acts on null.
		if (this.overlayView == null)
			createOverlay();
		this.overlayView.setVisibility(View.GONE);
	}

	public final void release() {
		// Runs only while the overlay exists. Once it has run, overlayView is null, so a repeated
		// call does nothing.
		if ((this.windowManager != null) && (this.overlayView != null)) {
			this.windowManager.removeView(this.overlayView);
			this.overlayView = null;
			this.listView = null;
			this.friendList = null;
			if (this.touchBitmap != null) {
				this.touchBitmap.recycle();
			}
			if (this.normalBitmap != null)
				this.normalBitmap.recycle();
			this.topBitmap.recycle();
			this.bottomBitmap.recycle();
			this.searchBitmap.recycle();
			this.backgroundBitmap.recycle();
		}
	}

	public final void setListView(ListView listView) {
		this.listView = listView;
	}

	public final void setListAndSearchEdit(ListView listView, EditText editText) {
		this.searchEdit = editText;
		this.listView = listView;
	}

	public final void setFriendList(ArrayList friendList) {
		this.friendList = friendList;
		// onDraw draws nothing while friendList is null or empty, so a new list needs a redraw.
		invalidate();
	}

	public FastSearchBar_AllKey(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		touching = false;
		textSize = 17;
		textColor = 0xFF707070;
		this.context = context;
		Logger.log("***FastSearchBar_AllKey***",
				"FusionField.currentHeightPixels:" + GlobalState.screenHeight);
		// scale the text down on screens shorter than 800 pixels
		if (GlobalState.screenHeight < 800) {
			// For example, a 480 px tall screen gives 17 * 480 / 800 = 10.2, so the size is 10.
			// Below 48 px the result truncates to 0 and 17 is kept.
			int ts = (int) (textSize * GlobalState.screenHeight / 800F);
			if (ts != 0) {
				textSize = ts;
			}
		}
		topBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.bg_fastsearch_shang);
		bottomBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.bg_fastsearch_xia);
		searchBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.bg_fastsearch);
		backgroundBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.bg_fastsearchbackcolor);
		createOverlay();
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The bitmaps are built at first draw, when getHeight() returns the laid-out size.
		// bitmapWidth, bitmapHeight and letterHeight, set here, bound and map every later touch;
		// before they are set, any touch with x above 0 counts as outside.
		if ((this.touchBitmap == null) || (this.normalBitmap == null)) {
			this.touchBitmap = createIndexBitmap(true);
			this.normalBitmap = createIndexBitmap(false);
			if (this.touchBitmap == null) {
				Logger.error("***FastSearchBar_AllKey***",
						"onTonchBmp drawBitmap Failed!");
			} else {
				this.bitmapHeight = touchBitmap.getHeight();
				this.bitmapWidth = touchBitmap.getWidth();
				this.letterHeight = (float) this.bitmapHeight / indexLetters.length;
			}
		}
		if (friendList != null && friendList.size() > 0)
			if (this.touching) {
				if (this.touchBitmap == null)
					Logger.error("***FastSearchBar_AllKey***",
							"onTonchBmpis null, abort onDraw!");
				else
					canvas.drawBitmap(this.touchBitmap, 0.0F, 0.0F, null);
			} else {
				if (this.normalBitmap == null) {
					Logger.error("***FastSearchBar_AllKey***",
							"notOnTonchBmp is null, abort onDraw!");
				} else {
					canvas.drawBitmap(this.normalBitmap, 0.0F, 0.0F, null);
				}
			}
	}

	public boolean onTouchEvent(MotionEvent motionEvent) {
		float x = motionEvent.getX();
		float y = motionEvent.getY();
		// Leaving the bar's area ends the touch state just as lifting the finger does.
		if (x < 0.0F || x > bitmapWidth || y < 0.0F || y >= bitmapHeight) {
			touching = false;
			invalidate();
			hideOverlay();
			return true;
		}
		if (!touching) {
			touching = true;
			invalidate();
		}
		switch (motionEvent.getAction()) {

		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE: {
			int sectionPosition = -100;
			// With rows of about 20 px, y = 65 gives row 3, which is 'B'.
			int offset = (int) (y / letterHeight);
			if (offset == 0) {
				// the top row jumps back to the search field
				hideOverlay();
				if (this.searchEdit != null) {
					this.searchEdit.requestFocus();
				}
				this.listView.setSelection(0);
			} else if (friendList != null) {
				currentLetter = indexLetters[offset];
				if (this.overlayView == null)
					createOverlay();
				overlayView.setText(currentLetter);
				overlayView.setVisibility(View.VISIBLE);
				this.listView.requestFocus();
				// find the first section at or after the touched letter
				int size = friendList.size();
				// For example, with sections A at 0, C at 5 and F at 12, touching 'D' stops at F
				// and selects row 13. '#' sorts below every letter, so it stops at the first
				// entry.
				for (int j = 0; j < size; j++) {
					// Entries must be SectionIndex objects in ascending letter order. If no letter
					// matches, sectionPosition keeps the last entry's position.
					String letter = ((SectionIndex) friendList.get(j)).letter
							.toUpperCase();
					sectionPosition = ((SectionIndex) friendList.get(j)).position;
					if (indexLetters[offset].compareTo(letter) <= 0) {
						break;
					}
				}

			}
			// Stays at -100 when row 0 was touched or friendList is null or empty, so no jump
			// happens. Otherwise the row after the section's position is selected.
			if (sectionPosition >= 0) {
				listView.setSelection(sectionPosition + 1);
			}
		}
			break;
		case MotionEvent.ACTION_UP:
			touching = false;
			invalidate();
			hideOverlay();
			break;
		}
		return true;
	}
}
