/*
 * Prepares the paths and frame rate for the native compressor, then starts it. The state is set to
 * COMPRESSING first. The duration and frame count recorded by the activity give the frame rate.
 * All four paths are placed in VideoProtocal's static fields before compress_begin and compress
 * are called.
 */
package com.huawei.hotalk.ui.chat;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.protocal.VideoProtocal;
import com.huawei.hotalk.util.CommonUtil;

/**
 * Joins the recorded frames (yuvPath) and sound (pcmPath) into an mp4 through the native
 * compressor. Progress and the result reach the activity's handler through VideoProtocal
 * (REFRUSH_PROGRESS, COMPRESS_SUCCESS, COMPRESS_ERROR).
 */
final class CompressTask implements Runnable {
    private VideoActivity activity;

    CompressTask(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.state = VideoState.COMPRESSING;
        CommonUtil.createDirectory("/sdcard/solnora/video");
        activity.videoPath = "/sdcard/solnora/video/" + CommonUtil.createUniqueTempName(".mp4", "video");
        // Recording length in milliseconds.
        long duration = activity.stopTime - activity.startTime;
        int fps = activity.defaultFrameRateMin;
        // For example, 150 frames in 10000 ms give 15 fps, and 3 frames in 5000 ms give 0, which
        // is raised to 1. With no frames or no positive duration, defaultFrameRateMin is used.
        if (duration > 0 && activity.frameCount > 0) {
            fps = (int) (activity.frameCount * 1000L / duration);
            if (fps <= 0) {
                fps = 1;
            }
        }
        try {
            // These are set before compress_begin, which takes no arguments.
            VideoProtocal.pcm_path = activity.pcmPath;
            VideoProtocal.yuv_path = activity.yuvPath;
            VideoProtocal.mp4_path = activity.videoPath;
            VideoProtocal.jpg_path = activity.thumbnailPath;
            activity.compressId = VideoProtocal.compress_begin();
            int ret = VideoProtocal.compress(activity.compressId, activity.videoPath, activity.pcmPath,
                    activity.yuvPath, activity.frameCount, duration, activity.videoWidth,
                    activity.videoHeight, fps);
            // ret is only logged; this method sends no success message itself.
            Logger.info("CompressTask", "compress returned " + ret);
        } catch (LinkageError e) {
            // no native compressor on this device
            Logger.error("CompressTask", "compress unavailable: " + e);
            // Only this failure is reported from here; the activity's handler then shows an error
            // and discards the clip.
            activity.handler.sendEmptyMessage(VideoProtocal.COMPRESS_ERROR);
        }
    }
}
