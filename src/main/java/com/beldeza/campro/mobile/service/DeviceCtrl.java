/*
 * Keeps a process-wide doubly linked list of device entries and queries each device over HTTP to
 * learn its command set (sdkId), model, RTSP port, PTZ ability and SD-card playback support.
 * Public methods find an entry by name with a linear scan from the static head, so every
 * DeviceCtrl instance sees and edits the same list. connectDevice sets an entry's sdkId, which
 * then indexes the command tables used to build stream, playback and PTZ URLs for
 * MainActivity.mVideoDecoder. Connection attempts run on background threads, and openVideoDecoder
 * waits on the volatile bInitialReady flag until the current attempt for that entry has finished.
 */
package com.beldeza.campro.mobile.service;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.beldeza.campro_mobile.ConstantDef;
import com.beldeza.campro_mobile.MainActivity;
import com.beldeza.campro_mobile.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Constants such as DEFAULT_HTTP_PORT, the INDEX_SDK_ values and the cmd_ and model_ tables are
 * inherited from the implemented interfaces.
 */
public class DeviceCtrl implements DeviceCtrl_H, ConstantDef
{
	
	private static final String TAG = DeviceCtrl.class.getSimpleName();

    /**
     * Head and tail of the shared list, both null when it is empty; because they are static, an
     * entry added through one instance is found through any other.
     */
    private static DeviceCtrl devCtrlHead = null;
    private static DeviceCtrl devCtrlTail = null;
    
    /**
     * Static and set only by the Context constructor; getLocalString returns the untranslated text
     * while it is null.
     */
    private static Context mContext = null;
    
    /**
     * Belongs to the DeviceCtrl object the caller holds, not to a list entry, so openAudioIn on
     * one object replaces only that object's thread.
     */
    AudioInThread mAudioInThread = null;
	
    private String deviceName;
    private String deviceID;
    private String model;
    private String address;
    private String httpPort;
    private String rtspPort;
    private String userName;
    private String password;
    private String nvrCh;
    /**
     * One of the IDX_PLAYBACK_ values, set by checkPlayback or getNvrInfo and read back by
     * checkPlayback(String).
     */
    private int playbackStatus;
    /**
     * Index into cmd_connect_table, cmd_model_table, cmd_rtsp_table and cmd_stream_table; -1 means
     * not yet determined.
     */
    private int sdkId;
    /**
     * Set once a connection attempt has passed every query; openVideoDecoder also overwrites it
     * with the decoder's open result.
     */
    private boolean bHttpConnect;
    /**
     * True while connectDevice probes the command sets in order, which stops getConnectCommand
     * from resetting sdkId from the model.
     */
    private boolean bSearchSdkWithoutModel;
    private boolean bPtzEnable;
    /**
     * Cleared when connectDevice starts and set again when the attempt ends; volatile because
     * openVideoDecoder polls it from another thread.
     */
    private volatile boolean bInitialReady;
    private DeviceCtrl devCtrlPrev;
    private DeviceCtrl devCtrlNext;
    
    /**
     * Host, user and password used by get_http_data for this entry; getSdkByHCode temporarily
     * points it at another host.
     */
    private AdvURLs http_stream;
    
    /**
     * Besides the defaults shared with the no-argument constructor, this stores the shared
     * mContext used for localized messages.
     */
    public DeviceCtrl(Context context) {
    	mContext = context;
    	
    	deviceName = "";
		deviceID = "";
		model = "";
		address = "";
		httpPort = DEFAULT_HTTP_PORT;
		rtspPort = DEFAULT_RTSP_PORT;
		userName = DEFAULT_USER_NAME;
		password = "";
		nvrCh = "";
		playbackStatus = IDX_PLAYBACK_NOCONN;
		sdkId = -1;
		bHttpConnect = false;
		bSearchSdkWithoutModel = false;
		bPtzEnable = false;
		bInitialReady = false;
		devCtrlPrev = null;
		devCtrlNext = null;
	    http_stream = new AdvURLs();
    }
    
    /**
     * Used for list entries; mContext keeps whatever value it already had.
     */
    public DeviceCtrl() {
		deviceName = "";
		deviceID = "";
		model = "";
		address = "";
		httpPort = DEFAULT_HTTP_PORT;
		rtspPort = DEFAULT_RTSP_PORT;
		userName = DEFAULT_USER_NAME;
		password = "";
		nvrCh = "";
		playbackStatus = IDX_PLAYBACK_NOCONN;
		sdkId = -1;
		bHttpConnect = false;
		bSearchSdkWithoutModel = false;
		bPtzEnable = false;
		bInitialReady = false;
		devCtrlPrev = null;
		devCtrlNext = null;
	    http_stream = new AdvURLs();
    }
    
    /**
     * Links the entry after the current tail, or makes it the head of an empty list. Its own next
     * link is left alone; every caller here passes a newly built entry whose links are null.
     */
    private static void addToTail(DeviceCtrl devCtrl)
    {
		if (devCtrlTail != null)
			devCtrlTail.devCtrlNext = devCtrl;
		else
			devCtrlHead = devCtrl;
		
		devCtrl.devCtrlPrev = devCtrlTail;
		devCtrlTail = devCtrl;
    }
    
    /**
     * Joins the entry's neighbours and moves head or tail when the entry sat at an end; the
     * removed entry keeps its own prev and next values.
     */
    private static void removeFromList(DeviceCtrl devCtrl)
    {
		if (devCtrl.devCtrlPrev != null)
			devCtrl.devCtrlPrev.devCtrlNext = devCtrl.devCtrlNext;
		else
			devCtrlHead = devCtrl.devCtrlNext;
		
		if (devCtrl.devCtrlNext != null)
			devCtrl.devCtrlNext.devCtrlPrev = devCtrl.devCtrlPrev;
		else
			devCtrlTail = devCtrl.devCtrlPrev;
    }
    
