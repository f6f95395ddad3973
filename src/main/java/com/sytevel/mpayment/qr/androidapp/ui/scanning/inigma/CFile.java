/*
 * Loads and saves whole byte arrays in the activity's private file storage. Load returns null for
 * a missing, empty or unreadable file, while Save replaces any existing content and reports
 * success as a boolean.
 */
package com.sytevel.mpayment.qr.androidapp.ui.scanning.inigma;

import android.app.Activity;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CFile 
{
  public static byte[] Load(Activity activity, String filename)
  {
    byte[] res = null;
    FileInputStream file = null;
    try
    {
      file = activity.openFileInput(filename);
      // available() is taken as the file size; a zero-length file returns null just like a
      // failure.
      int length = file.available();
      if ( length > 0 )
      {
        res = new byte[ length ];
        file.read( res );
      }
    } 
    catch (Throwable t) 
    {
      res = null;
    } 
    finally
    {
      if ( file != null )
      {
        try { file.close(); } catch ( Throwable t ) {}
      }
    }
    return res;
  }
  
  public static boolean Save(Activity activity, String filename, byte[] bytes)
  {
    FileOutputStream file = null;
    try
    {
      try
      {
        // Deleting first makes the following MODE_APPEND open start from an empty file, so the
        // call replaces previous content instead of extending it.
        activity.deleteFile(filename);
      }
      catch ( Throwable t )
      {
      }
      
      file = activity.openFileOutput(filename, Context.MODE_APPEND);
      file.write(bytes);
      // The finally block still closes the stream before true reaches the caller.
      return true;
    }
	catch ( Throwable t )
	{
	  t.printStackTrace();
	}
    finally
    {
      if ( file != null )
      {
        try { file.close(); } catch ( Throwable t ) {}
      }
    }

    return false;
  }
}
