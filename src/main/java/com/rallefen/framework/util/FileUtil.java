/*
 * Downloads files over HTTP to external storage. getDownloadDir supplies the shared Downloads
 * folder once the card is mounted. downFile streams a URL's body into a subfolder in 8 KB chunks,
 * reports each chunk and then the finished path to an OnDownloadingListener, and surfaces failures
 * as MessageException carrying a resource text, the HTTP status or the I/O error.
 */
package com.rallefen.framework.util;

import android.net.Uri;
import android.os.Environment;

import com.rallefen.framework.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 文件下载
 */
public class FileUtil {
	private static final String TAG = "FileUtil";

	/**
	 * Bytes per read, so onDownloading receives at most this many bytes per call.
	 */
	private static final int BUFFER_SIZE = 8 * 1024;

	/**
	 * 下载进度监听
	 */
	public interface OnDownloadingListener {
		/**
		 * @param downloadedSize 本次读到的字节数
		 */
		void onDownloading(int downloadedSize);

		/**
		 * @param filePath 下载完的文件
		 */
		void onDownloadComplete(String filePath);
	}

	/**
	 * SD卡上的下载目录，不存在时创建
	 * 
	 * @throws MessageException 没有SD卡
	 */
	public static File getDownloadDir() throws MessageException {
		// The state must be exactly MEDIA_MOUNTED; read-only or absent storage throws with the
		// localized no-SD-card text.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			throw new MessageException(PackageUtil.getString(R.string.more_check_version_no_sdcard));
		}
		File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 下载文件到 dirPath 下的 name 目录，文件名取url的最后一段；每读一块回调onDownloading，
	 * 完成后回调onDownloadComplete
	 * 
	 * @return 下载成功为true
	 * @throws MessageException 下载失败
	 */
	public static boolean downFile(String url, String dirPath, String name, OnDownloadingListener listener)
			throws MessageException {
		File dir = new File(dirPath, name);
		dir.mkdirs();
		File file = new File(dir, Uri.parse(url).getLastPathSegment());
		EvtLog.d(TAG, "downFile " + url + " -> " + file);

		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			int code = response.getStatusLine().getStatusCode();
			if (code != HttpStatus.SC_OK) {
				// Thrown before the output file is opened, so a non-200 reply leaves nothing on
				// disk.
				throw new MessageException("HTTP " + code);
			}
			InputStream is = response.getEntity().getContent();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				int count;
				while ((count = is.read(buffer)) != -1) {
					fos.write(buffer, 0, count);
					// Passes this chunk's size, not a running total; the listener is called
					// without a null check, so it must be non-null.
					listener.onDownloading(count);
				}
			} finally {
				fos.close();
				is.close();
			}
		} catch (IOException e) {
			// Removes the partial file so a failed read does not leave a truncated download
			// behind.
			file.delete();
			throw new MessageException(e.toString());
		} finally {
			// Runs on success and on every exception, releasing the per-call client's connections.
			client.getConnectionManager().shutdown();
		}
		listener.onDownloadComplete(file.getAbsolutePath());
		return true;
	}
}
