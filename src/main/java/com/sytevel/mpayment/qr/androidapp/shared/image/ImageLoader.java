/*
 * Loads images from an http uri or a local file path into ImageViews, keeping raw bytes in a
 * memory cache. loadImage tags the view with the uri, then either shows a cached decode at once or
 * shows the default drawable and queues work. DownloadExecutor runs on the download pool, fills
 * the cache and passes its ResultHolder to DecodeExcecutor on the one-thread decode pool, which
 * decodes and posts the holder to imageMessageHandler. The handler calls the observer on the
 * thread that created the loader, where the view's tag is compared with the uri so results for
 * reused views are dropped. initialize must run before getInstance returns a loader.
 */
package com.sytevel.mpayment.qr.androidapp.shared.image;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.utils.MemoryUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class ImageLoader {
    private final static Logger logger = Logger.getLogger(ImageLoader.class);
    
    /**
     * Set only by initialize; getInstance returns null before that.
     */
    private static ImageLoader instance = null;
    
    /**
     * Fraction handed to MemoryUtils.validateMemoryThreshold before a download buffer is
     * allocated.
     */
    private final static float AVAILABLE_HEAPSIZE_PERCENTAGE_THRESHOLD = 0.2F;
    
    private final static int DOWNLOAD_BUFFER_READ_SIZE = 4096;
    
    /**
     * A Content-Length above this many bytes is rejected before any body is read.
     */
    private final static long MAX_DOWNLOAD_SIZE = 2000000;
    
    /**
     * Used for success by observers and progress callbacks; failure paths in this class report -1.
     */
    public final static int IMAGE_LOAD_SUCCESS = 0;
    
    public final static int IMAGE_LOAD_ERROR = 1;
    
    private final static int DEFAULT_DOWNLOAD_POOL_SIZE = 3;
    
    private final static int DEFAULT_DECODE_POOL_SIZE = 1; 
    
    /**
     * Connect and read timeouts apply to each attempt separately.
     */
    private static final int SOCKET_CONNECTION_TIMOUT_MS = 3000;

    private static final int SOCKET_READ_TIMOUT_MS = 5000;
    
    private static final int SOCKET_RETRY_COUNT = 2;
    
    /**
     * When true, the progress callback receives IMAGE_LOAD_SUCCESS with 0 percent as soon as work
     * is queued; otherwise -1.
     */
    private static final boolean USE_DECODE_SPINNER = true;
    
    private DownloadThreadPoolExecutor downloadPoolExecutor;
    
    private ThreadPoolExecutor decodePoolExecutor;
    
    private MemImageCache memImageCache;
    
    private Handler imageMessageHandler;
    
    private Context context;
    
    /**
     * Carries one request through download, decode and delivery; each runnable nulls its own
     * reference after handing the holder on.
     */
    class ResultHolder {
        private String uri;
        
        private byte[] data;
        
        private Bitmap bitmap;
        
        private int targetBitmapWidth;
        
        private int targetBitmapHeight;
        
        private int resultCode;
        
        IImageLoaderObserver callback;
    }
    
    public ImageLoader(Context c, long expirationTimeMs, int maxSizeBytes, boolean imageCacheEnable) {
        this.context = c;
        
        /* use one pool for downloading related operations */
        downloadPoolExecutor = new DownloadThreadPoolExecutor(DEFAULT_DOWNLOAD_POOL_SIZE);
        
        /* use one pool for decoder related operations */
        decodePoolExecutor = (ThreadPoolExecutor)Executors.newFixedThreadPool(DEFAULT_DECODE_POOL_SIZE);
            
        // A Handler built without a Looper binds to the constructing thread's Looper, so observers
        // run on that thread and may touch views.
        imageMessageHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                ResultHolder resultHolder = (ResultHolder)msg.obj;
                // Drops the message's reference to the holder before dispatch.
                msg.obj = null;

                resultHolder.callback.onImageChanged(resultHolder.uri, resultHolder.bitmap, resultHolder.resultCode);
            }
        };
        
        // maxSizeBytes caps the total cached byte length, since the cache measures entries by
        // their array length.
        memImageCache = new MemImageCache(maxSizeBytes, expirationTimeMs, imageCacheEnable);
    }

    /**
     * Passing 0 for both wanted sizes makes the view's own size the decode target.
     */
    public void loadImage(String uri, final ImageView imageView, 
            Drawable defaultDrawable) {
        loadImage(uri, imageView, 0, 0, defaultDrawable, true, null);
    }

    /**
     * lazyLoad true skips the synchronous cache decode and always goes through the decode pool.
     */
    public void loadImage(String uri, final ImageView imageView, 
            Drawable defaultDrawable, boolean lazyLoad) {
        loadImage(uri, imageView, 0, 0, defaultDrawable, lazyLoad, null);
    }
    
    public void loadImage(String uri, final ImageView imageView, 
            int wantedWidth, int wantedHeight, Drawable defaultDrawable, 
            boolean lazyLoad) {
        loadImage(uri, imageView, wantedWidth, wantedHeight, defaultDrawable, lazyLoad, null);
    }
    
    /**
     * Touches the ImageView directly, so callers use it from the thread that owns the view.
     */
    public void loadImage(String uri, final ImageView imageView, 
            int wantedWidth, int wantedHeight, Drawable defaultDrawable, 
            boolean lazyLoad, final IImageLoaderProgress callback) {
        // A null view gets no work; the progress callback still hears -1 at 100 percent.
        if (imageView == null) {
            logger.error("!!!!!!!!Image view is null!!!!!!!");
            if (callback != null) {
                callback.onImageLoaderProgress(-1, 100);
            }
            return;
        }

        // Clearing the tag lets a later call for any uri, including one used before, start a fresh
        // load.
        if (uri == null) {
            imageView.clearAnimation();
            imageView.setImageDrawable(defaultDrawable);
            imageView.setTag(null);
            if (callback != null) {
                callback.onImageLoaderProgress(-1, 100);
            }
            return;
        }
        
        // The view already carries this uri, so a load is in progress or done for it; the call
        // does nothing and reports -1 at 100 percent.
        if (uri.equals(imageView.getTag()) == true) {
            if (callback != null) {
                callback.onImageLoaderProgress(-1, 100);
            }
            return;
        }
        
        /*
         * Try to use the size from ImageView if set
         */
        int targetBitmapWidth = imageView.getWidth();
        // Before layout these are 0; both wanted values must then be positive, or decodeBitmap
        // decodes at full resolution.
        int targetBitmapHeight = imageView.getHeight();
        
        /*
         * The wanted size replaces the ImageView size when both values are set
         */
        if (wantedWidth > 0 && wantedHeight > 0) {
            // Example: wanted 200x0 is ignored and the view's size is used.
            targetBitmapWidth = wantedWidth;
            targetBitmapHeight = wantedHeight;
        }
        
        /* set tag on image view to be able to check if view is not reused later on */
        imageView.setTag(uri);
        // The tag must be set before queuing: DownloadThreadPoolExecutor captures it at submission
        // and the observer compares against it on delivery.
        imageView.clearAnimation();
        
        // Decodes on the calling thread; a cache miss gives null bytes, decodeBitmap returns null
        // and the code falls through to the queued path.
        if (lazyLoad == false) {
            /* if the image already exist in memory cache, show it immediately */
            Bitmap bitmap = decodeBitmap(memImageCache.getImage(uri), targetBitmapWidth, targetBitmapHeight);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                if (callback != null) {
                    callback.onImageLoaderProgress(IMAGE_LOAD_SUCCESS, 100);
                }
                return;
            }
        }

        /* immediate show default image */
        imageView.setImageDrawable(defaultDrawable);
        
        /**
         * Callback used when the image has been retrieved or when it is confirmed that an error has 
         * occurred.
         *
         */
        IImageLoaderObserver observer = new IImageLoaderObserver() {

            // Shows the bitmap only on success with a non-null bitmap while the view still carries
            // this uri.
            public void onImageChanged(String uri, Bitmap bitmap, int resultCode) {
                /* check if the imageView are still present - a reuse might have happen */
                if (resultCode == IMAGE_LOAD_SUCCESS &&
                        bitmap != null
                        && uri.equals(imageView.getTag())) {
                    imageView.clearAnimation();
                    // The success progress callback is deferred to onAnimationEnd, so it fires
                    // only after the fade-in animation finishes.
                    imageView.setVisibility(View.INVISIBLE);
                    imageView.setImageBitmap(bitmap);
                    
                    Animation animation = AnimationUtils.loadAnimation(ImageLoader.this.context, R.anim.load_image);
                    animation.setAnimationListener(new AnimationListener() {
                        public void onAnimationStart(Animation animation) { }
                        public void onAnimationRepeat(Animation animation) { }

                        public void onAnimationEnd(Animation animation) {
                          imageView.setVisibility(View.VISIBLE);    
                          if (callback != null) {
                              callback.onImageLoaderProgress(IMAGE_LOAD_SUCCESS, 100);
                          }
                        }
                      });
                    /* use animation to control 'show' of image */
                    imageView.startAnimation(animation);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    if (bitmap != null) {
                        // This bitmap was decoded for this request alone and is not shown, so its
                        // pixels are released here.
                        bitmap.recycle();
                    }

                    /* a failed load clears the tag, so a later call for the same uri loads it again */
                    if (uri.equals(imageView.getTag())) {
                        imageView.setTag(null);
                    }

                    if (callback != null) {
                        callback.onImageLoaderProgress(-1, 100);
                    }
                }
            }
            
        };
        
        // Reached on a lazy load or when the synchronous decode failed.
        byte[] imageData = memImageCache.getImage(uri);
        if (imageData != null) {
            // Cache hit: the download pool is skipped and the bytes go straight to the decode
            // pool.
            decodePoolExecutor.execute(new DecodeExcecutor(uri, 
                    imageData, 
                    observer,
                    targetBitmapWidth,
                    targetBitmapHeight));
            
            if (callback != null) {
                callback.onImageLoaderProgress(USE_DECODE_SPINNER == true ? IMAGE_LOAD_SUCCESS : -1, 0);
            }
        } else {
            if (callback != null) {
                callback.onImageLoaderProgress(USE_DECODE_SPINNER == true ? IMAGE_LOAD_SUCCESS : -1, 0);
            }
            
            // Submitting with the view lets the executor withdraw this view's older queued
            // downloads.
            downloadPoolExecutor.execute(imageView, 
                    new DownloadExecutor(uri, observer,
                            targetBitmapWidth,
                            targetBitmapHeight));
        }
    }
    
    public class DownloadExecutor implements Runnable {
        /**
         * This initial holder is replaced by the one built in the constructor.
         */
        public ResultHolder resultHolder = new ResultHolder();
        
        public DownloadExecutor(String uri, IImageLoaderObserver callback,
                int targetBitmapWidth, int targetBitmapHeight) {
            resultHolder = new ResultHolder();
            resultHolder.uri = uri;
            // Stays -1 unless run obtains bytes, so a failed download still produces a callback
            // with failure.
            resultHolder.resultCode = -1;
            resultHolder.bitmap = null;
            resultHolder.callback = callback;
            
            resultHolder.targetBitmapWidth = targetBitmapWidth;
            resultHolder.targetBitmapHeight = targetBitmapHeight;
        }
            
        public void run() {
            try {
                // Rechecks the cache because another request for the same uri may have stored it
                // while this task waited in the queue.
                resultHolder.data = ImageLoader.this.memImageCache.getImage(resultHolder.uri);
                if  (resultHolder.data == null) {
                    /* not already downloaded - check if local file */
                    if (!resultHolder.uri.startsWith("http")) {
                        File file = new File(resultHolder.uri);
                        if (file.exists()) {
                            FileInputStream stream = null;
                            try {
                                // The whole file is read into one array sized from its length.
                                int fileSize = (int) file.length();
                                byte[] fileBytes = new byte[fileSize];
                                stream = new FileInputStream(file);
                                stream.read(fileBytes);
                                
                                resultHolder.data = fileBytes;
                                
                                if (resultHolder.data != null) {
                                    ImageLoader.this.memImageCache.putImage(resultHolder.uri, fileBytes);
                                }
                            } catch (Exception e) {
                                logger.error("Failed to debug image to memory cache", e);
                            } finally {
                                if (stream != null) {
                                    try {
                                        stream.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        }
                    } else {
                        /* download the image */
                        resultHolder.data = retriveImageData();
                        
                        if (resultHolder.data != null) {
                            ImageLoader.this.memImageCache.putImage(resultHolder.uri, resultHolder.data);
                        }
                    }
                }
            } catch (Throwable t) {
                // An error rethrown here leaves run before the decode is queued, so the observer
                // is not called for this request.
                throw t;
            }

            /*
             * Sent data to be decoded 
             */
            if (resultHolder.data != null) {
                resultHolder.resultCode = IMAGE_LOAD_SUCCESS;
            }
            
            decodePoolExecutor.execute(new DecodeExcecutor(resultHolder));

            // The holder now belongs to the decode task.
            resultHolder = null;
        }

        /*
         * Disable HTTP keep alive on platforms before Froyo
         */
        private void disableConnectionReuseIfNecessary() {
            // HTTP connection reuse which was buggy pre-froyo
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                // A system property affects every HttpURLConnection in the process, not only image
                // downloads.
                System.setProperty("http.keepAlive", "false");
            }
        }
        
        /**
         * Tries up to SOCKET_RETRY_COUNT times; only exceptions lead to a retry, while a non-200
         * status, a missing or oversized length, low memory or a body short of its length return
         * null at once.
         */
        private byte[] retriveImageData() {
            // Sends the platform's default agent string with each request.
            String ua = System.getProperty("http.agent");  
            
            logger.debug(ua);
            
            disableConnectionReuseIfNecessary();
            
            // With SOCKET_RETRY_COUNT of 2 there are at most two attempts.
            for (int tries = 1; tries <= SOCKET_RETRY_COUNT; tries++) {
                HttpURLConnection conn = null;
                BufferedInputStream is = null;
                BufferedOutputStream os = null;
                
                if (tries > 1) {
                    logger.debug("Download failed - retry: " + (tries - 1) + ", uri: " + resultHolder.uri);
                }
                
                try {
                    URL url = new URL(resultHolder.uri);
                    
                    conn = (HttpURLConnection)url.openConnection();
                    conn.setRequestProperty("User-Agent", ua); 
                    
                    /* Don't use InflaterInputStream - it will strip out content-length header and we don't know the size */
                    conn.setReadTimeout(SOCKET_READ_TIMOUT_MS);
                    conn.setConnectTimeout(SOCKET_CONNECTION_TIMOUT_MS);
                    conn.setRequestProperty("Accept-Encoding", "native");
                    
                    conn.setDoInput(true);
                    conn.setUseCaches(true);
                    
                    long startTimeMs = System.currentTimeMillis();
                    
                    // getResponseCode sends the request, so connect and read timeouts surface here
                    // and lead to the next attempt.
                    int responseCode = conn.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        logger.debug("Failed to donwload image with http response code: " + responseCode + " for: " + resultHolder.uri);
                        return null;
                    }
                    
                    /* get the content length */
                    long size = conn.getContentLength();
                    if (size < 0) {
                        logger.debug("Failed to donwload image with uri: " + resultHolder.uri);
                        return null;
                    }
                    
                    if (size > MAX_DOWNLOAD_SIZE) {
                        logger.error("Rejecting image - threshold: " + size + ">" + MAX_DOWNLOAD_SIZE + " for: " + resultHolder.uri);
                        return null;
                    }
                    
                    // Both header dates serve only the debug log; 0 stands for a missing header.
                    long expires = conn.getHeaderFieldDate("Expires", 0);
                    long lastModified = conn.getHeaderFieldDate("Last-Modified", 0);
                    
                    /* prepare the buffer to store the image data */
                    byte[] array = allocateCompressedImage(size);
                    if (array == null) {
                        logger.error("Skipping download due to low memory of image");
                        return null;
                    }
                    
                    is = new BufferedInputStream(conn.getInputStream());
        
                    int readChunk = 0;
                    int offset = 0;
                    
                    /*
                     * Check if no need to continue the download of the image in case the image
                     * has already been downloaded, due to parallel view request of the image.
                     * 
                     * In case the image has been downloaded using another view the cached
                     * image data is immediately returned
                     */
                    while (true) {
                        // Stops on end of stream or a full buffer; an early end is checked below.
                        if (readChunk != -1 && offset < size) {
                            byte[] data = memImageCache.getImage(resultHolder.uri);
                            if (data != null) {
                                logger.debug("+++Already downloaded+++");
                                // Another request finished first; its cached array is returned and
                                // the partly filled buffer is dropped.
                                return data;
                            }
                        } else {
                            break;
                        }
                        
                        readChunk = is.read(array, offset, Math.min((int)(size - offset), DOWNLOAD_BUFFER_READ_SIZE));
                        if (readChunk != -1) {
                            offset += readChunk;
                        }
                    }
                    
                    /* the stream ended before the announced Content-Length bytes had arrived */
                    if (offset < size) {
                        logger.debug("Failed to donwload image with uri: " + resultHolder.uri);
                        return null;
                    }
        
                    // The Expires and Last-Modified dates are only formatted when the app is
                    // marked debuggable.
                    boolean debuggable = 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
                    if (debuggable) {
                        String expires_s = PrintStandardDate(new Date(expires));
                        String lastModified_s = PrintStandardDate(new Date(lastModified));
                
                        logger.debug("Downloaded - expires=" + expires_s + ", last-modified=" + lastModified_s + ", time(ms)=" + (System.currentTimeMillis() - startTimeMs) + ", url=" + url);
                    }
                    return array;
                } catch (ConnectTimeoutException cte) {
                    // Each catch logs and falls through to the next attempt; after the last
                    // attempt null is returned.
                    logger.error("Socket connect timeout error for: " + resultHolder.uri);
                    
                    /* retry socket timeout if exception during connectin */
                } catch (SocketTimeoutException ste) {
                    logger.error("Socket timeout error for: " + resultHolder.uri);
                    
                    /* retry socket timeout if exception during connectin */
                } catch (MalformedURLException e) {
                    logger.error("Badly formatted url: " + resultHolder.uri);
                    
                    /* retry on all IO exceptions */
                } catch (ClientProtocolException e) {
                    logger.error("Client protocol error for: " + resultHolder.uri, e);
                   
                    /* retry on all IO exceptions */
                } catch (IOException e) {
                    logger.error("Failed to download: " + resultHolder.uri, e);
                    
                } catch (Throwable t) {
                    logger.error("failed to download: " + resultHolder.uri, t);

                } finally {
                    // The finally block also runs on every early return, so each attempt's stream
                    // and connection are closed.
                    if (is != null) {
                        try {
                            is.close();
                            
                        } catch (IOException e) {
                        }
                    }
                    
                    if (os != null) {
                        try {
                            os.close();
                            
                        } catch (IOException e) {
                        }
                    }
                    
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
            
            return null;
        }
        
        /**
         * Returns null for non-positive sizes or when MemoryUtils refuses the allocation; the int
         * cast cannot overflow because retriveImageData rejects sizes above MAX_DOWNLOAD_SIZE
         * first.
         */
        private synchronized byte[] allocateCompressedImage(long size) {
            if (size <= 0) {
                return null;
            }
            
            /* check if the allocation keeps the heap stable */
            if (MemoryUtils.validateMemoryThreshold(size, AVAILABLE_HEAPSIZE_PERCENTAGE_THRESHOLD) == false) {
                return null;
            }
            
            return new byte[(int)size];
        }
    
        /**
         * Short locale date and time, used only in the debug log.
         */
        private String PrintStandardDate(Date value) {
            DateFormat formatter;
            formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            
            return formatter.format(value);
        }    
    }
    
    /**
     * Decodes bytes into a bitmap off the caller's thread and delivers the holder through
     * imageMessageHandler.
     */
    public class DecodeExcecutor implements Runnable {
        public ResultHolder resultHolder;
        
        /**
         * The holder arrives from DownloadExecutor with its resultCode already set.
         */
        public  DecodeExcecutor(ResultHolder resultHolder) {
            this.resultHolder = resultHolder;
        }
        
        /**
         * resultCode keeps the int default 0, which equals IMAGE_LOAD_SUCCESS, so run decodes
         * these cached bytes.
         */
        public DecodeExcecutor(String uri, byte[] data, IImageLoaderObserver callback, 
                int width, int height) {
            resultHolder = new ResultHolder();
            resultHolder.uri = uri;
            resultHolder.callback = callback;
            resultHolder.targetBitmapWidth = width;
            resultHolder.targetBitmapHeight = height;
            resultHolder.data = data;
        }
        
        public void run() {
            // Priority 4 is just below Thread.NORM_PRIORITY and stays on the pool thread for its
            // later tasks.
            Thread.currentThread().setPriority(4);
            
            if (resultHolder.resultCode == IMAGE_LOAD_SUCCESS) {
                resultHolder.bitmap = decodeBitmap(resultHolder.data, 
                        resultHolder.targetBitmapWidth, 
                        resultHolder.targetBitmapHeight);
                if (resultHolder.bitmap == null) {
                    // A failed decode becomes -1, so the observer clears the tag and a later call
                    // retries.
                    resultHolder.resultCode = -1;
                }
            }

            // Posting moves delivery to the handler's thread.
            Message msg = imageMessageHandler.obtainMessage(0, resultHolder);
            imageMessageHandler.sendMessage(msg);
            
            resultHolder = null;
        }
    }
    
    /**
     * Replaces any earlier instance with a new loader, new pools and an empty cache.
     */
    public static void initialize(Context c, long expirationTimeMs, int maxSizeBytes, boolean imageCacheEnable) {
        instance = new ImageLoader(c, expirationTimeMs, maxSizeBytes, imageCacheEnable);
    }
    
    public static ImageLoader getInstance() {
        return instance;
    }
    
    public void clearCache() {
        memImageCache.clearImages();
    }
    
    /**
     * Decodes twice: once for bounds only, then for pixels with a sample size; null data, an
     * Exception or an OutOfMemoryError all give null.
     */
    public Bitmap decodeBitmap(byte[] data, int wantedWidth, int wantedHeight) {
        Bitmap b = null;
        
        if (data == null) {
            return null;
        }
        
        try {
            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inJustDecodeBounds = true;
            
            // This pass reads only outWidth and outHeight and allocates no pixels.
            BitmapFactory.decodeByteArray(data, 0, data.length, op);

            boolean wantedSet = wantedWidth > 0 && wantedHeight > 0;
            
            // Without both wanted sizes the sample size stays at its default and the image is
            // decoded at full resolution.
            if (wantedSet) {
                op.inSampleSize = calculateInSampleSize(op, wantedWidth, wantedHeight);
            }

            op.inJustDecodeBounds = false;
            b = BitmapFactory.decodeByteArray(data, 0, data.length, op);
            
        } catch (Exception e) {
            logger.error("Failed to decode image", e);
            
        } catch (OutOfMemoryError err) {
            // Running out of memory yields null, which callers treat as a failed load.
            logger.error("Skipping to decode due to out of memory", err);
            
        } catch (Throwable t) {
            // Other Throwables propagate to the caller.
            throw t;
        
        }
        
        return b;
    }
    
    /**
     * Divides the shorter side by its target. Example: 1600x1200 for 400x300 gives
     * round(1200/300)=4; 1000x800 for 300x300 gives round(2.67)=3; 1000x100 for 300x300 gives
     * round(0.33)=0.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
    
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
    
        return inSampleSize;
    }
}
