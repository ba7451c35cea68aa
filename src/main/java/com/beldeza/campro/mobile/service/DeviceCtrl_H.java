/*
 * Holds, as constants only, the request paths, stream names, ports, bit masks and model-name lists
 * for several camera families, each family picked by an INDEX_SDK_* number from 0 to 9. The arrays
 * are parallel: entry i of each table belongs to family index i, and model_table_SDK maps the same
 * indices to model-name lists. The single CMD_* and ADO_* constants repeat table entries by name.
 * A few of them exist only as single constants: HTTP stream paths, NAT queries, a main stream name
 * and PTZ move prefixes. The tables differ in length, so index 9 is valid only for the connect
 * table and the two audio tables.
 */
package com.beldeza.campro.mobile.service;

public interface DeviceCtrl_H {
	
	/**
	 * Ports are kept as strings, matching audio_in_port_table, not as ints.
	 */
	public static final String DEFAULT_USER_NAME = "admin";
	public static final String DEFAULT_RTSP_PORT = "554";
	public static final String DEFAULT_HTTP_PORT = "80";
	
	/**
	 * INDEX_SDK_START and INDEX_SDK_AMTK share 0, and INDEX_SDK_STOP and INDEX_SDK_CORENVR share
	 * 9. A loop from START to STOP inclusive therefore visits ten indices, but only
	 * cmd_connect_table and the two audio tables have ten entries; the other tables end at index
	 * 8.
	 */
	public static final int INDEX_SDK_START         = 0;
	public static final int INDEX_SDK_AMTK          = 0;
	public static final int INDEX_SDK_ZOT           = 1;
	public static final int INDEX_SDK_FITI          = 2;
	public static final int INDEX_SDK_SMAX          = 3;
	public static final int INDEX_SDK_PIXORD        = 4;
	public static final int INDEX_SDK_DynaColor     = 5;
	public static final int INDEX_SDK_ZAVIO_720P    = 6;
	public static final int INDEX_SDK_ZAVIO_MEGA    = 7;
	public static final int INDEX_SDK_ZAVIO_VGA     = 8;
	public static final int INDEX_SDK_CORENVR       = 9;
	public static final int INDEX_SDK_STOP          = 9;
    
    /**
     * This is the only command table with an entry for index 9. Indices 2 and 3 hold the same
     * path, and so do 6, 7 and 8, so the same request is sent for those families. Like the other
     * cmd_ tables, its paths have no leading slash, unlike cmd_audio_in_table.
     */
    public static final String[] cmd_connect_table = {  "config.cgi?action=list&group=Brand.Brand",                     // Amtk
                                                        "cgi/admin/param.cgi?action=list&group=General&name=Brand",    // ZOT
                                                        "cgi/admin/param.cgi?action=list&group=General&name=Brand",    // FITI
                                                        "cgi/admin/param.cgi?action=list&group=General&name=Brand",    // SMAX, the same with FITI
                                                        "cgi-bin/admin/param.cgi?action=list&Brand.Brand",             // PIXORD
                                                        "cgi-bin/admin/param.cgi?action=list&group=Brand.Brand",       // DynaColor
                                                        "cgi-bin/admin/param?action=list&group=General.Brand.Brand",   // Zavio720P
                                                        "cgi-bin/admin/param?action=list&group=General.Brand.Brand",   // ZavioMega, the same as Zavio720P
                                                        "cgi-bin/admin/param?action=list&group=General.Brand.Brand",   // ZavioVga, the same as Zavio720P
                                                        "cgi-bin/GetCapability.cgi?device=local"  };                   // CORENVR

    /**
     * Nine entries, for indices 0 to 8; indexing with INDEX_SDK_CORENVR (9) throws
     * ArrayIndexOutOfBoundsException. Indices 1 to 3 share one path and 6 to 8 share another.
     */
    public static final String[] cmd_model_table =   {  "config.cgi?action=list&group=Brand.ProdNbr",                   // Amtk
                                                        "cgi/admin/param.cgi?action=list&group=System.Info&name=ModelName",    // ZOT
                                                        "cgi/admin/param.cgi?action=list&group=System.Info&name=ModelName",    // FITI  
                                                        "cgi/admin/param.cgi?action=list&group=System.Info&name=ModelName",    // SMAX, the same with FITI
                                                        "cgi-bin/admin/param.cgi?action=list&Brand.ProdModel",         // PIXORD
                                                        "cgi-bin/admin/param.cgi?action=list&group=Brand.ProdNbr",     // DynaColor
                                                        "cgi-bin/admin/param?action=list&group=General.Brand.ProdNbr", // Zavio720P
                                                        "cgi-bin/admin/param?action=list&group=General.Brand.ProdNbr", // ZavioMega, the same as Zavio720P
                                                        "cgi-bin/admin/param?action=list&group=General.Brand.ProdNbr"  // ZavioVga, the same as Zavio720P
                                                        };
    
