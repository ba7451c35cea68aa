/*
 * Stores camera devices and display groups in a local SQLite database, and offers lookups,
 * inserts, updates, deletes and reordering as maps of strings. The device name column holds a
 * device name and a channel name joined by the separator. Read methods split that name or put a
 * dash in place of the separator, and write methods join the two parts again. Every group has four
 * slots that hold device row ids, with 0 meaning empty: inserting a device fills the first free
 * slot or makes a new group, and deleting a device clears its slots. Rows sharing one NVR address
 * and port are kept under a common device name, and open() must run first, since each method
 * returns a failure value while no database is open.
 */
package com.beldeza.campro_mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Each instance holds its own helper and database handle, set by open() and cleared by close();
 * while the handle is unset, methods return null, -1, false or an empty name.
 */
public class DB implements ConstantDef
{
	private static final String DATABASE_NAME = "campro_mobile_db.db";	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored old number on the next
	 * open; onUpgrade handles old numbers 1 and 2.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String DEVICE_TABLE = "device_tb";
	private static final String GROUP_TABLE = "group_tb";
	
	/**
	 * Column order must match the IDX_DEV_ constants, because full-row queries read columns by
	 * position; nvr_ch is last, which is also where ALTER TABLE ADD COLUMN puts it on upgraded
	 * databases, so the positions hold for both kinds of database.
	 */
	private static final String CREATE_DEV_TABLE =
		"CREATE TABLE " + DEVICE_TABLE + "(_id INTEGER PRIMARY KEY, dev_name TEXT NOT NULL, dev_id TEXT, model TEXT, address TEXT, http_port TEXT, " +
			"user_name TEXT, password TEXT, dev_order INTEGER, nvr_ch TEXT);";

	/**
	 * Column order matches IDX_GUP_; ch1 to ch4 hold device row ids, with 0 for an empty slot, and
	 * gup_order has no index constant and is only used by name.
	 */
	private static final String CREATE_GUP_TABLE =
		"CREATE TABLE " + GROUP_TABLE + "(_id INTEGER PRIMARY KEY, gup_name TEXT NOT NULL, " +
			"ch1 INTEGER, ch2 INTEGER, ch3 INTEGER, ch4 INTEGER, gup_order INTEGER);";

	public final static String KEY_DEV_ROWID = "_id";
	public final static String KEY_DEV_NAME = "dev_name";
	/**
	 * A map key only, not a column: getAllDevName puts the raw stored name under it.
	 */
	public final static String KEY_DEV_ORIG_NAME = "dev_orig_name";
	/**
	 * A map key only: the channel part of a name, split out by getDevInfoSepName and joined back
	 * in by insertDev and updateDev.
	 */
	public final static String KEY_DEV_CH_NAME = "ch_name";
	public final static String KEY_DEV_ID = "dev_id";
	public final static String KEY_DEV_MODEL = "model";
	public final static String KEY_DEV_ADDRESS = "address";
	public final static String KEY_DEV_HTTP_PORT = "http_port";
	public final static String KEY_DEV_USER_NAME = "user_name";
	public final static String KEY_DEV_PASSWORD = "password";
	public final static String KEY_DEV_ORDER = "dev_order";
	public final static String KEY_DEV_NVR_CH = "nvr_ch";

	/**
	 * Positions in device cursors queried with a null projection, which return every column in
	 * table order.
	 */
	public final static int IDX_DEV_ROWID = 0;
	public final static int IDX_DEV_NAME = 1;
	public final static int IDX_DEV_ID = 2;
	public final static int IDX_DEV_MODEL = 3;
	public final static int IDX_DEV_ADDRESS = 4;
	public final static int IDX_DEV_HTTP_PORT = 5;
	public final static int IDX_DEV_USER_NAME = 6;
	public final static int IDX_DEV_PASSWORD = 7;
	public final static int IDX_DEV_ORDER = 8;
	public final static int IDX_DEV_NVR_CH = 9;

	public final static String KEY_GUP_ROWID = "_id";
	public final static String KEY_GUP_NAME = "gup_name";
	public final static String KEY_GUP_CH1 = "ch1";
	public final static String KEY_GUP_CH2 = "ch2";
	public final static String KEY_GUP_CH3 = "ch3";
	public final static String KEY_GUP_CH4 = "ch4";
	public final static String KEY_GUP_ORDER = "gup_order";

	/**
	 * Positions in full-row group cursors; autoAddDevToGup loops from IDX_GUP_CH1 to IDX_GUP_CH4,
	 * so these four must stay consecutive.
	 */
	public final static int IDX_GUP_ROWID = 0;
	public final static int IDX_GUP_NAME = 1;
	public final static int IDX_GUP_CH1 = 2;
	public final static int IDX_GUP_CH2 = 3;
	public final static int IDX_GUP_CH3 = 4;
	public final static int IDX_GUP_CH4 = 5;

	// Stored device names have the form "<device name>^#^<channel name>"
	public final static String devDevideStr = "^#^"; 
	/**
	 * Shown in place of the separator when a name has a non-empty channel part.
	 */
	static final String devReplaceStr = "-";
	
	private final Context mCtx;
	private DatabaseHelper mDbHelper = null;
	private SQLiteDatabase mDb = null;

