/*
 * Base for image loaders. It holds the FileCache that subclasses must set and forwards delete,
 * expire and clear calls to it. It also offers a stream copy and a downsampling file decoder.
 * decodeFile reads the file twice, first for its dimensions only and then for the pixels at a
 * power-of-two sample size. It returns null on any failure.
 */
package com.rallefen.framework.app.ImageLoader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.rallefen.framework.util.EvtLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public abstract class ImageLoaderBase {
    
    private static final String TAG = "ImageLoaderBase";
    
    public static final int SAVE_MODE_PERSISTENT = 1;
    
    public static final int SAVE_MODE_TEMPRARY = 2;
    
    /**
     * Not assigned in this class. A subclass must set it before any delete, expire or clear call,
     * since each one dereferences it.
     */
    protected FileCache mFileCache;
    
    /**
     * Copies until end of stream. On an error it logs, stops and returns false, which can leave
     * partial output. Neither stream is closed here.
     */
    protected boolean copyStream(InputStream is, OutputStream os) {
        try {
            byte[] bytes = new byte[1024];
            while (true) {
                int count = is.read(bytes, 0, bytes.length);
                if (count == -1)
                    break;
                // Writes only the count bytes actually read, so a short final read is copied
                // exactly.
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
            EvtLog.e(TAG, ex);
            return false;
        }
        return true;
    }
    
    protected Bitmap decodeFile(File f, int requiredSizeW, int requiredSizeH) {
        Bitmap b = null;
        try {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream is = new FileInputStream(f);
            BitmapFactory.decodeStream(is, null, o);
            is.close();

            // Find the correct scale value. It should be the power of 2(2 的幂)
            int scale = 1;
            // A non-positive required width or height keeps scale at 1, giving full size. Example:
            // a 1000x600 image with 192x128 required tries 1 (1000 wide), 2 (500), 4 (250), then 8
            // (125x75), which fits both limits, so scale is 8.
            if (requiredSizeW > 0 && requiredSizeH > 0) {
                while (true) {
                    int scaleSizeW = o.outWidth / scale;
                    int scaleSizeH = o.outHeight / scale;
                    if (scaleSizeW <= requiredSizeW && scaleSizeH <= requiredSizeH)
                        break;
                    scale *= 2;
                }
            }

            EvtLog.d(TAG, "decodeFile, w: " + o.outWidth + ", h: " + o.outHeight + 
                          ", scale: " + scale + ", requiredSizeW: " + requiredSizeW + 
                          ", requiredSizeH: " + requiredSizeH);
            
            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            o2.inPurgeable = true;
            
            //图像内存少一半
            o2.inPreferredConfig = Bitmap.Config.RGB_565;
            is = new FileInputStream(f);
            // A fresh stream is opened because the bounds pass consumed the first one.
            b = BitmapFactory.decodeStream(is, null, o2);
            is.close();
            
            if (b != null) {
                EvtLog.d(TAG, "decodeFile, w: " + b.getWidth() + ", h: " + b.getHeight() + 
                        ", size: " + BitmapCachePool.getBitmapSize(b) + 
                        ", requiredSizeW: " + requiredSizeW + ", requiredSizeH: " + requiredSizeH);
            }
        } catch (Throwable e) {
            EvtLog.e(TAG, e);
            //内存不足时回收内存并稍等
            if (e instanceof OutOfMemoryError) {
                // After OutOfMemoryError it asks for a collection and waits about a second before
                // returning null. If interrupted, it restores the thread's interrupt flag.
                System.gc();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }
        return b;
    }
    
    public boolean deleteFileCache(String periodOfValidity, String url) {
        return mFileCache.deleteFile(periodOfValidity, url);
    }
    
    public void deleteFileCache(File file) {
        mFileCache.deleteFileRecursive(file);
    }
    
    public void deleteOverdue(Date date) {
        mFileCache.deleteOverdue(date);
    }
    
    public void clearAllFileCache() {
        mFileCache.clearAll();
    }
}
