/*
 * Decodes a GIF stream on its own thread into ARGB bitmaps, which other threads read under the
 * object lock. readStream parses the header and global color table, then loops over blocks. A
 * graphic control extension sets disposal, transparency and delay for the next image, and each
 * image descriptor goes to readImage. readImage decodes the LZW data, applies the previous frame's
 * disposal to one full-screen canvas, draws the new pixels, saves the canvas as a frame and
 * notifies the listener. free() ends the loop and recycles the frames.
 */
package com.huawei.hotalk.logic.magic.gif;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a GIF (87a/89a) on its own thread into full-size frames. The listener hears (true, 1)
 * after the first frame, (true, n) after each later one, (true, -1) at the end, and (false, -1)
 * when the data is not a readable GIF.
 */
public final class GifDecoder extends Thread
{
  /**
   * GIF LZW codes are at most 12 bits, so the dictionary never holds more than 2^12 = 4096
   * entries.
   */
  private static final int MAX_CODES = 4096;

  public int width;
  public int height;

  private InputStream in;
  private FrameListener listener;
  private ArrayList<GifFrame> frames = new ArrayList<GifFrame>();
  private int current = -1;
  /**
   * Volatile because free() sets it from another thread while the decoding loop reads it without
   * the lock.
   */
  private volatile boolean freed = false;

  private int[] globalTable;
  private int background;
  /**
   * disposal, transparent, transIndex and delay come from the last graphic control extension and
   * are reset after the image they apply to.
   */
  private int disposal;
  private int lastDisposal;
  private boolean transparent;
  private int transIndex;
  private int delay;

  /**
   * Pixels of the full logical screen, kept across frames so each image is drawn over what earlier
   * frames left.
   */
  private int[] canvas;
  private int[] savedCanvas;
  private int lastX;
  private int lastY;
  private int lastW;
  private int lastH;

  public GifDecoder(InputStream paramInputStream, FrameListener paramFrameListener)
  {
    this.in = paramInputStream;
    this.listener = paramFrameListener;
  }

  @Override
  public final void run()
  {
    boolean ok;
    try
    {
      // A stream that ends early or malformed data counts as a failed decode, even when frames
      // were already added.
      ok = readStream();
    }
    catch (IOException localIOException)
    {
      ok = false;
    }
    catch (RuntimeException localRuntimeException)
    {
      ok = false;
    }
    finally
    {
      try
      {
        this.in.close();
      }
      catch (IOException localIOException2)
      {
      }
    }
    if (this.freed)
      return;
    this.listener.onFrameStatus(ok, -1);
  }

  /**
   * The frames in turn, starting over after the last; null before the first frame.
   */
  public final synchronized GifFrame next()
  {
    if (this.frames.isEmpty())
      return null;
    // With 3 frames, current 2 wraps to 0; while decoding still runs, the cycle covers only the
    // frames added so far.
    this.current = ((this.current + 1) % this.frames.size());
    return this.frames.get(this.current);
  }

  public final synchronized int getFrameCount()
  {
    return this.frames.size();
  }

  public final synchronized Bitmap getFrameImage(int paramInt)
  {
    if ((paramInt < 0) || (paramInt >= this.frames.size()))
      return null;
    return this.frames.get(paramInt).bitmap;
  }

  /**
   * Stops decoding and recycles the frames.
   */
  public final synchronized void free()
  {
    // Set before recycling; readImage checks it under this same lock, so a frame finished
    // afterwards is recycled instead of added.
    this.freed = true;
    for (GifFrame localGifFrame : this.frames)
    {
      if (localGifFrame.bitmap != null)
        localGifFrame.bitmap.recycle();
    }
    this.frames.clear();
  }

  private int read() throws IOException
  {
    int i = this.in.read();
    if (i < 0)
      throw new IOException("unexpected end of gif");
    return i;
  }

  private int readShort() throws IOException
  {
    int i = read();
    // Little-endian: bytes 0x40 then 0x01 give 0x40 | 0x100 = 320.
    return i | read() << 8;
  }

  private int[] readColorTable(int paramInt) throws IOException
  {
    // Always 256 entries, so any byte index from the image data is in range; entries not read stay
    // 0.
    int[] arrayOfInt = new int[256];
    for (int i = 0; i < paramInt; i++)
    {
      int r = read();
      int g = read();
      int b = read();
      arrayOfInt[i] = (0xFF000000 | r << 16 | g << 8 | b);
    }
    return arrayOfInt;
  }

