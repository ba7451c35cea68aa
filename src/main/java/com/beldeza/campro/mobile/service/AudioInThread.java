/*
 * Captures 8 kHz mono 16-bit microphone audio on a background thread, converts each buffer to
 * 8-bit u-law and streams it to a camera at mAddrs. The constructor sizes the buffers and creates
 * the AudioRecord, and run() picks a transport from mSdkId: UDP packets with a fixed header, one
 * long HTTP POST, or one POST per chunk. Every transport reads a whole buffer, encodes it and
 * sends it in 1024-byte chunks until stopRecord() clears mbRecording. On any failure run() posts
 * MSG_AUDIO_CLOSE to MainActivity.audioUpdateHandler, and it always releases the recorder at the
 * end, so each instance runs only once.
 */
package com.beldeza.campro.mobile.service;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Base64;
import android.util.Log;

import com.beldeza.campro_mobile.ConstantDef;
import com.beldeza.campro_mobile.MainActivity;

import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioInThread extends Thread implements DeviceCtrl_H, ConstantDef {
	private static final String TAG = AudioInThread.class.getSimpleName();
	private static final int sampleRateInHz = 8000;
	private static final int channels = AudioFormat.CHANNEL_IN_MONO;
	private static final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private static final int audioSource = MediaRecorder.AudioSource.MIC;
	private AudioRecord mAudioRecord = null;
	private int mbufferSizeInByte;
	/**
	 * Volatile because stopRecord() writes it from another thread while run() reads it between
	 * buffers, so a stop takes effect only after the current buffer is fully sent.
	 */
	private volatile boolean mbRecording = false;
	private boolean mbInitialized = false;
	private int mSdkId;
	private int mPort;
	private String mAddrs;
	private String mAuth;
	private byte[] mAudiodata = null;
	
	// For u-law encoding.
	private static byte[] table13to8 = new byte[8192];

	static {
		// Fills the 13-bit-to-8-bit lookup segment by segment: mb doubles each pass, so each step
		// of i covers mb more entries, and each entry j gets a mirror at 8191-j offset by 128. For
		// example, index 0 gets 127, and index 8191 gets (byte)255, which is -1.
		int mb, se;
		se = 0;
		for (mb = 1; mb <= 128; mb <<= 1, se += 16) {
			int i, n = (mb << 4) - 16;

			for (i = 0; i < 16; i++, n += mb) {
				byte hi = (byte) (i+se^0x7f);
				byte lo = (byte) (hi+128);
			
				for (int j = n; j < n+mb; j++) {
					table13to8[j] = hi;
					table13to8[8191-j] = lo;
				}
			}
		}
	}
	
	/**
	 * If the port lookup fails, this returns early with mbInitialized false and mAudioRecord null,
	 * and run() then logs and exits at once.
	 */
	public AudioInThread(String userName, String password, String address, int sdkId){
		mSdkId=sdkId;
		try{
			mPort = Integer.valueOf(audio_in_port_table[mSdkId]);
		}catch (NumberFormatException e){
			Log.e(TAG, "Invalid port number.");
			return;
		}catch (Exception e){
			Log.e(TAG, Log.getStackTraceString(e));
			return;
		}
		mAddrs = address;
		String tmp = userName+":"+password;						
		mAuth = Base64.encodeToString(tmp.getBytes(), Base64.NO_WRAP);
        // get size of audio record buffer
		double bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channels, audioFormat);
		// Rounds the minimum buffer up to a whole KiB; for example, 640 becomes 1024.
		if(bufferSizeInBytes % 1024 != 0) {
			mbufferSizeInByte = (int) (Math.ceil(bufferSizeInBytes /1024) * 1024);
		}else{
			mbufferSizeInByte = (int)bufferSizeInBytes;
		}
		
		/*
		 *  keep the encoded sample count a multiple of the 1024-byte chunk size
		 */
		if ((mbufferSizeInByte / 1024) % 2 != 0){
			// An even number of KiB halves to a whole number of 1024 samples, so the chunk loops
			// in run() never copy past encodeData. For example, 1024 bytes becomes 2048, which
			// gives 1024 samples and one chunk.
			mbufferSizeInByte += 1024;
		}
		
		// Holds one raw PCM buffer of mbufferSizeInByte bytes, and run() reinterprets it as
		// ecodeCnt shorts.
		mAudiodata = new byte[mbufferSizeInByte];

		mAudioRecord = new AudioRecord(audioSource, sampleRateInHz, channels,
				audioFormat, mbufferSizeInByte);
		// Set before the thread starts, so a stopRecord that comes before run() is not undone.
		mbRecording = true;
		mbInitialized = true;
	}
	
	public boolean isInitialized(){
		return mbInitialized;
	}
	
	/**
	 * Only clears the flag; run() finishes its current buffer, then closes the sockets and
	 * releases the recorder itself.
	 */
	public void stopRecord(){
		mbRecording = false;
	}
	
	public void run() {
		if (mAudioRecord == null || mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED){
			Log.e(TAG, "AudioRecord not initialized!");
			return;
		}
		
		// declare the objects needed for upload
        DataOutputStream output = null;
		Socket client = null;
		DatagramSocket ds = null;

		
		// declare and initialize Encoder objects
		try {
			// Two bytes per 16-bit sample, and u-law gives one byte per sample, so encodeData is
			// half the raw size.
			int ecodeCnt = mbufferSizeInByte >> 1;
			int chunkSize = 1024;
			short[] sourceData = new short[ecodeCnt];
		    byte[] encodeData = new byte[ecodeCnt];
			DatagramPacket dp = null;

			// start the main loop for recording/Encoding/Uploading
			mAudioRecord.startRecording();

			switch(mSdkId){
			case INDEX_SDK_ZOT:
			case INDEX_SDK_FITI:
			case INDEX_SDK_SMAX:
				// The fixed 12-byte header is copied once into pkt and never changed; only the
				// 1024 payload bytes after it are overwritten for each send.
				byte[] header = new byte[12];
			    header[0] = -128;
			    header[1] = -128;
			    header[2] = 16;
			    header[3] = -116;
			    header[5] = 48;
			    header[6] = 86;
			    header[7] = -100;
			    header[8] = -85;
			    header[9] = 69;
			    header[10] = -94;
			    header[11] = 7;

			    ds = new DatagramSocket();
			    ds.connect(new InetSocketAddress(InetAddress.getByName(mAddrs), mPort));
				int hdr_len = header.length;
				int pktLen = hdr_len + chunkSize;
				byte[] pkt = new byte[pktLen];
				System.arraycopy(header, 0, pkt, 0, hdr_len);
				// The same pkt array is reused for every datagram, so each send carries the header
				// and the current chunk, 1036 bytes in all.
				while (mbRecording) {
					mAudioRecord.read(mAudiodata, 0, mbufferSizeInByte);
					// Little-endian decoding turns the 2N raw bytes into exactly N shorts, which
					// fills sourceData.
					ByteBuffer.wrap(mAudiodata).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sourceData);
					encode(sourceData, ecodeCnt, encodeData, 0);

					int encodeOffset = 0;
					while (encodeOffset < ecodeCnt) {
						System.arraycopy(encodeData, encodeOffset, pkt, hdr_len, chunkSize);
						dp = new DatagramPacket(pkt, pktLen);
						ds.send(dp);
						encodeOffset += chunkSize;
					}

				}
				ds.close();

			    break;
			case INDEX_SDK_PIXORD:
				// Opens one long-lived POST; after the headers, each chunk is sent as a multipart
				// part whose header declares 1024 bytes, matching chunkSize.
				String HttpHead = String.format("POST %s HTTP/1.1\r\n"
						+ "Accept: */*\r\n"
						+ "Host: %s\r\n"
						+ "Content-Length: 0\r\n"
						+ "Content-Type: multipart/mixed, boundary=myboundary\r\n"
						+ "Authorization: Basic %s\r\n"
						+ "\r\n",
						cmd_audio_in_table[mSdkId], mAddrs, mAuth);
				byte[] chunkHead =  "--myboundary\r\nContent-Length: 1024\r\n\r\n".getBytes();

				client = new Socket(InetAddress.getByName(mAddrs), mPort);
				output = new DataOutputStream(client.getOutputStream());
				output.write(HttpHead.getBytes());
				output.flush();

				while (mbRecording) {
					mAudioRecord.read(mAudiodata, 0, mbufferSizeInByte);
					ByteBuffer.wrap(mAudiodata).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sourceData);
					encode(sourceData, ecodeCnt, encodeData, 0);

					int encodeOffset = 0;
					while (encodeOffset < ecodeCnt) {
						output.write(chunkHead);
						output.write(encodeData, encodeOffset, chunkSize);
						output.flush();
						encodeOffset += chunkSize;
					}

				}			
			    output.close();
			    client.close();
				break;
			case INDEX_SDK_DynaColor:
				// Streams raw u-law bytes as the body of one POST; the Content-Length is a large
				// fixed value, so the connection stays open while recording goes on.
				HttpHead = String.format("POST %s HTTP/1.1\r\n"
						+ "Content-Length: 9999999\r\n"
						+ "Content-Type: audio/basic\r\n"
						+ "\r\n",
						cmd_audio_in_table[mSdkId]);
				
			   	client = new Socket(InetAddress.getByName(mAddrs), mPort);
			   	output = new DataOutputStream(client.getOutputStream());
			    output.write(HttpHead.getBytes());
			    output.flush();
				while (mbRecording) {
					mAudioRecord.read(mAudiodata, 0, mbufferSizeInByte);
					ByteBuffer.wrap(mAudiodata).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sourceData);
					encode(sourceData, ecodeCnt, encodeData, 0);

					int encodeOffset = 0;
					while (encodeOffset < ecodeCnt) {
						output.write(encodeData, encodeOffset, chunkSize);
						output.flush();
						encodeOffset += chunkSize;
					}

				}
			
			    output.close();
			    client.close();
				break;
			case INDEX_SDK_ZAVIO_720P:
			case INDEX_SDK_ZAVIO_MEGA:
			case INDEX_SDK_ZAVIO_VGA:
				chunkHead =  "--myboundary\r\nContent-Type: audio/wav\r\n".getBytes();
				byte[] curlf = "\r\n--myboundary\r\n".getBytes();
				// The Content-Length is the body size of one part: the part header, 1024 audio
				// bytes and the trailing boundary.
				HttpHead = String.format("POST %s HTTP/1.0\r\n"
						+ "Content-Type: multipart/form-data; boundary=--myboundary\r\n"
						+ "Content-Length: %d\r\n"
						+ "Authorization: Basic %s\r\n"
						+ "\r\n",
						cmd_audio_in_table[mSdkId], (chunkHead.length + chunkSize + curlf.length), mAuth);

				InetAddress serverAddr = InetAddress.getByName(mAddrs);

				while (mbRecording) {		
					mAudioRecord.read(mAudiodata, 0, mbufferSizeInByte);
					ByteBuffer.wrap(mAudiodata).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sourceData);
					encode(sourceData, ecodeCnt, encodeData, 0);

					// every chunk is posted as its own request on a new connection
					int encodeOffset = 0;
					// Each chunk opens, writes and closes its own socket, repeating the same
					// headers, so client and output point to closed streams between chunks.
					while (encodeOffset < ecodeCnt) {
						client = new Socket(serverAddr, mPort);
						output = new DataOutputStream(client.getOutputStream());
						output.write(HttpHead.getBytes());
						output.write(chunkHead);
						output.write(encodeData, encodeOffset, chunkSize);
						output.write(curlf);
						output.flush();
						output.close();
						client.close();
						encodeOffset += chunkSize;
					}


				}			
				break;			
			default:
				// No Content-Length is sent; the body is the u-law stream written until recording
				// stops.
				HttpHead = String.format("POST %s HTTP/1.1\r\n"
						+ "Content-Type: audio/basic\r\n"
						+ "Cache-Control: no-cache\r\n"
						+ "Authorization: Basic %s\r\n"
						+ "\r\n",
						cmd_audio_in_table[mSdkId], mAuth);

				client = new Socket(InetAddress.getByName(mAddrs), mPort);	
				output = new DataOutputStream(client.getOutputStream());
				output.write(HttpHead.getBytes());
				output.flush();

				while (mbRecording) {
					mAudioRecord.read(mAudiodata, 0, mbufferSizeInByte);
					ByteBuffer.wrap(mAudiodata).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sourceData);
					encode(sourceData, ecodeCnt, encodeData, 0);

					int encodeOffset = 0;
					while (encodeOffset < ecodeCnt) {
						output.write(encodeData, encodeOffset, chunkSize);
						output.flush();
						encodeOffset += chunkSize;
					}

				}

				output.close();
				client.close();
				
				break;
			}		
		} catch (UnknownHostException e) {
			// Both failure paths notify the UI handler with MSG_AUDIO_CLOSE, and the finally block
			// still cleans up.
			Log.e(TAG, "Invalid IP address.");
			MainActivity.audioUpdateHandler.sendMessage(MainActivity.audioUpdateHandler.obtainMessage(MSG_AUDIO_CLOSE, 0, 0, 0));
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			MainActivity.audioUpdateHandler.sendMessage(MainActivity.audioUpdateHandler.obtainMessage(MSG_AUDIO_CLOSE, 0, 0, 0));
		}finally{
			try{
				if(output != null){
					output.close();
				}
				if(ds != null){
					ds.close();
				}
				if(client != null){	
					client.close();
				}
			}catch(Exception e){
				Log.e(TAG, Log.getStackTraceString(e));
			}
			// Runs on every exit path after the streams are closed; nulling mAudioRecord means a
			// second run() on this object would fail its state check.
			mAudioRecord.stop();
			mAudioRecord.release();
			mAudioRecord = null;
			mAudiodata = null;
		}
	}

	/**
	 * Drops the low 4 bits of each sample and masks to 13 bits, so negative samples index the
	 * upper half of the table. For example, sample 0 maps to index 0 and byte 127, and sample -1
	 * maps to index 8191 and byte -1. It returns count, the number of bytes written from mu_ofs.
	 */
	public int encode(short[] lin, int count, byte[] mu, int mu_ofs) {
		for (int i = 0; i < count; i++)
			mu[mu_ofs++] = table13to8[(lin[i] >> 4) & 0x1fff];

		return count;
	}
}
