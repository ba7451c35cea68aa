/*
 * Runs the decode loop for one channel on its own thread, stepping the native VideoDecoder one
 * frame at a time. Video frames are scaled into mPixel, copied into an RGB_565 bitmap and posted
 * to the playback or main screen handler, while audio frames go to one AudioTrack shared by all
 * instances. Callers open the stream and set size, mode and audio before start(), and close() ends
 * the loop. Once the loop ends, run() closes the native channel and posts an unlock message
 * carrying the close result.
 */
package com.beldeza.campro.mobile.service;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Message;
import android.util.Log;

import com.beldeza.campro_mobile.ConstantDef;
import com.beldeza.campro_mobile.MainActivity;
import com.beldeza.campro_mobile.PlaybackActivity;

import java.nio.ByteBuffer;

class VideoDecoderThread extends Thread implements ConstantDef 
{
	private static final String TAG = VideoDecoderThread.class.getSimpleName();
	/**
	 * Result codes returned by ndtStepFrame; the switch ignores any other value.
	 */
	private static final int READ_FRAME_FAILED = -3; 
	private static final int DECODE_VIDEO_FAILED = -1; 
	private static final int DECODE_VIDEO_SUCCESS = 1;
	private static final int DECODE_AUDIO_SUCCESS = 2;
	
	private static final int bitRate = 8000;
	private static final int channels = AudioFormat.CHANNEL_OUT_MONO;
	private static final int bufferSize = 4096;
	
	/**
	 * Static, so one track serves every channel, and openAudioOut will not build a second while
	 * one exists.
	 */
	private static AudioTrack mAudioTrack = null;
	private int mChannel;
	/**
	 * Starting at 1x1 against a 0x0 request means the first decoded frame always differs, so it
	 * always runs ndtSetupScaler.
	 */
	private int mCurrWidth = 1;
	private int mCurrHeight = 1;
	private int mNewWidth = 0;
	private int mNewHeight = 0;
	/**
	 * Holds 640*750 pixels at 2 bytes each, the size of an RGB_565 pixel, and is the array handed
	 * to ndtSetupScaler.
	 */
	private static int MAX_FRAME_PIXEL = 640 * 750;
	private byte[] mPixel = new byte[MAX_FRAME_PIXEL*2];
	/**
	 * Wraps the same array, so Refresh copies whatever sits in mPixel without a second buffer.
	 */
	private ByteBuffer mBuffer = ByteBuffer.wrap(mPixel);
	private Bitmap mBitmap;
	/**
	 * Volatile because close() runs on another thread and must stop the loop in run().
	 */
	private volatile boolean mbPlay = true;
	private boolean mbAudioOut = false;
	private boolean mbDecode;
	private boolean mPlaybackMode;
	
	/*--------------------------------------------------------------------*/
	public VideoDecoderThread(int ch) 
	{
		mChannel = ch;	
		mbDecode = true;
		mPlaybackMode = false; // default is realtime mode
	}
	
	public boolean open(String url, boolean isHttp) 
	{
		return VideoDecoder.ndtOpen(mChannel, url, isHttp);
	}
	
	public void close() 
	{
		// Audio is closed before the flag drops, and the loop exits only after its current step
		// finishes.
		if (mbAudioOut)
			closeAudioOut();
		mbPlay = false;
	}