  /**
   * Reads data sub-blocks up to the zero-length terminator.
   */
  private byte[] readBlocks() throws IOException
  {
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    int blockSize = read();
    while (blockSize > 0)
    {
      for (int j = 0; j < blockSize; j++)
        localByteArrayOutputStream.write(read());
      blockSize = read();
    }
    return localByteArrayOutputStream.toByteArray();
  }

  private boolean readStream() throws IOException
  {
    StringBuilder localStringBuilder = new StringBuilder();
    // Only the "GIF" prefix of the six-byte signature is checked, not the version.
    for (int i = 0; i < 6; i++)
      localStringBuilder.append((char)read());
    if (!localStringBuilder.toString().startsWith("GIF"))
      return false;
    this.width = readShort();
    this.height = readShort();
    int packed = read();
    int bgIndex = read();
    read();
    if ((packed & 0x80) != 0)
    {
      // The low three bits n give 2 << n entries: n = 7 gives 256, n = 0 gives 2.
      this.globalTable = readColorTable(2 << (packed & 0x7));
      this.background = this.globalTable[bgIndex];
    }
    if ((this.width <= 0) || (this.height <= 0))
      return false;
    this.canvas = new int[this.width * this.height];
    while (!this.freed)
    {
      int code = read();
      if (code == 0x2C)
      {
        readImage();
      }
      else if (code == 0x21)
      {
        int label = read();
        if (label == 0xF9)
        {
          byte[] arrayOfByte = readBlocks();
          if (arrayOfByte.length >= 4)
          {
            // Disposal is bits 2 to 4 of the packed byte; the delay is in hundredths of a second,
            // so 5 becomes 50 ms.
            this.disposal = ((arrayOfByte[0] & 0x1C) >> 2);
            this.transparent = ((arrayOfByte[0] & 0x1) != 0);
            this.delay = ((arrayOfByte[1] & 0xFF | (arrayOfByte[2] & 0xFF) << 8) * 10);
            this.transIndex = (arrayOfByte[3] & 0xFF);
          }
        }
        else
        {
          readBlocks();
        }
      }
      else
      {
        // 0x3B ends the file; anything else is not GIF data
        return code == 0x3B || !this.frames.isEmpty();
      }
    }
    return true;
  }

  private void readImage() throws IOException
  {
    int ix = readShort();
    int iy = readShort();
    int iw = readShort();
    int ih = readShort();
    int packed = read();
    int[] table = this.globalTable;
    if ((packed & 0x80) != 0)
      table = readColorTable(2 << (packed & 0x7));
    boolean interlaced = (packed & 0x40) != 0;
    int minCodeSize = read();
    byte[] pixels = decodeLzw(minCodeSize, readBlocks(), iw * ih);
    if (table == null)
      throw new IOException("no color table");

    // undo the previous frame as its disposal asks
    if (this.lastDisposal == 2)
    {
      // Disposal 2 of the previous image clears its rectangle, clipped to the screen, to 0 when
      // the current image has a transparent index, else to the background color.
      for (int y = this.lastY; y < this.lastY + this.lastH && y < this.height; y++)
        for (int x = this.lastX; x < this.lastX + this.lastW && x < this.width; x++)
          this.canvas[y * this.width + x] = this.transparent ? 0 : this.background;
    }
    else if ((this.lastDisposal == 3) && (this.savedCanvas != null))
    {
      System.arraycopy(this.savedCanvas, 0, this.canvas, 0, this.canvas.length);
    }
    // Taken before drawing, so a later disposal 3 restores the canvas as it was before this image.
    if (this.disposal == 3)
      this.savedCanvas = this.canvas.clone();

    int pass = 0;
    // Interlaced rows come in four passes: every 8th row from 0, every 8th from 4, every 4th from
    // 2, every 2nd from 1. For ih = 10 the order is 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
    int step = interlaced ? 8 : 1;
    int row = 0;
    for (int i = 0; i < ih; i++)
    {
      // A loop, not an if, because small images have empty passes: with ih = 2, row 8 skips passes
      // 1 and 2 and goes straight to row 1.
      while (interlaced && row >= ih && pass < 3)
      {
        pass++;
        if (pass == 1)
        {
          row = 4;
        }
        else if (pass == 2)
        {
          row = 2;
          step = 4;
        }
        else
        {
          row = 1;
          step = 2;
        }
      }
      int y = iy + (interlaced ? row : i);
      row += step;
      if (y >= this.height)
        continue;
      for (int j = 0; j < iw; j++)
      {
        int x = ix + j;
        if (x >= this.width)
          break;
        int index = pixels[i * iw + j] & 0xFF;
        if (this.transparent && index == this.transIndex)
          continue;
        this.canvas[y * this.width + x] = table[index];
      }
    }

    Bitmap localBitmap = Bitmap.createBitmap(this.canvas, this.width, this.height, Bitmap.Config.ARGB_8888);
    // A frame without a delay shows for 100 ms.
    int frameDelay = this.delay > 0 ? this.delay : 100;
    int count;
    synchronized (this)
    {
      if (this.freed)
      {
        localBitmap.recycle();
        return;
      }
      this.frames.add(new GifFrame(localBitmap, frameDelay));
      count = this.frames.size();
    }
    // Reset so that an image without its own control extension gets no disposal, no transparency
    // and the default delay.
    this.lastDisposal = this.disposal;
    this.lastX = ix;
    this.lastY = iy;
    this.lastW = iw;
    this.lastH = ih;
    this.disposal = 0;
    this.transparent = false;
    this.delay = 0;
    this.listener.onFrameStatus(true, count);
  }

