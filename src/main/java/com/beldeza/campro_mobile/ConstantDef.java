/*
 * Constants shared by implementing the interface, which is how VideoDecoderThread gets its handler
 * message codes. They cover video defaults and connection states, PTZ direction bits, handler
 * message and activity request codes, and playback keys and results. They also hold camera model
 * names. MODEL_TABLE is indexed by model code: its trailing comments give each index in hex, and
 * index 0 means none is chosen. So 0x08 yields "CoreNVR", the same text as MODEL_NVR.
 */
package com.beldeza.campro_mobile;

public interface ConstantDef {

	/*--- General value ---*/
	String MODEL_NVR = "CoreNVR";
	
	/*--- General parameter ---*/
	static final int MAX_CH = 4;
	int VIDEO_WIDTH = 800;
	int VIDEO_HEIGHT = 600;
	/**
	 * Connection states in order: 0 is disconnected, 1 connecting and 2 connected.
	 */
	int VIDEO_DISCONN = 0;
	int VIDEO_CONNING = 1;
	int VIDEO_CONNED = 2;
	
    /*--- Key ---*/
    String KEY_DEV_EDT_SEARCH = "DeviceSearch";
    String KEY_DEV_EDT_SAVE	= "DeviceSave";
    
    /*--- PTZ command ---*/
    int BIT_PTZ_UP = 1;
	/**
	 * Directions are bit flags: up 1, down 2, left 4, right 8. Each diagonal is the OR of two, so
	 * up-right 9 is 1|8 and down-left 6 is 2|4.
	 */
	int BIT_PTZ_UP_RIGHT = 9;
	int BIT_PTZ_RIGHT = 8;
	int BIT_PTZ_DOWN_RIGHT = 10;
	int BIT_PTZ_DOWN = 2;
	int BIT_PTZ_DOWN_LEFT = 6;
	int BIT_PTZ_LEFT = 4;
	int BIT_PTZ_UP_LEFT = 5;

	
    /*--- Flag ---*/
    String FLAG_DEV_EDT_STATUS = "DevEdtStatus";
    String FLAG_GUP_EDT_STATUS = "GupEdtStatus";
    
	/*--- Message ---*/
	static final int MSG_SHOW_RECEIVE_VIDEO_DLG = 8225;
	/**
	 * Used as Message.what codes; they must stay distinct so a handler's switch can tell them
	 * apart.
	 */
	static final int MSG_CLOSE_RECEIVE_VIDEO_DLG = 8226;
	static final int MSG_UPDATE_CAMERA_LAYOUT = 8193;
	static final int MSG_UPDATE_GUP_SELECTION = 8194;
	
	/*--- Message: Device ---*/
	static final int MSG_DEV_QUERY_COMPLETE = 8449;
	static final int MSG_DEV_QUERY_FINISH = 8465;
	static final int MSG_DEV_QUERY_CANCEL = 8466;
	static final int MSG_DEV_SEARCH_COMPLETE = 8705;
	static final int MSG_DEV_SEARCH_FINISH = 8721;
	static final int MSG_DEV_SEARCH_CANCEL = 8722;
	static final int MSG_DEV_SAVE_COMPLETE = 8723;
	static final int MSG_DEV_CONN_UPDATE = 8273;
	
    /*--- Message: Audio ---*/
    static final int MSG_AUDIO_CLOSE = 9217;
    
    /*--- Message: Image Update---*/
    static final int MSG_IMAGE_UPDATE = 8961;
    /**
     * VideoDecoderThread posts MSG_IMAGE_UPDATE with each new bitmap, and MSG_IMAGE_DEFAULT when
     * its live loop ends without a reconnect request.
     */
    static final int MSG_IMAGE_DEFAULT = 8962;
    static final int MSG_IMAGE_CONNECTING = 8963;
    static final int MSG_IMAGE_DISCONNECT = 8964;
    
    /*--- Activity request codes --*/
    static final int SETUP_ACTIVYTY = 4609;
    static final int ADD_DEVICE = 4097;
    /**
     * Derived codes: EDIT_DEVICE is 4098, ADD_GROUP is 4097+0x100 = 4353 and EDIT_GROUP is 4354,
     * so matching device and group codes differ by 256.
     */
    static final int EDIT_DEVICE = ADD_DEVICE + 1;
    static final int ADD_GROUP = ADD_DEVICE + 0x100;
    static final int EDIT_GROUP = EDIT_DEVICE + 0x100;
    
