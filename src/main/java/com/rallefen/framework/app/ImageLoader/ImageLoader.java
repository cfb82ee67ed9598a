/*
 * Process-wide facade that sends image requests to one of two CachedImageLoader instances, one for
 * small images and one for big ones, both built on the first instance call. A display call first
 * tries the chosen loader's memory cache and, on a miss, passes the url and listener to that
 * loader's getBitmap. The ImageView's tag holds the url it was last bound to, so a reused view
 * shows the placeholder instead of a stale picture. Every file-cache operation goes through the
 * small-image loader. instance must be called before any other method, because the loaders are
 * static fields set only there.
 */
package com.rallefen.framework.app.ImageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;
import java.util.Date;

public class ImageLoader {

    private static final String TAG = "ImageLoader";
    
    /**
     * Public and mutable: a change alters the sizes used by every later small-image request and
     * cache lookup.
     */
    public static int REQUIRESIZE_SMALL_W = 192;
    public static int REQUIRESIZE_SMALL_H = 128;
    
    private static ImageLoader IMAGE_LOADER_INSTANCE = null;
    
    private static Context mContext = null;
    private static CachedImageLoader mCachedSmallImageLoader = null;
    private static CachedImageLoader mCachedBigImageLoader = null;

    private ImageLoader() {
    }
    
    /**
     * Synchronized so that concurrent first calls create only one pair of loaders. The Context is
     * kept from the first call, and later arguments are ignored.
     */
    public synchronized static ImageLoader instance(Context context) {
        if (IMAGE_LOADER_INSTANCE == null) {
            mContext = context;
            IMAGE_LOADER_INSTANCE = new ImageLoader();
            mCachedSmallImageLoader = new CachedImageLoader(mContext, 3 * 1024 * 1024, 100);
            mCachedBigImageLoader = new CachedImageLoader(mContext, 2 * 1024 * 1024, 5);
        }

        return IMAGE_LOADER_INSTANCE;
    }

    private void loadImage(CachedImageLoader cachedImageLoader, int position, String saveDir, String url,
                           int requiresizeW, int requiresizeH, 
                           String listenerId, CachedImageLoader.GetImageListener listener) {
        cachedImageLoader.getBitmap(saveDir, url, requiresizeW, requiresizeH, listenerId, listener);
    }
    
    private void displayImage(CachedImageLoader cachedImageLoader, int position, ImageView img, String saveDir,
            String url, int defaultImageId,
            int requiresizeW, int requiresizeH, 
            String listenerId, CachedImageLoader.GetImageListener listener) {
        if (url != null && !url.trim().equals("")) {
            //先取缓存
            Bitmap bitmap = getBitmapFromCache(cachedImageLoader, url, requiresizeW, requiresizeH);
            // The placeholder appears only on a cache miss when the view was last bound to a
            // different url. A null tag or the same url leaves the current image as it is. A tag,
            // if set, must be a String or this cast throws.
            if (bitmap == null && img.getTag() != null && !((String)img.getTag()).equals(url)) {
                //如果缓存没有，则取默认图片
                if (defaultImageId > 0)
                    img.setImageResource(defaultImageId);
                else
                    img.setImageBitmap(null);
            }
            if (bitmap != null) {
                img.setImageBitmap(bitmap);
            } else {
                loadImage(cachedImageLoader, position, saveDir, url, requiresizeW, requiresizeH, listenerId, listener);
            }
            // Recording the url on every attempt lets a repeat call for the same url on this view
            // keep what it shows rather than flash the placeholder.
            img.setTag(url);
        } else {
            // A null or blank url goes straight to the default resource, even when defaultImageId
            // is 0.
            img.setImageResource(defaultImageId);
        }
    }
    
