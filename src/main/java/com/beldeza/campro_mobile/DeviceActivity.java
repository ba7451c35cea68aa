/*
 * Shows the devices stored in the DB as a list, and lets the user add, edit, delete and reorder
 * them. Each row shows the device name and an online or offline icon, which is queried from a
 * static DeviceCtrl. A background thread sends a fixed number of timed messages to a main-thread
 * handler, and each message redraws the rows so the icons refresh. Edit mode shows per-row delete
 * and order controls. Reorders change mDevList in memory and are written to the DB when edit mode
 * ends, or when state is saved. Add, edit and delete need the controller to be set through
 * getDevCtrl first.
 */
package com.beldeza.campro_mobile;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.beldeza.campro.mobile.service.DeviceCtrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All Device List
 * 
 * Including Device Add/Del/List
 */
public class DeviceActivity extends ListActivity implements ConstantDef {

	private static final String TAG = DeviceActivity.class.getSimpleName();
	
	/**
	 * Shared by every instance and set only through getDevCtrl. While it is null, add, edit and
	 * delete show a toast instead of acting, and every row shows as offline.
	 */
	private static DeviceCtrl device_ctrl = null;

	public static void getDevCtrl(DeviceCtrl dev_ctrl) {
		device_ctrl = dev_ctrl;
	}
	
	// Button object
    private Button btn_back , btn_group , btn_add , btn_list ;
	
    // DeviceList icon update
    private final static int UPDATE_DEV_CONN_INTERVAL = 2500;
    /**
     * Number of refresh messages sent after onCreate; with the 2500 ms interval this covers about
     * 12.5 s.
     */
    private final static int UPDATE_DEV_CONN_COUNT = 5;
    private UpdateDevConnThread mUpdateDevConnThread;

    // DB object for processing DB op
	private DB mDbHelper = null;

    // Device list loaded from DB
	ArrayList<HashMap<String, String>> mDevList = null;
	
