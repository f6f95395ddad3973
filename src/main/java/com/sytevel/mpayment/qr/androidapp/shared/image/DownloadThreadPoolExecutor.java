/*
 * Runs image download tasks on a fixed-size pool and withdraws queued downloads that no longer
 * matter. Each execute call records the command with its ImageView and the tag the view carried at
 * that moment. Before queuing, it pulls back any still-queued command for the same view, and any
 * queued command whose view now carries a different tag. afterExecute drops each finished command
 * from the map. All map access is synchronized on the map, since execute runs on the caller's
 * thread and afterExecute on pool threads.
 */
package com.sytevel.mpayment.qr.androidapp.shared.image;

import android.widget.ImageView;

import com.sytevel.mpayment.qr.androidapp.log.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadThreadPoolExecutor extends ThreadPoolExecutor {
    private final static Logger logger = Logger.getLogger(DownloadThreadPoolExecutor.class);
    
    /**
     * Snapshot of a view together with the uri it was tagged with when the download was submitted.
     */
    class ImageRef {
        String uri;
        ImageView imageView;
        
        public ImageRef(ImageView imageView) {
            this.imageView = imageView;
            
            this.uri = (String)imageView.getTag();
        }
        
        /**
         * A null current tag or a null captured uri counts as invalid, so a view reset through
         * setTag(null) marks its pending download as stale.
         */
        public boolean hasValidTag() {
            Object tag = imageView.getTag();
            
            if (tag != null && uri != null && ((String)tag).equals(uri)) {
                return true;
            }
            
            return false;
        }
    }
    
    /**
     * Keyed by the submitted Runnable; holds queued or running commands and is guarded by
     * synchronizing on the map itself.
     */
    Map<Runnable, ImageRef> imageMap = new HashMap<Runnable, ImageRef>();
    
    public DownloadThreadPoolExecutor(int numberOfThreads) {
        // Core and maximum size are equal and the queue is unbounded, so at most numberOfThreads
        // downloads run while the rest wait in order.
        super(numberOfThreads, numberOfThreads, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public void execute(ImageView imageView, Runnable command) {
        synchronized (imageMap) {
            ImageRef ref = new ImageRef(imageView);
            
            Iterator<Map.Entry<Runnable, ImageRef>> iterator = imageMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Runnable, ImageRef> entry = iterator.next();
                Runnable entryCommand = entry.getKey();
                ImageRef entryRef = entry.getValue();
                
                if (entryRef.imageView == ref.imageView) {
                    // ThreadPoolExecutor.remove only succeeds while the command is still queued; a
                    // running command stays in the map until afterExecute clears it.
                    if (super.remove(entryCommand)) {
                        iterator.remove();
                    }
                } else {
                    if (!entryRef.hasValidTag()) {
                        /*
                         * The existing image view could no longer be valid due to the view is already reused
                         * so we decide to remove the download if possible
                         */
                        if (super.remove(entryCommand)) {
                            iterator.remove();
                        }
                    }
                } 
            }
            
            // Registering and submitting under the same lock means afterExecute for this command
            // cannot remove its entry before it is put.
            imageMap.put(command, ref);
            super.execute(command);
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        synchronized (imageMap) {
            // Runs on the pool thread once the command returns or throws.
            imageMap.remove(r);
            
            logger.debug("cacheQueue: " + imageMap.size() + ", poolQueue: " +super.getQueue().size());
        }
        
        super.afterExecute(r, t);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
    }

}
