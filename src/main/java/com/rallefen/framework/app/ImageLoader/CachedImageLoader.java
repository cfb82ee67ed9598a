/*
 * Loads bitmaps by URL through three tiers: a memory cache keyed by URL plus requested size, a
 * file cache, and an HTTP download written into the file cache. The listener form of getBitmap
 * answers memory hits at once on the caller's thread. Misses go to mLocalQueue, where one
 * LocalLoader thread decodes from file and passes misses on to mWebQueue. Three PhotosWebLoader
 * threads serve that queue: they download, decode, fill the memory cache and call the listener on
 * their own thread. Both queues are LinkedLists guarded by their own monitors and handed over with
 * wait/notifyAll, and mCurrentJob holds each web thread's task so equal tasks are not queued
 * twice.
 */
package com.rallefen.framework.app.ImageLoader;

import android.content.Context;
import android.graphics.Bitmap;

import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.NetUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 带内存缓存和文件缓存的图片加载器
 *
 */
public class CachedImageLoader extends ImageLoaderBase {
	
	/// connection timeouts
	private static final int 				CONNECT_TIMEOUT 	= 10000;
	/**
	 * Both timeouts are 10 seconds, one for connecting and one for each read.
	 */
	private static final int 				READ_TIMEOUT 		= 10000;
	
	private MemoryCache						mMemoryCache;
	private static final String TAG = "CachedImageLoader";
	
	private LocalLoader						mLocalLoaderThread = new LocalLoader();
	/**
	 * One slot per web thread, indexed by that thread's mJobIdx; slots are written and cleared
	 * only while holding the mWebQueue lock.
	 */
	private WebPhoto						mCurrentJob[];
	private static final int						THREAD_SIZE			= 3;
	private PhotosWebLoader[] 				mPhotoWebLoaderThreads = new PhotosWebLoader[THREAD_SIZE];

	private Queue<WebPhoto>					mWebQueue = new LinkedList<CachedImageLoader.WebPhoto>();
	private Queue<WebPhoto>					mLocalQueue = new LinkedList<CachedImageLoader.WebPhoto>();

	/**
	 * Static, so each new loader overwrites the context seen by every instance.
	 */
	private static Context 					CONTEXT;
	
	/* C O N S T R U C T O R */
	public CachedImageLoader(Context context, int cachePoolSize, int cacheCount) {
		CONTEXT = context;
		// Sized before the threads are created, because each thread indexes its own slot.
		mCurrentJob = new WebPhoto[THREAD_SIZE];
		
		for (int i=0; i<THREAD_SIZE; i++) {
			mPhotoWebLoaderThreads[i] = new PhotosWebLoader(i);
			mPhotoWebLoaderThreads[i].setPriority(Thread.MIN_PRIORITY);
		}
		
		mFileCache = new FileCache(CONTEXT);
		mMemoryCache = new MemoryCache(cachePoolSize, cacheCount);
		
		// Runs last, after both caches exist, because the threads use them at once.
		startThread();
	}
	
	
	/** 加载图片接口，成功或失败会通过listener回调 */
	public void getBitmap(String periodOfValidity, String url, int requestSizeW, int requestSizeH, String listenerId, GetImageListener listener)
	{
		Bitmap bmp = getBitmapFromMemoryCache(url, requestSizeW, requestSizeH);
		if (bmp != null)
		{
			EvtLog.d(TAG, "getImage, hit cache, " + url);
			if (listener != null)
			{
				listener.onGetImage(url, bmp);
			}
		}
		else 
		{
			EvtLog.d(TAG, "getImage, not hit cache, " + url);
			
			WebPhoto webPhoto = new WebPhoto(periodOfValidity, url, requestSizeW, requestSizeH, listenerId, listener);
			// Duplicates are found with WebPhoto.equals, which includes ListenerId, so the same
			// URL asked for under two listener ids is queued twice.
			synchronized (mLocalQueue) {
				if (!isTaskInQueue(mLocalQueue, webPhoto))
				{
					mLocalQueue.offer(webPhoto);
					// Wakes the LocalLoader if it is waiting on this queue.
					mLocalQueue.notifyAll();
				}
				else 
				{
					EvtLog.d(TAG, "exist in mLocalQueue, " + url);
				}
			}
		}
	}
	
	/**
	 * Linear scan using WebPhoto.equals; a null or empty queue returns false.
	 */
	private boolean isTaskInQueue(Queue<WebPhoto> queue, WebPhoto webPhoto) {
		boolean isInQueue = false;
		if (queue != null && queue.size() != 0)
		{
			EvtLog.d("ImageLoader", "isTaskInQueue, " + webPhoto.Url);
			int i = 0;
			Iterator<WebPhoto> iterator = queue.iterator();
			while (iterator.hasNext()) {
				WebPhoto temp = iterator.next();
				i++;
				EvtLog.d("ImageLoader", "isTaskInQueue, --> " + i + ", " + temp.Url);
				if (temp.equals(webPhoto))
				{
					isInQueue = true;
					break;
				}
			}
		}
		
		return isInQueue;
	}
	
