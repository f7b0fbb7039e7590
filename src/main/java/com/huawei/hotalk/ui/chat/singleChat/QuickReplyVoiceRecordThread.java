/*
 * Records a voice note on a background thread for QuickReplyActivity and reports back through its
 * uiHandler. run waits 200 ms and records only if the activity still flags recording, so short
 * presses make no file. While recording, the loop polls loudness four times a second and counts
 * down a 60 second cap. It stops when isRecording turns false, and the duration is then rounded to
 * whole seconds into lastActionTime. The result is either a new voice MessageItem sent as message
 * 111 or message 120, and errors send 120 and then 10029.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.media.MediaRecorder;

import com.solnora.R;
import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.util.CommonUtil;

import java.io.File;
import java.io.IOException;

public final class QuickReplyVoiceRecordThread extends Thread{
	
    private QuickReplyActivity activity;
    private MediaRecorder recorder = null;
	
	public QuickReplyVoiceRecordThread(QuickReplyActivity quickReplyActivity) {
        this.activity = quickReplyActivity;
	}

	 /**
	  * activity.recordPath is set to the new file before prepare, so the path stays set even if
	  * recording fails afterwards.
	  */
	 private synchronized void recordVoice()
     {
         try
         {
         	CommonUtil.createDirectory(AppConstants.voiceDir);
             this.recorder = new MediaRecorder();
             this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
             this.recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
             this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
             
             // The file gets a unique temporary name with an .amr suffix inside
             // AppConstants.voiceDir, which is created first.
             String tempVoiceName=CommonUtil.createUniqueTempName(".amr", "voice");
             File voiceFile = new File(AppConstants.voiceDir, tempVoiceName);
             activity.recordPath= voiceFile.getAbsolutePath();
             Logger.debug("voiPath=", activity.recordPath);
             this.recorder.setOutputFile(activity.recordPath);
             this.recorder.prepare();
             this.recorder.start();
             // Message 116 is posted only once prepare and start have succeeded.
             activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(116));
			
             long beginTimeMillis = System.currentTimeMillis();

             // Amplitude readings are divided by this resource integer to get the level sent to
             // the UI. max starts as an unscaled reading.
             int MAXVOLUME = activity.getResources().getInteger(R.integer.volume_conversion_number);
             int max = recorder.getMaxAmplitude();
             int volume = 0;
             int remainingSeconds = 0;

             while (activity.isRecording)
             {
                 try
                 {
                     // poll the amplitude four times per second
                     for (int i = 0; i < 4; i++)
                     {
                         sleep(250L);

                         volume = recorder.getMaxAmplitude();
                         volume = volume / MAXVOLUME;

                         // Only changed levels are posted as message 136, so repeated values send
                         // nothing.
                         if (max != volume)
                         {
                             max = volume;
                             activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(136, Integer.valueOf(max)));
                         }

                         // Remaining time counts from beginTimeMillis in whole seconds. At 52300
                         // ms elapsed it is 60 - 52 = 8.
                         remainingSeconds = 60 - (int)(System.currentTimeMillis() - beginTimeMillis) / 1000;
                         if ((!activity.isRecording) || (remainingSeconds <= 0))
                         {
                             break;
                         }
                     }

                     // This is checked once per outer pass, about once a second. With 8 seconds
                     // left, message 135 carries 8.
                     if (remainingSeconds <= 10)
                     {
                     	   activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(135, Integer.valueOf(remainingSeconds)));
                     }

                     // At the 60 second cap the activity is asked to close. The loop itself keeps
                     // running while isRecording stays true.
                     if (remainingSeconds <= 0)
                     {
                         activity.closeActivity();
                     }
                 }
                 catch (InterruptedException e)
                 {
                     e.printStackTrace();
                 }
             }

             if (this.recorder != null)
             {
                 // round the recorded duration to whole seconds
                 activity.lastActionTime = (System.currentTimeMillis() - beginTimeMillis);
                 // Under one second counts as 0. Otherwise milliseconds round half up to seconds,
                 // so 2600 ms becomes 3 and 2400 ms becomes 2.
                 if (activity.lastActionTime < 1000L)
                 {
                     activity.lastActionTime = 0L;
                 }
                 else if (activity.lastActionTime % 1000L >= 500L)
                 {
                     QuickReplyActivity localMmsComposeActivity2 = activity;
                     localMmsComposeActivity2.lastActionTime =(localMmsComposeActivity2.lastActionTime / 1000L);
                     QuickReplyActivity localMmsComposeActivity3 = activity;
                     localMmsComposeActivity3.lastActionTime =(localMmsComposeActivity3.lastActionTime + 1L);
                 }
                 else
                 {
                     QuickReplyActivity localMmsComposeActivity1 = activity;
                     localMmsComposeActivity1.lastActionTime = (localMmsComposeActivity1.lastActionTime / 1000L);
                 }
                 this.recorder.stop();
                 this.recorder.release();
             }

             // A voice item is built only if recording was not flagged as stopped and a path
             // exists. It is addressed to solnoraId, and sendTarget is set to the same path.
             if ((!activity.recordStopped) && (activity.recordPath != null))
             {
                 activity.sendTarget = activity.recordPath;
                 MessageItem mi = new MessageItem(1, 1, 5, activity.recordPath,
                         System.currentTimeMillis(), activity.solnoraId, null, null, null);
                 activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(111, mi));
             }
             else
             {
                 activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(120));
             }
         }
         catch (IllegalStateException ignore)
         {
             // Every failure path sends the same pair, 120 then 10029, whatever the exception
             // type.
             activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(120));
             activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(10029));
         }
         catch (IOException ignore)
         {
             activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(120));
             activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(10029));
         }
         catch (RuntimeException ignore)
         {
             activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(120));
             activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(10029));
         }
         catch (Exception ignore)
         {
             activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(120));
             activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(10029));
         }
         finally
         {
             // The recorder is released and its reference cleared on every exit path.
             if (this.recorder != null)
             {
                 this.recorder.release();
                 this.recorder = null;
             }
         }
     }

     @Override
     public final void run()
     {
         super.run();

         Logger.debug("QuickReplyActivity", "singlechat recrod thread run");

         try {
             // The 200 ms pause lets a press that ends quickly clear isRecording before any
             // recorder is created.
             sleep(200L);
         } catch (Exception localException) {
             localException.printStackTrace();
         }

         if (activity.isRecording) {
             Logger.debug("QuickReplyActivity", "newmessage after 200 milliseconds, still recording");
             recordVoice();
         } else {
             Logger.debug("QuickReplyActivity", "newmessage short than 200 milliseconds, stop recording");
         }
     }

     @Override
     public final synchronized void start()
     {
         super.start();
     }

}
