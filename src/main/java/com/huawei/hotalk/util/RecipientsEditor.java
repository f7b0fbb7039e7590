/*
 * Text field for message recipients, in which each recipient is a ViewDrawableSpan chip. The code
 * treats the leading characters of the text, as many as the chips' tag lengths add up to, as chip
 * text and anything after them as typed text. Delete keys and taps are mapped onto a chip and
 * reported to a MessageActionListener through onMessagesUpdated and then onMessageClick; the
 * editor itself removes no text for a chip. selectedSpanIndex is shared with RecipientsInputFilter
 * and cleared on every text change. Chip positions are estimated line by line from drawable
 * widths, with a leading offset of 15 times paddingScale on the first line.
 */
package com.huawei.hotalk.util;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.solnora.R;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.ui.message.RecipientItem;
import com.huawei.hotalk.ui.message.ViewDrawableSpan;
import com.lorvitro.android.util.log.Logger;

public class RecipientsEditor extends EditText implements TextWatcher {
    private Context context;
    /**
     * Index into the span array of the selected chip, with -1 meaning none. Package access lets
     * RecipientsInputFilter read and clear it, and afterTextChanged resets it on each edit.
     */
    int selectedSpanIndex = -1;
    private MessageActionListener spanListener;
    private float paddingScale = 1.0f;
    /**
     * Gesture state: whether a move arrived since the last down, the down point, and the
     * straight-line distance measured at up.
     */
    private boolean touchMoved = false;
    private float touchDownX = 0.0f;
    private float touchDownY = 0.0f;
    private double touchDistance = 0.0d;
    private CharSequence pendingText = null;

    public RecipientsEditor(Context context2, AttributeSet attributeSet) {
        super(context2, attributeSet);
        this.context = context2;
        setFocusableInTouchMode(true);
        setTextColor(getResources().getColor(R.color.gray));
        // The editor watches its own text, so afterTextChanged runs after every edit, including
        // ones made through setText.
        addTextChangedListener(this);
        // setImeOptions replaces rather than combines, so only IME_ACTION_DONE stays in
        // effect.
        setImeOptions(16);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The filter receives this editor twice: once as the owner of selectedSpanIndex and once
        // as the view whose cursor it moves.
        setFilters(new InputFilter[]{new RecipientsInputFilter(this, this)});
        setOnLongClickListener(new ConsumeLongClickListener(this));
    }

    // Index of the first span shown on the given line, found by filling each earlier line up to the width.
    private int findSpanIndexOnLine(int line, int width, ViewDrawableSpan[] spanArr) {
        int startIndex = 0;
        int j = 0;
        while (j < line) {
            int sum = j == 0 ? (int) (this.paddingScale * 15.0f) : 0;
            int i = startIndex;
            while (true) {
                if (i >= spanArr.length) {
                    // If the chips run out before width is reached, startIndex stays where it was,
                    // so every later line reports the same start.
                    i = startIndex;
                    break;
                }
                sum += spanArr[i].getDrawable().getBounds().width();
                if (sum >= width) {
                    break;
                }
                i++;
            }
            startIndex = i;
            j++;
        }
        return startIndex;
    }

    private int countSpansOnLine(int width, ViewDrawableSpan[] spanArr, int start, int line) {
        int i = 0;
        int total = line == 0 ? (int) (this.paddingScale * 15.0f) : 0;
        for (int startSpanIndex = start; startSpanIndex < spanArr.length; startSpanIndex++) {
            total += spanArr[startSpanIndex].getDrawable().getBounds().width();
            if (total >= width) {
                i = startSpanIndex - start;
                break;
            }
        }
        // A count of zero, meaning no chip crosses the edge or the first one already does, falls
        // back to all remaining chips, spanArr.length - start.
        return i <= 0 ? spanArr.length - start : i;
    }

    /**
     * Sums the tag lengths of all chips. For example, tags "ab" and "cde" give 5, so characters 0
     * to 4 count as chip text.
     */
    private int totalRecipientTextLength() {
        int total = 0;
        ViewDrawableSpan[] viewDrawableSpanArr = getText().getSpans(0, getText().length(), ViewDrawableSpan.class);
        for (int i2 = 0; i2 < viewDrawableSpanArr.length; i2++) {
            total += viewDrawableSpanArr[i2].getTag().length();
        }
        return total;
    }

    /**
     * Drops any typed text after the chip characters, then puts the cursor at the end. For
     * example, chips totalling 5 characters in a 9-character text lose characters 5 to 8.
     */
    public final void trimTrailingText() {
        int totalRecipientTextLength = totalRecipientTextLength();
        Editable	editable=getText();
        if (totalRecipientTextLength < editable.length()) {
            editable.delete( totalRecipientTextLength,  editable.length());
        }
        // setText re-applies the trimmed content. This runs afterTextChanged again, which resets
        // the color and selectedSpanIndex.
        setText(editable);
        setSelection(getText().length());
    }

    public final void setPaddingScale(float scale) {
        this.paddingScale = scale;
    }