	/**
	 * Returns true only if this call created the track. It returns false when the native open
	 * fails or a track already exists (the channel's native audio is then closed again), and
	 * mbAudioOut then stays unchanged.
	 */
	public boolean openAudioOut() 
	{
		boolean rst = false;
		if (VideoDecoder.ndtOpenAudioOut(mChannel)) {
			if (mAudioTrack == null) {
				mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						bitRate, channels, AudioFormat.ENCODING_PCM_16BIT,
						bufferSize, AudioTrack.MODE_STREAM);
				mAudioTrack.play();

				mbAudioOut = true;
				rst = true;
			} else
				VideoDecoder.ndtCloseAudioOut(mChannel);
		}
		return rst;
	}
	
	public boolean closeAudioOut() 
	{
		mbAudioOut = false;
		VideoDecoder.ndtCloseAudioOut(mChannel);
		if(mAudioTrack != null)
		{
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
		return true;
	}
	
	public boolean getAudioOutStatus() {
		return mbAudioOut;
	}
	
	public void setOutputSize(int w, int h) {
		mNewWidth = w;
		mNewHeight = h;
	}
	
	public void setDecoder(boolean bDecode) {
		mbDecode = bDecode;
	}
	
	public void setPlaybackMode(boolean bPlayback) {
		mPlaybackMode = bPlayback;
	}
	
	public boolean getPlaybackMode() {
		return mPlaybackMode;
	}
	
	/*--------------------------------------------------------------------*/
	@Override
	public synchronized void run() 
	{
		final int DECODE_FAILED_TIMEOUT = 15000;
		final int READ_FRAME_FAILED_TIMEOUT = 10000;
		final int RECONNECT_TIMEOUT = 100;
		int decode_fail_cnt = 0;
		int read_frame_fail_cnt = 0;
		boolean isDisconn = false;
		boolean bReset = true;
		
		int decodeResult;
		boolean rst;
		
		// A 1x1 placeholder that Refresh replaces once the real size is known.
		mBitmap = Bitmap.createBitmap(mCurrWidth, mCurrHeight, Bitmap.Config.RGB_565);
		// An array so the native step can write a value back. It starts at -1 in live mode and 0
		// in playback mode, and playback mode sleeps for that many milliseconds before showing a
		// frame.
		long[] sleepTime = {-1};
		if (mPlaybackMode)
			sleepTime[0] = 0;
		
		while (mbPlay) 
		{
			try 
			{
				decodeResult = VideoDecoder.ndtStepFrame(mChannel, mbDecode, sleepTime);
				switch (decodeResult)
				{
					case READ_FRAME_FAILED:
						// Read failures count only while decoding is on, so with decoding off they
						// never trigger a reconnect.
						if(mbDecode)
							read_frame_fail_cnt++;
						break;
					
					case DECODE_VIDEO_FAILED:
						decode_fail_cnt++;
						break;
					
					case DECODE_VIDEO_SUCCESS:	
						if(mNewWidth != mCurrWidth || mNewHeight != mCurrHeight) {
							mCurrWidth = mNewWidth;
							mCurrHeight = mNewHeight;
							VideoDecoder.ndtSetupScaler(mChannel, mCurrWidth, mCurrHeight, mPixel);
						}
						
						long frameRate = sleepTime[0];
						if(mPlaybackMode)
						{	
							if(frameRate > 0)
								Thread.sleep(frameRate);
						}
						
						VideoDecoder.ndtGetImage(mChannel);
						Refresh();
						
						// Any good frame resets both counters, so the limits measure consecutive
						// failures.
						read_frame_fail_cnt = 0;
						decode_fail_cnt = 0;
						
						break;
						
					case DECODE_AUDIO_SUCCESS:	
						// Copied to a local because closeAudioOut on another thread can null the
						// static field between the check and the write.
						AudioTrack track = mAudioTrack;
						if(mbAudioOut && track!=null)
						{
							byte[] audio_buf = VideoDecoder.ndtGetAudioData();
							if(audio_buf.length > 0)
								track.write(audio_buf, 0, audio_buf.length);
						}	
						break;							
				}

				// The limits count loop steps, not milliseconds; for example, the 10001st
				// consecutive read failure passes the check.
				if (decode_fail_cnt > DECODE_FAILED_TIMEOUT || read_frame_fail_cnt > READ_FRAME_FAILED_TIMEOUT)
				{
					// isDisconn is never cleared, so the message goes out once per run, and later
					// steps past a limit just sleep 100 ms.
					if(isDisconn)
					{				
						sleep(RECONNECT_TIMEOUT);			
					}
					else
					{
						if (mPlaybackMode == true)
						{
							PlaybackActivity.frameUpdateHandler.sendMessage(PlaybackActivity.frameUpdateHandler.obtainMessage(MSG_VIDEO_DISCONN, null));
						}
						else
						{
							MainActivity.frameUpdateHandler.sendMessage(MainActivity.frameUpdateHandler	.obtainMessage(MSG_VIDEO_RECONN, mChannel,0, 0));
							// Stops the default-image message from being sent after the loop,
							// since a reconnect has been requested.
							bReset = false;
							Log.e(TAG, "ch["+mChannel+"] Send reconnect message");
						}
						isDisconn = true;
					}
				}			

			} 
			catch (Exception e) 
			{
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		
		if (bReset && mPlaybackMode == false)
			MainActivity.frameUpdateHandler.sendMessage(MainActivity.frameUpdateHandler.obtainMessage(MSG_IMAGE_DEFAULT, mChannel, 0, 0));
		
		// Kept for the unlock message's arg2, which is 1 on success and 0 otherwise.
		rst = VideoDecoder.ndtClose(mChannel);
		mBitmap = null;
		mPixel = null;
		mBuffer = null;
		// rst is assigned once, so it is effectively final and the inner class can read it.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = VideoDecoder.MSG_VIDEODECODER_UNLOCK;
				msg.arg1 = mChannel;
				msg.arg2 = rst ? 1 : 0 ;

				VideoDecoder.unlockHandler.sendMessage(msg);
			}
		}).start();		
	} //run()

	
	/*--------------------------------------------------------------------*/
	public void Refresh() 
	{
		// The bitmap is recreated only when the size changes; otherwise the same bitmap object is
		// posted again each frame.
		if ((mBitmap.getWidth() != mCurrWidth) || (mBitmap.getHeight() != mCurrHeight)) {
			mBitmap = Bitmap.createBitmap(mCurrWidth, mCurrHeight, Bitmap.Config.RGB_565);
		}
		// Rewinds because copyPixelsFromBuffer advances the position, and without this the next
		// copy would start at the end.
		mBuffer.position(0);
		mBitmap.copyPixelsFromBuffer(mBuffer);
		if(mPlaybackMode)
			PlaybackActivity.frameUpdateHandler.sendMessage(PlaybackActivity.frameUpdateHandler.obtainMessage(MSG_IMAGE_UPDATE, mBitmap));
		else
			MainActivity.frameUpdateHandler.sendMessage(MainActivity.frameUpdateHandler.obtainMessage(MSG_IMAGE_UPDATE, mChannel, 0, mBitmap));
	}
}