    /**
     * Same nine-entry range as cmd_model_table; the trailing comma adds no element. Index 4 puts a
     * bare key after action=list where the others use group=.
     */
    public static final String[] cmd_rtsp_table =    {  "config.cgi?action=list&group=Network.RTSP.Port",                   // Amtk
                                                        "cgi/admin/param.cgi?action=list&group=System&name=RTSPPort",    // ZOT
                                                        "cgi/admin/param.cgi?action=list&group=System&name=RTSPPort",    // FITI
                                                        "cgi/admin/param.cgi?action=list&group=System&name=RTSPPort",    // SMAX, the same with FITI
                                                        "cgi-bin/admin/param.cgi?action=list&Network.RTSP.Port",         // PIXORD
                                                        "cgi-bin/admin/param.cgi?action=list&group=Network.RTSP.Port",   // DynaColor
                                                        "cgi-bin/admin/param?action=list&group=General.Network.RTSP.Port", // Zavio720P
                                                        "cgi-bin/admin/param?action=list&group=General.Network.RTSP.Port", // ZavioMega, the same as Zavio720P
                                                        "cgi-bin/admin/param?action=list&group=General.Network.RTSP.Port", // ZavioVga, the same as Zavio720P
                                                        };
    /**
     * Each entry equals the matching CMD_STREAM_* constant below; the _HTTP variants and
     * CMD_STREAM_DynaColor_Main are not in the table. Index 0 carries its own query string, while
     * the other non-empty entries are single path segments.
     */
    public static final String[] cmd_stream_table =  {  "media/media.amp?videocodec=h264&resolution=640x480",    // Amtk
    													"stream1",    // ZOT
														"",    // FITI
														"stream1",    // SMAX
														"v01",                 // PIXORD
														"h264_2",            // DynaColor
														  "video.pro1", // Zavio720P
														  "video.mjpg", // ZavioMega
														  "video.mp4", // ZavioVga
														  };
    
    /**
     * Named copies of the stream entries, plus the alternatives that the table lacks.
     */
    public static final String CMD_STREAM_AMTK = "media/media.amp?videocodec=h264&resolution=640x480";
    public static final String CMD_STREAM_DynaColor = "h264_2";
    public static final String CMD_STREAM_DynaColor_Main = "h264";
    public static final String CMD_STREAM_SMAX = "stream1";
    public static final String CMD_STREAM_SMAX_HTTP = "cgi/mpeg/stream1.cgi";

    public static final String CMD_STREAM_FITI = "";
    public static final String CMD_STREAM_FITI_HTTP = "cgi/h264/h264.cgi";

    public static final String CMD_STREAM_PIXORD = "v01";
    public static final String CMD_STREAM_ZOT = "stream1";
    public static final String CMD_STREAM_ZOT_HTTP = "live/stream1.cgi";
    public static final String CMD_STREAM_ZAVIO_720P = "video.pro1";
    public static final String CMD_STREAM_ZAVIO_MEGA     = "video.mjpg";
    public static final String CMD_STREAM_ZAVIO_VGA     = "video.mp4";
    
    
    /**
     * Ten entries, with a non-numeric placeholder at index 9, so Integer.parseInt on that entry
     * throws NumberFormatException.
     */
    public static final String[] audio_in_port_table = { "80", // Amtk
														 "5432", // ZOT
														 "5432", // FITI
														 "5432", // SMAX, the same with FITI
														 "80", // PIXORD
			  											 "7878", // DynaColor
														 "80", // Zavio720P
														 "80", // ZavioMega
														 "80", // ZavioVga
														 "Reserved"};
    
    /**
     * Parallel to audio_in_port_table, with the same index 9 placeholder. These paths start with a
     * slash, unlike the cmd_ tables, and indices 1 to 3 hold empty strings.
     */
    public static final String[] cmd_audio_in_table = { "/audio/toserver.cgi", // Amtk
			 											"", // ZOT
														 "", // FITI
														 "", // SMAX, the same with FITI
														 "/cgi-bin/admin/audio", // PIXORD
														 "/cgi-bin/audio/transmit.cgi", // DynaColor
														 "/cgi-bin/operator/transmit", // Zavio720P
														 "/cgi-bin/operator/transmit", // ZavioMega
														 "/cgi-bin/operator/transmit", // ZavioVga
														 "Reserved"};
    
    /**
     * Each named copy equals its family's entry in the two audio-in tables.
     */
    public static final String CMD_AUDIO_IN_AMTK = "/audio/toserver.cgi";
    public static final String CMD_AUDIO_IN_FITI = "";
    public static final String ADO_IN_PORT_FITI = "5432";