    public final void setSpanListener(MessageActionListener messageActionListener) {
        this.spanListener = messageActionListener;
    }

    /**
     * Scans the chips in span-array order and stops at the first match.
     */
    public final boolean containsRecipient(String recipient) {
        boolean found = false;
        ViewDrawableSpan[] viewDrawableSpanArr = getText().getSpans(0, getText().length(), ViewDrawableSpan.class);
        int i = 0;
        while (true) {
            if (i >= viewDrawableSpanArr.length) {
                break;
            }
            // A chip's first text is passed through StringUtil.parse and then normalize before the
            // exact comparison. Chips with null first text never match, and the recipient argument
            // itself is compared as given.
            String normalized = viewDrawableSpanArr[i].getFirstText() != null ? StringUtil.normalize(StringUtil.parse(viewDrawableSpanArr[i].getFirstText())) : null;
            if (normalized == null || !normalized.equals(recipient)) {
                i++;
            } else {
                found = true;
                break;
            }
        }
        return found;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // -16777216 is opaque black (0xFF000000). It replaces the gray set in the constructor once
        // any text changes.
        setTextColor(-16777216);
        // After an edit the span array may differ, so a stored index is dropped rather than left
        // pointing at another chip.
        this.selectedSpanIndex = -1;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent keyEvent) {
        // Only the down event of Back posts message 137 to HandlerRegistry.slot13. Because this
        // runs before the input method handles the key, it fires even while the soft keyboard is
        // open. The key still goes on to super either way.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            HandlerRegistry.sendEmpty(HandlerRegistry.slot13, 137);
        }
        return super.dispatchKeyEventPreIme(keyEvent);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect rect) {
        super.onFocusChanged(focused, direction, rect);
        // On gaining focus the cursor moves to the end unless a chip reports isExpanded. A null or
        // empty span array counts as none expanded.
        if (focused) {
            boolean anyExpanded = false;
            ViewDrawableSpan[] viewDrawableSpanArr = getText().getSpans(0, getText().length(), ViewDrawableSpan.class);
            if (!(viewDrawableSpanArr == null || viewDrawableSpanArr.length == 0)) {
                int i2 = 0;
                while (true) {
                    if (i2 < viewDrawableSpanArr.length) {
                        if (viewDrawableSpanArr[i2].isExpanded()) {
                            anyExpanded = true;
                            break;
                        }
                        i2++;
                    } else {
                        break;
                    }
                }
            }
            if (!anyExpanded) {
                setSelection(getEditableText().length());
            }
        }
        // On losing focus the cursor moves to the end without any check.
        if (!focused) {
            setSelection(getEditableText().length());
            getText().getSpans(0, getText().length(), ViewDrawableSpan.class);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        int length = 0;
        boolean handled;
        // Enter never reaches super, so no newline is inserted. False reports it as
        // unhandled.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            handled = false;
        } else {
            ViewDrawableSpan[] viewDrawableSpanArr = getText().getSpans(0, getText().length(), ViewDrawableSpan.class);
            // Delete with a chip selected reports that chip instead of removing text.
            // spanListener must be set before this or any tap on a chip.
            if (keyCode == KeyEvent.KEYCODE_DEL && this.selectedSpanIndex != -1) {
                RecipientItem recipientItem = new RecipientItem();
                recipientItem.displayName = viewDrawableSpanArr[this.selectedSpanIndex].getTag();
                recipientItem.number = viewDrawableSpanArr[this.selectedSpanIndex].getFirstText();
                recipientItem.address = viewDrawableSpanArr[this.selectedSpanIndex].getSecondText();
                this.spanListener.onMessagesUpdated(viewDrawableSpanArr, this.selectedSpanIndex);
                this.spanListener.onMessageClick(recipientItem);
                this.selectedSpanIndex = -1;
                handled = true;
            } else if (keyCode == KeyEvent.KEYCODE_DEL && this.selectedSpanIndex == -1) {
                // With no chip selected, Delete at position 0 is swallowed. If typed text follows
                // the chips, super deletes a character normally; otherwise the press targets a
                // chip.
                int selectionStart = getSelectionStart();
                if (selectionStart == 0) {
                    handled = true;
                } else if (totalRecipientTextLength() < getText().length()) {
                    handled = super.onKeyDown(keyCode, keyEvent);
                } else {
                    // With the cursor inside the chip text, the loop adds tag lengths until the
                    // sum reaches the cursor. For example, tags of length 3 and 4 with the cursor
                    // at 5 give 3, then 7, so chip 1 is reported.
                    if (selectionStart <= 0 || selectionStart != getText().length()) {
                        int i2 = 0;
                        while (true) {
                            if (i2 >= viewDrawableSpanArr.length) {
                                break;
                            }
                            length += viewDrawableSpanArr[i2].getTag().length();
                            if (length >= selectionStart) {
                                break;
                            }
                            i2++;
                        }
                        RecipientItem recipientItem2 = new RecipientItem();
                        recipientItem2.displayName = viewDrawableSpanArr[i2].getTag();
                        recipientItem2.number = viewDrawableSpanArr[i2].getFirstText();
                        recipientItem2.address = viewDrawableSpanArr[i2].getSecondText();
                        this.spanListener.onMessagesUpdated(viewDrawableSpanArr, i2);
                        this.spanListener.onMessageClick(recipientItem2);
                        return true;
                    }
                    // With the cursor at the very end and no typed text, the last chip in the
                    // array is reported.
                    RecipientItem recipientItem3 = new RecipientItem();
                    recipientItem3.displayName = viewDrawableSpanArr[viewDrawableSpanArr.length - 1].getTag();
                    recipientItem3.number = viewDrawableSpanArr[viewDrawableSpanArr.length - 1].getFirstText();
                    recipientItem3.address = viewDrawableSpanArr[viewDrawableSpanArr.length - 1].getSecondText();
                    this.spanListener.onMessagesUpdated(viewDrawableSpanArr, viewDrawableSpanArr.length - 1);
                    this.spanListener.onMessageClick(recipientItem3);
                    handled = true;
                }
            } else {
                handled = super.onKeyDown(keyCode, keyEvent);
            }
        }
        return handled;
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Down records the start point and clears the moved flag. Move sets it.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            this.touchMoved = false;
            this.touchDownX = motionEvent.getX();
            this.touchDownY = motionEvent.getY();
            return super.onTouchEvent(motionEvent);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            this.touchMoved = true;
            return super.onTouchEvent(motionEvent);
        } else {
            // The scroll offset is added to y so it is in the same content coordinates that
            // getLineBounds returns.
            int x = (int) motionEvent.getX();
            int y = (int) motionEvent.getY() + getScrollY();
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // A tap counts when no move arrived or the finger ended within 10 pixels of the
                // down point. For example, down at (0,0) and up at (6,8) gives a distance of
                // exactly 10, which is still a tap.
                this.touchDistance = Math.sqrt(Math.pow((double) (motionEvent.getX() - this.touchDownX), 2.0d) + Math.pow((double) (motionEvent.getY() - this.touchDownY), 2.0d));
                if (!this.touchMoved || this.touchDistance <= 10.0d) {
                    Editable text = getText();
                    int length = text != null ? text.length() : 0;
                    int lineCount = getLineCount();
                    ViewDrawableSpan[] spans = text != null ? text.getSpans(0, length, ViewDrawableSpan.class) : null;
                    // A null text leaves no spans to test, so the event goes straight to the
                    // normal handling.
                    if (spans == null) {
                        return super.onTouchEvent(motionEvent);
                    }
                    Rect rect = new Rect();
                    for (int line = 0; line < lineCount; line++) {
                        Rect rect2 = new Rect();
                        getLineBounds(line, rect2);
                        if (line == 0) {
                            rect2.left = 0;
                        }
                        if (rect2.contains(x, y)) {
                            rect.bottom = rect2.bottom;
                            rect.top = rect2.top;
                            if (line == 0) {
                                rect.right += (int) (this.paddingScale * 15.0f);
                            }
                            int findSpanIndexOnLine = findSpanIndexOnLine(line, rect2.width(), spans);
                            int countSpansOnLine = countSpansOnLine(rect2.width(), spans, findSpanIndexOnLine, line);
                            // Each chip extends rect.right by its drawable's right bound, and the
                            // first grown rect that holds the point is the tapped chip. For
                            // example, an offset of 15 and right bounds of 40 and 40 give 55 and
                            // 95, so x = 70 hits the second chip.
                            for (int spanIndex = findSpanIndexOnLine; spanIndex < findSpanIndexOnLine + countSpansOnLine; spanIndex++) {
                                Rect bounds = spans[spanIndex].getDrawable().getBounds();
                                int i2 = rect.right;
                                rect.right = bounds.right + i2;
                                // The tapped chip is reported to the listener and the normal touch
                                // handling still runs. selectedSpanIndex is -1 afterwards.
                                if (rect.contains(x, y)) {
                                    if (this.selectedSpanIndex != -1) {
                                        this.selectedSpanIndex = -1;
                                    }
                                    Logger.debug("sam.lee", "Line: " + line + " Name: " + spans[spanIndex].getTag());
                                    RecipientItem recipientItem = new RecipientItem();
                                    recipientItem.displayName = spans[spanIndex].getTag();
                                    recipientItem.number = spans[spanIndex].getFirstText();
                                    recipientItem.address = spans[spanIndex].getSecondText();
                                    this.spanListener.onMessagesUpdated(spans, spanIndex);
                                    this.spanListener.onMessageClick(recipientItem);
                                    this.selectedSpanIndex = -1;
                                    return super.onTouchEvent(motionEvent);
                                }
                            }
                        }
                    }
                    return super.onTouchEvent(motionEvent);
                }
                // A drag longer than 10 pixels only resets the moved flag before passing the event
                // on.
                this.touchMoved = false;
                return super.onTouchEvent(motionEvent);
            }
            // Events other than down, move and up, such as cancel, skip the chip lookup.
            return super.onTouchEvent(motionEvent);
        }
    }
}
