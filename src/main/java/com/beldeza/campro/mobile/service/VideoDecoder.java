/*
 * Runs one decoder thread per video channel on top of native libraries that are loaded when the
 * class initializes. The constructor sets the channel count and the static per-channel arrays of
 * output sizes and threads. The open calls wait for a channel's thread slot to clear, then, under
 * a shared spin lock, create, open and start a VideoDecoderThread. Closing a channel that has a
 * thread takes the lock and leaves it held; within this class, only the MSG_VIDEODECODER_UNLOCK
 * case of unlockHandler then empties the slot and releases it. Playback reuses slot 0, the same
 * slot as live channel 0.
 */
package com.beldeza.campro.mobile.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.beldeza.campro_mobile.ConstantDef;
import com.beldeza.campro_mobile.MainActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public class VideoDecoder implements ConstantDef
{
    private final static String TAG = VideoDecoder.class.getSimpleName();
    private static final int mPlaybackCh = 0;
    /**
     * These fields are static but assigned by the constructor, so the static methods that index
     * them need an instance built first, and a second instance replaces all three arrays.
     */
    private static int mMaxCh;
    private static int[] mChWidth;
    private static int[] mChHeight;
    private static VideoDecoderThread[] mVideoDecoderThd;
    private static final AtomicBoolean bLock = new AtomicBoolean(false);
    public static final int MSG_VIDEODECODER_UNLOCK     = 0x1001;
    
    static
    {
        System.loadLibrary("ffmpeg");
        System.loadLibrary("VideoDecoder");
    }
    
    /**
     * Spins until it flips bLock from false to true, sleeping 200 ms between tries; an interrupt
     * is logged and the wait goes on. The lock is not reentrant: a thread that already holds it
     * waits forever.
     */
    private static void lock() 
    {        
        while( !bLock.compareAndSet(false, true) ) 
        {
            try 
            {
            	Thread.sleep( 200 );    				
			}
            catch (InterruptedException e)
            {
            	Log.e(TAG, Log.getStackTraceString(e));
			}
        }
    }
    
    private static void unlock() 
    {
        bLock.set(false);
    }
        
    public VideoDecoder( int maxCh )
    {
        ndtInit();
        mMaxCh = maxCh;
        mChWidth = new int[mMaxCh];
        mChHeight = new int[mMaxCh];
        mVideoDecoderThd = new VideoDecoderThread[mMaxCh];
    }
    
    // Clears the channel's decoder thread and releases the lock
    public static Handler unlockHandler    = new Handler(new Handler.Callback() 
	{
		@Override
		public boolean handleMessage(Message msg) {
			boolean bRst = true;
			switch(msg.what)
			{
				case MSG_VIDEODECODER_UNLOCK:
				{
					// arg1 carries the channel, with no range or null check, so the message must
					// name a channel whose slot is set.
					int ch = msg.arg1;
					mVideoDecoderThd[ch].interrupt();
					mVideoDecoderThd[ch] = null;
					unlock();
					bRst = false;				
					break;
				}
				default:
					break;					
			}
			return bRst;
		};
	});
    
    public static int getChOpenStatus( int ch )
    {                
        return ndtGetChOpenStatus(ch);                
    }
    
    public boolean openVideo( String url, boolean is_http,  int ch ) 
    {
        boolean bRst = false;
        // An out-of-range channel returns false at once, without waiting or touching the lock.
        if( ch >= 0 && ch < mMaxCh )
        {
        	int retryCnt = 0;        	
        	try
            {
    	        // Waits up to 25 polls of 250 ms, about 6.25 s, for an earlier thread on this
    	        // channel to leave its slot.
    	        while (mVideoDecoderThd[ch] != null && retryCnt < 25)
    	        {
    	        	Log.e(TAG, "openVideo[" + ch + "], waiting close");
    	        	Thread.sleep( 250 ); 
    	        	retryCnt++;
    	        }            	
            } 
            catch (Exception e)
            {
            	Log.e(TAG, Log.getStackTraceString(e));
            }
            
            // The slot is still occupied after 25 polls, so nothing is opened and false is
            // returned.
            if( retryCnt >= 25 )
            {
				Log.e(TAG, "openVideo[" + ch + "], wait 25 times, give up");
            }            			        
	        else
	        {
	        	lock();
        		mVideoDecoderThd[ch] = new VideoDecoderThread( ch );
        		bRst = mVideoDecoderThd[ch].open( url, is_http );
        		// The output size is applied and the thread started only after a successful open.
        		// On failure the unstarted thread is interrupted and the slot cleared, so a later
        		// open does not wait on it.
        		if( bRst )
        		{
        			// The size comes from mChWidth and mChHeight, which setOutputSize fills even
        			// while the channel is closed; before any such call both are 0.
        			mVideoDecoderThd[ch].setOutputSize( mChWidth[ch], mChHeight[ch] );
        			mVideoDecoderThd[ch].start();	        			
        		}
        		else
        		{
        			mVideoDecoderThd[ch].interrupt();
        			mVideoDecoderThd[ch] = null;
        		}
        		unlock();
	        }
        }
                
        return bRst;
        
    }
        
    public void closeVideo( int ch )
    {        
        if( ch >= 0 && ch < mMaxCh )
        {
            lock();
            if( mVideoDecoderThd[ch] != null )
            {
            	 // The lock stays held after close(), so any other open or close blocks in lock()
            	 // until the unlock message is handled.
            	 mVideoDecoderThd[ch].close();
            }
            else
            {
            	// With no thread to close, MSG_IMAGE_DEFAULT is posted with the channel as arg1 and
            	// the lock is released at once.
            	MainActivity.frameUpdateHandler.sendMessage( MainActivity.frameUpdateHandler.obtainMessage(MSG_IMAGE_DEFAULT, ch, 0, 0) );            	
            	unlock();
            }       
        }
    }
    
	public boolean openPlaybackVideo( String url, boolean is_http ) 
    {
        boolean bRst = false;
        int retryCnt = 0;
        try
        {
	        // Same wait as openVideo but 200 ms per poll, about 5 s in all. There is no channel
	        // check, so mMaxCh must be at least 1.
	        while (mVideoDecoderThd[mPlaybackCh] != null && retryCnt < 25)
	        {
	        	Log.e(TAG, "openPlaybackVideo, waiting close");
	        	Thread.sleep( 200 );
	        	retryCnt++;
	        }            	
        } 
        catch (Exception e)
        {
        	Log.e(TAG, Log.getStackTraceString(e));
        }
        
        if( retryCnt >= 25 )
        {
			Log.e(TAG, "openPlaybackVideo, wait 25 times, give up");
        }            			        
        else
        {
        	lock();
        	mVideoDecoderThd[mPlaybackCh] = new VideoDecoderThread( mPlaybackCh );
        	bRst = mVideoDecoderThd[mPlaybackCh].open( url, is_http );
    		if( bRst )
    		{
    			// Playback mode is set before start, so closePlaybackVideo can tell this thread
    			// from a live channel 0 thread.
    			mVideoDecoderThd[mPlaybackCh].setPlaybackMode(true);
    			mVideoDecoderThd[mPlaybackCh].setOutputSize( mChWidth[mPlaybackCh], mChHeight[mPlaybackCh] );
    			mVideoDecoderThd[mPlaybackCh].start();	        			
    		}
    		else
    		{
    			mVideoDecoderThd[mPlaybackCh].interrupt();
    			mVideoDecoderThd[mPlaybackCh] = null;
    		}
    		unlock();
        }
                
        return bRst;
        
    }
        
    public void closePlaybackVideo()
    {        
    	lock();
    	// Only a playback thread is closed; a live channel 0 opened since then stays.
    	if( mVideoDecoderThd[mPlaybackCh] != null && mVideoDecoderThd[mPlaybackCh].getPlaybackMode() )
        {
    		mVideoDecoderThd[mPlaybackCh].setPlaybackMode(false);
       	 	mVideoDecoderThd[mPlaybackCh].close();
        }
    	else
    	{
    		// When there is no playback thread, the lock is released here directly, as closeVideo
    		// does when a slot is empty.
    		unlock();
    	}
    }
    
    // win_mode 1 sets a single channel, otherwise all channels
    public void setOutputSize( int ch, int w, int h, int win_mode )
    {
        if( win_mode == 1 )
        {        
	        // Sizes are stored even for a closed channel, so the next open applies them. Only a
	        // channel with status VIDEO_CONNED and a live thread gets the new size now. ch is not
	        // range-checked here.
	        mChWidth[ch] = w;
	        mChHeight[ch] = h;
	        
	        if( ndtGetChOpenStatus(ch) == VIDEO_CONNED && mVideoDecoderThd[ch] != null )
	        {
	        	mVideoDecoderThd[ch].setOutputSize( w, h );
	        }
        }
        else
        {
        	// Any other win_mode ignores ch and gives every channel the same size. For example,
        	// setOutputSize(2, 640, 360, 4) stores 640x360 for all channels and resizes each
        	// connected one.
        	for( int i = 0; i < mMaxCh; i++ )
        	{
        		mChWidth[i] = w;
        		mChHeight[i] = h;
        		
        		if( ndtGetChOpenStatus(i) == VIDEO_CONNED && mVideoDecoderThd[i] != null )
    	        {
    	        	mVideoDecoderThd[i].setOutputSize( w, h );
    	        }
        	}
        }
    }
    
    private static native int ndtGetChOpenStatus( int ch ) ;
    public static native boolean ndtOpen( int ch, String url, boolean is_http );
    public static native boolean ndtClose( int ch );
    public static native int ndtStepFrame( int ch, boolean decode, long[] p );
    public static native void ndtGetImage( int ch );
    public static native void ndtSetupScaler( int ch, int width, int height, byte[] ds );
    public static native boolean ndtOpenAudioOut( int ch );
    public static native byte[] ndtGetAudioData();
    public static native void ndtCloseAudioOut( int ch );
    private native void ndtInit() ;
    
    // Audio
	public static boolean getChAudioOutStatus( int ch )
	{
		boolean rst = false;
		// Static and without a range check, so ch must lie in 0..mMaxCh-1; a channel with no
		// thread reports false.
		if( mVideoDecoderThd[ch] != null )			
		{
			rst = mVideoDecoderThd[ch].getAudioOutStatus();
		}
		return rst;
	}
	
	public boolean OpenAudioOut( int ch )
	{
		boolean rst = false;
		if( ch >= 0 && ch < mMaxCh && mVideoDecoderThd[ch] != null )
		{
			rst = mVideoDecoderThd[ch].openAudioOut();
		}
		return rst;
	}
    
	public void CloseAudioOut( int ch )
	{
		if( ch >= 0 && ch < mMaxCh && mVideoDecoderThd[ch] != null )
		{
			mVideoDecoderThd[ch].closeAudioOut();
		}
	}
	
	public void openAllDecoder() 
	{
		for(int ch = 0; ch < mMaxCh; ch++)
		{
			if(mVideoDecoderThd[ch] != null)
				mVideoDecoderThd[ch].setDecoder( true );
		}
	}

	/**
	 * Turns decoding on for aCh and off for every other channel that has a thread; an aCh outside
	 * the range turns it off for all of them.
	 */
	public void openSingleDecoder( int aCh )
	{
		for(int ch = 0; ch < mMaxCh; ch++)
		{
			if(mVideoDecoderThd[ch] != null) 
			{
				if(ch == aCh)
					mVideoDecoderThd[ch].setDecoder( true );
				else
					mVideoDecoderThd[ch].setDecoder( false );
			}
		}
	}
}
