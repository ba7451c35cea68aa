/*
 * Adds or edits one camera or NVR channel entry. When started with an "_id" extra it loads that
 * row from DB; otherwise it pre-fills defaults, and the user can fill in address and port by
 * device ID or pick a device found by a network scan. Saving validates the fields against DB, then
 * hands the attributes to the shared DeviceCtrl on a worker thread. The reply reaches
 * ProgressDlgHandler on the main thread, which writes the DB row and finishes with RESULT_OK, or
 * removes a new device from the controller and shows the error. The NVR rows are shown only for
 * the "CoreNVR" model, and flgFirstInModel and flgSelectNVR keep the spinner callbacks from
 * overwriting loaded or typed names.
 */
package com.beldeza.campro_mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;

import com.beldeza.campro.mobile.service.AutoSearch;
import com.beldeza.campro.mobile.service.DeviceCtrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DevEdtActivity extends Activity implements ConstantDef{
	private final static String TAG = DevEdtActivity.class.getSimpleName();
	/**
	 * Static, so the one DeviceCtrl set through getDevCtrl is shared by every instance; while it
	 * is null, save and query only show msgDevEdtNullDevctrlLb.
	 */
	private static DeviceCtrl device_ctrl	= null;
	/**
	 * Built over MODEL_TABLE and used to turn a model name into a spinner position with
	 * getPosition, which gives -1 for a name that is not in the table.
	 */
	private static ArrayAdapter<String> mAdapterDev		= null;
	/**
	 * Labels for channels 1 to 16; the zero-based position (0 to 15) is what gets saved as nvr_ch.
	 */
	private static final String[] mStrNvrCh				= {"1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16"};
	
	private Button btn_back		= null;
	private Button btn_save		= null;
	private Button btn_qry		= null;
	private Button btn_search	= null;
	private Spinner spn_dev_mdl	= null;
	private Spinner spn_nvr_ch	= null;
	private TableRow tbrow_nvr	= null;
	private TableRow tbrow_ch	= null;
	private EditText edt_dev_id	= null;
	private EditText edt_name	= null;
	private EditText edt_ch_name= null;
	private EditText edt_addr	= null;
	private EditText edt_http_port	= null;
	private EditText edt_user_name	= null;
	private EditText edt_pwd		= null;
	
	private DB mDbHelper 						= null;
	/**
	 * Null means add mode. This decides insert or update, whether a rejected save removes the
	 * device from DeviceCtrl, and which row the duplicate checks may accept.
	 */
	private String mStrDevRowId					= null;
	/**
	 * Device name and channel joined by "^#^" as loaded, passed to saveDeviceAttr as the previous
	 * name; stays empty when adding.
	 */
	private String mStrOrigDevName				= "";
	private ArrayAdapter<String> mAdapterNVR 	= null;
	/**
	 * One dialog shared by save, query and search; the worker threads read isShowing to tell a
	 * finished wait from one the user cancelled.
	 */
	private ProgressDialog mProgressDlg			= null;
	/**
	 * Filled by AutoSearch.searchDevice on a worker thread and read by the handler; each entry is
	 * read by the keys model, address, dev_id and http_port.
	 */
	private ArrayList<HashMap<String, String>> mDevSearchList = new ArrayList<HashMap<String,String>>();
	/**
	 * Stays true until the first selection callbacks have run, so the initial selections do not
	 * replace the name and channel name set from DB.
	 */
	private boolean flgFirstInModel	= true;
	/**
	 * True while the NVR rows are shown; the model listener regenerates names only when the
	 * selection crosses between NVR and non-NVR.
	 */
	private boolean flgSelectNVR	= false;
	
	/**
	 * Stores the controller for all instances; it must be set before the user saves or queries.
	 */
	public static void getDevCtrl(DeviceCtrl dev_ctrl) {
		device_ctrl = dev_ctrl;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, which follows below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                			 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_dev_edt);
		// Views must be found and adapters set before setupViewContent fills them and selects
		// spinner items.
		setupViewComponent();
		setupViewContent();
	}
		
	/* Layout component setup */
    private void setupViewComponent() {
    	btn_back 	= (Button) findViewById(R.id.btnDevEdtBack);
    	btn_save 	= (Button) findViewById(R.id.btnDevEdtSave);
    	btn_qry  	= (Button) findViewById(R.id.btnDevEdtQry);
    	btn_search	= (Button) findViewById(R.id.btnDevEdtSearch);
    	spn_dev_mdl = (Spinner) findViewById(R.id.spnDevEdtMdl);
    	edt_dev_id 	= (EditText) findViewById(R.id.edtDevEdtID);
    	edt_name 	= (EditText) findViewById(R.id.edtDevEdtName);
    	edt_ch_name = (EditText) findViewById(R.id.edtDevEdtChName);
    	edt_addr 	= (EditText) findViewById(R.id.edtDevEdtAddr);
    	edt_http_port 	= (EditText) findViewById(R.id.edtDevEdtPort);
    	edt_user_name 	= (EditText) findViewById(R.id.edtDevEdtUName);
    	edt_pwd 	= (EditText) findViewById(R.id.edtDevEdtPwd);
    	tbrow_nvr	= (TableRow) findViewById(R.id.tbrowDevEdtNvr);
    	spn_nvr_ch 	= (Spinner) findViewById(R.id.spnDevEdtNvrCh);
    	tbrow_ch	= (TableRow) findViewById(R.id.tbrowDevEdtCh);
    	
    	// setting up listener
    	btn_back.setOnClickListener(btnBackLiser);
    	btn_save.setOnClickListener(btnSaveLiser);
    	spn_dev_mdl.setOnItemSelectedListener(spnModelLiser);
    	btn_qry.setOnClickListener(btnQueryLiser);
    	btn_search.setOnClickListener(btnSearchLiser);
    	spn_nvr_ch.setOnItemSelectedListener(spnNvrChLiser);
    	
    	// device model sppiner
		mAdapterDev = new ArrayAdapter<String>(this, 
											   android.R.layout.simple_spinner_item, 
											   MODEL_TABLE);
		mAdapterDev.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn_dev_mdl.setAdapter(mAdapterDev);
		
		// NVR channel spinner
		mAdapterNVR = new ArrayAdapter<String>(this, 
											   android.R.layout.simple_spinner_item, 
											   mStrNvrCh);
		mAdapterNVR.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn_nvr_ch.setAdapter(mAdapterNVR);
    }
    
    /* Layout content setup */
    private void setupViewContent() {
    	mStrDevRowId = getIntent().getStringExtra("_id");
    	if(mDbHelper == null) {
			mDbHelper = new DB(this);
			mDbHelper.open();
    	}
    	if(mStrDevRowId != null) {
    		HashMap<String,String> DevInfo = mDbHelper.getDevInfoSepName(mStrDevRowId);
    		// get device information and setup in the UI
    		if(DevInfo != null) {
    			// For example, "Lobby" with channel "ch3" gives "Lobby^#^ch3"; a non-NVR row saves
    			// ch_name as "", giving "Lobby^#^".
    			mStrOrigDevName = DevInfo.get("dev_name") + "^#^" + DevInfo.get("ch_name");
    			String devModel = DevInfo.get("model");
    			edt_name.setText(DevInfo.get("dev_name"));
    			edt_dev_id.setText(DevInfo.get("dev_id"));
    			// Selecting the model fires spnModelLiser, which flgFirstInModel keeps from
    			// renaming the loaded device.
    			spn_dev_mdl.setSelection(mAdapterDev.getPosition(devModel));
    			edt_addr.setText(DevInfo.get("address"));
    			edt_http_port.setText(DevInfo.get("http_port"));
    			edt_user_name.setText(DevInfo.get("user_name"));
    			edt_pwd.setText(DevInfo.get("password"));
    			if(devModel.equals("CoreNVR")) {
    				edt_ch_name.setText(DevInfo.get("ch_name"));
    				// nvr_ch is stored as the zero-based spinner position, so it is used directly:
    				// "3" selects the entry labelled "4". A row without one keeps the first entry.
    				try {
    					spn_nvr_ch.setSelection(Integer.parseInt(DevInfo.get("nvr_ch")));
    				} catch (NumberFormatException e) {
    					Log.e(TAG, Log.getStackTraceString(e));
    				}
    			}
    		} else
    			Toast.makeText(this, 
    						   R.string.msgDbCantGetDevInfoLb, 
    						   Toast.LENGTH_LONG).show();
    			
    	} else {
    		// Add new device and auto generate default name
    		edt_name.setText(mDbHelper.getAutoGenerateCamName(""));
    		edt_http_port.setText(R.string.dftDevEdtPort);
    		edt_user_name.setText(R.string.dftDevEdtUName);
    		edt_pwd.setText(R.string.dftDevEdtPassword);
    	}
    }
    
    /* Button event liteners */
    private View.OnClickListener btnBackLiser = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Leaves without saving; nothing was written to DB or DeviceCtrl.
			setResult(RESULT_CANCELED);
			finish();
		}
	};
	
	private View.OnClickListener btnSaveLiser = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// get information from UI
			String devName		= edt_name.getText().toString();
			String devModel		= spn_dev_mdl.getSelectedItem().toString();
			String devIp		= edt_addr.getText().toString();
			String devPort		= edt_http_port.getText().toString();
			
			String devNvrCh		= "";
			String chName		= "";
			// Only the NVR model sends a channel position and channel name; every other model
			// passes empty strings to chkDevData and saveDeviceAttr.
			if(devModel.equals("CoreNVR")){
				devNvrCh	= String.valueOf(spn_nvr_ch.getSelectedItemPosition());
				chName		= edt_ch_name.getText().toString();
			}

			if(chkDevData(devName, chName, devModel, devIp, devPort, devNvrCh)) {
				
				if(mProgressDlg == null) {
					mProgressDlg = new ProgressDialog(DevEdtActivity.this);
					mProgressDlg.setIndeterminate(true);
					mProgressDlg.setCanceledOnTouchOutside(false);
				}
				// Not cancelable, unlike query and search, because the save message carries no
				// finished or cancelled flag and is always acted on.
				mProgressDlg.setCancelable(false);
				mProgressDlg.setTitle(R.string.dlgDevEdtChkConnTitle);
				mProgressDlg.setMessage(getString(R.string.dlgDevEdtQryWaitLb));
				mProgressDlg.show();
				if (device_ctrl != null) {
					// chName and devNvrCh are assigned twice, so they are not effectively final;
					// these copies let the Runnable capture them.
					final String chNameCopy = chName;
					final String devNvrChCopy = devNvrCh;
					new Thread(new Runnable(){		public void run(){
						try {
							String fullName;
							// Same "^#^" format as mStrOrigDevName, with an empty channel part for
							// non-NVR models.
							if(devModel.equals("CoreNVR"))
									fullName = devName + "^#^" + chNameCopy;
							else
									fullName = devName + "^#^";
							// The handler treats an empty result or "Connection timeout." as
							// success and any other text as an error to show.
							String strConnRst = device_ctrl.saveDeviceAttr(fullName, 
									mStrOrigDevName,
									edt_dev_id.getText().toString(), 
									devModel,
									devIp,
									devPort,
									edt_user_name.getText().toString(), 
									edt_pwd.getText().toString(),
									devNvrChCopy);
							Message msg = new Message();
							msg.what = MSG_DEV_SAVE_COMPLETE;

							Bundle MsgDataBd = new Bundle();
							MsgDataBd.putString("DeviceSave", strConnRst);
							msg.setData(MsgDataBd);
							ProgressDlgHandler.sendMessage(msg);
						} catch (Exception e) {
							Log.e(TAG, Log.getStackTraceString(e));
						} finally {
							// Also runs when saveDeviceAttr throws; then no message is sent and
							// the screen stays open.
							mProgressDlg.dismiss();
						}
					}}).start();
				} else {
					Toast.makeText(DevEdtActivity.this, 
									R.string.msgDevEdtNullDevctrlLb, 
									Toast.LENGTH_LONG).show();
					mProgressDlg.dismiss();
				}
			}
		}
	};
	
	/**
	 * Created during construction on the main thread, so each case below runs there and may touch
	 * views. Worker threads send it results.
	 */
	private Handler ProgressDlgHandler = new Handler( new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch( msg.what ) {
				case MSG_DEV_QUERY_COMPLETE:
					// MSG_DEV_QUERY_FINISH means the dialog was still showing when the result came
					// back. If the user cancelled it (MSG_DEV_QUERY_CANCEL), the result is dropped.
					if( msg.arg1 == MSG_DEV_QUERY_FINISH ) {
	    				String strResult = msg.getData().getString("DeviceSearch");
	    				if(strResult != null) {
	    					if (strResult.equals("Connection timeout.")) 
	    						Toast.makeText(DevEdtActivity.this, R.string.msgConnTimeout, Toast.LENGTH_SHORT).show();
	    					else if ( strResult.equals("http://")) 
	    						Toast.makeText(DevEdtActivity.this, R.string.msgDevEdtNoRegLb, Toast.LENGTH_SHORT).show();
	    					else { // parse device ip and port
	    						boolean flgParseErr = true;
	    						if(strResult.length() > 7) {
	    							strResult = strResult.substring(7);
	    							int strIdx = strResult.indexOf(":");
	    							
	    							// Requires a non-empty host before the colon; no colon (-1) or
	    							// a leading colon ends in the error toast.
	    							if( strIdx > 0 ){
	    								edt_addr.setText( strResult.substring(0, strIdx) );
	    								edt_http_port.setText( strResult.substring(strIdx+1) );
	    								Toast.makeText(DevEdtActivity.this, R.string.msgDevEdtQryOkLb, Toast.LENGTH_SHORT).show();
	    								flgParseErr = false;
	    							}
	    						} 
	    						if(flgParseErr)
    								Toast.makeText(DevEdtActivity.this, R.string.msgDevEdtQryErrLb, Toast.LENGTH_SHORT).show();
	    					}	
	    				}
	    			}
					break;
				case MSG_DEV_SEARCH_COMPLETE:
					// A search the user cancelled (MSG_DEV_SEARCH_CANCEL) shows no list.
					if( msg.arg1 == MSG_DEV_SEARCH_FINISH ) {
						// list found devices as "model - address"
						List<String> lstDev = new ArrayList<String>();
						// Labels are built in list order, so the clicked index below selects the
						// same entry in mDevSearchList.
						for(HashMap<String, String> DevInfo : mDevSearchList)
							lstDev.add(DevInfo.get("model") + " - " + DevInfo.get("address"));
						new AlertDialog.Builder(DevEdtActivity.this)
							.setTitle(R.string.dlgDevEdtSearchRstTitle)
							.setAdapter(new ArrayAdapter<String>(DevEdtActivity.this, 
																 android.R.layout.simple_list_item_1, 
																 lstDev), 
										new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int idx) {
									String devModel = mDevSearchList.get(idx).get("model");
									// Any model string containing "CoreNVR" is treated as that
									// model, so it can be found in MODEL_TABLE.
									if(devModel.contains("CoreNVR"))
										devModel = "CoreNVR";
									edt_dev_id.setText(mDevSearchList.get(idx).get("dev_id"));
									edt_addr.setText(mDevSearchList.get(idx).get("address"));
									edt_http_port.setText(mDevSearchList.get(idx).get("http_port"));
									int mdIdx = mAdapterDev.getPosition(devModel);
									// A model not in MODEL_TABLE (-1) and position 0 both end up
									// selecting position 0.
									if(mdIdx > 0) {
										if(spn_dev_mdl.getSelectedItem().toString().equals("CoreNVR") && 
										   devModel.equals("CoreNVR")) {
											// model unchanged, refresh NVR name and channel
											flgSelectNVR = false;
											// Reselecting the current position would deliver no
											// callback, so the listener is called directly after
											// clearing flgSelectNVR, which makes it regenerate the
											// NVR name and channel name from the new address and
											// port.
											spnModelLiser.onItemSelected(spn_dev_mdl, null, spn_dev_mdl.getSelectedItemPosition(), 0);
										} else
											spn_dev_mdl.setSelection(mdIdx);
									} else
										spn_dev_mdl.setSelection(0);
								}
							})
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {}
							}).show();
					}
					break;
				case MSG_DEV_SAVE_COMPLETE:{
					String strSaveRst = msg.getData().getString("DeviceSave");
                	// A null result saves nothing; the dialog is already dismissed, so the user
                	// can try again.
                	if(strSaveRst== null ) return false;
                	
                	String devName		= edt_name.getText().toString();
        			String devModel		= spn_dev_mdl.getSelectedItem().toString();
					String chName = "";
					if(devModel.equals("CoreNVR")){
						chName		= edt_ch_name.getText().toString();
					}
					// Rebuilt from the current fields the same way the save thread built it, so
					// deleteDevice and updateSameNvrName get the name that was sent.
					String fullName;
					if(devModel.equals("CoreNVR"))
							fullName = devName + "^#^" + chName;
					else
							fullName = devName + "^#^";
        			// A timeout still stores the device, so a device unreachable at save time is
        			// kept.
        			if(strSaveRst.equals("") || strSaveRst.equals("Connection timeout.")) {
						 // no error reported, store device in DB
						 if(mDbHelper == null) {
							mDbHelper = new DB(DevEdtActivity.this);
							mDbHelper.open();
						 }
						 
						 String DevModel= "";
						 // Position 0 is stored as an empty model string.
						 if( spn_dev_mdl.getSelectedItemPosition() > 0)
							 DevModel = spn_dev_mdl.getSelectedItem().toString();
						 HashMap<String, String> devData = new HashMap<String, String>();
						 devData.put("dev_name", edt_name.getText().toString());
						 devData.put("dev_id", edt_dev_id.getText().toString());
						 devData.put("model", DevModel);
						 devData.put("address", edt_addr.getText().toString());
						 devData.put("http_port", edt_http_port.getText().toString());
						 devData.put("user_name", edt_user_name.getText().toString());
						 devData.put("password", edt_pwd.getText().toString());
						 if (DevModel.equals("CoreNVR")) {
							 devData.put("ch_name", edt_ch_name.getText().toString());
							 devData.put("nvr_ch", String.valueOf(spn_nvr_ch.getSelectedItemPosition()));
						 } else {
							 devData.put("ch_name", "");
							 devData.put("nvr_ch", "");
						 }
						 
						 if (mStrDevRowId == null) {
							 // If the insert fails, the device just registered with DeviceCtrl is
							 // deleted, so the controller and DB stay in step; break keeps the
							 // screen open.
							 if(mDbHelper.insertDev(devData) == -1) {
								// delete corresponding device in Device Ctrl list
									device_ctrl.deleteDevice(fullName);
									Toast.makeText(DevEdtActivity.this, R.string.msgDbCantAddDevLb, Toast.LENGTH_LONG).show();
									break;
							 }
						 } else {
							 // Update is keyed by the row id from the intent.
							 devData.put("_id", mStrDevRowId);
							 if(!mDbHelper.updateDev(devData)) {
								 Toast.makeText(DevEdtActivity.this, R.string.msgDbCantEdtDevLb, Toast.LENGTH_LONG).show();
								 break;
							 }
						 }
						 
						if (devModel.equals("CoreNVR")) {
							// Runs after every successful NVR save, with both the full name and
							// the bare device name.
							device_ctrl.updateSameNvrName(fullName, devName);
						}
								 
						 setResult(RESULT_OK);
						 finish();
					} else {
						// Only a new device is removed from the controller on error; an edited one
						// is left as it is.
						if (mStrDevRowId == null) {
							device_ctrl.deleteDevice(fullName);
						}	
						String errMsg = strSaveRst; 
						// This exact message is replaced with the localized msgLoginErr; any other
						// error text is shown as returned.
						if( strSaveRst.equals("Login error. Please double confirm username and password.")) 
							errMsg = getString(R.string.msgLoginErr);
						Toast.makeText(DevEdtActivity.this, errMsg, Toast.LENGTH_LONG).show();
					}
					break;
				}
				// Unknown message types return true, so nothing else handles them; the handled
				// cases return false.
				default:
					return true;
			}
			return false;
		}
	});
	
	private View.OnClickListener btnQueryLiser = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final String DevId = edt_dev_id.getText().toString();
			if (device_ctrl == null) {
				Toast.makeText(DevEdtActivity.this, 
								R.string.msgDevEdtNullDevctrlLb, 
								Toast.LENGTH_SHORT).show();
			} else if(DevId.isEmpty() || "".equals(DevId.trim())) {
				Toast.makeText(DevEdtActivity.this, R.string.msgDevEdtEptyIdLb, Toast.LENGTH_SHORT).show();
			} else {
				
				if(mProgressDlg == null) {
					mProgressDlg = new ProgressDialog(DevEdtActivity.this);
					mProgressDlg.setIndeterminate(true);
					mProgressDlg.setCanceledOnTouchOutside(false);
				}
				// Cancelling only hides the dialog; the query keeps running and its result is
				// dropped later by the handler.
				mProgressDlg.setCancelable(true);
				mProgressDlg.setTitle(R.string.dlgDevEdtQryTitle);
				mProgressDlg.setMessage(getString(R.string.dlgDevEdtQryWaitLb));
				mProgressDlg.show();
				new Thread(new Runnable(){		public void run(){
					try {
						String str_query = device_ctrl.queryDipsId(DevId);
						Message msg = new Message();
						msg.what = MSG_DEV_QUERY_COMPLETE;
						
	    				Bundle MsgDataBd = new Bundle();
	    				MsgDataBd.putString("DeviceSearch", str_query);
	    				msg.setData(MsgDataBd);
	    				// Must be read before the finally block dismisses the dialog, after which
	    				// it would always read cancelled.
	    				if( mProgressDlg.isShowing())
	    					msg.arg1 = MSG_DEV_QUERY_FINISH;
	    				else
	    					msg.arg1 = MSG_DEV_QUERY_CANCEL;
	    				ProgressDlgHandler.sendMessage(msg);
					} catch (Exception e) {
						Log.e(TAG, Log.getStackTraceString(e));
					} finally {
						mProgressDlg.dismiss();
					}
				}}).start();
			}
		}
	};
	
	private View.OnClickListener btnSearchLiser = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			if(mProgressDlg == null) {
				mProgressDlg = new ProgressDialog(DevEdtActivity.this);
				mProgressDlg.setIndeterminate(true);
				mProgressDlg.setCanceledOnTouchOutside(false);
			}
			mProgressDlg.setCancelable(true);
			mProgressDlg.setTitle(R.string.dlgDevEdtSearchTitle);
			mProgressDlg.setMessage(getString(R.string.dlgDevEdtQryWaitLb));
			mProgressDlg.show();
			new Thread(new Runnable(){		public void run(){
				try {
					// A new AutoSearch for each scan, writing into the shared mDevSearchList that
					// the handler reads.
					AutoSearch auto_search = new AutoSearch();
					// search scanning
					auto_search.searchDevice(mDevSearchList);
					Message msg = new Message();
					msg.what = MSG_DEV_SEARCH_COMPLETE;
					
					// Same finished/cancelled test as the query, read before the dialog is
					// dismissed.
					if( mProgressDlg.isShowing())
    					msg.arg1 = MSG_DEV_SEARCH_FINISH;
    				else
    					msg.arg1 = MSG_DEV_SEARCH_CANCEL;
					ProgressDlgHandler.sendMessage(msg);
				} catch (Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
				} finally {
					mProgressDlg.dismiss();
				}
			}}).start();
		}
	};
	
	// listener for spinners
	private AdapterView.OnItemSelectedListener spnModelLiser = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, 
								   View v, 
								   int pos,
								   long id) {
			// pos indexes MODEL_TABLE directly because that array backs mAdapterDev.
			String devMdl = MODEL_TABLE[pos];
			
			// First callback: only show or hide the NVR rows. For NVR the flag stays set so the
			// channel listener's first call can clear it without renaming the channel.
			if(flgFirstInModel) {
				if(devMdl.equals("CoreNVR")) {
					tbrow_nvr.setVisibility(View.VISIBLE);
					tbrow_ch.setVisibility(View.VISIBLE);
					flgSelectNVR = true;
				} else {
					tbrow_nvr.setVisibility(View.GONE);
					tbrow_ch.setVisibility(View.GONE);
					flgFirstInModel = false;
				}
			} else {
				// The DB may be needed here before setupViewContent has opened it.
				if(mDbHelper == null) {
					mDbHelper = new DB(DevEdtActivity.this);
					mDbHelper.open();
				}
				if(devMdl.equals("CoreNVR")) {
					// Only when switching to NVR: shows the rows, names the NVR from address and
					// port, and sets the channel name for the current position.
					if(!flgSelectNVR) {
						tbrow_nvr.setVisibility(View.VISIBLE);
						tbrow_ch.setVisibility(View.VISIBLE);
						edt_name.setText(mDbHelper.getAutoGenerateNvrName(edt_addr.getText().toString(),
																	  edt_http_port.getText().toString()));
						spnNvrChLiser.onItemSelected(spn_nvr_ch, null, spn_nvr_ch.getSelectedItemPosition(), 0);
						flgSelectNVR = true;
					}
				} else {
					// Only when switching away from NVR: hides the rows and generates a camera
					// name, passing the row id or "".
					if( flgSelectNVR ) {
						tbrow_nvr.setVisibility(View.GONE);
						tbrow_ch.setVisibility(View.GONE);
						edt_name.setText(mDbHelper.getAutoGenerateCamName(
								(mStrDevRowId==null)?"":mStrDevRowId));
						flgSelectNVR = false;
					}
				}
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};
	
	// listener for NVR channel spinners
	private AdapterView.OnItemSelectedListener spnNvrChLiser = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, 
								   View v, 
								   int pos,
								   long id) {
			// The first call only clears the flag, keeping a channel name loaded from DB.
			if (flgFirstInModel)
				flgFirstInModel = false;
			else {
				// Position 2 gives "ch3", matching the spinner label "3".
				edt_ch_name.setText(String.format("ch%s", pos+1));
			}
			
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};
	
	private boolean chkDevData(String devName, 
							String chName, 
							String devModel,
							String devIp,
							String devPort,
							String devNvrCh){
		// Checks run in order and the first failure stops the rest: device name, NVR channel name,
		// duplicate in DB, then address and port.
		boolean flg = true;

		if(devName.isEmpty() || ("".equals(devName.trim()))){
			// check if device name empty
			new AlertDialog.Builder(this)
						.setTitle(R.string.dlgDevEdtAlertLb)
						.setMessage(R.string.dlgDevEdtNameErrLb)
						.setPositiveButton(R.string.btnOkLb, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						}).show();
			flg = false;
		} else if(devModel.equals("CoreNVR") && 
				  (chName.isEmpty() || ("".equals(chName.trim())))) {
			// check if NVR Chname empty
			new AlertDialog.Builder(this)
						.setTitle(R.string.dlgDevEdtAlertLb)
						.setMessage(R.string.dlgDevEdtChNameErrLb)
						.setPositiveButton(R.string.btnOkLb, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						}).show();
			flg = false;
		} else {
			if(mDbHelper == null) {
				mDbHelper = new DB(DevEdtActivity.this);
				mDbHelper.open();
			}
			String RowId;
			// In add mode "" is passed as the row id.
			if(mStrDevRowId == null)
				RowId = "";
			else
				RowId = mStrDevRowId;

			// chkDevExist decides whether these values clash with a stored row; a clash blocks the
			// save.
			if(mDbHelper.chkDevExist(RowId, devName, chName, devIp, devPort)) {
				// duplicated name in DB
				Toast.makeText(DevEdtActivity.this, R.string.msgDevEdtNameDupLb, Toast.LENGTH_LONG).show();
				flg = false;
			} else if (!devIp.equals("") && !devPort.equals("")) {
				// get device row id from db according to ip, port and channel
				int devRowId = mDbHelper.getDevIdByIpPortNvr_ch(devIp, devPort, devNvrCh);
				// -1 is a DB failure and fails validation at once.
				if (devRowId == -1) {
					Toast.makeText(DevEdtActivity.this, R.string.msgCantGetDbLb, Toast.LENGTH_LONG).show();
					return false;
				}
				if (devRowId > 0){
					// A match that is the row being edited is not a duplicate. A result of 0 skips
					// this block and passes.
					if (mStrDevRowId != null && mStrDevRowId.equals(String.valueOf(devRowId)))
						return true;
					// An empty channel means a non-NVR model, so the message names only address
					// and port.
					if (devNvrCh.equals("")) {
						Toast.makeText(DevEdtActivity.this, 
								R.string.msgDevEdtIpPortDupLb, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(DevEdtActivity.this, 
									   R.string.msgDevEdtIpPortChDupLb, Toast.LENGTH_LONG).show();
					}
					flg = false;
				}
			}
		}
		return flg;
	}
	
	@Override
	public void onConfigurationChanged(Configuration orgConfig){
		super.onConfigurationChanged(orgConfig);

	}
	
	@Override
    protected void onDestroy() {
		// Closes the DB opened at any point, and dismisses the dialog so it does not stay attached
		// to a destroyed activity.
		super.onDestroy();
		if(mDbHelper != null)
			mDbHelper.close();
		if(mProgressDlg != null)
			mProgressDlg.dismiss();
	}
}
