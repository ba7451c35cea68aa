/*
 * Discovers cameras and recorders on the local network and fills a list of maps, each holding the
 * keys dev_id, model, address and http_port. searchIPNC broadcasts a fixed UDP probe and reads
 * each reply at fixed byte offsets. searchUPnP multicasts an SSDP query, gathers description URLs
 * in mUpnpLoc, then fetches each XML file. That step either updates the model of an address
 * already listed or adds a new vendor-matched device. The instance fields carry state between
 * steps, so the steps must run in the order searchDevice calls them; models are then normalized
 * and the list sorted.
 */
package com.beldeza.campro.mobile.service;

import android.util.Log;

import com.beldeza.campro_mobile.ConstantDef;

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
import java.util.HashSet;
import java.util.Locale;

/**
 * CORRECT_MODEL_TABLE, used in correctModelName, is declared nowhere in this class and is reached
 * through the ConstantDef interface.
 */
public class AutoSearch implements ConstantDef
{
	private static final String TAG = AutoSearch.class.getSimpleName();
	/**
	 * Applies to each receive call separately, so a search keeps going while replies arrive less
	 * than 2.5 s apart.
	 */
	private static final int SEARCH_TIMEOUT = 2500;		//ms
	
	/**
	 * This is the caller's own list object, filled in place, so the caller sees the results
	 * without any return value.
	 */
	private ArrayList<HashMap<String, String>> mSearchList;
	/**
	 * A set, so a device that repeats the same LOCATION URL is fetched only once.
	 */
	private HashSet<String> mUpnpLoc;
	/**
	 * One shared helper, reconfigured with a new host before every fetch.
	 */
	private AdvURLs	xml_data = new AdvURLs();
	
	// main entry, search devices on the local network
	public void searchDevice(ArrayList<HashMap<String, String>> searchList)
	{
		// initial search list
		mSearchList = searchList;
		// Must run first because it clears the list; the UPnP step then relies on IPNC entries
		// already being present to tell a known address from a new one.
		searchIPNC();
		searchUPnP();
		correctModelName();
		orderDevByModel();
	}
	
	private void searchIPNC()
	{
		//	IPNC discovery probe
		byte send_data[] = {0x41, 0x76, 0x43, 0x6d, 0x30, 0x31, 0x14, 0x00};
		// The highest byte read is at 0x173 + 10 = 381, so 399 bytes covers every field parsed.
		byte recv_data[] = new byte[399];
		
		mSearchList.clear();
		
		DatagramSocket ipnc_socket = null;
		try {
			ipnc_socket = new DatagramSocket();
			ipnc_socket.setBroadcast(true);
			ipnc_socket.setSoTimeout(SEARCH_TIMEOUT);
			DatagramPacket send_packet = new DatagramPacket(send_data, send_data.length, InetAddress.getByName("255.255.255.255"), 4416);
			ipnc_socket.send(send_packet);
			// listen until the receive timeout ends the search
			DatagramPacket recv_packet = new DatagramPacket(recv_data, recv_data.length);
			// The loop has no normal exit; the timeout exception ends it, and the finally block
			// closes the socket.
			while(true) {
				ipnc_socket.receive(recv_packet);
				update_IPNC_list(recv_data);
			}
		} catch (SocketException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		} catch (SocketTimeoutException e) {
			Log.d(TAG, "IPNC Search Timeout!");
		} catch (IOException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		} finally {
	    	if(ipnc_socket!=null) {
	    		ipnc_socket.close();
	    	}
	    }
	}
	
