/*
 * Hosts the engine: on create it hands the class loader and free RAM to native code and starts the
 * audio thread, and on first window focus it builds the GL view. Window focus and the
 * license-check flag together decide, in UpdateFocusOnChanged, whether audio and rendering are
 * paused. The static activity reference lets the renderer and the static helpers reach the live
 * activity, and it is cleared on destroy. Static helpers open a URL in another app or download one
 * into a caller-supplied array.
 */
package com.torvono;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.net.URL;

public class TorvoNoEngineActivity extends Activity {
    
    public EngineGLSurfaceView mGLView;
    /**
     * While true, focus changes pause audio and rendering, and the back key is ignored.
     */
    public boolean m_bPauseGameWhileCheckingLicense;
    public AudioTrackThread mAudioRunnable;
    private Thread mAudioThread;    
    public boolean mHasFocus;
    public static TorvoNoEngineActivity static_activity_ref = null;
    
    public static native void ndkGameSetAppClassLoader(Object obj);    
    public static native void ndkGameSetFreeRAMInMb(int nFreeRAM);
    private static native boolean ndkGameOnBackPressed();	
    public static native int ndkGameGetRAMInMb();
    public static native void ndkOnBillingFinished(int nType, String skuItem);
    public static native void ndkOnAdRecieved(int nType);
    public static native void ndkSetNumTapjoyCoins(int nNumCoins);


    protected void onCreate(Bundle savedInstanceState) {  	
		mHasFocus = true;
		m_bPauseGameWhileCheckingLicense = false;    
    	super.onCreate(savedInstanceState);	
    	static_activity_ref = this;
    	
    	// notify game to set class loader
    	// The class loader is passed before the audio thread and GL view make their own native
    	// calls.
    	ndkGameSetAppClassLoader(TorvoNoEngineActivity.class.getClassLoader());
    	
	    // retrieve sample rate for audio playback 
		mAudioRunnable = new AudioTrackThread();
  	    mAudioThread = new Thread(mAudioRunnable);	    
  	    mAudioThread.start();
  	    
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // get amount of free RAM 
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE); 
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();     
        activityManager.getMemoryInfo(memoryInfo);
        // 1048576 bytes per megabyte, truncated: 1610612736 available bytes gives 1536.
        int nFreeRAM = (int) (memoryInfo.availMem / 1048576L);  
        ndkGameSetFreeRAMInMb(nFreeRAM);        	
     }    
    
    public View GetOpenGLView()
    {
    	return mGLView;
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Ask the system to pause continuous rendering
        if(mGLView != null)
            mGLView.onPause();
        
    }
 
    @Override
    protected void onResume() {
        super.onResume();

        // Ask the system to resume continuous rendering
        if(mGLView != null)
            mGLView.onResume();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        
    	mHasFocus = hasFocus;    	    	
    	// The GL view is created on first focus, so mGLView is null until then; onPause,
    	// onResume and onDestroy check for that.
    	if(hasFocus && (mGLView == null))
        {
        	// create the GL view once the window first gains focus
            mGLView = new EngineGLSurfaceView(this);   		
		    setContentView(mGLView);		        
        }
        
	    UpdateFocusOnChanged();        
    }
    
    public void UpdateFocusOnChanged()
    {
    	// Resumes only when both focus and the license flag allow; any other state pauses audio
    	// first, which waits for its current write cycle, then rendering.
    	if(mHasFocus && (m_bPauseGameWhileCheckingLicense == false))
        {                               
            	// notify game audio thread        
        	mAudioRunnable.SetPaused(false);    	
            	// notify opengl thread to resume
            mGLView.SetPaused(false);
        }
        else
        {                    	
            	// notify game audio thread        
        	mAudioRunnable.SetPaused(true);    	   	
            	// notify opengl thread to pause
            mGLView.SetPaused(true);
        }    	
    	
    }
    
	protected void onDestroy()
	{
		static_activity_ref = null;
		// Quit only sets a flag; the audio thread releases its track after its current loop pass.
		mAudioRunnable.Quit();
		if(mGLView != null)
			mGLView.DestroyGame();
        super.onDestroy();	
	}
	
	public void onBackPressed()
	{		
		if(m_bPauseGameWhileCheckingLicense == false)
		{
			boolean bRes = ndkGameOnBackPressed();
			// On a false result the default back handling runs, which finishes the activity.
			if(bRes == false)
			{
				super.onBackPressed();
			}				
		}
	}	
	
	public static void android_open_url(String sURL)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(sURL));
		// Uses the static reference, so it needs a live activity.
		static_activity_ref.startActivity(intent);		
	}
	
	public static int android_get_data_from_url(String sURL, byte[] data_to_fill, int nMaxSizeToFillInBytes)
	{
		int nAmountFilled = 0;
		// Bytes are copied one at a time, up to the smaller of the requested limit and the array
		// length.
		int nLimit = Math.min(nMaxSizeToFillInBytes, data_to_fill.length);

		try
		{
            BufferedInputStream bis = new BufferedInputStream(new URL(sURL).openStream());
                               
             int current = 0;     
             while (true) 
             {     
                 current = bis.read();   

                 if(current == -1)    
                         break;
                 else if(nAmountFilled >= nLimit)
                 {
                	 // A response longer than the limit yields 0, not a partial count: with a
                	 // limit of 4, a 5-byte body returns 0, while a 4-byte body returns 4.
                	 nAmountFilled = 0;
                	 break;
                 }
                 else
                 {
                	 data_to_fill[nAmountFilled] = (byte)current;
                	 nAmountFilled++;
                 }                      
             }                         
             bis.close();
		}
	    catch (Exception e)
	    {
	    	// Any failure also returns 0, so callers cannot tell an error, an empty body and an
	    	// oversized one apart.
	    	nAmountFilled = 0;	    	
	    }
	    return nAmountFilled;
	}
	
	public void queueEventRender(Runnable runnable)
	{
		// Runs the runnable on the GL thread; needs mGLView, which exists only after first focus.
		mGLView.queueEvent(runnable);
	}	
	
}