	/**
	 * Both callbacks run inside getWritableDatabase during open().
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// A fresh database gets both tables and one group named "Group-1" with order 1 and all
			// four slots empty, so the group list never starts empty.
			db.execSQL(CREATE_DEV_TABLE);
			db.execSQL(CREATE_GUP_TABLE);

			ContentValues InitialValues = new ContentValues();

			InitialValues.put(KEY_GUP_NAME, "Group-1");
			InitialValues.put(KEY_GUP_CH1, 0);
			InitialValues.put(KEY_GUP_CH2, 0);
			InitialValues.put(KEY_GUP_CH3, 0);
			InitialValues.put(KEY_GUP_CH4, 0);
			InitialValues.put(KEY_GUP_ORDER, 1);
			db.insert(GROUP_TABLE, null, InitialValues);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// An upgrade from 1 adds the column, then renames as an upgrade from 2 does.
			if (oldVersion == 1) {
				db.execSQL("ALTER TABLE " + DEVICE_TABLE + " ADD COLUMN " + KEY_DEV_NVR_CH + " TEXT;");
			}
			if (oldVersion <= 2) {
				// Version 2 names had no channel part, so every non-NVR name gets the separator
				// appended; "Front" becomes "Front^#^", which the read methods display as "Front".
				db.execSQL("UPDATE " + DEVICE_TABLE + " SET " + KEY_DEV_NAME + "=" + KEY_DEV_NAME+"||\""+devDevideStr+"\"" + " WHERE " + KEY_DEV_MODEL + "!=\"CoreNVR\";");

				// NVR rows are renamed per address and port: the first row seen for each new pair
				// runs one UPDATE that prefixes every row with that address and port with "NVR-n"
				// and the separator, n counting from 1. arrIpPort remembers pairs already done, so
				// later rows of the same NVR are skipped; two rows at one address named "Ch1" and
				// "Ch2" both become "NVR-1^#^Ch1" and "NVR-1^#^Ch2".
				List<String> arrIpPort = new ArrayList<String>();
				int NvrNum = 1;
				Cursor csr = db.query(DEVICE_TABLE, null, KEY_DEV_MODEL + "=\"CoreNVR\"", null, null, null, null);
				if (csr.moveToFirst())
				{
					do {
						boolean bProcessed = false;
						String ip = csr.getString(IDX_DEV_ADDRESS);
						String port = csr.getString(IDX_DEV_HTTP_PORT);
						String ipPort = ip + port;

						for (int i = 0; i < arrIpPort.size(); i ++) {
							if (ipPort.equals(arrIpPort.get(i))) {
								bProcessed = true;
								break;
							}
						}
						if (!bProcessed) {
							db.execSQL("UPDATE "+DEVICE_TABLE+" SET "+KEY_DEV_NAME+"=?||"+KEY_DEV_NAME+
									" WHERE "+KEY_DEV_ADDRESS+"=? AND "+KEY_DEV_HTTP_PORT+"=?;",
									new Object[] { String.format("NVR-%d", NvrNum)+devDevideStr, ip, port });
							arrIpPort.add(ipPort);
							NvrNum++;
						}
					} while (csr.moveToNext());
				}
				csr.close();
			}
		}
	}

	public DB(Context ctx)
	{
		this.mCtx = ctx;
	}

	/**
	 * Running onCreate or onUpgrade happens here when the stored version differs, and opening can
	 * throw if the database cannot be opened; returning this allows new DB(ctx).open() in one
	 * expression.
	 */
	public DB open() throws SQLException
	{
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();

		return this;
	}

	public void close()
	{
		// Nulling the helper makes a second call do nothing; later lookups see no open database.
		if (mDbHelper != null)
		{
			mDbHelper.close();
			mDbHelper = null;
			mDb = null;
		}
	}

	/**
	 * Returns one map per device ordered by dev_order, holding the row id, the raw name under
	 * KEY_DEV_ORIG_NAME and a display name under KEY_DEV_NAME; null when no database is open, an
	 * empty list when the table is empty.
	 */
	public ArrayList<HashMap<String, String>> getAllDevName()
	{

		ArrayList<HashMap<String, String>> Rst = null;

		if (mDb != null)
		{
			Rst = new ArrayList<HashMap<String, String>>();

			Cursor csr = mDb.query(DEVICE_TABLE, new String[] { KEY_DEV_ROWID, KEY_DEV_NAME, KEY_DEV_ORDER }, null, null, null, null, KEY_DEV_ORDER);
			if (csr.moveToFirst()) 
			{
				do {
					HashMap<String, String> item = new HashMap<String, String>();
					item.put(KEY_DEV_ROWID, String.valueOf(csr.getInt(0)));
					item.put(KEY_DEV_ORIG_NAME, csr.getString(1));
					String devName = null;
					String origName = csr.getString(1);
					// Display rule: "Cam^#^" becomes "Cam" because its channel part is empty,
					// "Cam^#^Ch1" becomes "Cam-Ch1" because every separator is replaced, and a
					// name without the separator is kept as it is.
					int devideIdx = origName.indexOf(devDevideStr);
					if (devideIdx != -1) {
						if (origName.substring(devideIdx+devDevideStr.length(), origName.length()).equals("")) {
							devName = origName.substring(0, devideIdx);
						} else {
							devName = csr.getString(1).replace(devDevideStr, devReplaceStr);
						}
					} else {
						devName = origName;
					}
					item.put(KEY_DEV_NAME, devName);
					Rst.add(item);
				} while (csr.moveToNext());
			}
			csr.close();
		}

		return Rst;
	}

