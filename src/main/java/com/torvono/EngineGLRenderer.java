/*
 * Runs the native game on the GL thread: init when the surface is created, one render per frame,
 * and a finish of the activity on the UI thread once the native render returns false. For the
 * first frames, resizes are held back: onSurfaceChanged only records the size, and onDrawFrame
 * clears to black until the counter runs out, then sends the stored size once.
 */
package com.torvono;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class EngineGLRenderer implements GLSurfaceView.Renderer 
{
    private static native void ndkGameInit();
    private static native void ndkGameResize(int width, int height);
    private static native boolean ndkGameRender();
    private static native void ndkGameSetPaused(int nPaused);
    public boolean m_bFocusPaused = false;
    
    public int m_nLastResizeW = 0;
    public int m_nLastResizeH = 0;
    public boolean m_bDelayResizeEvent = true;
    /**
     * With 2, frame one only clears; frame two decrements to 0, sends the stored size and renders
     * in the same call.
     */
    public int m_nDelayResizeCounter = 2;
    
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        ndkGameInit();
    }
 
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    	if(m_bDelayResizeEvent){
    		m_nLastResizeW = width;
    		m_nLastResizeH = height;
    	}
    	else
    	{
    		ndkGameResize(width, height);
    	}
    }
 
    public void onDrawFrame(GL10 gl) 
    {
    	if(m_bDelayResizeEvent)
    	{
    		gl.glClearColor(0, 0, 0, 255);
    		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);    	
    		m_nDelayResizeCounter--;
    		if(m_nDelayResizeCounter > 0)
    			return;
    		m_bDelayResizeEvent = false;
    		if((m_nLastResizeW > 0)&&(m_nLastResizeH > 0))
    	    	ndkGameResize(m_nLastResizeW, m_nLastResizeH);
    	}    	
    	if(m_bFocusPaused == false)
    	{
    		// check if app finished
    		boolean bResult = ndkGameRender();
    		if(bResult == false)
    		{
    			// this engine call its own activity's finish()
    			if(TorvoNoEngineActivity.static_activity_ref != null){
    				TorvoNoEngineActivity.static_activity_ref.runOnUiThread(new Runnable() {
	    				  public void run () {    				  
							// Rechecked on the UI thread because the reference can be cleared
							// before the runnable runs; nulling it after finish() makes later
							// false results skip the finish.
							if(TorvoNoEngineActivity.static_activity_ref != null)							
							{
								TorvoNoEngineActivity.static_activity_ref.finish();							
								TorvoNoEngineActivity.static_activity_ref = null;
							}
	    				  }
	    			  });    				
    			}
    		}
    	}
    }
    
    public void SetPaused(boolean bPause)
    {
    	m_bFocusPaused = bPause;
    	if(m_bFocusPaused)
           	ndkGameSetPaused(1);
        else
           	ndkGameSetPaused(0);
    }
   	
}
