/*
 * Bitmap cache shared between threads that wraps BitmapCachePool and synchronizes each get, put
 * and clear on the pool object. Non-positive limits fall back to defaults, so new MemoryCache(0,
 * 0) builds the pool with 3*1024*1024 and 100.
 */
package com.rallefen.framework.app.ImageLoader;

import android.graphics.Bitmap;

public class MemoryCache {
    private static final String TAG = "MemoryCache";
    
    private BitmapCachePool mCache = null;

    public MemoryCache(int maxBufSize, int maxItemNum) {
        int realBufSize = maxBufSize > 0 ? maxBufSize : 
                          3 * 1024 * 1024;
        int realItemNum = maxItemNum > 0 ? maxItemNum : 
                          100;
        mCache = new BitmapCachePool(realBufSize, realItemNum, 2);
    }

    public Bitmap get(String id) {
        Bitmap result = null;
        synchronized (mCache) {
            result = mCache.get(id);
        }
        return result;
    }

    public void put(String id, Bitmap bitmap) {
        synchronized (mCache) {
            mCache.put(id, bitmap);
        }
    }

    public void clear() {
        synchronized (mCache) {
            mCache.clear();
        }
    }
    
    public void printCache() {
    }
}