	/**
	 * Returns the row id and name of each group ordered by gup_order; null when closed, empty list
	 * when there are no groups.
	 */
	public ArrayList<HashMap<String, String>> getAllGupName()
	{

		ArrayList<HashMap<String, String>> Rst = null;

		if (mDb != null)
		{
			Rst = new ArrayList<HashMap<String, String>>();

			Cursor csr = mDb.query(GROUP_TABLE, new String[] { KEY_GUP_ROWID, KEY_GUP_NAME, KEY_GUP_ORDER }, null, null, null, null, KEY_GUP_ORDER);
			if (csr.moveToFirst()) 
			{
				do {
					HashMap<String, String> item = new HashMap<String, String>();
					item.put(KEY_GUP_ROWID, String.valueOf(csr.getInt(0)));
					item.put(KEY_GUP_NAME, csr.getString(1));
					Rst.add(item);
				} while (csr.moveToNext());
			}
			csr.close();
		}

		return Rst;
	}

	/**
	 * Returns the whole device row as strings with the name in stored, unsplit form, leaving out
	 * dev_order; null when there is no such row or no database. rowID must parse as an int, or
	 * parseInt throws.
	 */
	public HashMap<String, String> getDevInfoOrig(String rowID)
	{
		HashMap<String, String> Rst = null;

		if (mDb != null)
		{
			int devID = Integer.parseInt(rowID);

			Cursor csr = mDb.query(DEVICE_TABLE, null, KEY_DEV_ROWID + "=" + devID, null, null, null, null);
			if (csr.moveToFirst()) 
			{
				Rst = new HashMap<String, String>();

				Rst.put(KEY_DEV_ROWID, String.valueOf(csr.getInt(IDX_DEV_ROWID)));
				Rst.put(KEY_DEV_NAME, csr.getString(IDX_DEV_NAME));
				Rst.put(KEY_DEV_ID, csr.getString(IDX_DEV_ID));
				Rst.put(KEY_DEV_MODEL, csr.getString(IDX_DEV_MODEL));
				Rst.put(KEY_DEV_ADDRESS, csr.getString(IDX_DEV_ADDRESS));
				Rst.put(KEY_DEV_HTTP_PORT, csr.getString(IDX_DEV_HTTP_PORT));
				Rst.put(KEY_DEV_USER_NAME, csr.getString(IDX_DEV_USER_NAME));
				Rst.put(KEY_DEV_PASSWORD, csr.getString(IDX_DEV_PASSWORD));
				Rst.put(KEY_DEV_NVR_CH, csr.getString(IDX_DEV_NVR_CH));
			}
			csr.close();
		}

		return Rst;
	}

	/**
	 * Splits at the first separator: "NVR-1^#^Ch2" gives "NVR-1" and "Ch2", "Cam^#^" gives "Cam"
	 * and "", and a name without the separator is kept with an empty channel. These are the two
	 * parts updateDev expects back.
	 */
	public HashMap<String, String> getDevInfoSepName(String rowID) {
		HashMap<String, String> Rst = getDevInfoOrig(rowID);
		if (Rst == null) {
			Rst = null;
		} else {
			String fullName = Rst.get(KEY_DEV_NAME);
			int DeviderIdx = fullName.indexOf(devDevideStr);
			if (DeviderIdx != -1) {
				Rst.put(KEY_DEV_NAME, fullName.substring(0,DeviderIdx));
				Rst.put(KEY_DEV_CH_NAME, fullName.substring(DeviderIdx+devDevideStr.length(),fullName.length()));
			} else {
				Rst.put(KEY_DEV_CH_NAME, "");
			}
		}

		return Rst;
	}

	/**
	 * Applies the same display rule as getAllDevName to a single row, overwriting KEY_DEV_NAME and
	 * adding no channel key.
	 */
	public HashMap<String, String> getDevInfoReplaceName(String rowID) {
		HashMap<String, String> Rst = getDevInfoOrig(rowID);
		if (Rst == null) {
			Rst = null;
		} else {
			String fullName = Rst.get(KEY_DEV_NAME);
			int DeviderIdx = fullName.indexOf(devDevideStr);
			String devName = null;
			if (DeviderIdx != -1) {
				if (fullName.substring(DeviderIdx+devDevideStr.length(),fullName.length()).equals("")) {
					devName = fullName.substring(0, DeviderIdx);
				} else {
					devName = fullName.replace(devDevideStr,devReplaceStr);
				}
			} else {
				devName = fullName;
			}
			Rst.put(KEY_DEV_NAME, devName);
		}
		return Rst;
	}
	