	/**
	 * Called from LocalLoader while it holds the mWebQueue lock, the same lock the web threads
	 * hold when they set or clear a slot.
	 */
	private boolean isTaskInCurrentJobList(WebPhoto webPhoto) {
		boolean isCurrentJob = false;
		EvtLog.d("ImageLoader", "isTaskInCurrentJobList, " + webPhoto.Url);
		int i = 0;
		for (WebPhoto temp : mCurrentJob) {
			i++;
			if (temp != null)
			{
				EvtLog.d("ImageLoader", "isTaskInCurrentJobList, --> " + i + ", " + temp.Url);
				if (temp.equals(webPhoto))
				{
					isCurrentJob = true;
					break;
				}
			}
		}
		
		return isCurrentJob;
	}
	
	/** 从内存缓存中取图片,立刻返回; the bitmap decoded for this URL at this requested size */
	public Bitmap getBitmapFromMemoryCache(String url, int requiredSizeW, int requiredSizeH) {
		// For example, url "a.png" at 100 by 80 looks up "a.png#100x80", so each requested size of
		// one URL is cached separately.
		return mMemoryCache.get(memoryKey(url, requiredSizeW, requiredSizeH));
	}

	/** The memory cache keeps each picture per requested size. */
	private static String memoryKey(String url, int requiredSizeW, int requiredSizeH) {
		return url + "#" + requiredSizeW + "x" + requiredSizeH;
	}

	/** 清空内存缓存 */
	public void clearMemoryCache() {
		mMemoryCache.clear();
	}

	/** 从本地取图片，会阻塞等待 */
	public Bitmap getBitmapFromLocal(String periodOfValidity, String url, int requiredSizeW, int requiredSizeH) {
		return getBitmapFromFileCache(periodOfValidity, url, requiredSizeW, requiredSizeH);
	}


	/* P R I V A T E  */
	private Bitmap getBitmapFromFileCache(String periodOfValidity, String url, int requiredSizeW, int requiredSizeH) {
		Bitmap b = null;

        // A null or missing file yields null; periodOfValidity goes to the file cache unchanged.
        File f = mFileCache.getFile(periodOfValidity, url);
        
        if (f != null && f.exists()) {
        	b = decodeFile(f, requiredSizeW, requiredSizeH);
        }
        
        return b;
	}
	
	/** 从网络或cache中取图片，会阻塞等待 */
	public Bitmap getBitmap(String periodOfValidity, String url, int requiredSizeW, int requiredSizeH) {

		// Tries memory, then file, then the network when it is available. Nothing found here is
		// put into the memory cache; the queued path does that in doLoadCompleted.
		Bitmap bmp = getBitmapFromMemoryCache(url, requiredSizeW, requiredSizeH);

		if (bmp == null) {
			bmp = getBitmapFromFileCache(periodOfValidity, url, requiredSizeW, requiredSizeH);

			if (bmp == null && NetUtil.isNetworkAvailable()) {
				bmp = getBitmapFromWeb(periodOfValidity, url, requiredSizeW, requiredSizeH);
			}
		}

		return bmp;
	}

	private Bitmap getBitmapFromWeb(String periodOfValidity, String url, int requiredSizeW, int requiredSizeH) {
		Bitmap bitmap = null;

		File file = mFileCache.getFile(periodOfValidity, url);
		// Each thread downloads into its own file, which then takes the cache file's name whole.
		File part = new File(file.getPath() + "." + Thread.currentThread().getId());
		long start = System.currentTimeMillis();
		
		try {
			URL imageUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(part);
			// copyStream reports success as a boolean, and a false result is treated like a failed
			// rename.
			boolean copied = copyStream(is, os);
			os.close();
			is.close();
			// Throwing here sends both failure cases to the catch block, which deletes the partial
			// file.
			if (!copied || !part.renameTo(file))
				throw new IOException("not cached: " + url);
			
			// Decodes from the file just renamed into place, so the result matches a later
			// file-cache read.
			bitmap = getBitmapFromFileCache(periodOfValidity, url, requiredSizeW, requiredSizeH);
			
			long runTime = System.currentTimeMillis() - start;
			EvtLog.d(TAG, "getBitmapFromWeb ok, " + (bitmap != null) + ", use time: " + runTime + " ms, " + url);
			
		} catch (Exception ex) {
			// HttpURLConnection.getInputStream throws FileNotFoundException for HTTP error
			// responses such as 404, which get the shorter log line.
			if (ex != null && ex instanceof FileNotFoundException)
			{
				EvtLog.e(TAG, "getBitmapFromWeb failed, periodOfValidity: " + periodOfValidity + ", url: " + url + ", "
						+ "requiredSizeW: " + requiredSizeW + ", requiredSizeH: " + requiredSizeH, false);
			}
			else
			{
				EvtLog.e(TAG, ex);
			}
			
			/// 出错时删除网络下载没有完成的cache
			if (part.exists())
			{
				part.delete();
			}
		}

		return bitmap;
	}
	
		
	/**
	 * Starts only threads still in the NEW state, so a second call does not throw
	 * IllegalThreadStateException.
	 */
	private synchronized void startThread() {
		if (mLocalLoaderThread.getState() == Thread.State.NEW)
		{
			mLocalLoaderThread.start();		
		}
		for (int i=0; i<THREAD_SIZE; i++) {
			if (mPhotoWebLoaderThreads[i].getState() == Thread.State.NEW)
			{
				mPhotoWebLoaderThreads[i].start();		
			}
		}
	}
	
