/*
 * Static camera helpers for API level 8 and above: orientation from display rotation, typed flash
 * modes, and zoom queries and settings. Every helper catches all exceptions and returns a neutral
 * result, false or 0, instead of propagating them. Extending CCamera5 makes CancelAutoFocus
 * reachable through this class too.
 */
package com.sytevel.mpayment.qr.androidapp.ui.scanning.inigma;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class CCamera8 extends CCamera5
{
  /**
   * Derives orientation and rotation from the display rotation and its width and height. It
   * applies them with setDisplayOrientation and the raw "rotation" and "orientation" keys,
   * returning true even if those key writes fail. A missing window manager or display, or an
   * exception, gives false.
   */
  public static boolean SetOrientation(Activity activity, Camera camera)
  {
	try
	{
      try
      {
        WindowManager manager = (WindowManager) activity.getSystemService( Context.WINDOW_SERVICE );
        if ( manager == null )
          return false;

        Display display = manager.getDefaultDisplay();
        if ( display == null )
          return false;

        String orientation = "";
        String rotationstring = "";
        int rotation = 0;

        int w = display.getWidth();
        int h = display.getHeight();
                
        // Examples: ROTATION_0 on a 480×800 display gives portrait and 90; ROTATION_90 on 800×480
        // gives landscape and 0; ROTATION_270 on 800×480 gives landscape and 180.
        switch ( display.getRotation() )
        {
          case Surface.ROTATION_90 : 
    	    if ( w > h )
            {
              orientation = "landscape";
              rotation = 0;
            }
            else
            {
              orientation = "portrait";
              rotation = 270;
            }
       		break;
        	  
          case Surface.ROTATION_180 : 
    	    if ( w < h )
            {
               orientation = "portrait";
               rotation = 270;
            }
            else
            {
               orientation = "landscape";
               rotation = 180;
            }
        	break;
         	  
          case Surface.ROTATION_270 : 
    	    if ( w > h )
            {
              orientation = "landscape";
              rotation = 180;
            }
            else
            {
              orientation = "portrait";
              rotation = 90;
            }
            break;
        	  
          default : 
    	    if ( w < h )
            {
              orientation = "portrait";
              rotation = 90;
            }
            else
            {
              orientation = "landscape";
              rotation = 0;
            }
        	break;
        }

        // Concatenation yields the decimal text of the rotation, e.g. "270".
        rotationstring += rotation;
        camera.setDisplayOrientation(rotation);
        setCameraParameter( camera, "rotation", rotationstring);
        setCameraParameter( camera, "orientation", orientation);
        return true;
      }
      catch ( Throwable t )
      {
      }
	}
	catch ( Throwable t )
	{
	}
	return false;
  }

  /**
   * Unlike the CCamera version, a failure is printed to standard output before false is returned.
   */
  private static boolean setCameraParameter(Camera camera, String param, String value)
  {
     try
     {
         Camera.Parameters parameters =  camera.getParameters(); 
         parameters.set( param, value );
         camera.setParameters( parameters );
         return true;
     }
     catch(Throwable t)
     {
    	System.out.println("setCameraParameter(" + param + "," + value + "): " + t.toString());
     }
     return false;
  }
  
  /**
   * Maps SDK.Flash_On to torch, SDK.Flash_Auto to auto and anything else to off, then writes it
   * through the typed parameter API; exceptions are discarded.
   */
  public static void SetFlashMode(Camera camera, int flashmode)
  {
    try
    {
      String value;
      switch(flashmode)
      {
        case SDK.Flash_On:    
          value = Camera.Parameters.FLASH_MODE_TORCH;
          break;
      
        case SDK.Flash_Auto:
          value = Camera.Parameters.FLASH_MODE_AUTO;
          break;
      
        default:  
          value = Camera.Parameters.FLASH_MODE_OFF;
          break;    	
      }

      Camera.Parameters parameters = camera.getParameters();
      parameters.setFlashMode(value);
      camera.setParameters(parameters);
    }
    catch ( Throwable t )
    {
    }
  }

  /**
   * Returns false when the parameters cannot be read.
   */
  public static boolean IsZoomSupported(Camera camera)
  {
    boolean res = false;
    try
    {
      Camera.Parameters parameters = camera.getParameters();
      res = parameters.isZoomSupported();
    }
    catch ( Throwable t )
    {
    }
    return res;
  }

  /**
   * Gives 0 on any exception, and DoZoom then clamps every request to 1.
   */
  public static int GetMaxZoom(Camera c)
  {
    int res = 0;
    try
    {
      Camera.Parameters parameters = c.getParameters();
      res = parameters.getMaxZoom();
    }
    catch ( Throwable t )
    {
    }
    return res;
  }

  /**
   * zoom is an index into the device's zoom steps, from 0 to getMaxZoom; errors are discarded.
   */
  public static void Zoom(Camera c, int zoom)
  {
    try
    {
   	  Camera.Parameters parameters = c.getParameters();
      parameters.setZoom(zoom);
      c.setParameters(parameters);
	}
	catch ( Throwable t )
	{
	}
  }

  /**
   * Current zoom index, or 0 on failure.
   */
  public static int GetZoom(Camera c)
  {
    int res = 0;
    try
    {
   	  Camera.Parameters parameters = c.getParameters();
      res = parameters.getZoom();
	}
	catch ( Throwable t )
	{
	}
    return res;
  }
}