	/**
	 * Slot values come back as decimal strings; gup_order is not copied and updateGup does not
	 * write it, so a getGupInfo then updateGup round trip keeps the group's position.
	 */
	public HashMap<String, String> getGupInfo(String rowID)
	{
		HashMap<String, String> Rst = null;

		if (mDb != null)
		{
			int gupID = Integer.parseInt(rowID);

			Cursor csr = mDb.query(GROUP_TABLE, null, KEY_GUP_ROWID + "=" + gupID, null, null, null, null);
			if (csr.moveToFirst()) 
			{
				Rst = new HashMap<String, String>();

				Rst.put(KEY_GUP_ROWID, String.valueOf(csr.getInt(IDX_GUP_ROWID)));
				Rst.put(KEY_GUP_NAME, csr.getString(IDX_GUP_NAME));
				Rst.put(KEY_GUP_CH1, String.valueOf(csr.getInt(IDX_GUP_CH1)));
				Rst.put(KEY_GUP_CH2, String.valueOf(csr.getInt(IDX_GUP_CH2)));
				Rst.put(KEY_GUP_CH3, String.valueOf(csr.getInt(IDX_GUP_CH3)));
				Rst.put(KEY_GUP_CH4, String.valueOf(csr.getInt(IDX_GUP_CH4)));
			}
			csr.close();
		}

		return Rst;
	}

	/**
	 * A new device goes last, with dev_order set to the row count plus 1, so 3 existing rows give
	 * order 4. Returns the new row id or -1. After a successful insert the device is put into a
	 * group slot, and for the NVR model the other rows at the same address and port take the new
	 * device name. KEY_DEV_MODEL must be present, because equals is called on it.
	 */
	public int insertDev(HashMap<String, String> devData)
	{
		int Rst = -1;
		if (mDb != null) {
			Cursor csr = mDb.rawQuery("SELECT COUNT(" + KEY_DEV_ROWID + ")" + " FROM " + DEVICE_TABLE, null);
			if (csr.moveToFirst()) {
				int devOrder = csr.getInt(0);
				csr.close();
				ContentValues devInfo = new ContentValues();
				// Both name parts are expected; a missing key is concatenated as the text "null".
				devInfo.put(KEY_DEV_NAME, devData.get(KEY_DEV_NAME)+devDevideStr+devData.get(KEY_DEV_CH_NAME));
				devInfo.put(KEY_DEV_ID, devData.get(KEY_DEV_ID));
				devInfo.put(KEY_DEV_MODEL, devData.get(KEY_DEV_MODEL));
				devInfo.put(KEY_DEV_ADDRESS, devData.get(KEY_DEV_ADDRESS));
				devInfo.put(KEY_DEV_HTTP_PORT, devData.get(KEY_DEV_HTTP_PORT));
				devInfo.put(KEY_DEV_USER_NAME, devData.get(KEY_DEV_USER_NAME));
				devInfo.put(KEY_DEV_PASSWORD, devData.get(KEY_DEV_PASSWORD));
				devInfo.put(KEY_DEV_ORDER, devOrder+1);
				devInfo.put(KEY_DEV_NVR_CH, devData.get(KEY_DEV_NVR_CH));

				Rst = (int)mDb.insert(DEVICE_TABLE, null, devInfo);
				if (Rst != -1) {
					autoAddDevToGup(Rst);
					if (devData.get(KEY_DEV_MODEL).equals("CoreNVR")) {
						changeNvrName(Rst,devData.get(KEY_DEV_NAME),
								devData.get(KEY_DEV_ADDRESS),devData.get(KEY_DEV_HTTP_PORT));
					}
				}
			} else {
				csr.close();
			}
		}

		return Rst;
	}

	/**
	 * Gives every other NVR row at ip and port the new device name while keeping each row's own
	 * channel part, and a row without the separator uses its whole name as the channel; renaming
	 * to "Lobby" turns "NVR-1^#^Ch2" into "Lobby^#^Ch2". The row devId is skipped because the
	 * caller has just written it, and the result is true whenever a database is open.
	 */
	private boolean changeNvrName(int devId, String newNvrName, String ip, String port) {
		boolean Rst = false;
		if (mDb != null) {
			Cursor csr = mDb.query(DEVICE_TABLE, new String[] { KEY_DEV_ROWID, KEY_DEV_NAME }, KEY_DEV_ADDRESS+"=? AND "+
					KEY_DEV_HTTP_PORT +"=? AND " + KEY_DEV_MODEL + "=?",
					new String[] { ip, port, "CoreNVR" }, null, null, null);
			if (csr.moveToFirst()) {
				do {
					if (devId != csr.getInt(0)) {
						String chName = csr.getString(1);
						int devideIdx = chName.indexOf(devDevideStr);
						if (devideIdx != -1) {
							chName = chName.substring(devideIdx+devDevideStr.length(),chName.length());
						}
						ContentValues devInfo = new ContentValues();
						devInfo.put(KEY_DEV_NAME, newNvrName+devDevideStr+chName);
						mDb.update(DEVICE_TABLE, devInfo, KEY_DEV_ROWID + "=" + csr.getInt(0), null);
					}
				} while (csr.moveToNext());
			}
			csr.close();
			Rst = true;
		}
		return Rst;
	}
	
