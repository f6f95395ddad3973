package com.sytevel.mpayment.qr.androidapp.shared.image;

import android.support.v4.util.LruCache;

import com.sytevel.mpayment.qr.androidapp.log.Logger;

import java.util.Iterator;
import java.util.Map;

/**
 * LRU cache of compressed image bytes, sized in bytes through sizeOf, with time-based expiry on
 * top.
 */
public class MemImageCache extends LruCache<String, MemImageCacheEntry> {
    /**
     * 300,000 ms, which is 5 minutes.
     */
    private final static int SANITIZE_INTERVAL_MS = 300 * 1000; // 5 min * 60 seconds * 1000 ms
    
    private static float MAX_IMAGE_SIZE_THRESHOLD_PERCENTAGE = 0.4F;
    
    private static final Logger logger = Logger.getLogger(MemImageCache.class);
    
    private boolean cacheEnabled;
    
    private long expirationTimeMs;
    
    private long lastSanitizeCheckMs = 0;
    
    public MemImageCache(int maxSizeBytes, long expirationTimeMs, boolean cacheEnabled) {
        // The max size is counted in bytes, since sizeOf returns the byte length.
        super(maxSizeBytes);
        
        this.cacheEnabled = cacheEnabled;
        this.expirationTimeMs = expirationTimeMs;
    }
    
    @Override
    protected int sizeOf(String key, MemImageCacheEntry entry) {
        return entry.data.length;
    }
    
    /**
     * Adds an image in the memory cache
     *
     * @param uri
     *            uri of the image to be added
     * @param data
     *            image data
     */
    public synchronized void putImage(String uri, byte[] data) {
        if (cacheEnabled == false) {
            return;
        }
        
        if (uri == null || data == null) {
            return;
        }
        
        // a single image may use at most 40% (with rounding) of the total cache size
        int maxEntrySize = 
                (int)((super.maxSize() * MAX_IMAGE_SIZE_THRESHOLD_PERCENTAGE) + 0.5f);
        
        // if the image size is bigger than maxEntrySize, then dont cache it
        if (data.length >= maxEntrySize) {
            logger.debug("The image is to big for the memory cache - " + data.length + " > " + maxEntrySize);
            
            return;
        }
        
        if (super.get(uri) == null) {
            MemImageCacheEntry entry = new MemImageCacheEntry(data);
            
            super.put(uri, entry);
        }
    }
    
    
    /**
     * Searches an image inside the memory cache 
     *
     * @param uri
     *            uri of the image to search
     * @return The image if valid or null if not found
     */
    public synchronized byte[] getImage(String uri) {
        if (cacheEnabled == false) {
            return null;
        }
        
        MemImageCacheEntry entry = super.get(uri);
        if (entry == null) {
            return null;
        }
        
        entry.updateAccessTime();

        sanitize();
        
        return entry.data;
    }
    
    /**
     * Removes all images from the memory cache
     */
    public synchronized void clearImages() {
        super.evictAll();
    }

    /**
     * Removes expired entries, at most once per sanitize interval
     */
    private void sanitize()
    {
        long currentTimeMs = System.currentTimeMillis();
        
        // Runs at most once per interval; the first call always runs, because lastSanitizeCheckMs
        // starts at 0.
        if (lastSanitizeCheckMs + SANITIZE_INTERVAL_MS > currentTimeMs) {
            return;
        }
        
        lastSanitizeCheckMs = currentTimeMs;
        
        logger.debug("Sanitize before size= " + super.size() + ", " + super.toString());
        
        // Iterates over a copy, so removing entries from the cache does not disturb the iteration.
        Map<String, MemImageCacheEntry> entryMap = super.snapshot();
        
        Iterator<Map.Entry<String, MemImageCacheEntry>> iterator = entryMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, MemImageCacheEntry> entry = iterator.next();
            
            MemImageCacheEntry cacheEntry = entry.getValue();
            // Entries not read within expirationTimeMs are dropped.
            if ((cacheEntry.lastAccessTimeMs + expirationTimeMs) < currentTimeMs) {
                super.remove(entry.getKey());
            }
        }
        
        logger.debug("Sanitize after size= " + super.size() + ", " + super.toString());
    }
}