  /**
   * Variable-length-code LZW, as GIF image data uses it; missing data leaves pixel 0.
   */
  private static byte[] decodeLzw(int minCodeSize, byte[] data, int count)
  {
    byte[] pixels = new byte[count];
    short[] prefix = new short[MAX_CODES];
    byte[] suffix = new byte[MAX_CODES];
    byte[] stack = new byte[MAX_CODES + 1];
    // For minCodeSize 8: clear = 256, end = 257, the first new code is 258, and codes start at 9
    // bits.
    int clear = 1 << minCodeSize;
    int end = clear + 1;
    int available = clear + 2;
    int codeSize = minCodeSize + 1;
    int codeMask = (1 << codeSize) - 1;
    int oldCode = -1;
    int first = 0;
    for (int i = 0; i < clear; i++)
    {
      prefix[i] = 0;
      suffix[i] = (byte)i;
    }
    int datum = 0;
    int bits = 0;
    int pos = 0;
    int out = 0;
    while (out < count)
    {
      while (bits < codeSize)
      {
        if (pos >= data.length)
          return pixels;
        datum |= (data[pos++] & 0xFF) << bits;
        bits += 8;
      }
      int code = datum & codeMask;
      datum >>= codeSize;
      bits -= codeSize;
      if (code == clear)
      {
        codeSize = minCodeSize + 1;
        codeMask = (1 << codeSize) - 1;
        available = clear + 2;
        oldCode = -1;
        continue;
      }
      if (code == end)
        break;
      // The first code after a clear is a root: it is written directly and adds no dictionary
      // entry.
      if (oldCode == -1)
      {
        pixels[out++] = suffix[code];
        oldCode = code;
        first = code;
        continue;
      }
      int inCode = code;
      int top = 0;
      // A code not yet in the dictionary stands for the previous string plus that string's first
      // byte, so that byte is pushed first and decoding goes on from oldCode.
      if (code >= available)
      {
        stack[top++] = (byte)first;
        code = oldCode;
      }
      // The prefix chain yields the string back to front; the stack reverses it on output.
      while (code >= clear)
      {
        stack[top++] = suffix[code];
        code = prefix[code];
      }
      first = suffix[code] & 0xFF;
      stack[top++] = (byte)first;
      if (available < MAX_CODES)
      {
        prefix[available] = (short)oldCode;
        suffix[available] = (byte)first;
        available++;
        // When the next code no longer fits, the width grows: at 9 bits, mask 511 and available
        // 512 give 10 bits and mask 1023, up to 12 bits.
        if (((available & codeMask) == 0) && (available < MAX_CODES))
        {
          codeSize++;
          codeMask += available;
        }
      }
      oldCode = inCode;
      while ((top > 0) && (out < count))
        pixels[out++] = stack[--top];
    }
    return pixels;
  }
}
