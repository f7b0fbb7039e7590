/*
 * One shared instance records microphone audio into outputPath. The expected order is
 * setOutputPath and prepare, then start, then stop, then release. start launches a worker thread
 * that opens the file, starts the recorder and copies each read into the file until stop clears
 * the volatile recording flag. That flag is the only state the caller's thread and the worker
 * share while recording runs.
 */
package com.huawei.hotalk.ui.chat;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lorvitro.android.util.log.Logger;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone as raw PCM (8 kHz, mono, 16 bit) into the output file while a video is
 * being taken; the compressor later joins it with the frames.
 */
final class VideoCompressor {
    private static final String TAG = "VideoCompressor";
    private static final int SAMPLE_RATE = 8000;

    /**
     * Created lazily by the synchronized getInstance, so callers share one recorder.
     */
    private static VideoCompressor instance = null;

    private String outputPath;
    private AudioRecord recorder;
    private Thread worker;
    /**
     * volatile so the worker's loop sees stop clear the flag.
     */
    private volatile boolean recording = false;

    private VideoCompressor() {
    }

    static synchronized VideoCompressor getInstance() {
        if (instance == null) {
            instance = new VideoCompressor();
        }
        return instance;
    }

    final void setOutputPath(String path) {
        this.outputPath = path;
    }

    final void prepare() {
        // getMinBufferSize returns a negative error code when the format is unsupported; 4096 is
        // used then.
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (size <= 0) {
            size = 4096;
        }
        try {
            // The buffer is twice the minimum: a minimum of 640 bytes becomes 1280.
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2);
        } catch (RuntimeException e) {
            Logger.error(TAG, "no audio recorder: " + e);
            // With no recorder, start does nothing.
            recorder = null;
        }
    }

    final void start() {
        // A second start while recording returns early, so only one worker writes the file.
        if (recorder == null || outputPath == null || recording) {
            return;
        }
        recording = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                writePcm();
            }
        }, "VideoAudioRecord");
        worker.start();
    }

    private void writePcm() {
        FileOutputStream out = null;
        // 2048 bytes hold 1024 16-bit mono samples, which is 128 ms at 8000 Hz.
        byte[] buffer = new byte[2048];
        try {
            out = new FileOutputStream(outputPath);
            recorder.startRecording();
            while (recording) {
                int n = recorder.read(buffer, 0, buffer.length);
                // Zero or negative reads, which are error codes, write nothing, and the loop runs
                // on until the flag is cleared.
                if (n > 0) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            Logger.error(TAG, "pcm write failed: " + e);
        } catch (RuntimeException e) {
            Logger.error(TAG, "audio record failed: " + e);
        } finally {
            // The file is closed on every exit from the loop, including after an error.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    final void stop() {
        // The flag is cleared first so the worker's loop ends after its current read.
        recording = false;
        if (worker != null) {
            try {
                // Waits at most 1000 ms for the worker to leave its loop and close the file.
                worker.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            worker = null;
        }
        if (recorder != null) {
            try {
                // stop throws IllegalStateException when the recorder never started, for example
                // when start returned early.
                recorder.stop();
            } catch (IllegalStateException e) {
                // never started
            }
        }
    }

    /**
     * After release, recorder is null, so start records nothing until prepare runs again.
     */
    final void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
