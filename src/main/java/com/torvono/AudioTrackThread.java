package com.torvono;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Streams mono 16-bit PCM to an AudioTrack, handing mBuffer to ndkGameUpdateAudioTrack before each
 * write. run() returns once Quit() is called, releasing the track.
 */
class AudioTrackThread implements Runnable 
{	
    private int mBufferSize = 2048;   //  at least 2 x 1024	
	private short[] mBuffer;
	private AudioTrack mTrack;	
	/**
	 * 0 means paused, 2 means writing. m_bLastCycleWasWriting lets SetPaused(true) wait for the
	 * current write cycle to end before stopping the track.
	 */
	private volatile int m_bWriting = 0;   // value > 0, then it is not paused
	private volatile int m_bLastCycleWasWriting = 0;  // 1: yes, 0: no
	private volatile boolean m_bQuit = false;
	
    private static native void ndkGameUpdateAudioTrack(short buffer[], int numShorts);	
    private static native void ndkGameAudioSetSampleRate(int nSampleRate);	
    
	AudioTrackThread()
	{
		// Try to initialize	
		int nSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);	
        // The capped rate is also the rate given to ndkGameAudioSetSampleRate, so the game and the
        // track agree.
        if(nSampleRate > 22050)  // cap this artificially at 22050	
        	nSampleRate = 22050;
		int nBufSizeBytes = AudioTrack.getMinBufferSize(nSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);	
		int nBufSizeShort = nBufSizeBytes/2;   // pcm 16 bit is 2 bytes, short is also 2 bytes 
		mBufferSize = nBufSizeShort;
		// Doubling keeps the buffer at 2048 shorts or more, e.g. 1764 becomes 3528. The track size
		// is mBufferSize*2 because each sample is 2 bytes.
		while(mBufferSize < 2048){
			mBufferSize *= 2;
		}
		mBuffer = new short[mBufferSize];  
		mTrack =  new AudioTrack(AudioManager.STREAM_MUSIC, nSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 
			                     mBufferSize*2, AudioTrack.MODE_STREAM); 
				
		// notify game
		ndkGameAudioSetSampleRate(nSampleRate);		
	}
	
	public boolean IsPaused()
	{
		return m_bWriting == 0;
	}
	public void Quit()
	{
		m_bQuit = true;
	}
	public void SetPaused(boolean bPaused)
	{
		if(bPaused == true)
		{
			m_bWriting = 0;
			// Waits for run() to reach its idle branch, so stop() is not called in the middle of a
			// write cycle.
			while(m_bLastCycleWasWriting == 1){
				// wait until finish writing cycle
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {}
			}
			mTrack.stop();
		}
		else
		{
			m_bWriting += 2;
			if(m_bWriting >= 2){
				if(mTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
				{
					mTrack.play();
				}
				m_bWriting = 2;
			}			
		}
	}
    public void run() 
    {	
    	mTrack.play();	
    	m_bWriting = 2;
    	m_bLastCycleWasWriting = 1;
    	while(m_bQuit == false)
    	{    		
    		// in case this audio thread is paused, skip
    		// writing to the java AudioTrack
    		if((m_bWriting >= 2)&&(mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING))
    		{
    			m_bLastCycleWasWriting = 1;
				// send AudioTrack buffer to game
				ndkGameUpdateAudioTrack(mBuffer, mBufferSize);	
				
				// now send to java AudioTrack
				int nRes = mTrack.write(mBuffer, 0, mBufferSize);
				// Retries partial writes until the whole buffer is queued. A negative result ends
				// the retry.
				while((nRes < mBufferSize)&&(nRes >= 0))
				{
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {}

					int nLeft = mBufferSize-nRes;
					int nRes2 = mTrack.write(mBuffer, nRes, nLeft);
					if(nRes2 > 0)
						nRes += nRes2;
				}
    		}
    		else
    		{
    			m_bLastCycleWasWriting = 0;
    			try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
    		}
		}
    	mTrack.release();
    }
}