	/**
	 * Set when a row is moved. SaveOrder2DB writes to the DB only while this is true, then clears
	 * it.
	 */
	private boolean mReOrder = false;
	/**
	 * Edit mode. DevAdapter.getView reads it for each row, and it survives recreation through the
	 * "DevEdtStatus" key in the saved state.
	 */
	private boolean mEditStatus = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN  ,  
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_device);
        
        getListView().setEmptyView(findViewById(R.id.txtEmpty));
  
        // Setup UI component (Button)
        setupViewComponent();

		// setupViewComponent must run before this, because ChangeEditStatus uses the buttons it
		// looks up.
		if(null != savedInstanceState){
			mEditStatus = savedInstanceState.getBoolean("DevEdtStatus", false);
			if(mEditStatus) ChangeEditStatus();
		}
				
		// draw DeviceList
		fillData();

        // Update Device Connection Status in Background 
        mUpdateDevConnThread = new UpdateDevConnThread();
        mUpdateDevConnThread.start();

    }

	@Override
	protected void onRestart() {
		super.onRestart();
        // Returning from another activity sends a single refresh after 2.5 s, since onStop ended
        // the earlier thread.
        mUpdateDevConnThread = new UpdateDevConnThread(1);
        mUpdateDevConnThread.start();
	}

	// create & register
	private void setupViewComponent() {
	    btn_back = (Button)findViewById(R.id.btnDeviceBack);
	    btn_group = (Button)findViewById(R.id.btnDeviceGroup);
        btn_add = (Button)findViewById(R.id.btnDeviceAdd);
        btn_list = (Button)findViewById(R.id.btnDeviceList);
        
        btn_back.setOnClickListener(btnBackLiser);
        btn_group.setOnClickListener(btnGroupLiser);
        btn_add.setOnClickListener(btnAddLiser);
        btn_list.setOnClickListener(btnListLiser);
	}

	// show mode
	private void ChangeEditStatus() {
		// Edit mode disables and greys out back, group and add, and relabels the list button.
		// Leaving edit mode restores them and saves any pending order.
		if(mEditStatus) {
			btn_back.setEnabled(false);
			btn_back.setTextColor(0xFFA8A8A8);
			btn_group.setEnabled(false);
			btn_group.setTextColor(0xFFA8A8A8);
			btn_add.setEnabled(false);
			btn_add.setTextColor(0xFFA8A8A8);
			btn_list.setText(R.string.btnDoneLb);
		}
		else {
			btn_back.setTextColor(Color.WHITE);
			btn_back.setEnabled(true);
			btn_group.setTextColor(Color.WHITE);
			btn_group.setEnabled(true);
			btn_add.setTextColor(Color.WHITE);
			btn_add.setEnabled(true);
			btn_list.setText(R.string.btnListLb);
			
			SaveOrder2DB();
		}
	}

	private void SaveOrder2DB(){
		// Update Device Order after Device List changed
		if(mReOrder && (mDevList.size() > 1)) {
			if(null == mDbHelper){
				mDbHelper = new DB(this);
				mDbHelper.open();
			}
			HashMap<String, String> DevOrder = new HashMap<String, String>();
			int idx = 1;
			for(HashMap<String, String> Dev: mDevList){
				DevOrder.put(Dev.get("_id"), String.valueOf(idx));
				idx++;
			}
			if(!mDbHelper.reOrderDev(DevOrder)) 
				Toast.makeText(this, R.string.msgDevOdrSaveFailedLb, Toast.LENGTH_LONG).show();
		}
		// Cleared even when reOrderDev fails, so a failed order is not written again later.
		mReOrder = false;
	}

	private void fillData() {
		// The DB is opened lazily here and in the other handlers, and closed in onDestroy.
		if(null == mDbHelper){
			mDbHelper = new DB(this);
			mDbHelper.open();
		}
		// On a null result the adapter set earlier and its list stay in place and only a toast is
		// shown.
		ArrayList<HashMap<String, String>> devList = mDbHelper.getAllDevName();
		
        if(null == devList) {
        	Toast.makeText(this, R.string.msgCantGetDbLb, Toast.LENGTH_LONG).show();
        }
        else
        	setListAdapter(new DevAdapter(this, mDevList = devList,
            		R.layout.my_dev_list_item, new String[] {"_id", "dev_name"}, 
            		new int[] {R.id.txtDevListItemId, R.id.txtDevListItemName}));
	}
	
	private View.OnClickListener btnBackLiser = new View.OnClickListener() {
		public void onClick(View v) {
		    finish();
		}
	};
	
	private View.OnClickListener btnGroupLiser = new View.OnClickListener() {
		public void onClick(View v) {
		    // Switch to GroupActivity page
			Intent intent = new Intent(DeviceActivity.this , GroupActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener btnAddLiser = new View.OnClickListener() {
		public void onClick(View v) {
			if(null == device_ctrl) {
				Toast.makeText(DeviceActivity.this, R.string.msgDevEdtNullDevctrlLb, Toast.LENGTH_SHORT).show();
			}
			else {
		    // Switch to DevEdtActivity page , wait for result
				Intent intent = new Intent(DeviceActivity.this , DevEdtActivity.class);
				// Request codes ADD_DEVICE and EDIT_DEVICE must match the check in onActivityResult.
				startActivityForResult(intent, ADD_DEVICE);
	    		// Hands the shared controller to DevEdtActivity through its static setter.
	    		DevEdtActivity.getDevCtrl(device_ctrl);
			}
		}
	};

	private View.OnClickListener btnListLiser = new View.OnClickListener() {
		public void onClick(View v) {
			// Rebuilding the adapter redraws every row with or without the edit controls.
			mEditStatus = !mEditStatus;
			// Change Edit Display Status
			ChangeEditStatus();
			// Update DataSource
			setListAdapter(new DevAdapter(DeviceActivity.this, mDevList,
	        		R.layout.my_dev_list_item, new String[] {"_id", "dev_name"}, 
	        		new int[] {R.id.txtDevListItemId, R.id.txtDevListItemName}));
		}
	};
	
	/**
	 * Click target of a row's delete button. Its tags, set by DevAdapter.getView in edit mode,
	 * hold that row's id and name. The delete runs only after Yes in the dialog.
	 */
	public void btnDevDel1Click(View v){
		if(null == device_ctrl) {
			Toast.makeText(this, R.string.msgDevEdtNullDevctrlLb, Toast.LENGTH_SHORT).show();
			return;
		}
		
		new AlertDialog.Builder(this)
	    .setTitle(R.string.DelDevTitleLb)
	    .setMessage(getString(R.string.DelDevLb) + " " + (String)v.getTag(R.id.txtDevListItemName) + " ?")
	    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	        	// continue with delete
	    		if(null == mDbHelper) {
	    			mDbHelper = new DB(DeviceActivity.this);
	    			mDbHelper.open();
	    		}
	    		if(null == mDevList) 
	    			Toast.makeText(DeviceActivity.this, R.string.msgDbCantDelDevLb, Toast.LENGTH_LONG).show();
	    		else {
	    			String CurrRowId = (String)v.getTag(R.id.txtDevListItemId);
	    			// delete device
	    			if(mDbHelper.deleteDev(CurrRowId)){
	    				// update memory data
	    				for(HashMap<String, String> devItem : mDevList) {
	    					if(CurrRowId.equals(devItem.get("_id"))) {
			    				// Returning right after the removal ends the for-each loop, which
			    				// would otherwise throw ConcurrentModificationException on its
			    				// next step over the changed list. The controller entry is removed
			    				// under "dev_orig_name", not the display name.
			    				mDevList.remove(devItem);
			    				((SimpleAdapter)getListView().getAdapter()).notifyDataSetChanged();
			    				
			    				// delete device from device control
			    				if(null != device_ctrl) 
			    					device_ctrl.deleteDevice(devItem.get("dev_orig_name"));
			    				
			    				return;
	    					}
			    		}
	    			}
	    			else 
	    				Toast.makeText(DeviceActivity.this, R.string.msgDbCantDelDevLb, Toast.LENGTH_LONG).show();
	    		}
	        }
	     })
	    .setNegativeButton("No", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	            // do nothing
	        }
	     })
	    .show();
	}
	
	/**
	 * Click target of a row's order icon. The dialog lists all names in the current order, and
	 * picking position which moves the tapped row there. For example, with A,B,C and A tapped,
	 * picking 2 removes A to leave B,C and then inserts it at 2, giving B,C,A.
	 */
	public void btnDevListClick(View v){
		if(null == mDevList) return;

		// Get all device name
		String[] arrDevName = new String[mDevList.size()];

		// Get Current Data
		int CurrIdx = -1, idx = 0;
		String CurrRowId = (String)v.getTag(R.id.txtDevListItemId);

		// Traversal devlist to build current device name array
		for(HashMap<String, String> devItem : mDevList) {
			arrDevName[idx] = devItem.get("dev_name");
			if(CurrRowId.equals(devItem.get("_id"))) {
				CurrIdx = idx;
			}
			idx++;
		}
		
		// Bug & Error Checking
		if(CurrIdx == -1){
			// CurrIdx stays -1 only when the tapped row's id is not in mDevList.
			Toast.makeText(this, R.string.msgDevOdrMissIdLb, Toast.LENGTH_LONG).show();
			return;
		}
		
		final int fCurrIdx = CurrIdx;
		
		// Setup Alert Dialog UI component
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.ArrangeDevTitleLb1) + " " + (String)v.getTag(R.id.txtDevListItemName) + " " + getString(R.string.ArrangeDevTitleLb2))
		.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arrDevName), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// insert in which
						HashMap<String, String> CurrDev = mDevList.remove(fCurrIdx);
						// which is counted in the list after the removal. It stays in range
						// because the dialog lists exactly mDevList.size() entries.
						mDevList.add(which, CurrDev);
						((SimpleAdapter)getListView().getAdapter()).notifyDataSetChanged();
						mReOrder = true;
					}
		})
		// Setup Negative Button Info
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
									// do nothing
			}
		})
		.show();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if(null == device_ctrl) {
			Toast.makeText(this, R.string.msgDevEdtNullDevctrlLb, Toast.LENGTH_SHORT).show();
		}
		else {
			Intent intent = new Intent(this, DevEdtActivity.class);
			// The edit request carries the row's "_id", read from its id text view.
			intent.putExtra("_id", ((TextView)v.findViewById(R.id.txtDevListItemId)).getText().toString());
	    	startActivityForResult(intent, EDIT_DEVICE);
	    	DevEdtActivity.getDevCtrl(device_ctrl);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful add or edit reloads from the DB; a cancelled result leaves the list as
		// it is.
		if((requestCode == ADD_DEVICE || requestCode == EDIT_DEVICE) && resultCode == RESULT_OK) {
			fillData();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Writes a pending order first, so a move is not lost if the activity is recreated.
		SaveOrder2DB();
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("DevEdtStatus", mEditStatus);
		SaveOrder2DB();
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(null != mUpdateDevConnThread) {
			// close stops the loop at its next check, and interrupt wakes a sleeping thread so it
			// leaves through the InterruptedException break.
			mUpdateDevConnThread.close();
			mUpdateDevConnThread.interrupt();
			mUpdateDevConnThread = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(null != mDbHelper) mDbHelper.close();
	}

    // List View Adapter
    private class DevAdapter extends SimpleAdapter {

    	/**
    	 * Holds the views of the row being bound; it is reassigned on every getView call.
    	 */
    	private LayoutInflater mInflater = getLayoutInflater();

    	private class ItemView {
            TextView txtRowId , txtName;
            ImageButton btnDel;
            ImageView imgConn, imgList;
    	}
    	private ItemView mItemView;
    	
    	public DevAdapter(Context context, List<? extends Map<String, ?>> data,
    			int resource, String[] from, int[] to) {
    		super(context, data, resource, from, to);
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		// A recycled row reuses the ItemView stored in its tag, while a new row inflates the
    		// layout and caches its views in a fresh holder.
    		if (null != convertView) 
    			mItemView = (ItemView) convertView.getTag();
    		else {
    			convertView = mInflater.inflate(R.layout.my_dev_list_item, parent, false);
    			mItemView = new ItemView();
    			mItemView.txtRowId = (TextView)convertView.findViewById(R.id.txtDevListItemId);
    			mItemView.btnDel = (ImageButton)convertView.findViewById(R.id.btnDevListItemDel1);
    			mItemView.imgConn = (ImageView)convertView.findViewById(R.id.imgDevListItemConn);
    			mItemView.txtName = (TextView)convertView.findViewById(R.id.txtDevListItemName);
    			mItemView.imgList = (ImageView)convertView.findViewById(R.id.imgDevListItemOrder);
    			convertView.setTag(mItemView);
    		}

    		// get device list item
    		HashMap<String, String> devInfo = mDevList.get(position);
    		
    		// Reads from mDevList directly, so changes to that list appear on the next
    		// notifyDataSetChanged.
    		if(null != devInfo){
    			// set auto device id
    			mItemView.txtRowId.setText(devInfo.get("_id"));
    			// set device name
    			mItemView.txtName.setText(devInfo.get("dev_name"));
    			// set device connection status
    			if(null != device_ctrl && device_ctrl.getDeviceConnection(devInfo.get("dev_orig_name")))
    				mItemView.imgConn.setImageResource(R.drawable.online);
    			else 
    				mItemView.imgConn.setImageResource(R.drawable.offline);
    			
    			// checking editStatus
    			if(mEditStatus){
					mItemView.btnDel.setVisibility(View.VISIBLE);
					// The tags carry the row's id and name to btnDevDel1Click and btnDevListClick.
					mItemView.btnDel.setTag(R.id.txtDevListItemId, devInfo.get("_id"));
					mItemView.btnDel.setTag(R.id.txtDevListItemName, devInfo.get("dev_name"));
					mItemView.imgList.setVisibility(View.VISIBLE);
					mItemView.imgList.setTag(R.id.txtDevListItemId, devInfo.get("_id"));
					mItemView.imgList.setTag(R.id.txtDevListItemName, devInfo.get("dev_name"));
    			}
    		}
    		return convertView;
    	}
    }

	// UpdateDevConnThead: update connect status
	class UpdateDevConnThread extends Thread {
		private int connectCnt;
		private volatile boolean bContinue;

		public UpdateDevConnThread(){
			connectCnt = UPDATE_DEV_CONN_COUNT;
			bContinue = true;
		}
		
		public UpdateDevConnThread(int updateCount){
			connectCnt = updateCount;
			bContinue = true;
		}
		
		@Override
		public void run() {
			// Ends after connectCnt messages, or once close clears bContinue. Other exceptions are
			// only logged, and the loop still sends a message and counts down.
			while(connectCnt > 0 && bContinue) {
				try {
					sleep(UPDATE_DEV_CONN_INTERVAL);
				}
				catch(InterruptedException ee) {
					Log.e(TAG, Log.getStackTraceString(ee));
					break;
				}
				catch(Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
				}
				Message msg = new Message();
				msg.what = MSG_DEV_CONN_UPDATE;
				// The handler was created on the main thread during field initialisation, so the
				// refresh runs on the UI thread.
				DevConnUpdateHandler.sendMessage(msg);
				// Cnt--
				connectCnt --;
			}
		}
		
		public void close() {
			bContinue = false;
		}
	}

	// Message handler for update Device 
	private Handler DevConnUpdateHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			switch(msg.what){
			case MSG_DEV_CONN_UPDATE:
				// No adapter is set when the list could not be read at creation.
				if(getListView().getAdapter() != null)
					((SimpleAdapter)getListView().getAdapter()).notifyDataSetChanged();
				// Returning false lets the Handler's own handleMessage also see the message; any
				// other what returns true.
				return false;
			}
			return true;
		}
		
	});

}