	/**
	 * Scans groups in gup_order for the first slot holding 0; with Group-1 at [5,7,0,0] the device
	 * goes into ch3. When no slot is free, a new group with a generated name is made with the
	 * device in ch1. Returns whether the write succeeded.
	 */
	private boolean autoAddDevToGup(int rowID) {
		boolean Rst = false;
		if (mDb != null) {
			int DataColIdx = 0;
			int DataRowIdx = 0;
			Cursor csr = mDb.query(GROUP_TABLE, null, null, null, null, null, KEY_GUP_ORDER);
			if (csr.moveToFirst()) {
				do {
					// The break leaves only this for loop; the while condition then stops the scan
					// once a slot is found.
					for (int i = IDX_GUP_CH1; i <= IDX_GUP_CH4; i ++) {
						if (csr.getInt(i) == 0) {
							DataRowIdx = csr.getInt(IDX_GUP_ROWID);
							DataColIdx = i;
							break;
						}
					}
				} while (csr.moveToNext() && DataRowIdx == 0);
			}
			csr.close();

			// 0 is kept as the value for no free slot found.
			if (DataRowIdx == 0) {
				String newGupName = getAutoGenerateGupName();
				if (!newGupName.equals("")) {
					HashMap<String, String> gupData = new HashMap<String, String>();
					gupData.put(KEY_GUP_NAME, newGupName);
					gupData.put(KEY_GUP_CH1, String.valueOf(rowID));
					gupData.put(KEY_GUP_CH2, "0");
					gupData.put(KEY_GUP_CH3, "0");
					gupData.put(KEY_GUP_CH4, "0");
					DataRowIdx = insertGup(gupData);
					if (DataRowIdx != -1) {
						Rst = true;
					}
				}
			} else {
				HashMap<String, String> gupData = getGupInfo(String.valueOf(DataRowIdx));
				if (gupData != null) {
					String columeName;
					// Turns the cursor position back into the column name used as the map key for
					// updateGup.
					switch (DataColIdx) {
						case IDX_GUP_CH1 :	columeName = KEY_GUP_CH1;	break;
						case IDX_GUP_CH2 :	columeName = KEY_GUP_CH2;	break;
						case IDX_GUP_CH3 :	columeName = KEY_GUP_CH3;	break;
						case IDX_GUP_CH4 :	columeName = KEY_GUP_CH4;	break;
						default :			columeName = KEY_GUP_CH1;
					}
					gupData.put(columeName, String.valueOf(rowID));
					Rst = updateGup(gupData);
				}				
			}
		}
		return Rst;
	}
	/**
	 * Tries "IPCam-1", "IPCam-2" and so on, returning the first name no device uses, or one used
	 * only by row row_id itself, so editing a device keeps its own generated name. The loop has no
	 * upper bound and stops at the first free number; the result is "" when the database is
	 * closed.
	 */
	public String getAutoGenerateCamName(String row_id) {
		String Rst = "";
		if (mDb != null) {
			for (int i = 1; ; i ++) {
				Rst = String.format("IPCam-%s", i);
				int rowID = getIdByDevName(Rst);
				if (rowID == -1) {
					Rst = "";
					break;
				} else if (rowID == 0) {
					break;
				} else {
					if (row_id.equals(String.valueOf(rowID))) {
						break;
					}
				}
			}
		}

		return Rst;
	}
	
	/**
	 * For an NVR address and port already stored, the device part of that row's name is reused so
	 * new channels join the same NVR; "NVR-2^#^Ch1" at the same address gives "NVR-2". Otherwise
	 * the first free "NVR-n" is returned.
	 */
	public String getAutoGenerateNvrName(String address, String port_num) {
		String Rst = "";
		if (mDb != null) {
			Cursor csr = mDb.query(DEVICE_TABLE, null, KEY_DEV_ADDRESS+"=? AND "+
					KEY_DEV_HTTP_PORT+"=? AND " + KEY_DEV_MODEL + "=?",
					new String[] { address, port_num, "CoreNVR" }, null, null, null);
			if (csr.moveToFirst()) {
				Rst = csr.getString(IDX_DEV_NAME);
				int devideIdx = Rst.indexOf(devDevideStr);
				if (devideIdx != -1) {
					Rst = Rst.substring(0, devideIdx);
				}
			} else {
				for (int i = 1; ; i ++) {
					Rst = String.format("NVR-%s", i);
					int rowID = getIdByDevName(Rst);
					if (rowID == -1) {
						Rst = "";
						break;
					} else if (rowID == 0) {
						break;
					}
				}
			}
			csr.close();
		}

		return Rst;
	}
	
	/**
	 * Returns the first "Group-n" that no group uses as its exact name, or "" when the database is
	 * closed.
	 */
	public String getAutoGenerateGupName() {
		String Rst = "";
		if (mDb != null) {
			for (int i = 1; ; i ++) {
				Rst = String.format("Group-%s", i);
				int rowID = getGupIdByName(Rst);
				if (rowID == -1) {
					Rst = "";
					break;
				} else if (rowID == 0) {
					break;
				}
			}
		}

		return Rst;
	}

