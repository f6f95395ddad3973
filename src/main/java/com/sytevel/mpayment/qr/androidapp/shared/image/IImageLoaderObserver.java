/*
 * Callback for a finished load: the uri, its bitmap (possibly null) and a result code.
 */
package com.sytevel.mpayment.qr.androidapp.shared.image;

import android.graphics.Bitmap;

public interface IImageLoaderObserver {
    void onImageChanged(String uri, Bitmap image, int resultCode);
    
}
