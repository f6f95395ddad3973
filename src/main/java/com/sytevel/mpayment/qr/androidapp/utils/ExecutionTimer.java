package com.sytevel.mpayment.qr.androidapp.utils;

/**
 * Measures the wall-clock time between start() and end(), in milliseconds.
 */
public class ExecutionTimer {

    private long startTimeMs = 0;
    private long endTimeMs = 0;

    public void start() {
        startTimeMs = System.currentTimeMillis();
    }

    public void end() {
        endTimeMs = System.currentTimeMillis();
    }

    /**
     * @return milliseconds between the last start() and end()
     */
    public long duration() {
        // Zero before either call; negative or stale when end() has not followed the last start().
        return endTimeMs - startTimeMs;
    }
}
