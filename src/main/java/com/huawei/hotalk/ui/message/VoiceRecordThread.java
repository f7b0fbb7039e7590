/*
 * Records a voice clip from the microphone for NewMessageActivity on a background thread and
 * reports progress to the activity's uiHandler. run waits 200 ms and records only if
 * activity.isRecording is still set, so a very short press records nothing. While recording, the
 * thread polls the scaled amplitude, counts down from 60 seconds and stops once the activity
 * clears isRecording. State is shared through the activity's fields: isRecording and paused are
 * read, and voicePath and lastSendTime are written.
 */
package com.huawei.hotalk.ui.message;

import android.media.MediaRecorder;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.util.CommonUtil;

import java.io.File;
import java.io.IOException;

public final class VoiceRecordThread extends Thread {
    private MediaRecorder recorder = null;
	private NewMessageActivity activity;

    public VoiceRecordThread(NewMessageActivity activity)
    {
    	super();
    	this.activity = activity;
    }
    
    /**
     * Writes an AMR narrow-band file with a unique name under the voice directory and stores its
     * absolute path in activity.voicePath before recording starts. Code 116 is posted once
     * recording has begun, and every exception path posts 120 followed by 10029.
     */
    private synchronized void startRecording()
    {
            try {
                CommonUtil.createDirectory(AppConstants.voiceDir);
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

                String voiPath = CommonUtil.createUniqueTempName(".amr",
                        "voice");
                File file = new File(AppConstants.voiceDir, voiPath);
                activity.voicePath = file.getAbsolutePath();
                Logger.debug("voiPath=", activity.voicePath);
                recorder.setOutputFile(activity.voicePath);
                recorder.prepare();
                recorder.start();
                activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(116));
                long startTime = System.currentTimeMillis();
                int volume_v1 = recorder.getMaxAmplitude();
                int volume_v2 = activity.getResources().getInteger(R.integer.volume_conversion_number);
                
                int remainingSeconds = 0;

                // Poll the volume four times a second; recording ends after 60 seconds
                while (activity.isRecording)
                {
                    try
                    {
                        // Each outer pass sleeps four times for 250 ms, about one second, so the
                        // countdown and code 135 are updated roughly once per second; the inner
                        // loop breaks early when recording stops or time is up.
                        for (int k = 0; k < 4; k++)
                        {
                            sleep(250);
                            // The peak amplitude since the last call is divided by the resource
                            // integer, and code 136 is posted only when the scaled value changes,
                            // which keeps UI messages down.
                            int volume_v3 = recorder.getMaxAmplitude()/volume_v2;
                            
                            if(volume_v1 != volume_v3)
                            {
                            	volume_v1 = volume_v3;
                            	activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(136, Integer.valueOf(volume_v1)));
                            }
                            
                            long duration = (System.currentTimeMillis() - startTime)/1000;
                			// For example, 52 seconds elapsed gives 8 remaining, so code 135 then
                			// carries 8; at 60 seconds the value is 0 or below.
                			remainingSeconds = 60 - (int)duration;
                			if (!activity.isRecording || remainingSeconds <= 0) {
            					break;
            				}
                        }

                        if (remainingSeconds <= 10)
                    	{
                    		activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(135, Integer.valueOf(remainingSeconds)));
                    	}

                    	if (remainingSeconds <= 0) {
                    		// This loop ends only when activity.isRecording turns false; until
                    		// then, smsVoiceForceEnd is called on every pass once time is up.
                    		activity.smsVoiceForceEnd();
                    	}
                    } 
                    catch (InterruptedException e)
                    {
                        // An interrupt only prints the trace, and the loop goes on while
                        // isRecording stays set.
                        e.printStackTrace();
                    }
                }
                
                if (recorder != null)
                {
                	// Rounds the length to whole seconds, half up, and counts anything under a
                	// second as 0: 800 ms gives 0, 2400 ms gives 2 and 2600 ms gives 3.
                	activity.lastSendTime = System.currentTimeMillis() - startTime;
                	if(activity.lastSendTime < 1000)
                	{
                		activity.lastSendTime = 0;
                	}
                	else if(activity.lastSendTime % 1000 >= 500)
                	{
                		activity.lastSendTime = activity.lastSendTime / 1000;
                		activity.lastSendTime += 1;
                	}
                	else
                	{
                		activity.lastSendTime = activity.lastSendTime / 1000;
                	}
                    recorder.stop();
                    recorder.release();
                }
                // Code 111 is posted only when the activity is not paused and a path was set; in
                // every other case 120 is posted.
                if (!activity.paused)
                {
                    if (activity.voicePath != null)
                    {
                    	activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(111));
                    } 
                    else
                    {
                    	activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(120));
                    }
                } 
                else
                {
                	activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(120));
                }

            }
            catch (IllegalStateException e)
            {
            	activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(120));
            	activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(10029));
            }
            catch (IOException e)
            {
            	activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(120));
            	activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(10029));
            }
            catch (RuntimeException e)
            {
            	activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(120));
            	activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(10029));
            }
            catch (Exception e)
            {
            	activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(120));
            	activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(10029));
            }
            finally
            {
                // Runs after both success and failure, so any recorder that was created is
                // released and the field is cleared.
                if (recorder != null)
                {
                	recorder.release();
                	recorder = null;
                }

            }
    }
    
    @Override
	public final void run() {
	    super.run();
	    Logger.debug("alex.morgan", "singlechat recrod thread run");
        try
        {
            sleep(200);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // If isRecording was cleared during the 200 ms wait, no recorder or file is created.
        if (activity.isRecording)
        {
            Logger.debug("alex.morgan", "newmessage after 200 milliseconds, still recording");
			startRecording();	            	
        }
        else
        {
            Logger.debug("alex.morgan", "newmessage short than 200 milliseconds, stop recording");
        }
	}
    
    /**
     * Thread.start may be called only once per instance; a second call throws
     * IllegalThreadStateException.
     */
    @Override
	public final synchronized void start() {
		super.start();
	}
}
