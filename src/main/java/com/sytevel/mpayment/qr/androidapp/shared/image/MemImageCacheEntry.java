/*
 * Holds cached image bytes with their last access time, which MemImageCache compares against its
 * expiration time to evict idle entries.
 */
package com.sytevel.mpayment.qr.androidapp.shared.image;

public class MemImageCacheEntry
{
    public byte[] data;
    
    public long lastAccessTimeMs;
    
    public MemImageCacheEntry(byte[] data) {
        this.data = data;
        this.lastAccessTimeMs = System.currentTimeMillis();
    }
    
    public void updateAccessTime() {
        this.lastAccessTimeMs = System.currentTimeMillis();
    }
}
