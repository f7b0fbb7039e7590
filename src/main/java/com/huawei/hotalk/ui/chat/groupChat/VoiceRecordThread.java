/*
 * Records a voice clip on a background thread and reports progress to the activity through
 * uiHandler messages. run waits 200 ms and records only if activity.isRecording is still true.
 * recordVoice writes AMR narrowband audio to a new file in the voice directory and posts amplitude
 * changes and a ten-second countdown while isRecording holds. It calls onRecordTimeout at the
 * 60-second limit. Afterwards it stores the duration and posts message 111 with a new voice
 * OutboxMessage or message 120; any exception posts 120 and 10029.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.media.MediaRecorder;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.util.CommonUtil;

import java.io.File;
import java.io.IOException;

public final class VoiceRecordThread extends Thread {
    private MediaRecorder recorder = null;
    private GroupChatActivity activity;

    public VoiceRecordThread(GroupChatActivity activity) {
        this.activity = activity;
    }

    /**
     * MediaRecorder needs its source, format, encoder and output file set, and prepare called,
     * before start; calling them out of order throws IllegalStateException, which is caught below.
     */
    private synchronized void recordVoice() {
        try {
            CommonUtil.createDirectory(AppConstants.voiceDir);
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            String voiceName = CommonUtil.createUniqueTempName(".amr", "voice");
            File voiFile = new File(AppConstants.voiceDir, voiceName);
            activity.voicePath = voiFile.getAbsolutePath();
            Logger.log("voiPath=", activity.voicePath);
            recorder.setOutputFile(activity.voicePath);
            recorder.prepare();
            recorder.start();
            activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(116));
            long start = System.currentTimeMillis();
            // This first reading is not divided by factor, unlike later ones, so the first poll
            // compares a raw value with a scaled one.
            int amp = recorder.getMaxAmplitude();
            int factor = activity.getResources().getInteger(R.integer.volume_conversion_number);
            int voiceDuration = 0;

            while (activity.isRecording) {
                int i = 0;
                int newAmp = amp;
                boolean interrupted = false;

                // Poll the amplitude every 250 ms, up to four times per countdown update
                while (i < 4) {
                    try {
                        sleep(250L);
                        newAmp = recorder.getMaxAmplitude() / factor;

                        if (amp != newAmp) {
                            amp = newAmp;
                            activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(136, newAmp));
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        interrupted = true;
                        break;
                    }

                    // Seconds left of a 60-second limit: after 57.4 s, 57400 / 1000 = 57, so
                    // voiceDuration is 3 and the countdown below is 4.
                    voiceDuration = 60 - ((int) (System.currentTimeMillis() - start)) / 1000;

                    if (!activity.isRecording || voiceDuration <= 0) {
                        break;
                    }

                    i++;
                }

                // After an interrupt, polling restarts without a countdown update for as long as
                // isRecording stays true.
                if (interrupted) {
                    continue;
                }

                // The +1 makes the countdown start at 10 once 51 s have passed, when voiceDuration
                // first reaches 9.
                Integer countdown = voiceDuration + 1;

                if (countdown <= 10) {
                    activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(135, countdown));
                }

                if (voiceDuration <= 0) {
                    GroupChatActivity.onRecordTimeout(activity);
                }
            }

            if (recorder != null) {
                // Times under one second are stored as 0, and longer ones are cut to whole
                // seconds, so 4.7 s is stored as 4.
                activity.recordDuration = System.currentTimeMillis() - start;

                if (activity.recordDuration < 1000L) {
                    activity.recordDuration = 0L;
                } else {
                    activity.recordDuration = activity.recordDuration / 1000L;
                }

                recorder.stop();
                recorder.release();
            }

            // recordCancelled decides between posting the voice message as 111 and posting 120.
            if (activity.voicePath != null && !activity.recordCancelled) {
                OutboxMessage om = new OutboxMessage();
                om = CommonUtil.createSmsMessage(1, 1, 5, activity.voicePath, System.currentTimeMillis(), null, null, null, activity.ownerId, activity.ownerName);
                activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(111, om));
            } else {
                activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(120));
            }
        } catch (IllegalStateException ie) {
            activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(120));
            activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(10029));
        } catch (IOException ioe) {
            activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(120));
            activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(10029));
        } catch (RuntimeException re) {
            activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(120));
            activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(10029));
        } catch (Exception e) {
            activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(120));
            activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(10029));
        } finally {
            // Releases the recorder and clears the field on every exit path, including failures
            // before stop.
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        }
    }

    @Override
    public final void run() {
        super.run();
        Logger.log("rec.dev", "groupchat recrod thread run");

        try {
            // isRecording is checked only after this delay, so a press released within 200 ms
            // records nothing.
            sleep(200L);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (activity.isRecording) {
            Logger.log("rec.dev", "groupchat after 200 milliseconds, still recording");
            recordVoice();
        } else {
            Logger.log("rec.dev", "groupchat short than 200 milliseconds, stop recording");
        }
    }

    @Override
    public final synchronized void start() {
        super.start();
    }
}
