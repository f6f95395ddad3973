/*
 * Wraps Camera.cancelAutoFocus, discarding any exception it throws.
 */
package com.sytevel.mpayment.qr.androidapp.ui.scanning.inigma;

import android.hardware.Camera;

public class CCamera5
{
  public static void CancelAutoFocus(Camera camera)
  {
    try
    {
      camera.cancelAutoFocus();
    }
    catch ( Throwable t )
    {
    }
  }
}
