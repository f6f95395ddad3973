package com.sytevel.mpayment.qr.androidapp.utils;

import android.content.Context;

import com.sytevel.mpayment.qr.androidapp.log.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * This class is used to use new HttpCache from Android.net if enabled and
 * supported. Otherwise, the com.integralblue.httpresponsecache library is used.
 */

public class HttpResponseCache {

	private static final Logger logger = Logger.getLogger(HttpResponseCache.class);

	/**
	 * Whether to try the android.net.http.HttpResponseCache first.
	 */
	private boolean USE_ICECREAM_IFEXISTS = false;
	/**
	 * The directory relative to the Android cache directory that is used to
	 * store the HTTP cache.
	 */
	private static final String HTTP_DISK_CACHE_FOLDER = "http";

	/**
	 * The disk size in bytes (5 MiB) of the Http cache.
	 */
	private static final long HTTP_DISK_CACHE_MAXSIZE_BYTES = 5 * 1024 * 1024;

	private static HttpResponseCache instance = null;
	
	/**
	 * getInstance is the only way to obtain an instance.
	 */
	private HttpResponseCache() {};

	/**
	 * Installs a cache into the application. Modify
	 * USE_ICECREAM_IFEXISTS={true,false} to enable/disable using the new
	 * android HttpResponseCache or third-party replacement.
	 * 
	 * @param context
	 *            Application context from which cache is installed.
	 */
	public void install(Context context) {
		long startTimeMs = System.currentTimeMillis();
		// When no cache directory is available, nothing is installed but the timing is still
		// logged.
		String cacheDirPath = AndroidUtils.getCacheDir(context, false);
		if (cacheDirPath != null) {
			File cacheDir = new File(cacheDirPath, HTTP_DISK_CACHE_FOLDER);

			if (USE_ICECREAM_IFEXISTS) {
				// install android cache if available
				try {
					// Looked up by reflection so this runs where the platform class is absent. Any
					// failure, including a missing class, a missing method or a failed invocation,
					// falls back to the library cache.
					Class<?> classType = Class.forName("android.net.http.HttpResponseCache");

					Method installMethod = classType.getMethod(
							"install",
							new Class[] { File.class, Long.TYPE }); // Throw exception
																	// if not found

					// Thrown an exception if it's invocation is unsuccessful
					installMethod.invoke(null, new Object[] { cacheDir,
							Long.valueOf(HTTP_DISK_CACHE_MAXSIZE_BYTES) });
				} catch (Exception ex) {
					logger.error("android.net.http.HttpResponseCache not available, probably because we're running on a pre-ICS version of Android. Using com.integralblue.httpresponsecache.HttpHttpResponseCache.", ex);

					try {
						com.integralblue.httpresponsecache.HttpResponseCache
								.install(cacheDir,
										HTTP_DISK_CACHE_MAXSIZE_BYTES);
					} catch (Exception ex2) {
						logger.error("Failed to set up com.integralblue.httpresponsecache.HttpResponseCache", ex2);
					}
				}
			} else {
				try {
					com.integralblue.httpresponsecache.HttpResponseCache
							.install(cacheDir, HTTP_DISK_CACHE_MAXSIZE_BYTES);
				} catch (IOException ex) {
					logger.error("Failed to set up com.integralblue.httpresponsecache.HttpResponseCache", ex);
				}
			}
		}
		logger.debug("install(ms)=" + (System.currentTimeMillis() - startTimeMs));
	}

	/**
	 * Flush the http cache to file.
	 */
	public void flush() {
		// Acts only on a cache installed through the integralblue library. With none installed it
		// does nothing.
		com.integralblue.httpresponsecache.HttpResponseCache cache = com.integralblue.httpresponsecache.HttpResponseCache
				.getInstalled();
		if (cache != null) {
			long startTimeMs = System.currentTimeMillis();
			cache.flush();
			logger.debug("flush(ms)= " + (System.currentTimeMillis() - startTimeMs));
		}
	}

	/**
	 * Delete the cache for the http responses.
	 */
	public void delete() {
		// Same as flush: a cache installed through the platform class is not touched here.
		com.integralblue.httpresponsecache.HttpResponseCache cache = com.integralblue.httpresponsecache.HttpResponseCache
				.getInstalled();
		if (cache != null) {
			try {
				long startTimeMs = System.currentTimeMillis();
				cache.delete();
				logger.debug("delete(ms)= " + (System.currentTimeMillis() - startTimeMs));
			} catch (IOException e) {
				logger.error("Failed to delete cache", e);
			}
		}
	}
	
	public static HttpResponseCache getInstance() {
		// Created on the first call and reused after that.
		if (instance == null) {
			instance = new HttpResponseCache();
		}
		
		return instance;
	}
}
