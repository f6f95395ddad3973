/*
 * Reports a status (IMAGE_LOAD_SUCCESS or -1) with 0 percent when work is queued and 100 when
 * finished.
 */
package com.sytevel.mpayment.qr.androidapp.shared.image;

public interface IImageLoaderProgress {
    void onImageLoaderProgress(int status, int percentage);
}