	/**
	 * The new group goes last, with order set to the row count plus 1; all four slot values must
	 * parse as ints. Returns the new row id or -1.
	 */
	public int insertGup(HashMap<String, String> gupData)
	{
		int Rst = -1;
		if (mDb != null) {
			Cursor csr = mDb.rawQuery("SELECT COUNT(" + KEY_GUP_ROWID + ")" + " FROM " + GROUP_TABLE, null);
			if (csr.moveToFirst()) {
				int devOrder = csr.getInt(0);
				csr.close();
				ContentValues gupInfo = new ContentValues();
				gupInfo.put(KEY_GUP_NAME, gupData.get(KEY_GUP_NAME));
				gupInfo.put(KEY_GUP_CH1, Integer.parseInt(gupData.get(KEY_GUP_CH1)));
				gupInfo.put(KEY_GUP_CH2, Integer.parseInt(gupData.get(KEY_GUP_CH2)));
				gupInfo.put(KEY_GUP_CH3, Integer.parseInt(gupData.get(KEY_GUP_CH3)));
				gupInfo.put(KEY_GUP_CH4, Integer.parseInt(gupData.get(KEY_GUP_CH4)));
				gupInfo.put(KEY_GUP_ORDER, devOrder+1);

				Rst = (int)mDb.insert(GROUP_TABLE, null, gupInfo);
			} else {
				csr.close();
			}
		}

		return Rst;
	}

	/**
	 * Rewrites every column but dev_order for the row id, joining name and channel, and returns
	 * true when a row changed. For the NVR model it then gives the new device name to the other
	 * rows at the new address and port.
	 */
	public boolean updateDev(HashMap<String, String> devData)
	{
		boolean Rst = false;

		if (mDb != null)
		{
			ContentValues devInfo = new ContentValues();

			devInfo.put(KEY_DEV_NAME, devData.get(KEY_DEV_NAME)+devDevideStr+devData.get(KEY_DEV_CH_NAME));
			devInfo.put(KEY_DEV_ID, devData.get(KEY_DEV_ID));
			devInfo.put(KEY_DEV_MODEL, devData.get(KEY_DEV_MODEL));
			devInfo.put(KEY_DEV_ADDRESS, devData.get(KEY_DEV_ADDRESS));
			devInfo.put(KEY_DEV_HTTP_PORT, devData.get(KEY_DEV_HTTP_PORT));
			devInfo.put(KEY_DEV_USER_NAME, devData.get(KEY_DEV_USER_NAME));
			devInfo.put(KEY_DEV_PASSWORD, devData.get(KEY_DEV_PASSWORD));
			devInfo.put(KEY_DEV_NVR_CH, devData.get(KEY_DEV_NVR_CH));
			int devId = Integer.parseInt(devData.get(KEY_DEV_ROWID));
			Rst = mDb.update(DEVICE_TABLE, devInfo, KEY_DEV_ROWID + "=" + devId, null) > 0;
			if (Rst && devData.get(KEY_DEV_MODEL).equals("CoreNVR")) {
				changeNvrName(devId, devData.get(KEY_DEV_NAME),
						devData.get(KEY_DEV_ADDRESS),devData.get(KEY_DEV_HTTP_PORT));
			}
		}

		return Rst;
	}

	/**
	 * Writes the name and four slots but not gup_order; KEY_GUP_ROWID and every slot key must hold
	 * parseable ints.
	 */
	public boolean updateGup(HashMap<String, String> gupData)
	{
		boolean Rst = false;

		if (mDb != null)
		{
			ContentValues gupInfo = new ContentValues();

			gupInfo.put(KEY_GUP_NAME, gupData.get(KEY_GUP_NAME));
			gupInfo.put(KEY_GUP_CH1, Integer.parseInt(gupData.get(KEY_GUP_CH1)));
			gupInfo.put(KEY_GUP_CH2, Integer.parseInt(gupData.get(KEY_GUP_CH2)));
			gupInfo.put(KEY_GUP_CH3, Integer.parseInt(gupData.get(KEY_GUP_CH3)));
			gupInfo.put(KEY_GUP_CH4, Integer.parseInt(gupData.get(KEY_GUP_CH4)));

			int gupID = Integer.parseInt(gupData.get(KEY_GUP_ROWID));

			Rst = mDb.update(GROUP_TABLE, gupInfo, KEY_GUP_ROWID + "=" + gupID, null) > 0;
		}

		return Rst;
	}

