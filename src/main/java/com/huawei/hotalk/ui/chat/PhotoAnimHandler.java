/*
 * Drives the photo viewer's step animations on the handler's thread: code 1 moves the image one
 * step and redraws it, and code 2 scales it one step around a pivot. Each step re-posts the same
 * code to photoView.animHandler until its counter reaches its limit.
 */
package com.huawei.hotalk.ui.chat;

import android.os.Handler;
import android.os.Message;

import com.lorvitro.android.util.log.Logger;

final class PhotoAnimHandler extends Handler {

    private PhotoView photoView;
    
    PhotoAnimHandler(PhotoView photoView) {
        this.photoView = photoView;
    }

    @Override
    public final void handleMessage(Message message) {
        if (message != null) {
            super.handleMessage(message);
            switch (message.what) {
                case 1:
                    Logger.log("PhotoView", "handle 1111");
                    // Pan step: the start offsets shrink by stepX and stepY, and the matrix values
                    // are rebuilt from them at the current scale.
                    photoView.startX -= photoView.stepX;
                    photoView.startY -= photoView.stepY;
                    photoView.setFitMatrix(photoView.scale, photoView.startX, photoView.startY);

                    photoView.matrix.setValues(photoView.matrixArr);
                    photoView.image_view.setImageMatrix(photoView.matrix);

                    // The re-post check comes before the increment, so starting from moveCount 0
                    // runs ten steps, 0 through 9.
                    if (photoView.moveCount < 9) {
                        Logger.log("PhotoView", "handle moveNumber:" + photoView.moveCount);
                        photoView.animHandler.sendEmptyMessage(1);
                    }

                    photoView.moveCount++;
                    break;
                case 2:
                    photoView.matrix.postScale(photoView.stepScale, photoView.stepScale, photoView.pivotX, photoView.pivotY);

                    Logger.log("PhotoView", "matrix===" + photoView.matrix.toString());

                    photoView.image_view.setImageMatrix(photoView.matrix);
                    // Here the counter rises only when re-posting; starting from zoomStep 0 gives
                    // eight postScale calls, a total factor of stepScale to the eighth power.
                    if (photoView.zoomStep < 7) {
                        Logger.log("PhotoView", "handle scaleNumber:" + photoView.zoomStep);
                        photoView.zoomStep++;
                        photoView.animHandler.sendEmptyMessage(2);
                    }
                    break;
            }
        }
    }
}
