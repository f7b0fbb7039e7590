/*
 * Captures the current window's decor view as a bitmap, cuts off the status bar, and runs its
 * pixels through the native Smooth routine to make a blurred copy. The native library is loaded
 * when the class is initialised, so Smooth can be called from blur. The last result is kept in a
 * static field that getBlurringBitmap reads, and restore clears it along with the stored activity.
 */
package com.huawei.hotalk.imageproc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import com.lorvitro.android.util.log.Logger;

public class FullScreenBlurring {

    static {  
        // This must succeed before Smooth can be called; if the library cannot be loaded, class
        // initialisation fails.
        System.loadLibrary("imageblur");  
    }
    
    private static String TAG = "FullScreenBlurring";
    
    private static Activity mActivity = null;
    
    private static Bitmap mCurrBlurBitmap = null;
    
    /**
     * 本地函数，用于模糊
     */
    private static native void Smooth(int[] pix, int w, int h, int r1);  
    
    /**
     * 模糊activity中对应界面的背景
     */
    public static Bitmap blur(Activity activity, int step) {
        Bitmap b = null;
        
        if(activity == null) {
            Logger.log(TAG, "activity is null.");
            return b;
        }
        View view = activity.getWindow().getDecorView();
        if(view == null) {
            Logger.log(TAG, "getDecorView is null.");
            return b;
        }
        
        mActivity = activity;
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bmp = view.getDrawingCache(); 
        
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The top of the visible frame is taken as the status bar height, and the rows above it
        // are dropped.
        int statusBarHeight = frame.top;
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        
        if(bmp == null)
        {
            return b;
        }
        // This crops from row statusBarHeight down, using the display size; for example, a
        // 1080x1920 display with a 75-pixel status bar gives a 1080x1845 bitmap.
        b = Bitmap.createBitmap(bmp, 0, statusBarHeight, width, height - statusBarHeight);//去掉状态栏  
        
        view.destroyDrawingCache();
        
        int w = b.getWidth();  
        int h = b.getHeight();  
        // The array holds one int per pixel in row-major order with stride w; Smooth changes it in
        // place, and setPixels then writes it back.
        int[] pix = new int[w * h];
        b.getPixels(pix, 0, w, 0, 0, w, h);
        
        long s = System.currentTimeMillis();
        Smooth(pix, w, h, step);   //模糊
        long e = System.currentTimeMillis();
        Logger.log(TAG, "模糊背景耗时:" + (e - s));
        
        b.setPixels(pix, 0, w, 0, 0, w, h);
        mCurrBlurBitmap = b;
        return b;
    }
    
    /**
     * 返回当前界面的模糊背景
     */
    public static Bitmap getBlurringBitmap() {
        return mCurrBlurBitmap;
    }
    
    public static void restore() {
        mCurrBlurBitmap = null;
        mActivity = null;
    }
}