	/**
	 * Reads the target's order, deletes the row, then closes the gap by lowering every higher
	 * order by one, so deleting order 2 from 1,2,3,4 leaves 1,2,3. Returns false when the row is
	 * not found.
	 */
	public boolean deleteDev(String rowID)
	{
		boolean Rst = false;

		if (mDb != null)
		{
			int devID = Integer.parseInt(rowID);

			Cursor c = mDb.query(DEVICE_TABLE, new String[] { KEY_DEV_ORDER }, KEY_DEV_ROWID + "=" + devID, null, null, null, null);
			if (!c.moveToFirst())
			{
				c.close();
			}
			else
			{
				int delOrder = c.getInt(0);
				c.close();

				if (mDb.delete(DEVICE_TABLE, KEY_DEV_ROWID + "=" + devID, null) > 0)
				{
					Cursor csr = mDb.rawQuery("SELECT " + KEY_DEV_ROWID + "," + KEY_DEV_ORDER + " FROM " + DEVICE_TABLE, null);
					if (csr.moveToFirst()) 
					{
						do {
							if (csr.getInt(1) > delOrder) {
								ContentValues devInfo = new ContentValues();
								devInfo.put(KEY_DEV_ORDER, csr.getInt(1)-1);

								mDb.update(DEVICE_TABLE, devInfo, KEY_DEV_ROWID + "=" + csr.getInt(0), null);
							}
						} while (csr.moveToNext());
					}
					csr.close();

					// Each group keeps its slot but now holds 0 there, which autoAddDevToGup and
					// getDevInfoInGroup treat as empty.
					mDb.execSQL("UPDATE "+GROUP_TABLE+" SET "+KEY_GUP_CH1+"=0 where "+KEY_GUP_CH1+"="+rowID);
					mDb.execSQL("UPDATE "+GROUP_TABLE+" SET "+KEY_GUP_CH2+"=0 where "+KEY_GUP_CH2+"="+rowID);
					mDb.execSQL("UPDATE "+GROUP_TABLE+" SET "+KEY_GUP_CH3+"=0 where "+KEY_GUP_CH3+"="+rowID);
					mDb.execSQL("UPDATE "+GROUP_TABLE+" SET "+KEY_GUP_CH4+"=0 where "+KEY_GUP_CH4+"="+rowID);

					Rst = true;
				}
			}
		}

		return Rst;
	}

	/**
	 * Deletes the group and closes the order gap the same way as deleteDev; device rows are left
	 * unchanged.
	 */
	public boolean deleteGup(String rowID)
	{
		boolean Rst = false;

		if (mDb != null)
		{
			int gupID = Integer.parseInt(rowID);

			Cursor c = mDb.query(GROUP_TABLE, new String[] { KEY_GUP_ORDER }, KEY_GUP_ROWID + "=" + gupID, null, null, null, null);
			if (!c.moveToFirst())
			{
				c.close();
			}
			else
			{
				int delOrder = c.getInt(0);
				c.close();

				if (mDb.delete(GROUP_TABLE, KEY_GUP_ROWID + "=" + gupID, null) > 0)
				{
					Cursor csr = mDb.rawQuery("SELECT " + KEY_GUP_ROWID + "," + KEY_GUP_ORDER + " FROM " + GROUP_TABLE, null);
					if (csr.moveToFirst()) 
					{
						do {
							if (csr.getInt(1) > delOrder) {
								ContentValues gupInfo = new ContentValues();
								gupInfo.put(KEY_GUP_ORDER, csr.getInt(1)-1);

								mDb.update(GROUP_TABLE, gupInfo, KEY_GUP_ROWID + "=" + csr.getInt(0), null);
							}
						} while (csr.moveToNext());
					}
					csr.close();

					Rst = true;
				}
			}
		}

		return Rst;
	}

	/**
	 * Maps row id strings to new order strings, one update per entry; ids with no row change
	 * nothing, and the orders are not checked for gaps or repeats. Returns true whenever a
	 * database is open.
	 */
	public boolean reOrderDev(HashMap<String, String> DevOrder)
	{
		boolean Rst = false;

		if (mDb != null && DevOrder != null)
		{
			Set<String> DevId = DevOrder.keySet();

			for (String CurrDevId : DevId) {

				ContentValues devInfo = new ContentValues();

				devInfo.put(KEY_DEV_ORDER, Integer.parseInt(DevOrder.get(CurrDevId)));

				mDb.update(DEVICE_TABLE, devInfo, KEY_DEV_ROWID + "=" + Integer.parseInt(CurrDevId), null);
			}

			Rst = true;
		}

		return Rst;
	}

	public boolean reOrderGup(HashMap<String, String> GupOrder)
	{
		boolean Rst = false;

		if (mDb != null && GupOrder != null)
		{
			Set<String> GupId = GupOrder.keySet();

			for (String CurrGupId : GupId) {

				ContentValues gupInfo = new ContentValues();

				gupInfo.put(KEY_GUP_ORDER, Integer.parseInt(GupOrder.get(CurrGupId)));

				mDb.update(GROUP_TABLE, gupInfo, KEY_GUP_ROWID + "=" + Integer.parseInt(CurrGupId), null);
			}

			Rst = true;
		}

		return Rst;
	}

	/**
	 * Fills the first four entries from slots ch1 to ch4 and gives each filled slot the device's
	 * stored name, separator included. The array needs at least four entries, and every entry is
	 * first reset to "0" and "", so a missing group or device leaves them blank. Returns false
	 * when the group is not found.
	 */
	public boolean getDevInfoInGroup(String GupRowID, DeviceInfo[] DevInfo)
	{
		boolean Rst = false;

		for (DeviceInfo devInfo : DevInfo)
		{
			devInfo.RowID = "0";
			devInfo.Name = "";
		}

		HashMap<String, String> gupInfo = getGupInfo(GupRowID);
		if (gupInfo != null)
		{
			DevInfo[0].RowID = gupInfo.get(KEY_GUP_CH1);
			DevInfo[1].RowID = gupInfo.get(KEY_GUP_CH2);
			DevInfo[2].RowID = gupInfo.get(KEY_GUP_CH3);
			DevInfo[3].RowID = gupInfo.get(KEY_GUP_CH4);

			for (int i = 0; i < DevInfo.length; i ++)
			{
				if (!"0".equals(DevInfo[i].RowID))
				{
					HashMap<String, String> devInfo = getDevInfoOrig(DevInfo[i].RowID);
					if (devInfo != null)
					{
						DevInfo[i].Name = devInfo.get(KEY_DEV_NAME);
					}
				}
			}

			Rst = true;
		}

		return Rst;
	}