    public static final String ADO_IN_PORT_SMAX = "5432";
    
    public static final String ADO_IN_PORT_ZOT = "5432";
    public static final String CMD_AUDIO_IN_ZOT = "";
    
    public static final String ADO_IN_PORT_AMTK = "80";
    
    public static final String ADO_IN_PORT_DynaColor = "7878";
    
    public static final String ADO_IN_PORT_ZAVIO_VGA = "80";
    public static final String ADO_IN_PORT_ZAVIO_MEGA = "80";
    public static final String ADO_IN_PORT_ZAVIO_720P = "80";
    
    
    public static final String CMD_AUDIO_IN_SMAX = "";
    public static final String CMD_AUDIO_IN_PIXORD = "/cgi-bin/admin/audio";
    public static final String CMD_AUDIO_IN_DynaColor = "/cgi-bin/audio/transmit.cgi";
    public static final String CMD_AUDIO_IN_ZAVIO_VGA = "/cgi-bin/operator/transmit";
    public static final String CMD_AUDIO_IN_ZAVIO_MEGA = "/cgi-bin/operator/transmit";
    public static final String CMD_AUDIO_IN_ZAVIO_720P = "/cgi-bin/operator/transmit";
    
    
    /**
     * Distinct single-bit masks, so they can be OR-ed together: up with left gives 0x1 | 0x4 = 5.
     * A test such as (mask & BIT_PTZ_MOVE_LEFT) != 0 picks each direction back out.
     */
    public static final int BIT_PTZ_MOVE_UP     = 0x00000001;
    public static final int BIT_PTZ_MOVE_DOWN 	= 0x00000002;
    public static final int BIT_PTZ_MOVE_LEFT   = 0x00000004;
    public static final int BIT_PTZ_MOVE_RIGHT  = 0x00000008;
    
    /**
     * Each prefix ends in move=, so a direction value must be appended to form a request.
     */
    public static final String CMD_PTZ_MOVE_AMTK = "ptz.cgi?move=";
    public static final String CMD_PTZ_MOVE_DynaColor = "cgi-bin/com/ptz.cgi?move=";
    public static final String CMD_PTZ_MOVE_ZAVIO = "cgi-bin/admin/ptzset?move=";
    
    /**
     * Named copies of the cmd_rtsp_table entries. The two NAT constants are extra queries outside
     * the table for index 4's path style: one reads the NATTraversal Enabled key and the other
     * reads its RTSPPort key.
     */
    public static final String CMD_RTSP_AMTK = "config.cgi?action=list&group=Network.RTSP.Port";
    public static final String CMD_RTSP_DynaColor = "cgi-bin/admin/param.cgi?action=list&group=Network.RTSP.Port";
    public static final String CMD_RTSP_SMAX = "cgi/admin/param.cgi?action=list&group=System&name=RTSPPort";
    public static final String CMD_RTSP_FITI = "cgi/admin/param.cgi?action=list&group=System&name=RTSPPort";
    public static final String CMD_RTSP_ZOT = "cgi/admin/param.cgi?action=list&group=System&name=RTSPPort";    
    public static final String CMD_RTSP_PIXORD = "cgi-bin/admin/param.cgi?action=list&Network.RTSP.Port";
    public static final String CMD_RTSP_NAT_EN_PIXORD = "cgi-bin/admin/param.cgi?action=list&Network.UPnP.NATTraversal.Enabled";
    public static final String CMD_RTSP_NAT_PIXORD = "cgi-bin/admin/param.cgi?action=list&Network.UPnP.NATTraversal.RTSPPort";
    public static final String CMD_RTSP_ZAVIO_720P     = "cgi-bin/admin/param?action=list&group=General.Network.RTSP.Port";
    public static final String CMD_RTSP_ZAVIO_MEGA = "cgi-bin/admin/param?action=list&group=General.Network.RTSP.Port";
    public static final String CMD_RTSP_ZAVIO_VGA     = "cgi-bin/admin/param?action=list&group=General.Network.RTSP.Port";
    
    /**
     * Named copies of the connect and model queries. CMD_BRAND_CORENVR has no CMD_MODEL_ partner,
     * matching cmd_model_table's lack of an index 9.
     */
    public static final String   CMD_BRAND_AMTK = "config.cgi?action=list&group=Brand.Brand";
    public static final String   CMD_MODEL_AMTK = "config.cgi?action=list&group=Brand.ProdNbr";
    
    public static final String   CMD_BRAND_DynaColor = "cgi-bin/admin/param.cgi?action=list&group=Brand.Brand";
    public static final String   CMD_MODEL_DynaColor = "cgi-bin/admin/param.cgi?action=list&group=Brand.ProdNbr";
    
