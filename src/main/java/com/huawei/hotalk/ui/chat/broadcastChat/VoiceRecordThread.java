/*
 * Records a voice clip on its own thread while the activity's voiceRecording flag stays true, and
 * reports back only through uiHandler messages. run waits 200 ms and records only if the flag is
 * still set, so a shorter press records nothing. startRecording writes a uniquely named .amr file
 * under AppConstants.voiceDir and stores its path in voicePath. While recording it posts volume
 * and countdown updates. When recording stops it stores the length in recordSeconds and posts the
 * finished MessageItem, or 120 when the activity is paused or voicePath is null. Any exception
 * posts 120 and 10029.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.media.MediaRecorder;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.util.CommonUtil;

import java.io.File;
import java.io.IOException;

public final class VoiceRecordThread extends Thread {
    private BroadcastChatActivity activity;
    /**
     * Created in startRecording and released either after a normal stop or in finally. It is set
     * back to null each time, so it is released at most once.
     */
    private MediaRecorder recorder = null;

    public VoiceRecordThread(BroadcastChatActivity broadcastChatActivity2) {
        this.activity = broadcastChatActivity2;
    }

    private synchronized void startRecording() {
        try {
            this.recorder = new MediaRecorder();
            this.recorder.setAudioSource(1);
            this.recorder.setOutputFormat(3);
            this.recorder.setAudioEncoder(1);
            CommonUtil.createDirectory(AppConstants.voiceDir);
            File file = new File(AppConstants.voiceDir, CommonUtil.createUniqueTempName(".amr", "voice"));
            // voicePath is set before prepare, so the activity has the path even if preparing or
            // starting then fails.
            this.activity.voicePath = file.getAbsolutePath();
            Logger.log("BroadcastChatActivity", "voiPath============" + this.activity.voicePath);
            this.recorder.setOutputFile(this.activity.voicePath);
            this.recorder.prepare();
            this.recorder.start();
            this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(116));
            // The starting level. A 136 message is sent only when the scaled level differs from
            // the last value sent.
            int maxAmplitude = this.recorder.getMaxAmplitude();
            int integer = this.activity.getResources().getInteger(R.integer.volume_conversion_number);
            long currentTimeMillis = System.currentTimeMillis();
            int i = 0;
            // Samples the volume every 250 ms; the recording is limited to 60 seconds.
            while (this.activity.voiceRecording) {
                for (int i3 = 0; i3 < 4; i3++) {
                    sleep(250L);
                    // The raw amplitude is divided by the volume_conversion_number resource. If
                    // that resource were 3000, a raw 12000 would give level 4.
                    int maxAmplitude2 = this.recorder.getMaxAmplitude() / integer;
                    if (maxAmplitude != maxAmplitude2) {
                        this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(136, Integer.valueOf(maxAmplitude2)));
                        maxAmplitude = maxAmplitude2;
                    }
                    // Remaining seconds, counted in whole seconds: at 52400 ms elapsed, 52400 /
                    // 1000 = 52, so i = 8.
                    i = 60 - ((int) (System.currentTimeMillis() - currentTimeMillis)) / 1000;
                    if (!this.activity.voiceRecording || i <= 0) {
                        break;
                    }
                }
                // The countdown message 135 carries i + 1 once that is 10 or less, which starts at
                // about 51 s elapsed. At i = 8 it sends 9. It is checked only after each batch of
                // up to four samples.
                if (i + 1 <= 10) {
                    this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(135, Integer.valueOf(Integer.valueOf(i).intValue() + 1)));
                }
                // Reaching 60 seconds clears the flag, which ends the outer loop as if the user
                // had stopped.
                if (i <= 0) {
                    this.activity.voiceRecording = false;
                }
            }
            if (this.recorder != null) {
                // Clips under 1000 ms get 0. Longer ones are stored in whole seconds, so 2750 ms
                // becomes 2.
                this.activity.recordSeconds = System.currentTimeMillis() - currentTimeMillis;
                if (this.activity.recordSeconds < 1000) {
                    this.activity.recordSeconds = 0;
                } else {
                    BroadcastChatActivity broadcastChatActivity = this.activity;
                    broadcastChatActivity.recordSeconds = broadcastChatActivity.recordSeconds / 1000;
                }
                this.recorder.stop();
                this.recorder.release();
                this.recorder = null;
            }
            // A paused activity or a null path posts 120 instead of the finished message.
            if (this.activity.paused || this.activity.voicePath == null) {
                this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(120));
                return;
            }
            // The message carries the recorded file path and is posted to uiHandler with code
            // 190996.
            MessageItem messageItem = new MessageItem(1, 1, 5, this.activity.voicePath, System.currentTimeMillis(), null, null, null, null);
            this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(190996, messageItem));
        } catch (IllegalStateException e) {
            this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(120));
            this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(10029));
        } catch (IOException e2) {
            this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(120));
            this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(10029));
        } catch (RuntimeException e3) {
            this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(120));
            this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(10029));
        } catch (Exception e4) {
            this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(120));
            this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(10029));
        } finally {
            // Reached with a live recorder only when an exception struck after it was created,
            // since the normal path already released it and set it to null.
            if (this.recorder != null) {
                this.recorder.release();
                this.recorder = null;
            }
        }
    }

    @Override
    public final void run() {
        super.run();
        Logger.log("sam.lee", "singlechat recrod thread run");
        try {
            // Waits before recording so that a press released within 200 ms never opens the
            // recorder.
            sleep(200L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.activity.voiceRecording) {
            Logger.log("sam.lee", "singlechat after 200 milliseconds, still recording");
            startRecording();
            return;
        }
        Logger.log("sam.lee", "singlechat short than 200 milliseconds, stop recording");
    }

    @Override
    public final synchronized void start() {
        super.start();
    }
}