	/**
	 * Returns the id of the first device whose stored name contains devName followed by the
	 * separator, 0 when there is none and -1 when closed. "IPCam-1" matches "IPCam-1^#^" but not
	 * "IPCam-11^#^"; because of the leading wildcard it also matches "MyIPCam-1^#^".
	 */
	public int getIdByDevName(String devName)
	{
		int Rst;

		if (mDb == null)
		{
			Rst = -1;
		}
		else
		{
			Rst = 0;

			Cursor c = mDb.query(DEVICE_TABLE, new String[] { KEY_DEV_ROWID }, KEY_DEV_NAME + " LIKE ?",
					new String[] { "%"+devName+devDevideStr+"%" }, null, null, null);
			
			if (c.moveToFirst())
				Rst = c.getInt(0);

			c.close();
		}

		return Rst;
	}

	/**
	 * Returns true when the name would clash with another device, and also when no database is
	 * open. With an empty chName, any other row whose name starts with devName and the separator
	 * clashes. With a channel, a row with that device part passes if it is this same row or a
	 * different channel at the same address and port; the same full name on another row clashes,
	 * and so does the same device part at another address.
	 */
	public boolean chkDevExist(String row_id, String devName, String chName, String devIp, String devPort) {
		boolean Rst = false;
		if (mDb == null) {
			Rst = true;
		} else {
			// Names starting with devName and the separator; '!' escapes LIKE's wildcards in devName.
			String namePattern = devName.replace("!", "!!").replace("%", "!%").replace("_", "!_") + devDevideStr + "%";
			if (chName.equals("")) {
				Cursor c = mDb.query(DEVICE_TABLE, new String[] { KEY_DEV_ROWID }, KEY_DEV_NAME + " LIKE ? ESCAPE '!'",
						new String[] { namePattern }, null, null, null);
				if (c.moveToFirst()) {
					do {
						if (!row_id.equals(String.valueOf(c.getInt(0)))) {
							Rst = true;
						}
					} while (c.moveToNext());
				}
				c.close();
			} else {
				Cursor c = mDb.query(DEVICE_TABLE, null,  KEY_DEV_NAME + " LIKE ? ESCAPE '!'",
						new String[] { namePattern }, null, null, null);
				String fullName = devName + devDevideStr + chName;
				if (c.moveToFirst()) {
					do {
						if (fullName.equals(c.getString(IDX_DEV_NAME))) {
							if (!row_id.equals(String.valueOf(c.getInt(IDX_DEV_ROWID)))) {
								Rst = true;
								break;
							}
						} else if (devIp.equals(c.getString(IDX_DEV_ADDRESS)) && devPort.equals(c.getString(IDX_DEV_HTTP_PORT))) {
							// pass
						} else {
							Rst = true;
							break;
						}
					} while (c.moveToNext());
				}
				c.close();
			}
		}
		return Rst;
	}

	/**
	 * Exact match on the group name: returns the first matching id, 0 when none matches, -1 when
	 * closed.
	 */
	public int getGupIdByName(String GupName)
	{
		int Rst;

		if (mDb == null)
		{
			Rst = -1;
		}
		else
		{
			Rst = 0;

			Cursor c = mDb.query(GROUP_TABLE,
				new String[] { KEY_GUP_ROWID }, KEY_GUP_NAME + "=?",
				new String[] { GupName }, null, null, null);

			if (c.moveToFirst())
				Rst = c.getInt(0);

			c.close();
		}

		return Rst;
	}

	/**
	 * Returns the first device matching address, port and nvr_ch, 0 when none matches, -1 when
	 * closed; a row whose nvr_ch is NULL never matches "=?".
	 */
	public int getDevIdByIpPortNvr_ch(String devIp, String devPort, String devNvr_ch) {
		int Rst = -1;
		if (mDb != null) {
			Rst = 0;
			Cursor c = mDb.query(DEVICE_TABLE, new String[] { KEY_DEV_ROWID }, KEY_DEV_ADDRESS + "=? and " +
					KEY_DEV_HTTP_PORT + "=? and " + KEY_DEV_NVR_CH + "=?",
					new String[] { devIp, devPort, devNvr_ch }, null, null, null);
			if (c.moveToFirst())
				Rst = c.getInt(0);

			c.close();
		}
		return Rst;
	}
	/**
	 * After open this equals DATABASE_VERSION; -1 when no database is open.
	 */
	public int getDbVersion()
	{
		int Rst;

		Rst = -1;

		if (mDb != null)
		{
			Rst = mDb.getVersion();
		}

		return Rst;
	}
}
