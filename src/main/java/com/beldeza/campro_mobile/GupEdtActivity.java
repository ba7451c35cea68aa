package com.beldeza.campro_mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class GupEdtActivity extends Activity {
	private Button btn_back = null;
	private Button btn_save = null;
	private EditText edt_name = null;
	private Spinner spn_ch1 = null;
	private Spinner spn_ch2 = null;
	private Spinner spn_ch3 = null;
	private Spinner spn_ch4 = null;	
	
	private DB mDbHelper = null;
	/**
	 * A null value means add mode and an id means edit mode; it is set from the intent extra in
	 * setupViewContent.
	 */
	private String mStrGupRowId = null;
	/**
	 * Rows with "_id" and "dev_name" keys, plus a "none" row at index 0 whose id is "0". One
	 * adapter over this list serves all four spinners.
	 */
	private ArrayList<HashMap<String, String>> mDevList = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		
		setContentView(R.layout.activity_gup_edt);
		
		setupViewComponent();
		setupViewContent();
	}
	
	private void setupViewComponent() {
		btn_back = (Button)findViewById(R.id.btnGupEdtBack);
		btn_save = (Button)findViewById(R.id.btnGupEdtSave);
		edt_name = (EditText)findViewById(R.id.edtGupEdtName);
		spn_ch1 = (Spinner)findViewById(R.id.spnGupEdt1);
		spn_ch2 = (Spinner)findViewById(R.id.spnGupEdt2);
		spn_ch3 = (Spinner)findViewById(R.id.spnGupEdt3);
		spn_ch4 = (Spinner)findViewById(R.id.spnGupEdt4);
		
		btn_back.setOnClickListener(btnBackLis);
		btn_save.setOnClickListener(btnSaveLiser);
		
		if (mDbHelper == null) {mDbHelper = new DB(this); mDbHelper.open();}		
		mDevList = mDbHelper.getAllDevName();
		if (mDevList == null) {
			Toast.makeText(this, R.string.msgCantGetDbLb, Toast.LENGTH_LONG).show();
			// An empty list is used instead, so the spinners still offer the "none" choice.
			mDevList = new ArrayList<HashMap<String, String>>();
		}
		HashMap <String, String> NoneDev = new HashMap <String, String> ();
		NoneDev.put("_id", "0");
		NoneDev.put("dev_name", getString(R.string.spnDevNotSelect));
		// Index 0 is the "none" row, so position 0 means "no device" in the save check, and an id
		// of "0" means the same in setupViewContent.
		mDevList.add(0, NoneDev);
		
		SimpleAdapter DevSpnAdapter =new SimpleAdapter(this, mDevList,
				R.layout.my_dev_spn_text,
				new String[] {"_id", "dev_name"},
				new int[] {R.id.txtDevSpinItemId, R.id.txtDevSpinItemName});
		DevSpnAdapter.setDropDownViewResource(R.layout.my_dev_spn_dropdown_text);
		
		spn_ch1.setAdapter(DevSpnAdapter);
		spn_ch2.setAdapter(DevSpnAdapter);
		spn_ch3.setAdapter(DevSpnAdapter);
		spn_ch4.setAdapter(DevSpnAdapter);		
	}

	private OnClickListener btnBackLis = new OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	
	private OnClickListener btnSaveLiser = new OnClickListener() {
		public void onClick(View v) {
		    String GupName = edt_name.getText().toString();
		    // Names made only of spaces are rejected as well as empty ones.
		    if (GupName.isEmpty() || "".equals(GupName.trim())) {
		    	new AlertDialog.Builder(GupEdtActivity.this)
		    	.setTitle(R.string.dlgGupEdtAlertLb)
		    	.setMessage(R.string.dlgGupEdtNameErrLb)
				.setPositiveButton(R.string.btnOkLb, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();			
		    }
		    else {
				if (mDbHelper == null) {mDbHelper = new DB(GupEdtActivity.this); mDbHelper.open();}
				// The branches below treat -1 as a database error, 0 as no group having this name,
				// and any other value as the id of an existing group.
				int rowId = mDbHelper.getGupIdByName(GupName);
				if (rowId == -1)
					Toast.makeText(GupEdtActivity.this, R.string.msgCantGetDbLb, Toast.LENGTH_LONG).show();
				else if ((rowId != 0) &&
						((mStrGupRowId == null) || (!mStrGupRowId.equals(String.valueOf(rowId)))))
					Toast.makeText(GupEdtActivity.this, R.string.msgGupEdtNameDupLb, Toast.LENGTH_LONG).show();
				else {
					int[] arrDevIdx = { spn_ch1.getSelectedItemPosition(), spn_ch2.getSelectedItemPosition(),
							spn_ch3.getSelectedItemPosition(), spn_ch4.getSelectedItemPosition()};
					
					 //-- 检查是否重复选择（不检查非选）
					boolean doSave = true;
					// Compares each pair of channel positions and ignores zeros. Positions
					// {2,0,2,3} fail because channel 1 and channel 3 both hold 2, while {0,0,1,2}
					// pass.
					for(int idx = 0; idx<3; idx++) {
						if (arrDevIdx[idx] != 0) {
							for(int idxTmp = idx+1; idxTmp<4; idxTmp++) {
								if ((arrDevIdx[idxTmp] != 0) && (arrDevIdx[idx] == arrDevIdx[idxTmp])) {
									doSave = false;
									break;
								}
							}
						}
						if (doSave == false) break;
					}
					
					if (doSave) {
						HashMap <String, String> gupData = new HashMap <String, String> ();
						gupData.put("gup_name", GupName);
						// Each channel's device id is read from the selected item's id text view,
						// so a "none" choice stores "0".
						gupData.put("ch1", ((TextView)spn_ch1.findViewById(R.id.txtDevSpinItemId)).getText().toString());
						gupData.put("ch2", ((TextView)spn_ch2.findViewById(R.id.txtDevSpinItemId)).getText().toString());
						gupData.put("ch3", ((TextView)spn_ch3.findViewById(R.id.txtDevSpinItemId)).getText().toString());
						gupData.put("ch4", ((TextView)spn_ch4.findViewById(R.id.txtDevSpinItemId)).getText().toString());
						
						if (mStrGupRowId == null) { // Add
							if (mDbHelper.insertGup(gupData) == -1)
								Toast.makeText(GupEdtActivity.this, R.string.msgDbCantAddGupLb, Toast.LENGTH_LONG).show();
							else {	
								// GroupActivity reloads its list only when it receives this result
								// code.
								setResult(RESULT_OK);
								finish();
							}
						}
						else { // Edit
							gupData.put("_id", mStrGupRowId);
							if (mDbHelper.updateGup(gupData) == false)
								Toast.makeText(GupEdtActivity.this, R.string.msgDbCantEdtGupLb, Toast.LENGTH_LONG).show();
							else {
								setResult(RESULT_OK);
								finish();
							}
						}
					} else 
						Toast.makeText(GupEdtActivity.this, R.string.msgGupEdtChDupLb, Toast.LENGTH_LONG).show();
				}
			}
		}
	};
		
	private void setupViewContent() {
		mStrGupRowId = getIntent().getStringExtra("_id");		

		if (mDbHelper == null) {mDbHelper = new DB(this); mDbHelper.open();}
	
		if (mStrGupRowId != null) {
			HashMap <String, String> GupInfo = mDbHelper.getGupInfo(mStrGupRowId);
			if (GupInfo == null)
				Toast.makeText(this, R.string.msgDbCantGetGupInfoLb, Toast.LENGTH_LONG).show();
			else {
				if (mDevList != null) {
					edt_name.setText(GupInfo.get("gup_name"));
					
					String arrChRowId[] = {GupInfo.get("ch1"), GupInfo.get("ch2"),
							GupInfo.get("ch3"), GupInfo.get("ch4")};
					int arrChSelectIdx[] = new int [4];
					int chIdx = 0;
					for (String ChRowId : arrChRowId) {
						// The int array starts at zeros, so "0" channels and ids not found in
						// mDevList both keep position 0, the "none" row.
						if (!"0".equals(ChRowId)) { // Not none select 
							int selectIdx = 0;
							for(HashMap<String, String> row : mDevList){
								if (row.get("_id").equals(ChRowId)) {
									arrChSelectIdx[chIdx] = selectIdx;
									break;
								}
								selectIdx++;
							}							
						}
						chIdx++;
					}				
					spn_ch1.setSelection(arrChSelectIdx[0]);
					spn_ch2.setSelection(arrChSelectIdx[1]);
					spn_ch3.setSelection(arrChSelectIdx[2]);
					spn_ch4.setSelection(arrChSelectIdx[3]);
				}
				else
					Toast.makeText(this, R.string.msgDbCantGetDevInfoLb, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// In add mode the name field starts with a name produced by the database helper.
			edt_name.setText(mDbHelper.getAutoGenerateGupName());
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The helper opened in setupViewComponent is closed together with the activity.
		if (mDbHelper != null) mDbHelper.close();
	}
}