	private void stopThread() {
		mLocalLoaderThread.interrupt();
		for (int i=0; i<THREAD_SIZE; i++) {
			mPhotoWebLoaderThreads[i].interrupt();
		}
	}

	/**
	 * Runs on a loader thread, so the listener is called there and not on the thread that made the
	 * request.
	 */
	private void doLoadCompleted(WebPhoto webPhoto, Bitmap bmp) {
		mMemoryCache.put(memoryKey(webPhoto.Url, webPhoto.RequestSizeW, webPhoto.RequestSizeH), bmp);
		if (webPhoto.Listener != null)
		{
			webPhoto.Listener.onGetImage(webPhoto.Url, bmp);
		}
	}
	
	private boolean isStringEquals(String data1, String data2) {
		return data1 == null ? data2 == null : data1.equals(data2);
	}


	/* I N N E R     C L A S S */
	private class WebPhoto {
		public String PeriodOfValidity;
		public String Url;
		public int RequestSizeW;
		public int RequestSizeH;
		public GetImageListener Listener;
		public String ListenerId;
		
		public WebPhoto(String periodOfValidity, String url,  int requestSizeW, int requestSizeH, String listenerId, GetImageListener listener){
			PeriodOfValidity = periodOfValidity;
			Url = url;
			RequestSizeW = requestSizeW;
			RequestSizeH = requestSizeH;
			Listener = listener;
			ListenerId = listenerId;
		}
		
		/**
		 * Two tasks match only when validity, URL, both sizes and listener id all match; the
		 * Listener object itself is not compared.
		 */
		@Override
		public boolean equals(Object obj) {
			boolean isEqual = false;
			
			if (obj != null && obj instanceof WebPhoto)
			{
				WebPhoto temp = (WebPhoto)obj;
				boolean sameValidity = isStringEquals(PeriodOfValidity, temp.PeriodOfValidity);
				boolean sameUrl = isStringEquals(Url, temp.Url);
				boolean sameWidth = RequestSizeW == temp.RequestSizeW;
				boolean sameHeight = RequestSizeH == temp.RequestSizeH;
				boolean sameListenerId = isStringEquals(ListenerId, temp.ListenerId);
				if (sameValidity && sameUrl && sameWidth && sameListenerId && sameHeight)
					isEqual = true;
			}
			
			return isEqual;
		}
	}

	private class LocalLoader extends Thread {
		@Override
		public void run() {
			EvtLog.d(TAG, "LocalLoader: " + getId() + ", " + getName());
			while (true) {
				try {
					// The size is checked first without the lock, then checked again inside it, so
					// a notify sent between the two checks is not lost.
					if (mLocalQueue.size() == 0)
					{
						EvtLog.d(TAG, "before wait localToLoad");
						synchronized (mLocalQueue) {
							if (mLocalQueue.size() == 0)
								mLocalQueue.wait();
						}
						EvtLog.d(TAG, "after wait localToLoad");
					}
					
					// After waking, the queue may still be empty; the loop leaves only if the
					// interrupt flag is set.
					if (mLocalQueue.size() == 0)
					{
						/// 唤醒后队列仍为空，检查中断后重新等待
						if (Thread.interrupted()) {
							break;
						}
						continue;
					}
					
					EvtLog.d(TAG, "before poll LocalQueue");
					WebPhoto webPhoto = null;
					synchronized (mLocalQueue) {
						webPhoto = mLocalQueue.poll();
					}
					EvtLog.d(TAG, "after poll LocalQueue");
					
					/// 尝试从本地获取
					Bitmap bmp = getBitmapFromLocal(webPhoto.PeriodOfValidity, webPhoto.Url, webPhoto.RequestSizeW, webPhoto.RequestSizeH);
					EvtLog.d(TAG, "load from local, bmp: " + bmp + ", " + webPhoto.Url);
					
					if (bmp != null)
					{
						doLoadCompleted(webPhoto, bmp);
					}
					else
					{
						/// 检查是否在当前任务中，若已经存在就不重复压入
						synchronized (mWebQueue) {
							// Both checks run under the mWebQueue lock, so no web thread can poll
							// the task or clear its slot between them.
							if (!isTaskInQueue(mWebQueue, webPhoto) && !isTaskInCurrentJobList(webPhoto))
							{
								mWebQueue.offer(webPhoto);
								mWebQueue.notifyAll();
							}
							else 
							{
								EvtLog.d(TAG, "exist in mWebQueue, " + webPhoto.Url);
							}
						}
					}
					
					if (Thread.interrupted()) {
						break;
					}
				} catch (Exception ex) {
	            	EvtLog.e(TAG, ex);
				}
			}
		}
	}
	private class PhotosWebLoader extends Thread {
		
