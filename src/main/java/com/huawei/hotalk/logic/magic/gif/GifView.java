/*
 * A View that plays a GIF: setSource or showLogo builds a GifDecoder with this view as its
 * FrameListener. The decoder reports progress through onFrameStatus, which, depending on the
 * DecodeMode, shows frame 0, asks for a redraw, or starts a GifRenderThread. That thread writes
 * frame and posts to handler, whose RedrawHandler calls invalidate, and onDraw then paints frame.
 * Call setDecodeMode before the first setSource or showLogo, since it is ignored once a decoder
 * exists. Call setFrameSize only after a decoder is set, because it reads that decoder's first
 * frame.
 */
package com.huawei.hotalk.logic.magic.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.solnora.R;
import com.huawei.hotalk.ui.chat.magic.MagicMainActivity;

import java.io.InputStream;

public class GifView extends View
  implements FrameListener
{
  /**
   * Replaced on each setSource or showLogo; read by onDraw, onMeasure and the render thread.
   */
  GifDecoder decoder = null;
  /**
   * Bitmap that onDraw paints; null makes onDraw fall back to the decoder's frame 0.
   */
  Bitmap frame = null;
  /**
   * Cleared on detach, which ends the render thread's loop.
   */
  boolean animating = true;
  boolean paused = false;
  /**
   * -1 means no fixed size, and onDraw then draws the bitmap unscaled.
   */
  private int fixedWidth = -1;
  private int fixedHeight = -1;
  private Rect frameRect = null;
  private GifRenderThread renderThread = null;
  /**
   * Chooses how onFrameStatus reacts to each status code.
   */
  private DecodeMode mode = DecodeMode.SYNC_DECODER;
  /**
   * Its messages only invalidate this view, so frame changes made on other threads are drawn on
   * the handler's looper thread.
   */
  Handler handler = new RedrawHandler(this);

  public GifView(Context paramContext)
  {
    super(paramContext);
  }

  public GifView(Context paramContext, AttributeSet paramAttributeSet)
  {
    this(paramContext, paramAttributeSet, 0);
  }

  public GifView(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
  }

  /**
   * An empty message is enough, because RedrawHandler ignores its contents and just invalidates,
   * whichever thread calls this.
   */
  private void requestRedraw()
  {
    if (this.handler != null)
    {
      Message localMessage = this.handler.obtainMessage();
      this.handler.sendMessage(localMessage);
    }
  }

  /**
   * The new decoder takes the old one's place before the old one is freed, so the render thread
   * never reads a null decoder, and the old frames' bitmaps are no longer drawn once recycled.
   */
  private void startDecoding(InputStream paramInputStream)
  {
    GifDecoder oldDecoder = this.decoder;
    // Clearing frame makes onDraw fall back to the new decoder's first frame instead of a bitmap
    // from the freed one.
    this.frame = null;
    this.decoder = new GifDecoder(paramInputStream, this);
    if (oldDecoder != null)
      oldDecoder.free();
    // Started only after the field holds it, so status callbacks find this decoder through
    // this.decoder.
    this.decoder.start();
  }

  /**
   * Ends the render thread once the view has left its window.
   */
  @Override
  protected void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    this.animating = false;
  }

  public final void showLogo()
  {
    startDecoding(getResources().openRawResource(R.drawable.magic_logo));
  }

  /**
   * Both sizes must be positive or the call does nothing. With a 480x800 screen, size 200x100 and
   * placement 0, the rect is (140,350)-(340,450); a nonzero placement gives (140,550)-(340,650).
   * Odd sizes lose a pixel to integer halving: a width of 201 still spans 200.
   */
  public final void setFrameSize(int paramInt1, int paramInt2, int paramInt3)
  {
    if ((paramInt1 > 0) && (paramInt2 > 0))
    {
      this.fixedWidth = paramInt1;
      this.fixedHeight = paramInt2;
      this.frame = this.decoder.getFrameImage(0);
      this.frameRect = new Rect();
      // 0 centres the frame on screen, anything else places it 150px above the bottom edge
      if (paramInt3 == 0)
      {
        this.frameRect.left = (MagicMainActivity.screenWidth / 2 - paramInt1 / 2);
        this.frameRect.top = (MagicMainActivity.screenHeight / 2 - paramInt2 / 2);
        this.frameRect.right = (MagicMainActivity.screenWidth / 2 + paramInt1 / 2);
        this.frameRect.bottom = (MagicMainActivity.screenHeight / 2 + paramInt2 / 2);
      }
      else
      {
        this.frameRect.left = (MagicMainActivity.screenWidth / 2 - paramInt1 / 2);
        this.frameRect.top = (MagicMainActivity.screenHeight - 150 - paramInt2);
        this.frameRect.right = (MagicMainActivity.screenWidth / 2 + paramInt1 / 2);
        this.frameRect.bottom = (MagicMainActivity.screenHeight - 150);
      }
    }
  }

  public final void setDecodeMode(DecodeMode paramDecodeMode)
  {
    if (this.decoder == null)
      this.mode = paramDecodeMode;
  }

  public final void setSource(InputStream paramInputStream)
  {
    startDecoding(paramInputStream);
  }

  /**
   * A false flag is ignored whatever the code; codes 1 and -1 get special handling in each mode.
   */
  @Override
  public final void onFrameStatus(boolean paramBoolean, int paramInt)
  {
    if (!paramBoolean)
      return;
    if (this.decoder == null)
    {
      Log.e("gif", "parse error");
      return;
    }
    switch (this.mode)
    {
    // Acts only on -1: with more than one frame it starts the render thread, otherwise it redraws
    // the single frame once.
    case WAIT_FINISH:
      if (paramInt == -1)
      {
        if (this.decoder.getFrameCount() > 1)
        {
          // The shown code never clears renderThread, so at most one render thread starts per
          // view.
          if (this.renderThread == null)
          {
            this.renderThread = new GifRenderThread(this);
            this.renderThread.start();
          }
        }
        else
          requestRedraw();
      }
      break;
    // Shows frame 0 on code 1, redraws on -1, and starts the render thread on any other code.
    case SYNC_DECODER:
      if (paramInt == 1)
      {
        this.frame = this.decoder.getFrameImage(0);
        requestRedraw();
      }
      else if (paramInt == -1)
      {
        requestRedraw();
      }
      else if (this.renderThread == null)
      {
        this.renderThread = new GifRenderThread(this);
        this.renderThread.start();
      }
      break;
    // Treats code 1 like SYNC_DECODER and -1 like WAIT_FINISH; other codes do nothing, so frame 0
    // stays until -1 arrives.
    case COVER:
      if (paramInt == 1)
      {
        this.frame = this.decoder.getFrameImage(0);
        requestRedraw();
      }
      else if (paramInt == -1)
      {
        if (this.decoder.getFrameCount() > 1)
        {
          if (this.renderThread == null)
          {
            this.renderThread = new GifRenderThread(this);
            this.renderThread.start();
          }
        }
        else
        {
          requestRedraw();
        }
      }
      break;
    default:
      break;
    }
  }

  @Override
  protected void onDraw(Canvas paramCanvas)
  {
    super.onDraw(paramCanvas);
    if (this.decoder == null)
      return;
    if (this.frame == null)
      this.frame = this.decoder.getFrameImage(0);
    if (this.frame != null)
    {
      int saveCount = paramCanvas.getSaveCount();
      paramCanvas.save();
      paramCanvas.translate(getPaddingLeft(), getPaddingTop());
      // Either way the padding translation applies, so a fixed frameRect is also shifted right and
      // down by the left and top padding.
      if (this.fixedWidth == -1)
        paramCanvas.drawBitmap(this.frame, 0.0F, 0.0F, null);
      else
        paramCanvas.drawBitmap(this.frame, null, this.frameRect, null);
      paramCanvas.restoreToCount(saveCount);
    }
  }

  /**
   * Asks for the GIF's size plus padding, at least the suggested minimum, resolved against the
   * parent's specs. A 100x80 GIF with 10px padding on every side asks for 120x100, and with no
   * decoder it asks for 1x1 plus padding.
   */
  @Override
  protected void onMeasure(int paramInt1, int paramInt2)
  {
    int paddingLeft = getPaddingLeft();
    int paddingRight = getPaddingRight();
    int paddingTop = getPaddingTop();
    int paddingBottom = getPaddingBottom();
    int width = 1;
    int height = 1;
    if (this.decoder != null)
    {
      width = this.decoder.width;
      height = this.decoder.height;
    }
    int measuredWidth = Math.max(width + (paddingLeft + paddingRight), getSuggestedMinimumWidth());
    int measuredHeight = Math.max(height + (paddingTop + paddingBottom), getSuggestedMinimumHeight());
    setMeasuredDimension(resolveSize(measuredWidth, paramInt1), resolveSize(measuredHeight, paramInt2));
  }
}
