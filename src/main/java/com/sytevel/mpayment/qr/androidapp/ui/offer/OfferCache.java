/*
 * Stores two offer lists, all offers and featured offers, as gzip-compressed Java serialized files
 * in a data folder under the app cache directory. read and write wrap their work in an
 * OfferCacheParam and run it on an AsyncTask; its background step calls the synchronized
 * readFromFile or writeToFile, and its result goes to the CompletedCallback on the main thread.
 * initialize must run before getInstance, which otherwise returns null. When no cache directory is
 * available, reads yield null lists and writes report size 0.
 */
package com.sytevel.mpayment.qr.androidapp.ui.offer;

import android.content.Context;
import android.os.AsyncTask;

import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.model.OfferObject;
import com.sytevel.mpayment.qr.androidapp.utils.AndroidUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class OfferCache {
	private static final Logger logger = Logger.getLogger(OfferCache.class);

	private static final String CACHE_FOLDER_NAME = "data";
	private static final String OFFERS_DATA_NAME = "offers.dat";
	private static final String FEATURED_OFFERS_DATA_NAME = "featuredoffers.dat";
	/**
	 * Null when the cache directory could not be obtained; every file method checks it first.
	 */
	private String cachePath;
	private static OfferCache instance = null;

	/**
	 * The folder is created here and again before each write, so it exists even if it is removed
	 * later.
	 */
	private OfferCache(Context context) {
		String path = AndroidUtils.getCacheDir(context, false);
		if (path != null) {
			File file = new File(path, CACHE_FOLDER_NAME);
			file.mkdirs();
			cachePath = file.getPath();
		}
	}

	public static enum Mode {
		READ, WRITE
	}

	public static interface CompletedCallback {
		public void run(OfferCacheParam cacheParam);
	}

	/**
	 * Runs asynchronously; the callback gets offers and featuredOffers with expired entries
	 * removed, or null for a file that is missing or unreadable.
	 */
	public void read(CompletedCallback completedCallback) {
		OfferCacheParam param = new OfferCacheParam(Mode.READ, null, null, completedCallback);
		new OfferCacheTask().execute(param);
	}

	public void write(List<OfferObject> offers, List<OfferObject> featuredOffers, CompletedCallback completedCallback) {
		OfferCacheParam param = new OfferCacheParam(Mode.WRITE, offers, featuredOffers, completedCallback);
		new OfferCacheTask().execute(param);
	}

	/**
	 * Carries input and results between the caller, the background task and the callback;
	 * startTimeMs is taken when the request is created, while processTimeMs covers only the
	 * background file work.
	 */
	public class OfferCacheParam {
		Mode mode;

		public List<OfferObject> offers;
		public List<OfferObject> featuredOffers;
		public long offersFileSize;
		public long featuredOffersFileSize;
		public long startTimeMs;
		public long processTimeMs;

		public CompletedCallback completedCallback;

		public OfferCacheParam(Mode mode, List<OfferObject> offers, List<OfferObject> featuredOffers, CompletedCallback completedCallback) {
			this.mode = mode;
			this.offers = offers;
			this.featuredOffers = featuredOffers;
			this.startTimeMs = System.currentTimeMillis();
			this.completedCallback = completedCallback;
		}
	}

	/**
	 * Reads or writes the cached offer lists in the background
	 * */
	@SuppressWarnings("unchecked")
	private class OfferCacheTask extends AsyncTask<OfferCacheParam, Integer, OfferCacheParam> {

		@Override
		protected OfferCacheParam doInBackground(OfferCacheParam... params) {
			// Priority 4 is one below Java's normal 5, so cache I/O yields to other work.
			Thread.currentThread().setPriority(4);

			OfferCacheParam cacheParam = params[0];
			long startTimeMs = System.currentTimeMillis();

			switch (cacheParam.mode) {
			case READ:
				// Both files are read in turn; a failure in one does not stop the other, because
				// readFromFile returns null instead of throwing.
				cacheParam.offers = copyFiletedOffers(readFromFile(OFFERS_DATA_NAME));
				cacheParam.featuredOffers = copyFiletedOffers(readFromFile(FEATURED_OFFERS_DATA_NAME));
				break;
			case WRITE:
				// Each size is the written file's length in bytes, or 0 on failure.
				cacheParam.offersFileSize = writeToFile(cacheParam.offers, OFFERS_DATA_NAME);
				cacheParam.featuredOffersFileSize = writeToFile(cacheParam.featuredOffers, FEATURED_OFFERS_DATA_NAME);
				break;
			}
			cacheParam.processTimeMs = System.currentTimeMillis() - startTimeMs;
			return cacheParam;
		}

		@Override
		protected void onPostExecute(OfferCacheParam param) {
			if (param.completedCallback != null) {
				param.completedCallback.run(param);
			}
		}

		/**
		 * Returns a new list holding only offers whose hasExpired is false; a null input stays
		 * null rather than becoming empty, so callers can tell no cache from an empty one.
		 */
		private List<OfferObject> copyFiletedOffers(Object object) {
			List<OfferObject> list = null;
			if (object != null) {
				list = new ArrayList<OfferObject>();
				List<OfferObject> fromList = (List<OfferObject>) object;
				for (OfferObject offer : fromList) {
					if (!offer.hasExpired()) {
						list.add(offer);
					}
				}
			}
			return list;
		}
	}

	/**
	 * Synchronized on the instance, so reads, writes and clear do not overlap. The stream chain is
	 * file, buffer, gzip, object; closing the outer stream in finally finishes the gzip data and
	 * closes the file before its length is read.
	 */
	public synchronized long writeToFile(Object object, String fileName) {
		long size = 0;
		ObjectOutputStream output = null;
		try {
			if (cachePath == null)
				return size;

			File file = new File(cachePath);
			file.mkdirs();

			file = new File(cachePath, fileName);

			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			GZIPOutputStream gzipos = new GZIPOutputStream(bos);

			output = new ObjectOutputStream(gzipos);
			output.writeObject(object);
			output.flush();
		} catch (Throwable e) {
			// Any error, including an object that cannot be serialized, is logged and reported as
			// size 0.
			logger.error("Failed to write: " + fileName, e);
			return 0;
		} finally {
			try {
				if (output != null)
					output.close();
			} catch (Exception ex) {
			}
		}
		File file = new File(cachePath, fileName);
		if (file != null) {
			size = file.length();
		}
		return size;
	}

	@SuppressWarnings("unchecked")
	public synchronized Object readFromFile(String fileName) {
		Object object = null;
		ObjectInputStream input = null;
		FileInputStream fis = null;
		try {
			if (cachePath == null)
				return object;

			File file = new File(cachePath, fileName);
			if (!file.exists()) {
				return object;
			}

			fis = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(fis);
			GZIPInputStream gzipis = new GZIPInputStream(bis);
			input = new ObjectInputStream(gzipis);

			// Only the List type is checked here, and a non-list object is caught and logged
			// below; the element types are not checked until the offers are used.
			object = (List<OfferObject>) input.readObject();
		} catch (Throwable e) {
			logger.error("Failed to read: " + fileName, e);
			return null;
		} finally {
			try {
				// Closing input closes the whole chain; if it was never built, the file stream is
				// closed directly.
				if (input != null)
					input.close();
				else if (fis != null)
					fis.close();
			} catch (Exception ex) {
			}
		}
		return object;
	}

	/**
	 * Deletes both data files; a file that is already missing raises no error.
	 */
	public synchronized void clear() {
		if (cachePath == null)
			return;

		File f = new File(cachePath, OFFERS_DATA_NAME);
		f.delete();
		f = new File(cachePath, FEATURED_OFFERS_DATA_NAME);
		f.delete();
	}

	// initialize the single instance
	public static void initialize(Context context) {
		// Each call replaces the instance with a new one built for the given context.
		instance = new OfferCache(context);
	}

	/**
	 * Retrieve an instance of the OfferCache
	 */
	public static OfferCache getInstance() {
		return instance;
	}
}