	private void update_IPNC_list(byte[] msg)
	{
		if(msg!=null) {
			// Reads a 25-byte vendor field and keeps only letters, so padding and separators are
			// dropped before the keyword test.
			String recv_data_vendor = new String(msg, 0x132, 0x19);
			recv_data_vendor = recv_data_vendor.replaceAll("[^A-Za-z]", "");
			if(recv_data_vendor.contains("Beldeza")||recv_data_vendor.contains("BeldeZa")) {
				//if server return Server OK cmd and correct cmd id
				if(msg[0x14] == 0x35 && msg[0x15] == 0x30) {
					//parse ip address
					String recv_data_ip = String.format(Locale.getDefault(), "%d.%d.%d.%d", (msg[0x50]&0xff), (msg[0x4f]&0xff), (msg[0x4e]&0xff), (msg[0x4d]&0xff));
					//remove duplicate server ip
					for(HashMap<String, String> dev_info : mSearchList) {
						// An address already in the list ends processing of this reply, so
						// repeated replies from one device add a single entry.
						String ddns = dev_info.get("address");
						if(ddns.equals(recv_data_ip)) {
							return;	//ip exist, exit directly
						}
					}
					//parse model name
					String recv_data_model = new String(msg, 0x1c, 16);
					if(recv_data_model.contains("CoreNVR 9")) {
						recv_data_model = "CoreNVR 9";
					} else if(recv_data_model.contains("CoreNVR16")) {
						recv_data_model = "CoreNVR16";
					} else {
						// The text after the first space is kept, so "XX WN150CAM" becomes
						// "WN150CAM"; with no space, the whole field is used.
						int ftr_idx = recv_data_model.indexOf(" ");
						if(ftr_idx!=-1) {
							recv_data_model = recv_data_model.substring(ftr_idx + 1);
						}
						
						recv_data_model = recv_data_model.replaceAll("[^-A-Za-z0-9]", "");
						// Models containing these markers are dropped entirely rather than listed.
						if(recv_data_model.contains("AP") || recv_data_model.contains("N.") || recv_data_model.contains("NP")) {
							return;
						}
					}
					//parse port#
					int port_int = (msg[0x52]&0xff) * 256 + (msg[0x51]&0xff);
					String recv_data_port = String.format(Locale.getDefault(), "%d", port_int);
					//parse device id
					String recv_data_device_id = new String(msg, 0x173, 10);
					// Only hex digits survive, so the ID length can be under 10 if the field is
					// padded.
					recv_data_device_id = recv_data_device_id.replaceAll("[^A-Fa-f0-9]", "");
					//update_ipnc_list
					HashMap<String, String> add_new_ipnc = new HashMap<String, String>();
					add_new_ipnc.put("dev_id", recv_data_device_id);
					add_new_ipnc.put("model", recv_data_model);
					add_new_ipnc.put("address", recv_data_ip);
					add_new_ipnc.put("http_port", recv_data_port);
					mSearchList.add(add_new_ipnc);
				}
			}
		}
	}
	
	private void searchUPnP()
	{
		DatagramSocket send_sock = null;
		
		// The request uses ST ssdp:all, so every SSDP device may answer, not only this vendor's;
		// filtering happens later on the manufacturer tag.
		byte send_data[] = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nST: ssdp:all\r\nMan: \"ssdp:discover\"\r\nMX: 3\r\n\r\n").getBytes();
		byte recv_data[] = new byte[4096];
		
		// data receiver
		mUpnpLoc = new HashSet<String>();
		
