/*
 * Run by start(), the thread waits 200 ms and records only if recordingVoice is still set.
 * Recording then runs on this thread until recordingVoice turns false. Every 250 ms it polls the
 * level, sending 116 at start, 136 for each changed level and 135 for the countdown. The file path
 * is kept in activity.lastSearchKey and the length, in whole seconds, in voiceDuration. A finished
 * item goes to messageHandler as 190996; a pause ends with 120, and an error ends with 120 then
 * 10029.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.media.MediaRecorder;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.util.CommonUtil;

import java.io.File;
import java.io.IOException;

/**
 * Records one voice message to an AMR file in voiceDir and reports progress, the result or a
 * failure through messageHandler.
 */
public final class VoiceRecordThread extends Thread {
    private SingleChatActivity activity;
    private MediaRecorder recorder = null;

    public VoiceRecordThread(SingleChatActivity chatActivity) {
        super();
        activity = chatActivity;
    }

    @Override
    public final synchronized void start() {
        super.start();
    }

    private synchronized void recordVoice() {
        try {
            this.recorder = new MediaRecorder();
            this.recorder.setAudioSource(1);
            this.recorder.setOutputFormat(3);
            this.recorder.setAudioEncoder(1);
            CommonUtil.createDirectory(AppConstants.voiceDir);
            String fileName = CommonUtil.createUniqueTempName(".amr", "voice");
            // The path goes into lastSearchKey before the recorder opens it, and a null
            // lastSearchKey after recording is treated like a pause.
            this.activity.lastSearchKey = new File(AppConstants.voiceDir, fileName).getAbsolutePath();
            Logger.log("voiPath=", this.activity.lastSearchKey);
            this.recorder.setOutputFile(this.activity.lastSearchKey);
            this.recorder.prepare();
            this.recorder.start();
            this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(116));
            // Each getMaxAmplitude call returns the peak since the previous call, and this first
            // one seeds the value the loop compares against.
            int maxAmplitude = this.recorder.getMaxAmplitude();
            int result = this.activity.getResources().getInteger(R.integer.volume_conversion_number);
            long startTime = System.currentTimeMillis();
            int last = 0;
            // Recording is limited to 60 seconds; the last ten seconds are counted down
            while (this.activity.recordingVoice) {
                for (int i = 0; i < 4; i++) {
                    sleep(250);
                    // The raw peak is divided by volume_conversion_number, and 136 is sent only
                    // when the scaled level differs from the last one kept.
                    int getresult = this.recorder.getMaxAmplitude() / result;
                    if (maxAmplitude != getresult) {
                        this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(136, Integer.valueOf(getresult)));
                        maxAmplitude = getresult;
                    }
                    // last is the whole number of seconds left of 60: after 51.2 s have elapsed it
                    // is 60 - 51 = 9.
                    last = 60 - ((int) (System.currentTimeMillis() - startTime)) / 1000;
                    if (!this.activity.recordingVoice || last <= 0) {
                        break;
                    }
                }
                // Messages 135 carry last + 1, so the countdown runs 10 down to 1; at 51.2 s it
                // carries 10.
                if (last + 1 <= 10) {
                    this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(135, Integer.valueOf(Integer.valueOf(last).intValue() + 1)));
                }
                // At 60 s the thread calls stopVoiceRecording, but the loop itself keeps going
                // until recordingVoice is false.
                if (last <= 0) {
                    this.activity.stopVoiceRecording();
                }
            }
            if (this.recorder != null) {
                this.activity.voiceDuration = System.currentTimeMillis() - startTime;
                // A recording under one second counts as 0; otherwise the milliseconds are cut to
                // whole seconds, so 2750 ms becomes 2.
                if (this.activity.voiceDuration < 1000) {
                    this.activity.voiceDuration = 0;
                } else {
                    this.activity.voiceDuration /= 1000;
                }
                this.recorder.stop();
                this.recorder.release();
            }
            if (this.activity.paused || this.activity.lastSearchKey == null) {
                this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(120));
                return;
            }
            MessageItem item = new MessageItem(1, 1, 5, this.activity.lastSearchKey, System.currentTimeMillis(), this.activity.solnoraId, null, null, null);
            this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(190996, item));
        } catch (IllegalStateException e) {
            // Each failure type sends 120 and then 10029.
            this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(120));
            this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(10029));
        } catch (IOException e2) {
            this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(120));
            this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(10029));
        } catch (RuntimeException e3) {
            this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(120));
            this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(10029));
        } catch (Exception e4) {
            this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(120));
            this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(10029));
        } finally {
            // The recorder is released and cleared on every path, including errors thrown before
            // or during recording.
            if (this.recorder != null) {
                this.recorder.release();
                this.recorder = null;
            }
        }
    }

    @Override
    public final void run() {
        super.run();
        try {
            sleep(200);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is checked after the delay, so a recording stopped within 200 ms never opens the
        // recorder.
        if (this.activity.recordingVoice) {
            recordVoice();
        }
    }
}