    public static final String   CMD_BRAND_ZAVIO_720P = "cgi-bin/admin/param?action=list&group=General.Brand.Brand";
	public static final String   CMD_BRAND_ZAVIO_MEGA = "cgi-bin/admin/param?action=list&group=General.Brand.Brand";
	public static final String   CMD_BRAND_ZAVIO_VGA = "cgi-bin/admin/param?action=list&group=General.Brand.Brand";
	public static final String   CMD_MODEL_ZAVIO_720P = "cgi-bin/admin/param?action=list&group=General.Brand.ProdNbr"; 
	public static final String   CMD_MODEL_ZAVIO_MEGA = "cgi-bin/admin/param?action=list&group=General.Brand.ProdNbr"; 
	public static final String   CMD_MODEL_ZAVIO_VGA = "cgi-bin/admin/param?action=list&group=General.Brand.ProdNbr"; 
	
	public static final String   CMD_BRAND_FITI = "cgi/admin/param.cgi?action=list&group=General&name=Brand";	
	public static final String   CMD_MODEL_FITI = "cgi/admin/param.cgi?action=list&group=System.Info&name=ModelName";
	
	public static final String   CMD_BRAND_SMAX = "cgi/admin/param.cgi?action=list&group=General&name=Brand";
	public static final String   CMD_MODEL_SMAX = "cgi/admin/param.cgi?action=list&group=System.Info&name=ModelName";
	
	public static final String   CMD_BRAND_PIXORD = "cgi-bin/admin/param.cgi?action=list&Brand.Brand";		
	public static final String   CMD_MODEL_PIXORD = "cgi-bin/admin/param.cgi?action=list&Brand.ProdModel"; 
	
	public static final String   CMD_BRAND_CORENVR = "cgi-bin/GetCapability.cgi?device=local";
	
	public static final String   CMD_BRAND_ZOT		= "cgi/admin/param.cgi?action=list&group=General&name=Brand";
	public static final String   CMD_MODEL_ZOT		= "cgi/admin/param.cgi?action=list&group=System.Info&name=ModelName";
	
	
	/**
	 * Equals audio_in_port_table at index 4.
	 */
	public static final String ADO_IN_PORT_PIXORD = "80";
    /**
     * Model names per family; the per-family arrays range from one entry (FITI, DynaColor) to
     * thirteen (this one).
     */
    public static final String[]	model_table_AMTK = { "CU-720PIR",
														 "CW-720",
														 "IP-200PHD",
														 "OD-2025HD",
														 "OD-2050HD",
														 "OD-2060HD",
														 "OD-325HD",
														 "POE-100HD",
														 "POE-200HD",
														 "POE-250HD",
														 "POE-2600HD",
														 "WN-200HD",
														 "WN-2600HD" };
    
    public static final String[] model_table_ZOT	= {	"BC-5010",
												"BC-5010-IVS",
												"BU-3026",
												"BU-3026-IVS",
												"MD-3025",
												"MD-3025-IVS"};
    
    public static final String[] model_table_FITI	= {	"POE-5010HD"};
    
    public static final String[] model_table_SMAX	= {	"BU-2015",
														"BU-3025"};
    
	public static final String[] model_table_PIXORD	= {	"FE-200CU",
														"FE-200DM",
														"FE-200VD" };
	
	public static final String[] model_table_DynaColor	= {	"SD-2020" };
    
	public static final String[] model_table_Zavio_720P	= {	"BU-720",
															"DM-720",
															"MD-720" };
	
	public static final String[] model_table_Zavio_MEGA	= {	"POE-280HD",
															"WL-350HD" };
	
	public static final String[] model_table_Zavio_VGA	= {	"IP-150CAM",
															"POE-200CAM",
															"POE-260CAM",
															"WL-2600CAM",
															"WN-150CAM" };
	
	/**
	 * Rows are in INDEX_SDK_* order, so model_table_SDK[INDEX_SDK_SMAX] is model_table_SMAX. With
	 * nine rows it covers indices 0 to 8 and has no row for index 9. A search that finds a model
	 * name in row i yields family index i.
	 */
	public static final String[][] model_table_SDK	= {	model_table_AMTK,
														model_table_ZOT,
														model_table_FITI,
														model_table_SMAX,
														model_table_PIXORD,
														model_table_DynaColor,
														model_table_Zavio_720P,
														model_table_Zavio_MEGA,
														model_table_Zavio_VGA
														};
	
	// Models with PTZ support
	public static final String[] model_table_PTZ = { "OD-2060HD",
							 "POE-260CAM",
							 "POE-2600HD",
							 "SD-2020",
							 "WL-2600CAM",
							 "WN-2600HD" };
}