		private int mJobIdx = 0;
		
		public PhotosWebLoader(int idx) {
			mJobIdx = idx;
		}
		
	    public void run() 
	    {
			EvtLog.d(TAG, "PhotosWebLoader: " + getId() + ", " + getName());
	    	while(true) 
	    	{
	    		try {
	    			
	    			// Waits only when the queue is empty; otherwise it goes straight on to poll.
	    			synchronized (mWebQueue) {
			    		if (mWebQueue.size() == 0)
			    		{
			    			EvtLog.d(TAG, getName() + " before wait WebQueue");
			    			mWebQueue.wait();
			    		}
			    		
		    			EvtLog.d(TAG, getName() + " after wait WebQueue, queue size: " + mWebQueue.size());
	    			}
	    			
	    			int queueSize = 0;
		    		synchronized (mWebQueue) {
			    		// Another web thread may have taken the task between the two synchronized
			    		// blocks, so the size is checked again here.
			    		if (mWebQueue.size() == 0)
			    		{
			    			/// 被唤醒时任务可能已被其他线程取走
			    			EvtLog.w(TAG, getName() + ", webQueue size == 0");
			    			continue;
			    		}
			    		
			    		// The slot is set in the same locked step as the poll, so LocalLoader
			    		// always sees a task as either queued or current.
			    		mCurrentJob[mJobIdx] = mWebQueue.poll();
			    		queueSize = mWebQueue.size();
		    		}
		    		
	    			EvtLog.d(TAG, getName() + " after poll WebQueue, queue size: " + queueSize);
	    			
		    		// Guards the log line, which dereferences the slot before the null check
		    		// below.
		    		try {
			    		EvtLog.d(TAG, getName() + ", getBitmap, " + (mCurrentJob[mJobIdx] == null) + ", " 
			    				+ (mCurrentJob[mJobIdx].PeriodOfValidity == null) + ", "
			    				+ (mCurrentJob[mJobIdx].Url == null));
		    		}
		    		catch (Exception ex) {}
		    		
		    		if (mCurrentJob[mJobIdx] == null)
		    		{
		    			EvtLog.e(TAG, getName() + ", get webPhoto null", false);
		    			continue;
		    		}
		    		
		    		// This calls the blocking getBitmap, which checks memory and file again before
		    		// downloading, so another thread's download can serve this task.
		    		Bitmap bmp = getBitmap(mCurrentJob[mJobIdx].PeriodOfValidity, mCurrentJob[mJobIdx].Url, 
		    				mCurrentJob[mJobIdx].RequestSizeW, mCurrentJob[mJobIdx].RequestSizeH);
					EvtLog.d(TAG, "load from web, bmp: " + bmp + ", " + mCurrentJob[mJobIdx].Url);
		    		
		    		// A local copy keeps the task after its slot is cleared.
		    		WebPhoto tmpWebPhoto = mCurrentJob[mJobIdx];
		    		synchronized (mWebQueue) {
		    			/// 回调前先清除当前任务记录
		        		mCurrentJob[mJobIdx] = null;
					}
		    		
        			// Once the slot is null, an equal request coming from LocalLoader is queued
        			// again instead of being dropped.
        			doLoadCompleted(tmpWebPhoto, bmp);
					
					if (Thread.interrupted()) {
						break;
					}
	    		} 
	    		catch (Exception ex) {
	    			// Exceptions are logged and the loop goes on, including one from a listener.
	    			EvtLog.e(TAG, ex);
	    		}
	    	}
	   }
	}
	
	/**
	 * Called with the request URL and the bitmap, which may be null when every tier failed; memory
	 * hits call it on the requesting thread, everything else on a loader thread.
	 */
	public interface GetImageListener {
		public void onGetImage(String url, Bitmap bmp);
	}
}
