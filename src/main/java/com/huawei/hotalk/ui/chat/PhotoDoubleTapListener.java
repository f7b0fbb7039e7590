/*
 * Handles gestures on the photo viewer: a double tap toggles, using isLoading, between fitting the
 * image to the screen and zooming from its natural size centred, and a confirmed single tap closes
 * the viewer.
 */
package com.huawei.hotalk.ui.chat;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.lorvitro.android.util.log.Logger;

final class PhotoDoubleTapListener implements GestureDetector.OnDoubleTapListener {

    private PhotoView photoView;
    
    PhotoDoubleTapListener(PhotoView photoView) {
        this.photoView = photoView;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        Logger.log("PhotoView", "onDoubleTap");
        if (photoView.isLoading) {
            photoView.fitImageToScreen();
            photoView.isLoading = false;
        } else {
            // Centres the unscaled bitmap; for example, a 480-wide screen and a 320-wide bitmap
            // give offX 80.
            float offX = (photoView.screenWidth - photoView.bitmapWidth) / 2;
            float offY = (photoView.screenHeight - photoView.bitmapHeight) / 2;

            photoView.setFitMatrix(1.0F, offX, offY);
            photoView.matrix.setValues(photoView.matrixArr);
            photoView.image_view.setImageMatrix(photoView.matrix);

            photoView.zoom();
            photoView.isLoading = true;
        }
        // Returning false leaves the event unconsumed by this listener.
        return false;
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        Logger.log("PhotoView", "onSingleTapConfirmed");
        photoView.finish();
        return false;
    }
}