     /*--- Message: Video connection --*/
    static final int MSG_VIDEO_RECONN = 8977;
    /**
     * After repeated failures, VideoDecoderThread sends MSG_VIDEO_RECONN with the channel in live
     * mode and MSG_VIDEO_DISCONN in playback mode.
     */
    static final int MSG_VIDEO_DISCONN = 8978;
    
        
    /*--- Lock strings --*/
    static final String STR_CH_OVERFLOW = "CH_OVERFLOW";
    static final String STR_CH_NOT_SET_CAM = "CH_NOT_SET_CAM";
    
    /*--- Playback file type ---*/  
    String[] PLAYBACK_TYPE_TABLE = { "0", "1" };
    /**
     * These match PLAYBACK_TYPE_TABLE, where index 0 is event and 1 is continuous.
     */
    String FLAG_PLAYBACK_TYPE_EVENT = "0";
    String FLAG_PLAYBACK_TYPE_CONTINUOUS = "1";
    String KEY_PLAYBACK_FILE_TYPE = "playback_type";
    String KEY_PLAYBACK_FILE_ID = "playback_id";
    String KEY_PLAYBACK_FILE_NAME = "playback_name";
    String KEY_PLAYBACK_FILE_SIZE = "playback_size";
    
    /*--- Playback index ---*/ 
    int IDX_PLAYBACK_OK = 1;
    int IDX_PLAYBACK_NOCONN = 0;
    int IDX_PLAYBACK_NOSDCARD = 2;
    int IDX_PLAYBACK_NOSUPPORT = 3;
    
    String STR_CONN_TIMEOUT = "Connection timeout.";
    String STR_LOGIN_ERR = "Login error. Please double confirm username and password.";
    
    /*---  Model table related  --*/
	String[] MODEL_TABLE = {
			  "Not Selected", 				/*0*/
			  "BC-5010", 			 		//0x01 
			  "BC-5010-IVS", 				//0x02
			  "BU-2015", 			 		//0x03
			  "BU-3025", 			 		//0x04
			  "BU-3026", 			 		//0x05
			  "BU-3026-IVS", 			 	//0x06
			  "BU-720", 					//0x07
			  
			  "CoreNVR", 			 		//0x08
			  "CU-720PIR", 			 		//0x09
			  "CW-720", 			 		//0x0a
			  "DM-720", 			 		//0x0b
			  "FE-200CU", 			 		//0x0c
			  "FE-200DM", 			 		//0x0d
			  "FE-200VD", 			 		//0x0e
			  "IP-150CAM", 			 		//0x0f
			  
			  "IP-200PHD",			 		//0x10
			  "MD-3025", 			 		//0x11
			  "MD-3025-IVS", 			 	//0x12
			  "MD-720", 			 		//0x13
			  "OD-2025HD", 			 		//0x14
			  "OD-2050HD", 			 		//0x15
			  "OD-2060HD", 			 		//0x16
			  "OD-325HD", 			 		//0x17
			
		      "POE-100HD", 			 		//0x18
		      "POE-200CAM", 			 	//0x19
		      "POE-200HD", 			 		//0x1a
		      "POE-250HD", 			 		//0x1b
		      "POE-260CAM", 			 	//0x1c
		      "POE-2600HD", 			 	//0x1d
		      "POE-280HD", 			 		//0x1e
		      "POE-5010HD", 		 		//0x1f
		      
		      "SD-2020", 			 		//0x20
		      "WL-2600CAM", 			 	//0x21
		      "WL-350HD", 			 		//0x22
		      "WN-150CAM", 			 		//0x23
		      "WN-200HD", 			 		//0x24
		      "WN-2600HD", 			 		//0x25
	  };
	  
	  
	  /*---  Model table: which support Correct-View --*/
	  public static final String[] CORRECT_MODEL_TABLE = {
			  "POE-100HD",
			  "POE-200HD",
			  "POE-250HD",
			  "OD-2025HD",
			  "OD-2060HD",
			  "POE-2600HD", 			 
			  "WN-2600HD",
	  };
	  
	  	  
}
