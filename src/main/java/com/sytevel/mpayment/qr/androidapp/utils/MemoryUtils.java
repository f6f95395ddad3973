package com.sytevel.mpayment.qr.androidapp.utils;

import com.sytevel.mpayment.qr.androidapp.log.Logger;

public class MemoryUtils {

    private static final Logger logger = Logger.getLogger(MemoryUtils.class);

    /**
     * Estimate the amount of heap memory that can still be allocated.
     * @return how much heap is free/available
     */
    public static synchronized long estimatedFreeHeap() {
        final Runtime runtime = Runtime.getRuntime();
        // Heap the VM may still grow into (max - total) plus free space inside the current heap.
        // With max 64 MB, total 40 MB and free 10 MB, this gives 34 MB.
        return runtime.maxMemory() - runtime.totalMemory()+runtime.freeMemory();
    }

    /**
     *  Method for validating that there is sufficient amount of free memory on the Heap. To be used before allocating
     *  big sections of memory. May be good to use for Android, because the heap is small to start with and
     *  the best way of handling this is to avoid an OutOfMemoryError in the first place.
     *
     *  @param size The amount of memory in bytes we want to allocate.
     *  @param thresholdPercentage The minimum fraction of the max heap that must remain free after the allocation.
     *         Leave some room to avoid being close to OutOfMemoryError.
     *  @return true if the wanted memory is available on the heap, otherwise false.
     */
    public static synchronized boolean validateMemoryThreshold(long size, float thresholdPercentage) {

        final int CFG_BYTES_PER_KB = 1024;
        final int CFG_BYTES_PER_MB = (CFG_BYTES_PER_KB * CFG_BYTES_PER_KB);

        //Let's check to scale things down so we are not getting close to some limit.
        final Runtime runtime = Runtime.getRuntime();
        final long totalMem = runtime.totalMemory();
        final long maxMem = runtime.maxMemory();
        final long freeMem = runtime.freeMemory();
        // This is the same estimate as estimatedFreeHeap: room left to grow plus free space
        // already held.
        final long estimatedFreeMemory = ((maxMem - totalMem)+freeMem);

        logger.debug("***Available heap - free: " + (estimatedFreeMemory) + " bytes, free: " + (estimatedFreeMemory/CFG_BYTES_PER_MB)+ " MB, free: " + (int)(100.0f*(estimatedFreeMemory/(float)maxMem)) +" %, max: " + (maxMem/CFG_BYTES_PER_MB) + " MB, wanted: " + size+ ", bytes, after: "+(estimatedFreeMemory-size));

        //There is no way we can fullfil the requested amount of bytes.
        if(size >= estimatedFreeMemory){
            return false;
        }

        // With 34 MB free, an 8 MB request and a 64 MB max, this is 26/64, about 0.41. A threshold
        // of 0.25 would pass. The threshold is a fraction from 0 to 1, not a percent.
        float estimatedFreeMemoryFraction = ((float)(estimatedFreeMemory-size)/(float)(maxMem));

        //The estimated free memory minus what we want has a the margin too small. So we would get close to outOfMemory
        //if we attempt this.
        if(estimatedFreeMemoryFraction<=thresholdPercentage) {
            logger.debug("The requested allocation size is to big - wanted: " + size + ", available after: " + (estimatedFreeMemory - size));
            return false;
        }
        return true;
    }
}