		try {
			send_sock = new DatagramSocket();
			send_sock.setBroadcast(true);
			send_sock.setSoTimeout(SEARCH_TIMEOUT);
			DatagramPacket send_packet = new DatagramPacket(send_data, send_data.length, InetAddress.getByName("239.255.255.250"), 1900);
			send_sock.send(send_packet);
			// listen until the receive timeout ends the search
			DatagramPacket recv_packet = new DatagramPacket(recv_data, recv_data.length);
			while(true) {
				send_sock.receive(recv_packet);
				update_location_table(recv_data);
			}
		} catch(SocketException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		} catch (SocketTimeoutException e) {
			Log.d(TAG, "UPnp Search Timeout!");
		} catch (IOException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		} finally {
	    	// process_location_xml runs in finally, so URLs gathered before any socket error are
	    	// still processed.
	    	if(send_sock!=null) {
	    		send_sock.close();
	    	}
	    	// fetch the description xml of each collected location
	    	process_location_xml();
	    }
	}
	
	private void update_location_table(byte[] msg)
	{
		if(msg!=null) {
			String recv_data_loc = new String(msg, 0, msg.length);
			
			// extract the url from the location header
			int ftr_idx1 = recv_data_loc.indexOf("LOCATION:");
			if(ftr_idx1!=-1) {
				int ftr_idx2 = recv_data_loc.indexOf(".xml", ftr_idx1 + 10);
				if(ftr_idx2!=-1) {
					mUpnpLoc.add(recv_data_loc.substring(ftr_idx1 + 10, ftr_idx2 + 4));
				}
			}
		}
	}
	
	private void process_location_xml()
	{
		int stridx = 0;
		
		// process location header for getting device xml
		for(String str_all : mUpnpLoc) {
			stridx = str_all.indexOf("http://");
			if(stridx!=-1) {
				String str_tmp = str_all.substring(stridx + 7);		// get ip and address tail
				
				stridx = str_tmp.indexOf("/");
				if(stridx!=-1) {
					String host_ip = str_tmp.substring(0, stridx);		// get ip
					String addr_tail = str_tmp.substring(stridx + 1);	// get address tail
					
					stridx = host_ip.indexOf(":");
					if(stridx>0) {
						String ip_address = host_ip.substring(0, stridx);		// get ip
						if(!ip_address.equals("127.0.0.1")&&!ip_address.equals("0.0.0.0")) {
							// search ip address in current search list
							boolean bInList = false;
							int idxInList = 0;
							for(idxInList=0; idxInList<mSearchList.size(); idxInList++) {
								if(ip_address.equals(mSearchList.get(idxInList).get("address"))) {
									bInList = true;
									break;
								}
							}
							// get device description xml under each location
							String str_tmp2 = getXmlData(host_ip, addr_tail);
							if(bInList) {
								//get model name
								stridx = str_tmp2.indexOf("<modelNumber>");
								int mdl_end = (stridx!=-1) ? str_tmp2.indexOf("</modelNumber>", stridx + 13) : -1;
								if(mdl_end!=-1) {
									String model_name = str_tmp2.substring(stridx + 13, mdl_end);
									// Names containing Campro or CamPro leave the IPNC model
									// unchanged; otherwise the vendor prefix before the first
									// space is cut unless the name contains NVR.
									if(!model_name.contains("Campro") && !model_name.contains("CamPro")) {
										stridx = model_name.indexOf(" ");
										if(!model_name.contains("NVR")&&stridx!=-1) {
											model_name = model_name.substring(stridx + 1);
										}
										mSearchList.get(idxInList).put("model", model_name);
									}
								}
							} else {
								// check vendor name
								stridx = str_tmp2.indexOf("<manufacturer>");
								int manu_end = (stridx!=-1) ? str_tmp2.indexOf("</manufacturer>", stridx + 14) : -1;
								if(manu_end!=-1) {
									String manu_name = str_tmp2.substring(stridx + 14, manu_end);
									// if vendor contains beldeza keyword
									if( manu_name.contains("BeldeZa")||manu_name.contains("Beldeza") ) {
										//get model name
										stridx = str_tmp2.indexOf("<modelNumber>");
										int model_end = (stridx!=-1) ? str_tmp2.indexOf("</modelNumber>", stridx + 13) : -1;
										if(model_end!=-1) {
											String model_name = str_tmp2.substring(stridx + 13, model_end);
											if(!model_name.contains("Campro") && !model_name.contains("CamPro")) {
												stridx = model_name.indexOf(" ");
												if(!model_name.contains("NVR")&&stridx!=-1) {
													model_name = model_name.substring(stridx + 1);
												}
												//get http port
												stridx = str_tmp2.indexOf("<presentationURL>");
												int url_end = (stridx!=-1) ? str_tmp2.indexOf("</presentationURL>", stridx + 17) : -1;
												if(url_end!=-1) {
													String host_address = str_tmp2.substring(stridx + 17, url_end);
													stridx = host_address.indexOf("http://");
													if(stridx!=-1) {
														host_address = host_address.substring(stridx + 7);
													}
													stridx = host_address.indexOf("/");
													if(stridx!=-1) {
														host_address = host_address.substring(0, stridx);
													}
													String recv_data_ip = host_address;
													// Used when the presentation URL names no port.
													String recv_data_port = "80";
													stridx = host_address.indexOf(":");
													if(stridx!=-1) {
														//parse port#
														recv_data_port = host_address.substring(stridx + 1);
														recv_data_ip = host_address.substring(0, stridx);
													}
													HashMap<String, String> add_new_upnp = new HashMap<String, String>();
													// SSDP replies carry no device ID, so UPnP entries
													// get an empty one.
													add_new_upnp.put("dev_id", "");
													add_new_upnp.put("model", model_name);
													add_new_upnp.put("address", recv_data_ip);
													add_new_upnp.put("http_port", recv_data_port);
													mSearchList.add(add_new_upnp);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	private String getXmlData(String url_head, String url_tail)
	{
		// Only the host and port are set; the two empty arguments are passed through unchanged.
		xml_data.set_http_param(url_head, "", "");
		return xml_data.get_http_data(url_tail);
	}
	
	//correct current model
	private void correctModelName()
	{
		for(HashMap<String, String> DevInfo : mSearchList) {
			String currDevMdl = DevInfo.get("model");
			// The exact matches and the contains tests run before the table lookup, so these names
			// never reach CORRECT_MODEL_TABLE.
			if(currDevMdl.equals("WN150CAM")) {
				DevInfo.put("model", "WN-150CAM");
			}
			else if(currDevMdl.equals("MD-3025-")) {
				DevInfo.put("model", "MD-3025-IVS");
			}
			else if(currDevMdl.equals("BU-3026-")) {
				DevInfo.put("model", "BU-3026-IVS");
			}
			else if(currDevMdl.contains("IP-200PHD")) {
				DevInfo.put("model", "IP-200PHD");
			}
			else if(currDevMdl.contains("POE-200CAM")) {
				DevInfo.put("model", "POE-200CAM");
			}
			else if(currDevMdl.length() > 0) {
				// The first table entry containing the current name wins, so table order decides
				// ties. A blank name keeps its model.
				for(String devModel : CORRECT_MODEL_TABLE)
				{
					if(devModel.contains(currDevMdl)) {
						DevInfo.put("model", devModel);
						break;
					}
				}
			}
		}
	}
	
	//order model by name
	private void orderDevByModel()
	{
		Collections.sort(mSearchList, new Comparator<HashMap<String, String>>(){
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                // String.compareTo orders by character code, so upper case sorts before lower
                // case. Collections.sort is stable, so equal models keep their discovery order.
                return lhs.get("model").compareTo(rhs.get("model"));
            }
        });
	}
}
