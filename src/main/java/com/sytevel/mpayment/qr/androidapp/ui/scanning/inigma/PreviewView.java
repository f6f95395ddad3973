/*
 * Full-screen camera preview surface that passes surface lifecycle events to an Observer. It
 * remembers the last size from surfaceChanged, so an observer attached later through setScanner
 * gets that size replayed at once, and surfaceDestroyed clears that memory. On API 11 and later
 * onMeasure ignores the parent's constraints and sizes the view to the whole display.
 */
package com.sytevel.mpayment.qr.androidapp.ui.scanning.inigma;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

@SuppressLint("NewApi")
public class PreviewView extends SurfaceView implements SurfaceHolder.Callback{

    public interface Observer
    {
    	void OnSurfaceChanged(SurfaceHolder holder, int w, int h);
    	void OnSurfaceDestroyed();
    };
    
	SurfaceHolder m_pHolder = null;
	private boolean isSurfaceChanged = false;
	private int previewWidth = 0;
	private int previewHeight = 0;
	Observer observer = null;
	
	
	public PreviewView(Activity activity) {
        super(activity);
        m_pHolder = getHolder();
        m_pHolder.addCallback(this);
        // Push buffers are what camera previews need on Android before 3.0; later versions ignore
        // this setting.
        m_pHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
	
	public PreviewView(Activity activity, Observer observer) {
        super(activity);

        this.observer = observer;
        m_pHolder = getHolder();
        m_pHolder.addCallback(this);
        m_pHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);        
    } 
	
    /**
     * Replays only when a surface exists; an observer set before surfaceChanged simply waits for
     * that callback.
     */
    public void setScanner(Observer observer) 
    {
    	this.observer  = observer;
    	if (observer != null && isSurfaceChanged)
    	{
    		this.observer.OnSurfaceChanged(m_pHolder, this.previewWidth, previewHeight);
    	}
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		if (Build.VERSION.SDK_INT < 11)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
		{ 
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int displayWidth = display.getWidth();
			int displayHeight = display.getHeight();
			
			// EXACTLY specs force the display size, e.g. a 1080x1920 display gives a 1080x1920
			// view whatever the layout asks for.
			super.onMeasure(MeasureSpec.makeMeasureSpec(displayWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(displayHeight, MeasureSpec.EXACTLY)); 
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		previewWidth = width;
		previewHeight =height;
		isSurfaceChanged = true;
		if (observer != null)
			observer.OnSurfaceChanged(holder, width, height);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		m_pHolder = holder;
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The observer hears of the destruction while the holder is still set; resetting
		// isSurfaceChanged afterwards keeps setScanner from replaying a size for a surface that is
		// gone.
		if (observer != null)
			observer.OnSurfaceDestroyed();
		m_pHolder = null;
		isSurfaceChanged = false;
	}
	

    
}
