/*
 * Hosts the GL renderer and feeds the native game its setup paths and touch input. The constructor
 * needs a TorvoNoEngineActivity as context, and it sends the APK path and the files directory to
 * native code before setRenderer starts the GL thread. Touch events on the UI thread are turned
 * into per-pointer down, up and move calls. Pause requests are handed to the renderer, and destroy
 * is queued onto the GL thread.
 */
package com.torvono;

import android.content.Context;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

class EngineGLSurfaceView extends GLSurfaceView 
{
    TorvoNoEngineActivity mActivity;
    EngineGLRenderer mRenderer;
    private boolean m_bIgnoreHistoryTouches;    
    
    private static native void ndkGameNotifyPointerEvent(int pointerID, int nX, int nY, int nType);
    private static native void ndkGameDestroy();
    private static native void ndkGameSetAPKPath(String sAPKPath);
    private static native void ndkGameSetSaveDirPath(String sSaveDirPath);
    
     
    /**
     * Values passed as nType to ndkGameNotifyPointerEvent; POINTER_NO_EVENT is not sent from here.
     */
    static final int POINTER_NO_EVENT = 0;
    static final int POINTER_DOWN = 1;
    static final int POINTER_UP = 2;
    static final int POINTER_MOVE = 3;
    
    public EngineGLSurfaceView(Context context) 
    {
    	
        super(context);
        mActivity = (TorvoNoEngineActivity)context;
                
        // default config chooser without depth buffer
        setEGLConfigChooser(false);
        
        String apk_path = "";
        try {
		    apk_path = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.sourceDir;
		    // notify game
		    ndkGameSetAPKPath(apk_path);
		} catch (PackageManager.NameNotFoundException e) {		
			// The native side is given a path in both branches, the empty initial value when the
			// package lookup fails.
			ndkGameSetAPKPath(apk_path);
		} 
				
		// notify game about save dir
	    ndkGameSetSaveDirPath(context.getFilesDir().getAbsolutePath());
			
        mRenderer = new EngineGLRenderer();       
        setRenderer(mRenderer);
        
        m_bIgnoreHistoryTouches = true;
        // Dims the system bars on Android 3.0 and later; the call does not exist on older
        // versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
           	setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }    
    
    public void SetPaused(boolean bPause)
    {
    	mRenderer.SetPaused(bPause);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {       	
        int action = event.getAction();
 
        // Extract the action without the pointer index
        int action_masked = action & MotionEvent.ACTION_MASK;
        // For pointer-specific actions the high byte holds the pointer index: action 0x0105 gives
        // action_masked 5 (ACTION_POINTER_DOWN) and pointerIndex 1.
        int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        if((action_masked == MotionEvent.ACTION_MOVE)||(action_masked == MotionEvent.ACTION_OUTSIDE))
        {
        	int nPointerCount = event.getPointerCount();
        	
        	//  let game handle history events of touch
            if(m_bIgnoreHistoryTouches == false)
            {
            	int nHistory = event.getHistorySize();
            	for(int h = 0; h < nHistory; h++)
	        	{
	        		for(int p = 0; p < nPointerCount; p++)
	        		{
	        			int n_pointer_id = event.getPointerId(p);
	                	int x = (int)event.getHistoricalX(p, h);
	                	int y = (int)event.getHistoricalY(p, h);
	                	ndkGameNotifyPointerEvent(n_pointer_id, x, y, POINTER_MOVE);
	        		}               		
            	}
            }                                    

        	// Each move reports the current position of every pointer, not only the one that
        	// moved, keyed by its stable pointer id.
        	for(int p = 0; p < nPointerCount; p++)
        	{
        		int n_pointer_id = event.getPointerId(p);
            	int x = (int)event.getX(p);
            	int y = (int)event.getY(p);
            	ndkGameNotifyPointerEvent(n_pointer_id, x, y, POINTER_MOVE);
        	}            	
        	
        	try {
				// Blocks the UI thread for 32 ms after each move batch, so moves reach the game at
				// most about 30 times a second.
				Thread.sleep(32);
			} catch (InterruptedException e) {
			}
            return true;
        }
        
        if(action_masked == MotionEvent.ACTION_DOWN)
        {
        	// The first finger always uses index 0.
        	int n_pointer_id = event.getPointerId(0);
        	int x = (int)event.getX(0);
        	int y = (int)event.getY(0);
        	ndkGameNotifyPointerEvent(n_pointer_id, x, y, POINTER_DOWN);
        }
        else if((action_masked == MotionEvent.ACTION_UP)||(action_masked == MotionEvent.ACTION_CANCEL))
        {
        	// ACTION_CANCEL is sent as POINTER_UP for every pointer still down so the game releases
        	// each touch.
        	for(int p = 0; p < event.getPointerCount(); p++)
        	{
        		int n_pointer_id = event.getPointerId(p);
        		int x = (int)event.getX(p);
        		int y = (int)event.getY(p);
        		ndkGameNotifyPointerEvent(n_pointer_id, x, y, POINTER_UP);
        	}
        }
        else if(action_masked == MotionEvent.ACTION_POINTER_DOWN)
        {
        	// pointerIndex is only meaningful for the POINTER_DOWN and POINTER_UP actions, which
        	// name the one finger that changed.
        	int n_pointer_id = event.getPointerId(pointerIndex);
        	int x = (int)event.getX(pointerIndex);
        	int y = (int)event.getY(pointerIndex);
        	ndkGameNotifyPointerEvent(n_pointer_id, x, y, POINTER_DOWN);
        }
        else if(action_masked == MotionEvent.ACTION_POINTER_UP)
        {
        	int n_pointer_id = event.getPointerId(pointerIndex);
        	int x = (int)event.getX(pointerIndex);
        	int y = (int)event.getY(pointerIndex);
        	ndkGameNotifyPointerEvent(n_pointer_id, x, y, POINTER_UP);
        }
        
        return true;
    }
    
    
    /**
     * Clears the activity link and queues ndkGameDestroy onto the GL thread, so teardown runs on
     * the same thread as the init, resize and render calls, after any events already queued.
     */
    public void DestroyGame()
    {
    	mActivity = null;
    	queueEvent(new Runnable()
        {
            public void run()
            {
            	ndkGameDestroy();
            }
        });    	
    }
}