    /**
     * 将图像加载到小图缓存中
     * @param position
     * @param img
     * @param saveDir
     * @param url
     * @param defaultImageId
     * @param listener
     */
    public void displaySmallImage(int position, ImageView img, String saveDir,
            String url, int defaultImageId,
            String listenerId, CachedImageLoader.GetImageListener listener) {
        // With no view, the image is only requested via loadImage, and delivery is left to the
        // listener.
        if (img != null) {
            displayImage(mCachedSmallImageLoader, position, img, saveDir, url, defaultImageId,
                    REQUIRESIZE_SMALL_W, REQUIRESIZE_SMALL_H, listenerId, listener);
        } else {
            loadImage(mCachedSmallImageLoader, position, saveDir, url, REQUIRESIZE_SMALL_W, 
                    REQUIRESIZE_SMALL_H, listenerId, listener);
        }
    }
    
    public void displayBigImage(int position, ImageView img, String saveDir,
            String url, int defaultImageId,
            String listenerId, CachedImageLoader.GetImageListener listener) {
        if (img != null) {
            // Big images pass 0 for both sizes instead of the small-size pair.
            displayImage(mCachedBigImageLoader, position, img, saveDir, url, defaultImageId,
                    0, 0, listenerId, listener);
        } else {
            loadImage(mCachedBigImageLoader, position, saveDir, url, 0, 0, listenerId, listener);
        }
    }
    
    public Bitmap getSmallBitmapFromCache(String url) {
        return getBitmapFromCache(mCachedSmallImageLoader, url, REQUIRESIZE_SMALL_W, REQUIRESIZE_SMALL_H);
    }
    
    public Bitmap getBigBitmapFromCache(String url) {
        return getBitmapFromCache(mCachedBigImageLoader, url, 0, 0);
    }
    
    private Bitmap getBitmapFromCache(CachedImageLoader cachedImageLoader, String url, int requiresizeW, int requiresizeH) {
        return cachedImageLoader.getBitmapFromMemoryCache(url, requiresizeW, requiresizeH);
    }
    
    public void clearMemoryCache() {
        mCachedSmallImageLoader.clearMemoryCache();
        mCachedBigImageLoader.clearMemoryCache();
    }
    
    public Bitmap getBitmapFromLocal(String saveDir, String url, int requiredSizeW, int requiredSizeH) {
        return mCachedBigImageLoader.getBitmapFromLocal(saveDir, url, requiredSizeW, requiredSizeH);
    }
    
    /**
     * 下载并缓存图片
     * @param saveDir
     * @param url
     * @param requiredSizeW
     * @param requiredSizeH
     * @return
     */
    public boolean downLoadImage(String saveDir, String url,
            int requiredSizeW, int requiredSizeH) {
        // Uses the small loader's listener-less getBitmap. True means a non-null bitmap came back.
        return mCachedSmallImageLoader.getBitmap(saveDir, url, requiredSizeW, requiredSizeH) != null;
    }
    
    public boolean deleteFileCache(String periodOfValidity, String url) {
        return mCachedSmallImageLoader.deleteFileCache(periodOfValidity, url);
    }
    
    /**
     * 删除所有已经过期的文件(早于传入的日期，未传入则以今天为准)
     * @param date
     */
    public void deleteOverdueFileCache(Date date) {
        //删掉老版本的文件
        clearFileCacheForOldVersion();
        
        //新版本按保存时间的文件
        Date curDate;
        // A null date means the current moment, so folders dated before today are removed.
        if (date == null)
            //取今天的日期
            curDate = new Date();
        else
            curDate = date;
        mCachedSmallImageLoader.deleteOverdue(curDate);
    }
    
    /**
     * 删除老版本的cache
     */
    private void clearFileCacheForOldVersion() {
        // These fixed paths are handed to deleteFileRecursive, which removes them only if they
        // exist as directories.
        File oldVersionCacheLazyImage = new File("/sdcard/LazyList");
        mCachedSmallImageLoader.deleteFileCache(oldVersionCacheLazyImage);
        
        File oldVersionCachePaiduiImage = new File("/sdcard/paidui/image");
        mCachedSmallImageLoader.deleteFileCache(oldVersionCachePaiduiImage);
    }
    
    public void clearAllFileCache() {
        mCachedSmallImageLoader.clearAllFileCache();
    }
}
