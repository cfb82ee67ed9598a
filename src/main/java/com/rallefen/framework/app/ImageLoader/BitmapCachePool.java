/*
 * Caches bitmaps by string key and keeps a running byte total next to the map's entry count. The
 * constructor picks an insertion-order map (type 1) or an access-order map (type 2). After each
 * put the map's removeEldestEntry hook drops the eldest entry when the count passes cacheCount or
 * the byte budget would overflow. put, remove and clear add or subtract getBitmapSize, so the
 * total follows what the map holds.
 */
package com.rallefen.framework.app.ImageLoader;

import android.graphics.Bitmap;

import com.rallefen.framework.util.EvtLog;

import java.util.LinkedHashMap;
import java.util.Map;

public class BitmapCachePool extends ObjectCachePool<String, Bitmap> {

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, but the constructor always replaces it with
     * cachePoolSize.
     */
    private static final int DEFAUTLT_BUFFERSIZE = 2 * 1024 * 1024;
	
	private int mCacheBufferSize = DEFAUTLT_BUFFERSIZE;
	/**
	 * Sum of getBitmapSize over the cached bitmaps; evictsEldest compares it with
	 * mCacheBufferSize.
	 */
	private int mBitmapBufferSizeCount = 0;
	
    /* C O N S T R U C T O R  */
	
	public BitmapCachePool(int cachePoolSize, int cacheCount, int eliminateType) {
		super();
		
		mCacheBufferSize = cachePoolSize;
		
		// Any other eliminateType builds no map in this constructor.
		switch (eliminateType) {
		case 1:
			/// 先进先出
			cacheObject = new LinkedHashMap<String, Bitmap>(cacheCount) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
					return evictsEldest(size() > cacheCount, eldest.getValue());
				}
			};
			break;

		case 2:
			/// 按访问顺序（LRU）
			cacheObject = new LinkedHashMap<String, Bitmap>(cacheCount, 0.75f, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
					return evictsEldest(size() > cacheCount, eldest.getValue());
				}

				@Override
				public Bitmap remove(Object key) {
					Bitmap bitmap = get(key);
					mBitmapBufferSizeCount -= getBitmapSize(bitmap);
					
					System.gc();	// 此处的操作只是警告系统，内存已经快要耗尽了。 
					return super.remove(key);
				}
			};
			break;

		default:
			break;
		}
	}

	
	@Override
	public void put(String key, Bitmap value) {
		// When a key is replaced, the old bitmap's size comes off first. For example, swapping a
		// 40,000-byte bitmap for a 10,000-byte one changes the total by -30,000.
		if (containsKey(key))
		{
			Bitmap temp = get(key);
			mBitmapBufferSizeCount -= getBitmapSize(temp);
		}
		super.put(key, value);
		
		// The new size is added only after super.put, so an eviction that this put triggers is
		// judged on the total without the new bitmap.
		int tempSize = getBitmapSize(value);
		mBitmapBufferSizeCount += tempSize;
		EvtLog.d("ImageLoadercache", "put, mCacheBufferSize: " + mCacheBufferSize + ", " + "bufCount: " + mBitmapBufferSizeCount + ", bmpBuf: " + tempSize);
	}

	@Override
	public void remove(String key) {
		EvtLog.d("ImageLoadercache", "remove, " + key);
		Bitmap temp = get(key);
		mBitmapBufferSizeCount -= getBitmapSize(temp);
		super.remove(key);
	}

	@Override
	public void clear() {
		EvtLog.d("ImageLoadercache", "clear");
		super.clear();
		mBitmapBufferSizeCount = 0;
	}

	public Bitmap get(String key) {
		return super.get(key);
	}

	/**
	 * Evicts the eldest entry once the count passes cacheCount, or when the running total plus the
	 * eldest's size would exceed mCacheBufferSize. The map drops it without remove, so its size
	 * leaves the total here.
	 */
	private boolean evictsEldest(boolean overCount, Bitmap eldest) {
		if (overCount || isCacheBufferFull(eldest)) {
			mBitmapBufferSizeCount -= getBitmapSize(eldest);
			return true;
		}
		return false;
	}

	/**
	 * Example: with a budget of 2,097,152, a total of 2,000,000 and an eldest bitmap of 120,000,
	 * the sum is 2,120,000, which is over budget, so this returns true.
	 */
	private boolean isCacheBufferFull(Bitmap value) {
		
		int tempSize = getBitmapSize(value);
		EvtLog.d("ImageLoadercache", "isCacheBufferFull, cache item  count: " + listValue().size() + ", " + mBitmapBufferSizeCount);
		if (mBitmapBufferSizeCount + tempSize > mCacheBufferSize) {
			return true;
		}
		
		return false;
	}
	
	
	
	/**
	 * Estimates bytes as width times height times bytes per pixel. A 100x50 ARGB_8888 bitmap gives
	 * 100*50*4 = 20,000; a null bitmap gives 0.
	 */
	public static int getBitmapSize(Bitmap pic) {
		int bitmapBufferSize = 0;
		
		// do/while(false) lets each break jump straight to the return.
		do {
			if (pic == null)
			{
				break;
			}
			else if (pic.getConfig() == null)
			{
				// A bitmap with no known config counts as a flat 4 bytes, whatever its dimensions.
				bitmapBufferSize = 4;
				break;
			}
			
			// Configs not listed below fall back to 3 bytes per pixel.
			int per = 3;
			switch (pic.getConfig()) 
			{ 
				case ALPHA_8: 
					per = 1;
					break; 
				case ARGB_4444: 
					per = 2;
					break; 
				case ARGB_8888: 
					per = 4;
					break; 
				case RGB_565: 
					per = 2;
					break; 
				default: 
					break; 
			} 
			
			bitmapBufferSize = pic.getWidth() * pic.getHeight() * per;
			
		} while (false);
		
		return bitmapBufferSize;
	}
}
