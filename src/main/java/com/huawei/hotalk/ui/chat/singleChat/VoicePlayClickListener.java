/*
 * In multi-select mode a tap toggles the voice message's selection. Otherwise it plays the message
 * through the shared VoicePlayer. The last played message is kept in chatHelper.message, so the
 * next tap can decide whether to restart from the beginning. Before playing, storage and the
 * file's presence are checked, and a toast explains any failure.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.chat.VoicePlayer;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.util.CommonUtil;

import java.io.File;

final class VoicePlayClickListener
  implements View.OnClickListener
{
  private final MessageItem message;
  private SingleChatActivity activity;

  VoicePlayClickListener(SingleChatActivity activity, MessageItem message)
  {
    this.activity = activity;
    this.message = message;
  }

  @Override
  public final void onClick(View view)
  {
    // Selection mode takes priority, so nothing is played while items are being chosen.
    if (this.activity.deleteMode) {
      if (this.activity.selectedItems.containsKey(this.message.dateMillis))
        this.activity.selectedItems.remove(Long.valueOf(this.message.dateMillis));
      else {
        activity.selectedItems.put(this.message.dateMillis, this.message);
      }

      this.activity.updateSelection();
      ((ChatMessageAdapter)this.activity.adapterRef.get()).notifyDataSetChanged();
    } else {
      // Playback restarts at position 0 when nothing was played before, when the media type
      // differs from the last message, or when this message is unread. With useEarpiece set, audio
      // is also routed through the call earpiece.
      if ((this.activity.chatHelper.message == null) || (this.message.mediaType != this.activity.chatHelper.message.mediaType) || (!this.message.read))
      {
        activity.chatHelper.position = 0;
        if (this.activity.useEarpiece) {
          ((AudioManager)this.activity.getSystemService("audio")).setMode(AudioManager.MODE_IN_CALL);
        }
      }
      if (!CommonUtil.isExternalStorageMounted())
      {
        Toast.makeText(this.activity, R.string.chat_vol_nosdcard, Toast.LENGTH_SHORT).show();
      }
      else if ((this.message.text == null) || ((!new File(this.message.text).exists()) && (!this.message.text.startsWith("content"))))
      {
        if (!GlobalState.intentSupported)
        {
          Toast.makeText(this.activity, R.string.chat_not_intent_fall, Toast.LENGTH_SHORT).show();
        } else {
          // A retryCount of 1 shows the downloading toast; any other value says the voice file
          // does not exist.
          if (this.message.retryCount == 1)
          {
            Toast.makeText(this.activity, R.string.chat_file_downloading, Toast.LENGTH_SHORT).show();
          } else
            Toast.makeText(this.activity, R.string.chat_voice_not_exist, Toast.LENGTH_SHORT).show();
        }
      }
      else
      {
        // The shared player is created on first use and then kept in GlobalState.
        if (GlobalState.mediaPlayer == null) {
          GlobalState.mediaPlayer = new MediaPlayer();
        }
        VoicePlayer.getInstance(this.activity.getApplicationContext()).play(this.message);
        // An empty address is filled from folder before the message is stored as the last one
        // played.
        if (TextUtils.isEmpty(message.address))
          message.address = message.folder;
        // Saved so the next tap can compare media type against this message.
        this.activity.chatHelper.message = message;
      }
    }
  }
}
