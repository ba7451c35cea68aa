/*
 * Plain holder pairing a device row id string with its name.
 */
package com.beldeza.campro_mobile;

public class DeviceInfo {
	public DeviceInfo(){
		RowID = "0";
		Name = "";
	}

	public String RowID;
	public String Name;
}