	/**
	 * Opens live video for the named entry on decoder channel ch and returns whether the decoder
	 * accepted the URL; false for an unknown name or a device that cannot be connected.
	 */
	public boolean openVideoDecoder(String dev_name, int ch)
	{
		boolean bResult = false;
		boolean is_http = true;
		StringBuilder str_rtsp_head = new StringBuilder();
		
		DeviceCtrl devCtrl = devCtrlHead;
		while (devCtrl != null && !devCtrl.deviceName.equals(dev_name))
	    	devCtrl = devCtrl.devCtrlNext;
	    
		if (devCtrl != null)
		{
			// Blocks the caller in 200 ms steps until the running connection attempt for this
			// entry finishes; an interrupt is only logged and the wait continues.
			while (!devCtrl.bInitialReady) {					
		        try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					Log.e(TAG, Log.getStackTraceString(e));
				}
			}
			
			// Reconnects synchronously on this thread; the flag is checked again because
			// connectDevice sets it only after every query succeeded.
			if (!devCtrl.bHttpConnect) { // HttpConnect
				connectDevice(dev_name);
				if (!devCtrl.bHttpConnect)
					return bResult;
			}
			
			// SDKs from INDEX_SDK_ZOT to INDEX_SDK_DynaColor and INDEX_SDK_CORENVR are opened as
			// plain RTSP on rtspPort; all others go through HTTP on httpPort.
			is_http = (devCtrl.sdkId >= INDEX_SDK_ZOT && devCtrl.sdkId <= INDEX_SDK_DynaColor) || (devCtrl.sdkId == INDEX_SDK_CORENVR) ? false : true;
			
			str_rtsp_head.append
				(
					String.format
					(
						"%s://%s:%s@%s:%s/",
						"rtsp", 
						devCtrl.userName, 
						devCtrl.password, 
						devCtrl.address,
						(is_http ? devCtrl.httpPort : devCtrl.rtspPort)
					)
				);
			
			if (devCtrl.model.equals("CoreNVR"))
				str_rtsp_head.append("SCH" + devCtrl.nvrCh + "&audio=0");
			else
				str_rtsp_head.append(getStreamCommand(devCtrl));
	
			bResult = MainActivity.mVideoDecoder.openVideo(str_rtsp_head.toString(), is_http, ch);
			// The second attempt for INDEX_SDK_DynaColor uses the fixed path "h264" in place of
			// the table entry.
			if (!bResult && devCtrl.sdkId == INDEX_SDK_DynaColor)
			{
				String connStr = String.format
				(
					"%s://%s:%s@%s:%s/%s", 
					"rtsp",
					devCtrl.userName, 
					devCtrl.password,
					devCtrl.address,
					(is_http ? devCtrl.httpPort : devCtrl.rtspPort),
					"h264"
				);
				bResult = MainActivity.mVideoDecoder.openVideo(connStr, is_http, ch);
			}
			
			// A failed open marks the entry disconnected, so the next call reconnects before
			// trying again.
			devCtrl.bHttpConnect = bResult;
			
		} else {
			bResult = false;
		}
		
