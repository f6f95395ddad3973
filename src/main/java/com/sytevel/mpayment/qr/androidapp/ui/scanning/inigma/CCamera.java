/*
 * Drives the legacy android.hardware.Camera for a scanning preview and reports to an Observer.
 * Start opens the camera only once a SurfaceHolder is known. Otherwise it marks the open as
 * pending, and SurfaceCreated or timed OPEN_RETRY_MSG messages retry it; after MAX_OPEN_RETRIES
 * failures it gives up with EVENT_ERROR. Opening picks a preview size, then applies size, NV21
 * format, flash, zoom, frame rate and orientation before preview starts. Frame, autofocus and
 * error callbacks post messages that handleMessage dispatches. The first frame sends EVENT_READY
 * and starts an autofocus loop that repeats every 2000 ms, and Stop clears queued messages,
 * releases the camera and sends EVENT_CLOSE, with most state changes made under the shared lock
 * SDK.sync.
 */
package com.sytevel.mpayment.qr.androidapp.ui.scanning.inigma;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.List;

/**
 * Camera callbacks are forwarded as messages to this Handler, so the handling code runs on the
 * Looper thread the Handler was built on, which the implicit Handler() constructor takes from the
 * constructing thread.
 */
public class CCamera extends Handler implements Camera.PreviewCallback, 
                                                Camera.ErrorCallback, 
                                                Camera.AutoFocusCallback
{ 
  /**
   * Target minimum for preview area: the preferred-size search scales the display up until its
   * area reaches 480×480 pixels.
   */
  static final int PREVIEW_SIZE_LIMIT = 480;

  /**
   * Chosen preview dimensions; filled once by CalcCameraSize and reused on later opens.
   */
  class Size
  {
    int m_nW = 0;
    int m_nH = 0;
  };

  /**
   * Callbacks to the owning view: preview visibility, the preview rectangle, whether a new surface
   * should open the camera, and the EVENT_ codes.
   */
  public static interface Observer
  {
    void SetPreviewMode(boolean IsActive);
    void SetPreviewRect(Rect rect);
    boolean IsActive();
    void OnCameraEvent(int nEvent);
  }

  Camera m_Camera = null;
  Observer observer = null;
  Rect m_rectView = null;
  Activity activity = null;

  /**
   * True between a successful Start and the next Stop; most handlers ignore callbacks while it is
   * false.
   */
  boolean m_bActive = false;
  /**
   * Set by Start so the first frame handler reports EVENT_READY once and starts autofocus.
   */
  boolean m_bFirstFrame = false;
  /**
   * Set when Start runs before a surface exists, so SurfaceCreated or a retry message opens the
   * camera later.
   */
  boolean m_bOpenPending = false;
  /**
   * Checked together with m_bActive to drop late callbacks; when set, HandleAutoFocus stops the
   * camera instead of scheduling another focus.
   */
  boolean m_bClosePending = false;
  /**
   * Prevents a second autoFocus call before the previous callback has been handled.
   */
  boolean m_bAutoFocusInProgress = false;
  SurfaceHolder m_pHolder = null;
  /**
   * Counts failed opens since the last surface creation; reaching MAX_OPEN_RETRIES reports
   * EVENT_ERROR.
   */
  int m_nOpenRetries = 0;

  static final int MAX_OPEN_RETRIES = 5; 

  /**
   * Message codes must be distinct, because removeMessages drops every queued message with the
   * same code.
   */
  private static final int AUTO_FOCUS_MSG = 0;
  private static final int PREVIEW_FRAME_MSG = 1;
  private static final int ERROR_MSG = 2;
  private static final int OPEN_RETRY_MSG = 5;
  private static final int PERFORM_AUTO_FOCUS_MSG = 4;

  /**
   * Delays in milliseconds: the first focus after the first frame, the interval between focus
   * cycles, and the wait between open attempts.
   */
  final int PERFORM_INITIAL_AUTO_FOCUS_TIME = 100;
  final int PERFORM_AUTO_FOCUS_TIME = 2000;
  final int OPEN_RETRY_TIME = 500;

  /**
   * Codes passed to Observer.OnCameraEvent; this class sends READY, ERROR, SCAN_IMAGE_READY and
   * CLOSE.
   */
  public static final int EVENT_NONE = 0;
  public static final int EVENT_READY = 1;
  public static final int EVENT_ERROR = 2;
  public static final int EVENT_BUSY = 3;
  public static final int EVENT_SCAN_IMAGE_READY = 4;
  public static final int EVENT_CANCEL = 5;
  public static final int EVENT_SNAPSHOT_DONE = 6;
  public static final int EVENT_SNAPSHOT_IMAGE_READY = 7;
  public static final int EVENT_CLOSE = 8;

  /**
   * Flash and zoom settings are kept here and reapplied on each open; m_nMaxZoom uses different
   * units per API level (see CalcCameraSize).
   */
  int m_nFlashMode = SDK.Flash_Auto;
  int m_nMaxZoom = 0;
  Size m_PreviewSize = null;
  /**
   * Last accepted preview buffer and its size, updated per frame and read through GetFrameData and
   * GetPreviewWidth/Height.
   */
  byte[] framedata = null;
  int framewidth = 0;
  int frameheight = 0;
  /**
   * Requested zoom; DoZoom clamps it to 1..m_nMaxZoom and treats 0 as the maximum, capped at 20.
   */
  int m_Zoom = 4;

  static final int LANDSCAPE = 1;
  static final int PORTRAIT = 2;

  public CCamera(Activity activity, Observer observer)
  {
    this.activity = activity;
    this.observer = observer;
  }

  /**
   * Classifies by the shape of the preview rectangle, so SetPreviewRect must have been called
   * first; a square rectangle counts as PORTRAIT.
   */
  int GetDeviceOrientetion()
  {
    Rect r = m_rectView;
    if ( r.width() > r.height() )
      return LANDSCAPE; 
    else
      return PORTRAIT;
  }

  /**
   * Opens and configures the camera if a holder is known; otherwise it only marks the open as
   * pending and returns true. Below API 8 the observer is told about preview mode after the holder
   * check and a timed retry is queued; on newer levels this happens before the check. Any failure
   * during open or setup calls Stop, so the result is false and the pending flags are cleared.
   */
  public boolean Start()
  {
    try
    {
      synchronized ( SDK.sync )
      {
        m_bClosePending = false;
        boolean needsrestart = Build.VERSION.SDK_INT < 8;
        if ( !needsrestart )
        {
          observer.SetPreviewMode(true);
          observer.SetPreviewRect(m_rectView);
        }

        if ( m_pHolder == null )
        {
          m_bOpenPending = true;
          if  ( needsrestart )
          {
            sendMessageDelayed( obtainMessage( OPEN_RETRY_MSG ), OPEN_RETRY_TIME);
            observer.SetPreviewMode(true);
          }
          return true;
        }
        if  ( needsrestart )
        {
          observer.SetPreviewMode(true);
          observer.SetPreviewRect(m_rectView);
        }
        m_bOpenPending = false;
      }
      // Already open: a repeated Start keeps the existing camera.
      if ( m_bActive )
        return true;

      m_Camera = Camera.open();
      // Must run before setCameraParameters, which reads m_PreviewSize.
      CalcCameraSize(m_Camera);

      m_Camera.setErrorCallback(this);
      m_Camera.setPreviewDisplay( m_pHolder );
      setCameraParameters();

      m_Camera.startPreview();
      // Frames flow to onPreviewFrame from here on.
      m_Camera.setPreviewCallback(this);

      m_bFirstFrame = true;
      m_bActive = true;
    }
    catch ( Throwable t )
    {
    	Stop();
    }
    return m_bActive;
  }

  public void SetFlashMode(int FlashMode)
  {
    m_nFlashMode = FlashMode;
  }

  /**
   * Each setting gets its own read-modify-write round, so a value the driver rejects throws only
   * for that setting and the rest are still applied.
   */
  private void setCameraParameters()
  {
	Camera.Parameters parameters = m_Camera.getParameters();
    try
    {
      parameters.setPreviewSize(m_PreviewSize.m_nW, m_PreviewSize.m_nH);
      m_Camera.setParameters(parameters);
    }
    catch ( Throwable t )
    {
    }

    try
    {
      parameters = m_Camera.getParameters();
      // onPreviewFrame rejects any format other than NV21 or NV16, so if this is refused and the
      // default format differs, the first frame reports an error.
      parameters.setPreviewFormat(ImageFormat.NV21);
      m_Camera.setParameters(parameters);
    }
    catch ( Throwable t )
    {
    }

    Flash(m_nFlashMode);

	DoZoom();

    setCameraParameter("preview-frame-rate","15");

    // The API-8 helper sets orientation from the display rotation; only if it is unavailable or
    // fails does the fallback below use the rectangle shape, and only below API 11.
    boolean setcamera = false;
    try
    {
      if ( Build.VERSION.SDK_INT >= 8 )
        setcamera = CCamera8.SetOrientation(activity, m_Camera);
    }
    catch ( Throwable t )
    {
    }

    if ( !setcamera )
    {
      int ori = GetDeviceOrientetion();
      switch (ori)
      {
        case LANDSCAPE : 
      		if ( Build.VERSION.SDK_INT < 11 )
      		{
      		  setCameraParameter("orientation", "landscape");
      		  setCameraParameter("rotation", "0");
      		}
      		break;
        
        case PORTRAIT : 
      		if ( Build.VERSION.SDK_INT < 11 )
      		{
              setCameraParameter("orientation", "portrait");
              setCameraParameter("rotation", "90");
      		}
      		break;
      }
    }
  }

  /**
   * Reads fresh parameters, sets one key and writes them back; any exception gives false instead
   * of propagating, so callers can try keys a device may not know.
   */
  private boolean setCameraParameter(String param, String value)
  {
     try
     {
         Camera.Parameters parameters =  m_Camera.getParameters(); 
         parameters.set( param, value );
         m_Camera.setParameters( parameters );
         return true;
     }
     catch(Throwable t)
     {
     }
     return false;
  }

  /**
   * Same as the string overload, for an integer value.
   */
  private boolean setCameraParameter(String param, int value)
  {
     try
     {
         Camera.Parameters parameters =  m_Camera.getParameters(); 
         parameters.set(param,value);
         m_Camera.setParameters(parameters);
         return true;
     }
     catch(Throwable t)
     {
     }
     return false;
  }

  /**
   * Stores the holder and resets the retry count; the camera is opened only if the observer
   * reports it is active.
   */
  public void SurfaceCreated(SurfaceHolder holder, int width, int height ) 
  {
    m_pHolder = holder;
    m_nOpenRetries = 0;
    if ( observer.IsActive() )
      OpenRetry();
  }

  /**
   * Does nothing unless an open is pending. A failed Start re-arms the pending flag that Stop
   * cleared and queues another attempt after 500 ms. Example: attempts at about 0, 500, 1000, 1500
   * and 2000 ms all fail, the fifth raises m_nOpenRetries to 5, and EVENT_ERROR is reported
   * instead of a sixth try.
   */
  void OpenRetry()
  {
    try
    {
      if ( m_bOpenPending )
      {
        if ( !Start() )
        {
          m_bOpenPending = true;
          m_bClosePending = false;
          if(++m_nOpenRetries >= MAX_OPEN_RETRIES )
            OnCameraError();
          else
            sendMessageDelayed( obtainMessage( OPEN_RETRY_MSG ), OPEN_RETRY_TIME);
        }
      }
    }
    catch (Throwable t)
    {
      OnCameraError();
    }
  }

  /**
   * Clearing the holder makes a later Start defer the open until a new surface arrives.
   */
  public void SurfaceDestroyed() 
  {
    Stop();
    m_pHolder = null;
    m_nOpenRetries = 0;
  }

  /**
   * Can be called repeatedly: with no camera held it only clears flags and messages, and sends no
   * EVENT_CLOSE.
   */
  public void Stop() 
  {
	boolean sendclose = false;
    try
    {
      synchronized ( SDK.sync )
      {
        observer.SetPreviewMode(false);
        // Dropping every queued message keeps focus, frame, error or retry handling from running
        // against a released camera.
        removeMessages( AUTO_FOCUS_MSG );
        removeMessages( PREVIEW_FRAME_MSG );
        removeMessages( ERROR_MSG );
        removeMessages( OPEN_RETRY_MSG );
        removeMessages( PERFORM_AUTO_FOCUS_MSG );

        m_bOpenPending = false;
        m_bFirstFrame = false;
        m_bActive = false;
        m_bClosePending = false;
       
        if ( m_Camera != null )
        {
          // Each teardown step has its own try, so a failure while cancelling focus or stopping
          // preview still lets release run.
          try
          {
        	if ( Build.VERSION.SDK_INT >= 5 )
              CCamera5.CancelAutoFocus(m_Camera);
          }
          catch (Throwable t)
          {
          }
          
          try
          {
            m_Camera.stopPreview();
          }
          catch ( Throwable t )
          {
          }

          try
          {
            // Clearing the callback before release stops further onPreviewFrame calls for this
            // camera.
            m_Camera.setPreviewCallback(null);
            m_Camera.release();
          }
          catch(Throwable t)
          {
          }

          m_Camera = null;
          m_bAutoFocusInProgress = false;
          sendclose = true;
        }
      }
    }
    catch ( Throwable t )
    {
   	  // If anything in the locked section throws, no close event is sent.
   	  return;
    }
    // The event is sent outside the lock and only when a camera was actually released.
    if ( observer != null && sendclose )
      observer.OnCameraEvent( EVENT_CLOSE );
  }

  public void SetPreviewRect(Rect rectView)
  {
    // Stores a copy, so later changes to the caller's Rect do not alter the orientation choice.
    m_rectView = new Rect(rectView);
  }

  /**
   * Removing queued requests first collapses repeated calls into one pending focus request.
   */
  public void DoAutoFocus()
  {
    removeMessages(PERFORM_AUTO_FOCUS_MSG);
    sendMessage( obtainMessage( PERFORM_AUTO_FOCUS_MSG ) );
  }

  /**
   * Starts one focus cycle only while open, idle and not closing; the flag stays set until
   * HandleAutoFocus runs after the camera's callback. Flash is reapplied after the focus request.
   */
  public void PerformAutoFocus()
  {
    synchronized ( SDK.sync )
    {
      try
      {
        if ( m_bActive && !m_bAutoFocusInProgress && !m_bClosePending )
        {
          m_bAutoFocusInProgress = true;
          m_Camera.autoFocus(this);
          Flash(m_nFlashMode);
        }
      }
      catch (Throwable t)
      {
        m_bAutoFocusInProgress = false;
      }
    }
  }

  /**
   * The success flag is not examined; the work is deferred to handleMessage through
   * AUTO_FOCUS_MSG.
   */
  public void onAutoFocus(boolean success, Camera camera) 
  {
    sendMessage(obtainMessage( AUTO_FOCUS_MSG ));
	Flash(m_nFlashMode);
    System.gc();
  }

  /**
   * Ends a focus cycle and schedules the next one 2000 ms later, giving a continuous loop until
   * Stop clears the messages; a pending close stops the camera instead.
   */
  void HandleAutoFocus()
  {
    synchronized ( SDK.sync )
    {
      m_bAutoFocusInProgress = false;
      if ( m_bClosePending )
        Stop();
      else
        sendMessageDelayed( obtainMessage( PERFORM_AUTO_FOCUS_MSG ), PERFORM_AUTO_FOCUS_TIME);
    }
  }

  /**
   * Only reports EVENT_ERROR; callers decide whether to Stop.
   */
  public void OnCameraError()
  {
    synchronized ( SDK.sync )
    {
      if ( observer != null )
        observer.OnCameraEvent( EVENT_ERROR );
    }
  }
  
  /**
   * Runs only while m_PreviewSize is null, so the size chosen on the first open is reused.
   * Starting from the camera's current preview size, it tries in order: exact multiples of the
   * display size, sizes up to 6% larger on one side with the other matching, the same for smaller
   * sizes, then the largest size that fits the display.
   */
  void CalcCameraSize(Camera c)
  {
    if (m_PreviewSize==null)
    {
      synchronized ( SDK.sync )
      {
        m_PreviewSize = new Size();
        try
        {
          Camera.Parameters parameters = c.getParameters();
          Camera.Size sz = parameters.getPreviewSize();
          
          WindowManager manager = (WindowManager) activity.getSystemService( Context.WINDOW_SERVICE );
          Display display = manager.getDefaultDisplay();
           
          int width = display.getWidth();
          int height = display.getHeight();
          // True when display and camera default differ in orientation, e.g. a 480×800 portrait
          // display against a 640×480 default; candidate widths are then compared with the display
          // height.
          boolean swap = ((width > height) && (sz.width<sz.height)) || ((width < height) && (sz.width>sz.height));

          // Rounds the default width down to a multiple of 4, e.g. 642 becomes 640; candidates
          // whose width is not divisible by 4 are skipped below as well.
          sz.width &= (~0x03);
          boolean found = false;

          List<Camera.Size> list = parameters.getSupportedPreviewSizes();

          // init preferred size
          int factor = 1;
          // Finds the smallest power of two whose scaled display area reaches 480×480. Example:
          // 240×320 gives 76800 < 230400, so factor becomes 2 (area 307200).
          while (width*height*factor*factor < PREVIEW_SIZE_LIMIT*PREVIEW_SIZE_LIMIT)
            factor <<= 1;

          // find preferred size

          while (!found && factor>0)
          {
            // For a 240×320 display without swap, this looks for exactly 480×640 first, then
            // 240×320.
            for (int i = 0 ; i < list.size(); i++)
            {
              Camera.Size size = list.get(i);
              if ((size.width&0x03)!=0) continue;
              if (swap)
              {
                if (size.width == height * factor && size.height == width * factor)
                {
                  sz.width = size.width;
                  sz.height = size.height;
                  found = true;
                  break;
                }
              }
              else
              {
                if (size.width == width*factor && size.height == height*factor)
                {
                  sz.width = size.width;
                  sz.height = size.height;
                  found = true;
                  break;
                }
              }
            }
           // Halving after each pass ends the search after factor 1, because 0 exits the loop.
           factor >>= 1;
         }

         // scan range +7%
         if (!found)
         {
           for (int i = 0 ; i < list.size(); i++)
           {
             Camera.Size size = list.get(i);
             if ((size.width&0x03)!=0) continue;
             int deltaw = 0;
             int deltah = 0;
             if (swap)
             {
               // Integer percentages truncate toward zero, so 0 means within 1% either way.
               // Example: display width 800 and candidate 848 gives 100*48/800 = 6, accepted; 864
               // gives 8, rejected.
               deltaw = 100*(size.height - width) / width;
               deltah = 100*(size.width - height ) / height;
             }
             else
             {
               deltaw = 100*(size.width - width) / width;
               deltah = 100*(size.height - height) / height;
             }

             // The first entry in the driver's list that passes wins.
             if ((deltaw==0 && deltah<7 && deltah>=0) || (deltah==0 && deltaw<7 && deltaw>=0))
             {
               if (swap)
               {
                 sz.width = size.width;
                 sz.height = size.height;
               }
               else
               {
                 sz.width = size.width;
                 sz.height = size.height;
               }
               found = true;
               break;
             }
           }
         }

         // scan range -7%
         if (!found)
         {
           for (int i = 0 ; i < list.size(); i++)
           {
             Camera.Size size = list.get(i);
             if ((size.width&0x03)!=0) continue;
             int deltaw = 0;
             int deltah = 0;
             if (swap)
             {
               // Mirror of the previous pass with the difference reversed, accepting sizes up to
               // 6% smaller.
               deltaw = 100*(width - size.height) /width;
               deltah = 100*(height - size.width) /height;
             }
             else
             {
               deltaw = 100*(width - size.width) /width;
               deltah = 100*(height - size.height) /height;
             }
             if ((deltaw==0 && deltah<7 && deltah>=0) || (deltah==0 && deltaw<7 && deltaw>=0))
             {
               if (swap)
               {
                 sz.width = size.width;
                 sz.height = size.height;
               }
               else
               {
                 sz.width = size.width;
                 sz.height = size.height;
               }
               found = true;
               break;
             }
           }
         }

         // largest supported size that fits the display
         if (!found && Build.VERSION.SDK_INT >= 5 )
         {
           // Grows sz while a candidate fits the display and is no smaller on either side than the
           // current choice, which starts from the camera default; if the default already exceeds
           // the display, no candidate replaces it.
           for (int i = 0 ; i < list.size(); i++)
           {
             Camera.Size size = list.get(i);
             if ((size.width&0x03)!=0) continue;
             if (swap)
             {
               if (size.width<=height && size.height<=width && size.width>=sz.width && size.height>=sz.height)
               {
                 sz.width = size.width;
                 sz.height = size.height;
               }
             }
             else
             {
               if (size.width<=width && size.height<=height && size.width>=sz.width && size.height>=sz.height)
               {
                 sz.width = size.width;
                 sz.height = size.height;
               }
             }
           }
         }

          m_PreviewSize.m_nW = sz.width;
          m_PreviewSize.m_nH = sz.height;

          // On API 8 and above this is the maximum zoom index; below that it is the device's
          // max-zoom string times 10, e.g. "4.0" gives 40.
          if ( Build.VERSION.SDK_INT >= 8 )
            m_nMaxZoom = CCamera8.GetMaxZoom(c);
          else
          {
            String maxZoomString = parameters.get("max-zoom");
           	if ( maxZoomString == null )
       	  	  maxZoomString = parameters.get("max-zoom-value");
       	  	if ( maxZoomString != null )
       	  	  try
       	  	  {
       	  	    m_nMaxZoom = (int) (10 * Double.parseDouble( maxZoomString ));
       	  	  }
       	  	  catch (Throwable t)
       	  	  {
       	  	  }
          }
        }
        catch ( Throwable t )
        {
        }
      }
    }
  }

  /**
   * Rejects formats other than NV21/NV16 and empty buffers by reporting an error and stopping, but
   * only while active and not closing, so frames arriving during shutdown are ignored. An accepted
   * frame is stored, and a message defers the observer notification to handleMessage.
   */
  public void onPreviewFrame(byte[] data, Camera camera)
  {
	try	
	{
	  int format = camera.getParameters().getPreviewFormat();
	  
      if ( format != ImageFormat.NV21 && format != ImageFormat.NV16 )
	  {
	    if ( m_bActive && !m_bClosePending )
	    {
	      OnCameraError();
	      Stop();
	    }
	    return;
	  }
  
      if ( data == null || data.length == 0 )
      {
	    if ( m_bActive && !m_bClosePending )
	    {
	      OnCameraError();
	      Stop();
	    }
	    return;
	  }
	
      if ( !m_bActive || m_bClosePending )
        return;
      
      // Keeps the camera's array itself, not a copy; GetFrameData returns this same reference.
      framedata = data;
	
	  Camera.Parameters parameters = camera.getParameters();
      Camera.Size sz = parameters.getPreviewSize();
	
	  // Read from the current preview parameters, which may differ from m_PreviewSize if the
	  // driver refused that size.
	  framewidth = sz.width;
	  frameheight = sz.height;
	  sendMessage( obtainMessage( PREVIEW_FRAME_MSG ) );
	}
	catch ( Throwable t )
	{
      if ( m_bActive && !m_bClosePending )
      {
        OnCameraError();
        Stop();
	  }
    }
  }
  
  public byte[] GetFrameData()
  {
    return framedata;
  }

  
  /**
   * Runs for every frame message. On the first one after Start it reports EVENT_READY and starts
   * autofocus 100 ms later, and each frame reports EVENT_SCAN_IMAGE_READY.
   */
  void HanldePreviewFrame()
  {
    if ( m_bActive && !m_bClosePending )
    {
      try
      {
        if ( m_bFirstFrame )
        {
          m_bFirstFrame = false;
          if ( observer != null && m_bActive && !m_bClosePending )
            observer.OnCameraEvent( EVENT_READY );
          sendMessageDelayed( obtainMessage( PERFORM_AUTO_FOCUS_MSG ), PERFORM_INITIAL_AUTO_FOCUS_TIME );
        }
		
    	if ( observer != null )
          observer.OnCameraEvent( EVENT_SCAN_IMAGE_READY );
      }
      catch ( Throwable t )
      {
      }
    }
  }

  /**
   * Re-registers this object as preview callback while the camera is open and not closing.
   */
  public void ObtainFrame()
  {
	try
	{
      if ( m_Camera != null && m_bActive && !m_bClosePending) 
      {
        m_Camera.setPreviewCallback(this);
      }
	}
	catch ( Throwable t )
	{
	}
  }
  
  /**
   * The error code is not examined; handling is deferred to HandleError through ERROR_MSG.
   */
  public void onError(int error, Camera camera)
  {
    sendMessage( obtainMessage( ERROR_MSG ) );
  }

  /**
   * After Stop, m_bActive is false, so later error messages do nothing.
   */
  void HandleError()
  {
    if ( m_bActive && !m_bClosePending )
    {
      OnCameraError();
      Stop();
    }
  }

  @Override
  public void handleMessage(Message msg)
  {
    // Each case first removes further queued copies of its own message, so a burst of identical
    // messages is handled once.
    switch ( msg.what )
    {
      case AUTO_FOCUS_MSG :
      	removeMessages( AUTO_FOCUS_MSG );
      	HandleAutoFocus();
        break;

      case PREVIEW_FRAME_MSG :
      	removeMessages( PREVIEW_FRAME_MSG );
        HanldePreviewFrame();
        break;

      case ERROR_MSG :
        removeMessages( ERROR_MSG );
        HandleError();
        break;

      case PERFORM_AUTO_FOCUS_MSG :
        removeMessages( PERFORM_AUTO_FOCUS_MSG );
        PerformAutoFocus();
    	break;

      case OPEN_RETRY_MSG :
        removeMessages( OPEN_RETRY_MSG );
        OpenRetry();
    	break;

      default :
      	super.handleMessage(msg);
    }
  }
  
  /**
   * Writes raw parameter keys first, then on API 8 and above the typed flash mode. SDK.Flash_On
   * maps to torch, SDK.Flash_Auto to auto and any other value to off, and failures are ignored.
   */
  public void Flash(int mode)
  {
    switch(mode)
    {
      case SDK.Flash_On:    
        setCameraParameter("flash-mode", "torch");
      	break;
      
      case SDK.Flash_Auto:
        setCameraParameter("flash-mode", "auto");
      	break;
      
      default:  
        setCameraParameter("flash-value", 2);
        setCameraParameter("flash-mode", "off");
      	break;    	
    }
    try 
	{
      if ( Build.VERSION.SDK_INT >= 8 )
        CCamera8.SetFlashMode(m_Camera, mode);
	}
	catch ( Throwable t )
	{
    }
  }

  public int GetMaxZoom()
  {
    return m_nMaxZoom;
  }
  
  public void Zoom(int zoom)
  {
    m_Zoom = zoom;
    DoZoom();
  }

  /**
   * Example with m_nMaxZoom 30: m_Zoom 0 becomes 20, 45 becomes 30 and -2 becomes 1. Below API 8
   * the value is written divided by 10 under several keys, so 15 becomes "1.5", except
   * taking-picture-zoom, which gets the raw value.
   */
  void DoZoom()
  {
    try
    {
	  if ( m_Zoom == 0 )
	  {
	    m_Zoom = m_nMaxZoom;
	    if ( m_Zoom > 20 )
	      m_Zoom = 20;
	  }
	
      if ( m_Zoom > m_nMaxZoom )
        m_Zoom = m_nMaxZoom;
      if ( m_Zoom < 1 )
        m_Zoom = 1;

      if ( Build.VERSION.SDK_INT >= 8 )
        CCamera8.Zoom(m_Camera, m_Zoom);
      else
      {
        setCameraParameter("zoom", String.valueOf(m_Zoom / 10.0) );
        setCameraParameter("taking-picture-zoom", String.valueOf(m_Zoom) );
        setCameraParameter("digi-zoom", String.valueOf(m_Zoom / 10.0) );
        setCameraParameter("zoom-value", String.valueOf(m_Zoom / 10.0) );
      }
	}
	catch ( Throwable t )
	{
	}
  }

  /**
   * Size of the last accepted frame; 0 until a frame has been stored.
   */
  public int GetPreviewWidth()
  {
    return framewidth;
  }

  public int GetPreviewHeight()
  {
    return frameheight;
  }
}
