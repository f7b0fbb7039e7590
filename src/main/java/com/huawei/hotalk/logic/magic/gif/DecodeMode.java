package com.huawei.hotalk.logic.magic.gif;

/**
 * When GifView starts drawing: COVER shows the first frame and animates once decoding ends,
 * SYNC_DECODER animates while decoding, WAIT_FINISH waits for the whole file.
 */
public enum DecodeMode
{
  COVER, SYNC_DECODER, WAIT_FINISH
}