		return bResult;
	}
	
	/**
	 * Returns the stream path for the entry's SDK, or an empty path while sdkId is still -1.
	 */
	private String getStreamCommand(DeviceCtrl dev_ctrl)
	{
		if (dev_ctrl.sdkId < 0)
			return "";
		
		return cmd_stream_table[dev_ctrl.sdkId];	
	}
	
	/**
	 * Opens a recorded file from the device's SD card; only INDEX_SDK_AMTK and INDEX_SDK_SMAX have
	 * a URL form, so any other SDK returns false. fileType "0" picks the play/event variant and
	 * any other value the continuous/record one.
	 */
	public boolean openPlaybackVideo(String dev_name, String fileID, String fileType)
	{
		boolean bResult = false;
		boolean is_http = true;
		StringBuilder str_url = new StringBuilder();
		String str_protocal = "http";
		
		DeviceCtrl devCtrl = devCtrlHead;
		while (devCtrl != null && !devCtrl.deviceName.equals(dev_name))
	    	devCtrl = devCtrl.devCtrlNext;
	    
		if (devCtrl != null && devCtrl.bHttpConnect)
		{			
			if (devCtrl.sdkId == INDEX_SDK_AMTK)
			{
				str_url.append
				(
					String.format
					(
						"%s://%s:%s@%s/%s.cgi?recordingid=%s",
						str_protocal,
						devCtrl.userName,
						devCtrl.password,
						devCtrl.address, 
						(fileType.equals("0") ? "play" : "playcontinuous"),
						fileID
					)
				);
				
				bResult = MainActivity.mVideoDecoder.openPlaybackVideo(str_url.toString(), is_http);
			} else if (devCtrl.sdkId == INDEX_SDK_SMAX) {
				// Same layout for INDEX_SDK_SMAX, where the directory is "event" for type "0" and
				// "record" otherwise.
				str_url.append
				(
					String.format
					(
						"%s://%s:%s@%s/sdcard.cgi?action=download&dir=%s&fname=%s",
						str_protocal,
						devCtrl.userName,
						devCtrl.password,
						devCtrl.address, 
						(fileType.equals("0") ? "event" : "record"),
						fileID
					)
				);
				
				bResult = MainActivity.mVideoDecoder.openPlaybackVideo(str_url.toString(), is_http);
			}
		}
		
		return bResult;
	}
	
	public void closeVideoDecoder(int ch)
	{
		MainActivity.mVideoDecoder.closeVideo(ch);
	}
	
	public void closePlaybackVideo() 
	{
		MainActivity.mVideoDecoder.closePlaybackVideo();
	}
	
	public int getChOpenStatus(int ch)
	{
		return VideoDecoder.getChOpenStatus(ch);
	}

	/**
	 * Starts two-way audio toward the named device when it is connected and its SDK is not
	 * INDEX_SDK_CORENVR; returns true only if the new AudioInThread initialised and started.
	 */
	public boolean openAudioIn(String devName){
		boolean rst = false;
		DeviceCtrl dev_ctrl = devCtrlHead;
		while (dev_ctrl != null && !dev_ctrl.deviceName.equals(devName))
			dev_ctrl = dev_ctrl.devCtrlNext;

		if (dev_ctrl == null || !dev_ctrl.bHttpConnect)
			return rst; //false;

		// This object holds one audio thread at a time; the previous one is stopped even if the
		// new request then fails.
		if (mAudioInThread != null) {
			this.closeAudioIn();
		}
		
		//CoreNVR do not support 2-ways voice output
		if(dev_ctrl.sdkId  == INDEX_SDK_CORENVR)  
			return rst; //false

		mAudioInThread = new AudioInThread(dev_ctrl.userName, dev_ctrl.password, dev_ctrl.address, dev_ctrl.sdkId);
		// A thread that failed to initialise is stopped and dropped, leaving mAudioInThread null.
		if(!mAudioInThread.isInitialized()) {
			this.closeAudioIn();
		} else {
			mAudioInThread.start();
			rst = true;
		}

		return rst;
	}

	/**
	 * Does nothing when no thread is open.
	 */
	public void closeAudioIn(){
		if(mAudioInThread != null) {
			mAudioInThread.stopRecord();
			mAudioInThread = null;
		}
	}

	/**
	 * Reconnects the entries one after another on a single background thread, so a slow or
	 * unreachable device delays those behind it; the returned messages are discarded.
	 */
	public void ConnectAllDevice()
	{
		new Thread(new Runnable() {
			public void run() {
				DeviceCtrl devCtrl = devCtrlHead;

				while (devCtrl != null)
				{
					connectDevice(devCtrl.deviceName);
					devCtrl = devCtrl.devCtrlNext;
				}
			}
		}).start();
	}
	
	/**
	 * Appends an entry built from the map keys "dev_name", "dev_id", "model", "address",
	 * "http_port", "user_name", "password" and "nvr_ch", then connects it on a new
	 * ConnectDeviceThread. A null map is ignored, and the name is not checked for duplicates, so
	 * lookups find the earlier entry with that name.
	 */
	public void addDeviceAttr(HashMap<String, String> DevInfo)
	{
		if (DevInfo != null) {
			String devName = DevInfo.get("dev_name");
			
			DeviceCtrl device_ctrl = new DeviceCtrl();
			// The entry is linked before its fields are filled; the connect thread starts only
			// after they are set.
			addToTail(device_ctrl);
		
			device_ctrl.deviceName = devName;
			device_ctrl.deviceID = DevInfo.get("dev_id");
			device_ctrl.model = DevInfo.get("model");
			device_ctrl.address = DevInfo.get("address");
			device_ctrl.httpPort = DevInfo.get("http_port");
			device_ctrl.userName = DevInfo.get("user_name");
			device_ctrl.password = DevInfo.get("password");
			device_ctrl.nvrCh = DevInfo.get("nvr_ch");
			
			ConnectDeviceThread connectDevThread = new ConnectDeviceThread(devName);
			connectDevThread.start();
		}
	}
	
	/**
	 * Adds or updates an entry from the given values, connects it on the calling thread and
	 * returns connectDevice's message.
	 */
	public String saveDeviceAttr(String devName, String oldName, String devId, String model, String ipAddr, String httpPort, String username, String passwd, String devNvrCh)
	{
        DeviceCtrl device_ctrl = devCtrlHead;
		
		// An empty oldName means a new device; otherwise the entry named oldName is updated in
		// place when the name is unchanged, or replaced by a fresh tail entry when it was renamed.
		if (oldName.equals("")) {
			device_ctrl = new DeviceCtrl();
			addToTail(device_ctrl);
		} else {
			while (device_ctrl != null && !device_ctrl.deviceName.equals(oldName))
		    	device_ctrl = device_ctrl.devCtrlNext;
			
			if (device_ctrl != null) { // already in list
				if (!devName.equals(oldName)) { // name changed
					// deleteDevice also closes the live channel showing the old name; the fresh
					// entry starts with the default rtspPort and sdkId -1.
					deleteDevice(oldName);
					device_ctrl = new DeviceCtrl();
					addToTail(device_ctrl);
				}
			} else { // not in list yet
				device_ctrl = new DeviceCtrl();
				addToTail(device_ctrl);
			}
		}
		
		device_ctrl.deviceName = devName;
		device_ctrl.deviceID = devId;
		device_ctrl.model = model;
		device_ctrl.address = ipAddr;
		device_ctrl.httpPort = httpPort;
		device_ctrl.userName = username;
		device_ctrl.password = passwd;
		device_ctrl.nvrCh = devNvrCh;

		return connectDevice(devName);
	}
	
	/**
	 * Renames the NVR entries that share the address, HTTP port and RTSP port of the entry named
	 * fullName, keeping each name's channel part after "^#^". For example "OldNvr^#^Cam2" with
	 * devName "Lobby" becomes "Lobby^#^Cam2". Returns true if at least one name changed, and false
	 * when fullName is not found.
	 */
	public boolean updateSameNvrName(String fullName, String devName)
	{
		boolean rst = false;
		String chName;
		String oldFullName;
		int devideIdx;
		
		// Find NVR root in device list
        DeviceCtrl device_ctrl = devCtrlHead;
		while (device_ctrl != null && !device_ctrl.deviceName.equals(fullName))
	    	device_ctrl = device_ctrl.devCtrlNext;

		if (device_ctrl != null) {
			String nvrIP = device_ctrl.address;
			String nvrHttpPort = device_ctrl.httpPort;
			String nvrRtspPort = device_ctrl.rtspPort;
			
			device_ctrl = devCtrlHead;
		
			while (device_ctrl != null) {
				// Only entries whose name contains the separator are rewritten; the fullName entry
				// itself is included when it matches.
				if (device_ctrl.model.equals("CoreNVR")) {
					if (device_ctrl.address.equals(nvrIP) && device_ctrl.httpPort.equals(nvrHttpPort) && device_ctrl.rtspPort.equals(nvrRtspPort)) {
						oldFullName = device_ctrl.deviceName;
						devideIdx = oldFullName.indexOf("^#^");

						if (devideIdx != -1) {
							chName = oldFullName.substring(devideIdx + 3, oldFullName.length());
							device_ctrl.deviceName = devName + "^#^" + chName;
							rst = true;
						}
					}
				}
				
				device_ctrl = device_ctrl.devCtrlNext;
			}
		}
		
		return rst;
	}
	
	/**
	 * Maps four fixed status texts to string resources; any other text, including "", comes back
	 * unchanged, as does every text while mContext is null.
	 */
	private String getLocalString(String str)
	{
		if (mContext != null) {
			if (str.equals("Connection timeout."))
				str = mContext.getResources().getString(R.string.msgConnTimeout);
			else if (str.equals("Login error. Please double confirm username and password."))
				str = mContext.getResources().getString(R.string.msgLoginErr);
			else if (str.equals("CH_OVERFLOW"))
				str = mContext.getResources().getString(R.string.msgChOverflow);
			else if (str.equals("CH_NOT_SET_CAM"))
				str = mContext.getResources().getString(R.string.msgNoCamSet);
		}
		
		return str;
	}
	
	/**
	 * Returns the text from the key position plus offset up to the next double quote, or null when
	 * the key or the quote is missing. Callers pass the key length plus two to skip the ="
	 * characters, e.g. src MaxCam="16" with key "MaxCam" and offset 8 gives "16". Only the first
	 * occurrence of the key text is used.
	 */
	private static String getFieldValue(String src, String key, int offset)
	{
		int strIdx = src.indexOf(key);
		if (strIdx == -1)
			return null;
		
		int endIdx = src.indexOf("\"", strIdx + offset);
		if (endIdx == -1)
			return null;
		
		return src.substring(strIdx + offset, endIdx);
	}
	
	/**
	 * Runs the full connection sequence for the named entry and returns "" on success, a localized
	 * error text, or the last device reply when no command set answered. The flags are reset
	 * first, so threads waiting on bInitialReady block until this attempt ends.
	 */
	private String connectDevice(String devName)
	{
		String rst = "";
		DeviceCtrl device_ctrl = devCtrlHead;
		while (device_ctrl != null && !device_ctrl.deviceName.equals(devName))
	    	device_ctrl = device_ctrl.devCtrlNext;
		
		// An unknown name returns "" without touching any entry.
		if (device_ctrl == null) {
			Log.e(TAG, "can't find device: " + devName);
			rst = "";
		} else {
			device_ctrl.bHttpConnect = false;
			device_ctrl.bSearchSdkWithoutModel = false;
			device_ctrl.bPtzEnable = false;
			device_ctrl.bInitialReady = false;

			// Without an address or HTTP port nothing is sent; the entry is marked ready and stays
			// disconnected.
			if (device_ctrl.address.length() > 0 && device_ctrl.httpPort.length() > 0) {
			    // For example, address "cam" and httpPort "80" give the host "cam:80" for every
			    // request that follows.
			    String url_head = String.format("%s:%s", device_ctrl.address, device_ctrl.httpPort);
			    String url_cmd = "";
				
			    device_ctrl.http_stream.set_http_param(url_head, device_ctrl.userName, device_ctrl.password);
				
				if (device_ctrl.model.equals("CoreNVR")) {
					rst = getNvrInfo(device_ctrl);
				} else {
					// First try: getConnectCommand derives sdkId from the stored model and falls
					// back to INDEX_SDK_AMTK when no table row matches.
					url_cmd = getConnectCommand(device_ctrl);
				rst = device_ctrl.http_stream.get_http_data(url_cmd);			        
			
			        // No answer at all ends the attempt here and leaves the entry disconnected.
			        if (rst.equals("Connection timeout.") || rst.equals("")) {
			        	device_ctrl.bInitialReady = true;
			        	rst = getLocalString(rst);
			        } else {
			        	// A reply that does not end in one of the three accepted trailer strings
			        	// means the guessed command set is wrong, so every set from
			        	// INDEX_SDK_START to INDEX_SDK_STOP is tried in turn.
			        	if (!rst.endsWith("Beldeza") && 
			        		!rst.endsWith("BeldeZa") && 
			        		!rst.endsWith("Air Live")) {
			        		device_ctrl.bSearchSdkWithoutModel = true;

	                        // loop search cgi commands for all models
	                        device_ctrl.sdkId = INDEX_SDK_START;
	                        // sdkId is incremented after each request, so on exit it is one past
	                        // the set that answered; a timeout also ends the probe early.
	                        do {
					           url_cmd = getConnectCommand(device_ctrl);
					           rst = device_ctrl.http_stream.get_http_data(url_cmd);
					           device_ctrl.sdkId = device_ctrl.sdkId + 1;
				        	
					        } while (!rst.endsWith("Beldeza") &&
					      	       	 !rst.endsWith("BeldeZa") && 
					      	 		 !rst.endsWith("Air Live") &&
					      	         device_ctrl.sdkId <= INDEX_SDK_STOP &&
					      	         !rst.equals("Connection timeout."));
			        	}
				        
				        // sdkId above 9 without an accepted reply means every command was tried.
				        // The entry then stays unconnected with sdkId 0.
				        if (device_ctrl.sdkId <= INDEX_SDK_STOP || rst.endsWith("Beldeza") || rst.endsWith("BeldeZa") || rst.endsWith("Air Live")) {
				        	// Undoes the extra increment from the probe loop; without probing,
				        	// sdkId is still the one derived from the model.
				        	if (device_ctrl.bSearchSdkWithoutModel)
				        		device_ctrl.sdkId = device_ctrl.sdkId - 1;

	                        //get model
					        url_cmd = getModelCommand(device_ctrl);
					        rst = device_ctrl.http_stream.get_http_data(url_cmd);
			
					        if (rst.equals("Connection timeout.") ||
					        	rst.equals("Login error. Please double confirm username and password.") ||
					        	rst.equals("")) {
					        	device_ctrl.bInitialReady = true;
					        	rst = getLocalString(rst);
					        	return rst;
					        } else {
	                            // separate Model
					        	if (rst.contains("=")) {					        	
						            rst = rst.substring(rst.indexOf("=") + 1);
						            if (rst.contains(" "))
						            	rst = rst.substring(rst.indexOf(" ") + 1);
						            // One model string is rewritten to its hyphenated form before
						            // it is stored.
						            if (rst.equals("WN150CAM"))
						            	rst = "WN-150CAM";
						            device_ctrl.model = rst;
					        	}
					        }
					        	
					        // When a table row matches the new model it overrides the probed
					        // sdkId; otherwise the SDK is looked up through UPnP discovery.
					        int sdk = searchSdkByModel(device_ctrl.model);
				        	if (sdk >= 0)
				        		device_ctrl.sdkId = sdk;
				        	else {
				        		getSdkByHCode(device_ctrl);
				        		// getSdkByHCode points http_stream at the discovered description
				        		// host with no credentials, so the device's own host and login are
				        		// restored here.
				        		device_ctrl.http_stream.set_http_param(url_head, device_ctrl.userName, device_ctrl.password);
				        	}
				  
	                        // get rtsp port
					        url_cmd = getRtspCommand(device_ctrl);
					        rst = device_ctrl.http_stream.get_http_data(url_cmd);
			
					        if (rst.equals("Connection timeout.") ||
					        	rst.equals("Login error. Please double confirm username and password.") ||
					        	rst.equals("")) {
					        	device_ctrl.bInitialReady = true;
					        	rst = getLocalString(rst);
					        	return rst;
					        } else {
					        	if (rst.contains("=")) {
						            rst = rst.substring(rst.indexOf("=") + 1);
						            device_ctrl.rtspPort = rst;
						        }
					        }
			
					        // Exact match against model_table_PTZ, unlike the substring match in
					        // searchSdkByModel.
					        for (int i = 0; i < model_table_PTZ.length; ++i) { // check PTZ capabilities
					        	if (device_ctrl.model.equals(model_table_PTZ[i])) {
					        		device_ctrl.bPtzEnable = true;
					        	    break;
					        	}
					        }
			
					        // The entry is marked connected even when the SD-card query gets no
					        // reply; the returned text is then that failure message.
					        rst = checkPlayback(device_ctrl);
					        device_ctrl.bHttpConnect = true;
				        } else {
				        	// Every command set was tried without an accepted reply: sdkId falls
				        	// back to INDEX_SDK_AMTK and bHttpConnect stays false.
				        	device_ctrl.sdkId = INDEX_SDK_AMTK; // default to AMTK
				        }

				        device_ctrl.bInitialReady = true;
			        }
                }
			} else {
				device_ctrl.bInitialReady = true;
			}
		}
			
		return rst;
	}
	
	/**
	 * Connects an NVR channel entry by reading the recorder's capabilities, rejecting channels at
	 * or above MaxCam, taking the recorder's RTSP port and then reading the camera model on
	 * channel nvrCh. Returns "" on success or when the reply lacks "GetCapability", and a
	 * localized message otherwise.
	 */
	private String getNvrInfo(DeviceCtrl device_ctrl)
	{
		String rst = "";                    
		String url_cmd = ""; 	
		int strIdx = 0, endIdx = 0;
		
		device_ctrl.sdkId = INDEX_SDK_CORENVR;
		
	    url_cmd = cmd_connect_table[device_ctrl.sdkId];
	    rst = device_ctrl.http_stream.get_http_data(url_cmd);
	    
        if (rst.equals("Connection timeout.") ||
        	rst.equals("Login error. Please double confirm username and password.") ||
        	rst.equals("")) {
        	device_ctrl.bInitialReady = true;
        	rst = getLocalString(rst);
        	return rst;
        } else {
    	    // parse slot information
			strIdx = rst.indexOf("GetCapability");

			// A reply without this marker leaves the entry disconnected but ready, and "" is
			// returned.
			if (strIdx != -1) {
				// Max channel (check Nvr channel overflow)	
				int maxCam = 0;
				try {
					// A missing MaxCam field makes getFieldValue return null, which
					// Integer.valueOf rejects with NumberFormatException, so maxCam stays 0 and
					// every non-negative channel overflows.
					maxCam = Integer.valueOf(getFieldValue(rst, "MaxCam", 8));
				} catch (NumberFormatException e) {
					Log.e(TAG, Log.getStackTraceString(e));
				}
				
				// With MaxCam 16, nvrCh values up to 15 pass. An empty, missing or non-numeric
				// nvrCh counts as overflow too.
				int nvrCh = maxCam;
				try {
					nvrCh = Integer.valueOf(device_ctrl.nvrCh);
				} catch (NumberFormatException e) {
					Log.e(TAG, Log.getStackTraceString(e));
				}
				if (nvrCh >= maxCam) {
					device_ctrl.bInitialReady = true;
					return getLocalString("CH_OVERFLOW");
				}
				
				// get channel RTSP client port           
				String rtspPort = getFieldValue(rst, "RtspPort", 10);
				if (rtspPort != null)
					device_ctrl.rtspPort = rtspPort;
				
				// For example, nvrCh "3" requests cgi-bin/GetCapability.cgi?device=cam3 from the
				// recorder.
				url_cmd = "cgi-bin/" + "GetCapability.cgi?device=cam" + device_ctrl.nvrCh;
				rst = device_ctrl.http_stream.get_http_data(url_cmd);
				
		        if (rst.equals("Connection timeout.") ||
		        	rst.equals("Login error. Please double confirm username and password.") ||
		        	rst.equals("")) {
		        	device_ctrl.bInitialReady = true;
		        	rst = getLocalString(rst);
		        	return rst;
		        } else {					
		            // Model				
					rst = getFieldValue(rst, "Model", 7);
					if (rst == null) { // no camera set on this channel
						device_ctrl.bInitialReady = true;
			        	return getLocalString("CH_NOT_SET_CAM");
					}
					
					// Only the text after the first space is compared with the PTZ table.
					if (rst.contains(" "))
		            	rst = rst.substring(rst.indexOf(" ") + 1);
					
		            for (int i = 0; i < model_table_PTZ.length; i++) { // check PTZ capabilities
		            	if (rst.equals(model_table_PTZ[i])) {
		            		device_ctrl.bPtzEnable = true;
		            	    break;
		            	}
		            }					
					
					// SD-card playback is reported as unsupported for NVR channels.
					device_ctrl.playbackStatus = IDX_PLAYBACK_NOSUPPORT;
					device_ctrl.bHttpConnect = true;
				}
			}
			
			device_ctrl.bInitialReady = true;
		}
		
		return "";
	}
	
	/**
	 * Finds the SDK for the entry's address through SSDP: sends one M-SEARCH over UDP multicast
	 * and reads replies until none arrives in time. For the first reply whose LOCATION host equals
	 * the entry's address it fetches the description XML and maps the character after
	 * "<modelName>" to an sdkId. sdkId is left unchanged when nothing matches, on timeout and on
	 * socket errors.
	 */
	private void getSdkByHCode(DeviceCtrl device_ctrl)
	{
    	DatagramSocket send_sock = null;
    	byte[] send_data = ("M-SEARCH * HTTP/1.1\r\n" + 
    								  "HOST: 239.255.255.250:1900\r\n" + 
    								  "ST: ssdp:all\r\n" +
    								  "Man: \"ssdp:discover\"\r\n" + 
    								  "MX: 3\r\n\r\n").getBytes();
    	byte[] recv_data = new byte[4096];
    	try{
    		send_sock = new DatagramSocket();
    		send_sock.setBroadcast(true);
    		// Each receive waits at most 2500 ms; the resulting SocketTimeoutException is the
    		// normal way out of the loop below.
    		send_sock.setSoTimeout(2500); 
    	    DatagramPacket send_packet = new DatagramPacket(send_data, send_data.length, InetAddress.getByName("239.255.255.250"), 1900);
    	    
    	    send_sock.send(send_packet);
    	    
    	    DatagramPacket recv_packet = new DatagramPacket(recv_data, recv_data.length);	
    	    while (true) {
				send_sock.receive(recv_packet); 
				String str_msg = new String(recv_data, 0, recv_data.length);
				int strIdx1 = str_msg.indexOf("LOCATION:");
				if (strIdx1 != -1) {
					int strIdx2 = str_msg.indexOf(".xml", strIdx1 + 10);
					if (strIdx2 != -1) {
						String strLoc = str_msg.substring(strIdx1 + 10, strIdx2 + 4);
						strIdx1 = strLoc.indexOf("http://");

						if (strIdx1 != -1) {
							strLoc = strLoc.substring(strIdx1 + 7);
							strIdx1 = strLoc.indexOf("/");
							if (strIdx1 != -1) {
							    String str_head = strLoc.substring(0, strIdx1);
							    strIdx2 = str_head.indexOf(":");
							    if (strIdx2 != -1) {
							    	// Replies from other devices are skipped; the host must equal
							    	// the stored address exactly.
							    	if (device_ctrl.address.equals(str_head.substring(0, strIdx2))) {
							    		// Replaces the entry's HTTP target with the description
							    		// host and empty credentials; connectDevice restores both
							    		// afterwards.
							    		device_ctrl.http_stream.set_http_param(str_head, "", "");
							    		String hCode = device_ctrl.http_stream.get_http_data(strLoc.substring(strIdx1 + 1));
							    		strIdx2 = hCode.indexOf("<modelName>");
							    		
							    		// the first character of the model name selects the SDK
							    		if (strIdx2 != -1 && hCode.length() >= strIdx2 + 12) {
							    		    // "<modelName>" is 11 characters long, so this takes
							    		    // the single character right after the tag.
							    		    hCode = hCode.substring(strIdx2 + 11, strIdx2 + 12);
							    		    if (hCode.equals("*"))
							    		    	device_ctrl.sdkId = INDEX_SDK_ZOT;
							    		    else if (hCode.equals("="))
							    		    	device_ctrl.sdkId = INDEX_SDK_SMAX;
							    		    else if (hCode.equals("+"))
							    		    	device_ctrl.sdkId = INDEX_SDK_PIXORD;
							    		    else if (hCode.equals("#"))
							    		    	device_ctrl.sdkId = INDEX_SDK_ZAVIO_720P;
							    		    else if (hCode.equals("@"))
							    		    	device_ctrl.sdkId = INDEX_SDK_DynaColor;
							    		    else
							    		    	Log.e(TAG, "Not find hCode");
							    		}	
							    		// Stops after the first matching device, whether or not
							    		// its character was recognised.
							    		return;				
							    	}
							    }
							}
						}
					}
				}
    	     }
    	} catch (SocketException e) {
			Log.e(TAG, Log.getStackTraceString(e));
    	} catch (SocketTimeoutException e) {
    		Log.d(TAG, "UPnp Search Timeout!");
    	} catch (IOException e) {
    		Log.e(TAG, Log.getStackTraceString(e));
    	} finally {
    		if (send_sock != null)
    			send_sock.close();
    	}
	}
	
	/**
	 * Sets playbackStatus from the SD-card state for INDEX_SDK_AMTK and INDEX_SDK_SMAX, and to
	 * IDX_PLAYBACK_NOSUPPORT for other SDKs. Returns "" unless the SD query gets no reply; then
	 * playback is marked not connected and the localized timeout text (or "") is returned.
	 */
	private String checkPlayback(DeviceCtrl device_ctrl)
	{
	    String rst1 = "";
	    String rst = "";
	    int strIdx = 0, endIdx = 0;
	    
		// check sd card status
		if (device_ctrl.sdkId == INDEX_SDK_AMTK) {
		    rst1 = device_ctrl.http_stream.get_http_data("list.cgi?diskid=sd");
		    if (rst1.equals("Connection timeout.") ||
			    rst1.equals("")) {
		    	device_ctrl.playbackStatus = IDX_PLAYBACK_NOCONN;
		    	device_ctrl.bInitialReady = true;
		    	rst = getLocalString(rst1);
	   			return rst;
		    }
		    
			// status="OK" means a usable card, any other status value means no card, and a reply
			// without a status field means no SD support.
			rst1 = getFieldValue(rst1, "status", 8);
			if (rst1 != null) {
				if (rst1.equals("OK"))
				    device_ctrl.playbackStatus = IDX_PLAYBACK_OK;
				else
					device_ctrl.playbackStatus = IDX_PLAYBACK_NOSDCARD;
		    } else {
                device_ctrl.playbackStatus = IDX_PLAYBACK_NOSUPPORT;
            }
		} else if (device_ctrl.sdkId == INDEX_SDK_SMAX) {
		    rst1 = device_ctrl.http_stream.get_http_data("sdcard.cgi?action=status&");
		    if (rst1.equals("Connection timeout.") ||
			    rst1.equals("")) {
		    	device_ctrl.playbackStatus = IDX_PLAYBACK_NOCONN;
		    	device_ctrl.bInitialReady = true;
		    	rst = getLocalString(rst1);
	   			return rst;
		    }
		    
			// A bare "1" means a ready card; any other text, including an error message, counts as
			// no card.
			if (rst1.equals("1"))
			    device_ctrl.playbackStatus = IDX_PLAYBACK_OK;
			else
			    device_ctrl.playbackStatus = IDX_PLAYBACK_NOSDCARD;
		} else {
            device_ctrl.playbackStatus = IDX_PLAYBACK_NOSUPPORT;
        }
		
		return "";
	}
	
	/**
	 * Closes the live channel showing the device, if any, and unlinks the first entry with that
	 * name; an unknown name does nothing.
	 */
	public void deleteDevice(String dev_name)
	{
        DeviceCtrl device_ctrl = devCtrlHead;
	    while (device_ctrl != null && !device_ctrl.deviceName.equals(dev_name))
	    	device_ctrl = device_ctrl.devCtrlNext;
	    
	    if (device_ctrl != null) {
        	int ch = MainActivity.getDevIdxInLive(dev_name);
        	if (ch != -1)
        		MainActivity.mVideoDecoder.closeVideo(ch);
	        	
    		removeFromList(device_ctrl);
    	}
	}
	
	/**
	 * Each pass deletes the current head by name; because lookups return the first match, that is
	 * the head itself, so duplicate names still empty the list.
	 */
	public void deleteAllDevice(){
		while (devCtrlHead != null) {
			deleteDevice(devCtrlHead.deviceName);
		}
	}
		
	/**
	 * Outside probing, this also sets sdkId from the model (INDEX_SDK_AMTK when unknown). Returns
	 * "" for an sdkId outside 0..INDEX_SDK_STOP.
	 */
	private String getConnectCommand(DeviceCtrl dev_ctrl)
	{
		if(!dev_ctrl.bSearchSdkWithoutModel) {
			dev_ctrl.sdkId = searchSdkByModel(dev_ctrl.model);
			if (dev_ctrl.sdkId == -1)
				dev_ctrl.sdkId = INDEX_SDK_AMTK;
		}
			
		if (dev_ctrl.sdkId < 0 || dev_ctrl.sdkId > INDEX_SDK_STOP)
			return "";
		
		return cmd_connect_table[dev_ctrl.sdkId];
	}
	
	/**
	 * Returns the first row of model_table_SDK that has an entry contained in modelName, so row
	 * order decides between overlapping names; -1 when none matches.
	 */
	private int searchSdkByModel(String modelName)
	{
		for (int i = 0; i < model_table_SDK.length; ++i) {		   
		   for (int j = 0; j < model_table_SDK[i].length; ++j) {
			  if (modelName.contains(model_table_SDK[i][j]))
			     return i;
		       }
		}
		
		return -1;
	}

	private String getModelCommand(DeviceCtrl dev_ctrl)
	{
		if (dev_ctrl.sdkId < 0 || dev_ctrl.sdkId > INDEX_SDK_STOP)
			return "";
		
		return cmd_model_table[dev_ctrl.sdkId];
	}
	
	private String getRtspCommand(DeviceCtrl dev_ctrl)
	{
		if (dev_ctrl.sdkId < 0 || dev_ctrl.sdkId > INDEX_SDK_STOP)
			return "";
		
		return cmd_rtsp_table[dev_ctrl.sdkId];
	}
	
	/**
	 * Sends one PTZ move request; code 0 sends nothing and an unknown name is ignored.
	 */
	public void PtzMoveCmd(String dev_name, int ptz_code)
	{		
		if (ptz_code == 0)
			return; 

        DeviceCtrl device_ctrl = devCtrlHead;
	    while (device_ctrl != null && !device_ctrl.deviceName.equals(dev_name))
	    	device_ctrl = device_ctrl.devCtrlNext;
	    
		if (device_ctrl != null) {
			String url_cmd = getPtzMoveCommand(device_ctrl, ptz_code);
			device_ctrl.http_stream.get_http_data(url_cmd);
			
			// SDKs from INDEX_SDK_ZAVIO_720P to INDEX_SDK_ZAVIO_VGA get a second request with
			// "&move=stop" appended, sent right after the move.
			if (device_ctrl.sdkId >= INDEX_SDK_ZAVIO_720P && device_ctrl.sdkId <= INDEX_SDK_ZAVIO_VGA)
				device_ctrl.http_stream.get_http_data(url_cmd + "&move=stop");
		}
	}
	
	/**
	 * Builds the move path for the entry's SDK; an SDK without a branch here gets "".
	 */
	private String getPtzMoveCommand(DeviceCtrl dev_ctrl, int ptz_code)
	{	
		String strRst = "";
		String strCode = "";
		
		// ptz_code bits: 1 up, 2 down, 4 left, 8 right
		if ((ptz_code & BIT_PTZ_MOVE_UP) != 0)
			strCode = "up";	
		// Down is assigned after up, so with both bits set the result is "down"; left and right
		// are appended, e.g. up plus left gives "upleft" and left plus right gives "leftright".
		if ((ptz_code & BIT_PTZ_MOVE_DOWN) != 0)
			strCode = "down";
		if ((ptz_code & BIT_PTZ_MOVE_LEFT) != 0)
			strCode = strCode + "left";
		if ((ptz_code & BIT_PTZ_MOVE_RIGHT) != 0)
			strCode = strCode + "right";
		
		if (dev_ctrl.sdkId == INDEX_SDK_AMTK) 
			strRst = "ptz.cgi?move=" + strCode;
		else if (dev_ctrl.sdkId >= INDEX_SDK_ZAVIO_720P && dev_ctrl.sdkId <= INDEX_SDK_ZAVIO_VGA)
			strRst = "cgi-bin/admin/ptzset?move=" + strCode;
		else if (dev_ctrl.sdkId == INDEX_SDK_DynaColor)
			strRst = "cgi-bin/com/ptz.cgi?move=" + strCode;
		else if (dev_ctrl.sdkId == INDEX_SDK_CORENVR)
			strRst = "cgi-bin/ptz.cgi?move=" + strCode + "&camera=" + dev_ctrl.nvrCh + "&speed=50";
		
		return strRst;
	}
	
	/**
	 * Returns false for an unknown name.
	 */
	public boolean getPtzEnable(String dev_name)
	{
		boolean bResult = false;

        DeviceCtrl device_ctrl = devCtrlHead;
	    while (device_ctrl != null && !device_ctrl.deviceName.equals(dev_name))
	    	device_ctrl = device_ctrl.devCtrlNext;
	    
		if (device_ctrl != null)
			bResult = device_ctrl.bPtzEnable;
		
		return bResult;
	}
	
	/**
	 * Returns false for an unknown name; the flag is not re-checked against the device.
	 */
	public boolean getDeviceConnection(String dev_name)
	{
		boolean bResult = false;

        DeviceCtrl device_ctrl = devCtrlHead;
	    while (device_ctrl != null && !device_ctrl.deviceName.equals(dev_name))
	    	device_ctrl = device_ctrl.devCtrlNext;
	    
		if (device_ctrl != null)
			bResult = device_ctrl.bHttpConnect;
		
		return bResult;
	}
	
	/**
	 * Sends the id to a fixed lookup service through this object's own http_stream, replacing its
	 * host and credentials, and returns the raw reply.
	 */
	public String queryDipsId(String dev_id)
	{
	    http_stream.set_http_param("www.vendor.example/dips", "", "");
	    String rst = http_stream.get_http_data("request.php?id=" + dev_id);
	    
	    return rst;
	}

	/**
	 * Returns the stored IDX_PLAYBACK_ value, or 0 for an unknown name; no request is sent.
	 */
	public int checkPlayback(String dev_name)
	{
		int rst = 0;
		
        DeviceCtrl device_ctrl = devCtrlHead;
	    while (device_ctrl != null && !device_ctrl.deviceName.equals(dev_name))
	    	device_ctrl = device_ctrl.devCtrlNext;
	    
		if (device_ctrl != null)
			rst = device_ctrl.playbackStatus;
		
		return rst;
	}
	
	/**
	 * Clears playbackList, fills it from the device's SD card for INDEX_SDK_AMTK or INDEX_SDK_SMAX
	 * and sorts it by name; returns true when at least one list request was answered.
	 */
	public boolean getPlaybackList(String dev_name, ArrayList<HashMap<String, String>> playbackList)
	{
		boolean bRst = false;
		
		playbackList.clear();
		
        DeviceCtrl device_ctrl = devCtrlHead;
	    while (device_ctrl != null && !device_ctrl.deviceName.equals(dev_name))
	    	device_ctrl = device_ctrl.devCtrlNext;
	    
		if (device_ctrl != null) {
			if (device_ctrl.sdkId == INDEX_SDK_AMTK)
				bRst = getRecListAMTK(device_ctrl, playbackList);
			else if (device_ctrl.sdkId == INDEX_SDK_SMAX)
				bRst = getRecListSMAX(device_ctrl, playbackList);				
		}
		
		orderPlaybackList(playbackList);
		
		return bRst;
	}
	
	/**
	 * Lists both recording kinds, "list" then "listcontinuous"; a failed request ends both kinds,
	 * but items already added stay. Each item gets id, name, size and PLAYBACK_TYPE_TABLE for its
	 * kind.
	 */
	private boolean getRecListAMTK(DeviceCtrl device_ctrl, ArrayList<HashMap<String, String>> playbackList)
	{
		String rst;
		String recType[] = {"list", "listcontinuous"};
		boolean bRst = false;
		
		for (int iType = 0; iType < recType.length; ++iType) {
			rst = device_ctrl.http_stream.get_http_data(String.format("%s.cgi?recordingid=all", recType[iType]));
	    	
	    	if (rst.equals("Connection timeout.") || 
				rst.equals("Login error. Please double confirm username and password.") ||
				rst.equals(""))
	    		break;
	    	
	    	bRst = true;
			int strIdx = 0, endIdx = 0;
			
			while (true) {
				strIdx = rst.indexOf("recordingid", endIdx);
				if (strIdx != -1) {
					// The +13 skips "recordingid" and the two characters =", e.g.
					// recordingid="clip0001.avi" yields id "clip0001.avi" and name "clip0001".
					strIdx = strIdx + 13;
					endIdx = rst.indexOf("\"", strIdx);
					// Also true when no closing quote is found (endIdx -1) or the id is shorter
					// than four characters; parsing of this kind stops there.
					if (endIdx - 4 < strIdx)
						break;

					HashMap<String, String> item = new HashMap<String, String>();
					item.put("playback_id", rst.substring(strIdx, endIdx));
					item.put("playback_name", rst.substring(strIdx, endIdx-4));

					// The size runs from two characters after "size" up to the next space or the
					// end of the reply.
					strIdx = rst.indexOf("size", endIdx);
					if (strIdx != -1) {
						strIdx = strIdx + 6;
						endIdx = rst.indexOf(" ", strIdx);
						if (endIdx == -1)
							endIdx = rst.length();
						item.put("playback_size", rst.substring(strIdx, endIdx));					
					}
					item.put("playback_type", PLAYBACK_TYPE_TABLE[iType]);
					
					playbackList.add(item);
				} else
					break;
			}
	    }
		
		return bRst;
	}
	
	/**
	 * Lists "event" then "record" files page by page; a timeout or login error ends both kinds,
	 * while an empty reply counts as answered but adds nothing.
	 */
	private boolean getRecListSMAX(DeviceCtrl device_ctrl, ArrayList<HashMap<String, String>> playbackList)
	{
		String rst;
		String recType[] = {"event", "record"};
		boolean bRst = false;
		
		for (int iType = 0; iType < recType.length; ++iType) {
			rst = device_ctrl.http_stream.get_http_data(String.format("sdcard.cgi?action=list&key=date&order=descend&ch=1&page=1&dir=%s&sTime=1980-01-01-00-00-00&eTime=2032-12-31-23-59-59", recType[iType]));
	    	   	
	    	if (rst.equals("Connection timeout.") ||
	    		rst.equals("Login error. Please double confirm username and password."))
	    		break;
	    	
	    	bRst = true;
	    	
	    	String[] elements;
	    	
	    	if (!rst.equals("")) {
		    	// Comma-separated reply: field 2 holds the total page count and records start at
		    	// field 4, each with the id in its first and the size in its third bar-separated
		    	// part.
		    	elements = rst.split(",");
	    		int totalPage = 0;
	    		if (elements.length > 2) {
	    			try {
	    				totalPage = Integer.parseInt(elements[2]);
	    			} catch (NumberFormatException e) {
	    				Log.e(TAG, Log.getStackTraceString(e));
	    			}
	    		}
	    		
	    		int cnt = 1;
	    		// With totalPage 3, pages 1, 2 and 3 are parsed; a missing or non-numeric count
	    		// leaves 0, so nothing is parsed.
	    		while (cnt <= totalPage) { //Total Page
	    			for(int i = 4; i < elements.length; i++) {		    		
	    				String[] info = elements[i].split("\\|");
	    				// Malformed records are skipped; the last four characters of the id are
	    				// dropped to form the display name.
	    				if (info.length < 3 || info[0].length() < 4)
	    					continue;
	    				HashMap<String, String> item = new HashMap<String, String>();
	    				item.put("playback_id", info[0]);
	    				item.put("playback_name", info[0].substring(0, info[0].length() - 4));
	    				item.put("playback_type", PLAYBACK_TYPE_TABLE[iType]);
	    				item.put("playback_size", info[2]); 
	    				playbackList.add(item);
	    			}
	    			
	    			// The next page is fetched before the loop condition is checked again.
	    			rst = device_ctrl.http_stream.get_http_data(String.format("sdcard.cgi?action=list&key=date&order=descend&ch=1&page=%d&dir=%s&sTime=1980-01-01-00-00-00&eTime=2032-12-31-23-59-59", ++cnt, recType[iType]));
	    	    	
	    	    	if (rst.equals("Connection timeout.") || 
	    	    		rst.equals("Login error. Please double confirm username and password.") ||
	    	    		rst.equals(""))
	    	    		break;
	    	    	
	    	       	elements = rst.split(",");
	    		}
	    	}
	    }
		
		return bRst;
	}
	
	/**
	 * Builds a plain HTTP URL for a recorded file without credentials; empty when the entry is
	 * missing, disconnected or neither INDEX_SDK_AMTK nor INDEX_SDK_SMAX. getLoginInfo supplies
	 * the login separately.
	 */
	public String getPlaybackFileURL(String dev_name, String fileID, String fileType)
	{
		StringBuilder str_url = new StringBuilder();
		
		DeviceCtrl devCtrl = devCtrlHead;
		while (devCtrl != null && !devCtrl.deviceName.equals(dev_name))
			devCtrl = devCtrl.devCtrlNext;
			
		if (devCtrl != null && devCtrl.bHttpConnect) {
			if (devCtrl.sdkId == INDEX_SDK_AMTK)
			{
			    str_url.append(String.format("http://%s/%s.cgi?recordingid=%s", devCtrl.address, (fileType.equals("0") ? "play" : "playcontinuous"), fileID));
			} else if (devCtrl.sdkId == INDEX_SDK_SMAX) {
			    str_url.append(String.format("http://%s/sdcard.cgi?action=download&dir=%s&fname=%s", devCtrl.address, (fileType.equals("0") ? "event" : "record"), fileID));
			}
		}
		
		return str_url.toString();
	}

	/**
	 * Returns "user:password" Base64-encoded without line breaks, the credential format of HTTP
	 * Basic authentication; "" for an unknown name.
	 */
	public String getLoginInfo(String dev_name){
		String rst = "";
		String str;

		DeviceCtrl device_ctrl = devCtrlHead;
		while (device_ctrl != null && !device_ctrl.deviceName.equals(dev_name))
			device_ctrl = device_ctrl.devCtrlNext;

		if (device_ctrl != null) {
			str = device_ctrl.userName + ":" + device_ctrl.password;
			rst = Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
		}

		return rst;
	}
	/**
	 * Logs every entry's settings at verbose level with the password masked.
	 */
	public void printAllDevice()
	{
		Log.v(TAG, "print_all_device: begin");
		
        DeviceCtrl device_ctrl = devCtrlHead;
		while (device_ctrl != null) {
			Log.v(TAG, "print_all_device: dev_name:" + device_ctrl.deviceName);
			Log.v(TAG, "print_all_device: ip_addr:" + device_ctrl.address);
			Log.v(TAG, "print_all_device: httpPort:" + device_ctrl.httpPort);
			Log.v(TAG, "print_all_device: username:" + device_ctrl.userName);
			Log.v(TAG, "print_all_device: passwd:" + "****");
			Log.v(TAG, "print_all_device: dev_id:" + device_ctrl.deviceID);
			Log.v(TAG, "print_all_device: model:" + device_ctrl.model);
			Log.v(TAG, "print_all_device: nvr_ch:" + device_ctrl.nvrCh);
			device_ctrl = device_ctrl.devCtrlNext;
		}
		
		Log.v(TAG, "print_all_device: end");
	}
	
	/**
	 * Sorts in place by playback_name, ascending in String.compareTo order.
	 */
	private void orderPlaybackList(ArrayList<HashMap<String, String>> playbackList){
		Collections.sort
		(
			playbackList,
			new Comparator<HashMap<String, String>>(){
				public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs){
					return lhs.get("playback_name").compareTo(rhs.get("playback_name"));
				}
			}
		);
	}
	
	/**
	 * Connects one entry off the calling thread; the returned message is discarded and any
	 * exception is logged rather than propagated.
	 */
	class ConnectDeviceThread extends Thread
    {
		String deviceName;
		
		public ConnectDeviceThread(String dev_name)
		{
			deviceName = dev_name;
		}
		
		public void run()
		{
			try {
				connectDevice(deviceName);
				
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
        }
    }
    
}
