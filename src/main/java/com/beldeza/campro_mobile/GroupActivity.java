/*
 * Shows the stored groups as a full-screen list and lets the user add, edit, delete and reorder
 * them. fillData loads rows with "_id" and "gup_name" keys into mGupList, and GupAdapter draws
 * them. The List button toggles edit mode. In edit mode each row shows a delete button and an
 * order image, whose tags carry the row's id and name for btnGupDel1Click and btnGupListClick.
 * Moves change only mGupList in memory and set mReOrder; SaveOrder2DB writes the order when edit
 * mode ends, on a configuration change or when instance state is saved. Row taps and the Add
 * button open GupEdtActivity, and a RESULT_OK reply reloads the list.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupActivity extends ListActivity implements ConstantDef {
	private Button btn_back = null;
	private Button btn_add = null;
	private Button btn_list = null;
	
	private DB mDbHelper = null;
	/**
	 * The same list object is handed to each GupAdapter, so removing or moving entries and then
	 * calling notifyDataSetChanged updates the screen directly; it stays null until fillData gets
	 * a result.
	 */
	ArrayList <HashMap <String, String> > mGupList = null;
	/**
	 * Set when a row is moved and cleared by SaveOrder2DB, whether or not it wrote anything.
	 */
	private boolean mReOrder = false;
	/**
	 * Edit mode flag; it survives recreation through the "GupEdtStatus" key in the instance state.
	 */
	private boolean mEditStatus = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The window feature has to be requested before setContentView is called.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_group);
		
		getListView().setEmptyView(findViewById(R.id.txtGupEmpty));
		
		setupViewComponent();

		if (savedInstanceState != null) {
			mEditStatus = savedInstanceState.getBoolean("GupEdtStatus", false);
			// Only the greying of the buttons is restored here; the true branch of
			// ChangeEditStatus never touches mGupList, which is still null at this point.
			if (mEditStatus) ChangeEditStatus();					
		}
		
		fillData();
	}

	private void setupViewComponent() {
		btn_back = (Button)findViewById(R.id.btnGroupBack);
		btn_add = (Button)findViewById(R.id.btnGroupAdd);
		btn_list = (Button)findViewById(R.id.btnGroupList);
		
		btn_back.setOnClickListener(btnBackLis);
		btn_add.setOnClickListener(btnAddLis);
		btn_list.setOnClickListener(btnListLiser);
	}
	
	private OnClickListener btnBackLis = new OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	
	private OnClickListener btnAddLis = new OnClickListener() {
		public void onClick(View v) {
			Intent intAdd = new Intent(GroupActivity.this, GupEdtActivity.class);		
			startActivityForResult(intAdd, ADD_GROUP);
		}
	};
	
	private OnClickListener btnListLiser = new OnClickListener() {
		public void onClick(View v) {
			// Turning edit mode off goes through ChangeEditStatus and therefore saves any pending
			// order. The fresh adapter then forces every row to be rebuilt under the new mode.
			mEditStatus = !mEditStatus;
			ChangeEditStatus();					
			setListAdapter(new GupAdapter(GroupActivity.this, mGupList,
					R.layout.my_gup_list_item,
					new String[] {"_id", "gup_name"},
					new int[] {R.id.txtGupListItemId, R.id.txtGupListItemName}));				
		}
	};
	
	/**
	 * Greys out and disables Back and Add while editing and relabels the List button as Done.
	 * Leaving edit mode restores them and saves the order.
	 */
	private void ChangeEditStatus() {
		if (mEditStatus) {
			// Grey out the disabled buttons
			btn_back.setEnabled(false);
			btn_back.setTextColor(0xFFA8A8A8);
			btn_add.setEnabled(false);
			btn_add.setTextColor(0xFFA8A8A8);
			btn_list.setText(R.string.btnDoneLb);
		}
		else {
			btn_back.setTextColor(Color.WHITE);
			btn_back.setEnabled(true);
			btn_add.setTextColor(Color.WHITE);
			btn_add.setEnabled(true);
			btn_list.setText(R.string.btnListLb);				
			
			SaveOrder2DB();
		}
	}
	
	/**
	 * Maps each row id to its 1-based position in mGupList. For example, rows with ids 7, 3 and 9
	 * give {"7":"1","3":"2","9":"3"}. The write is skipped when nothing was moved or when there
	 * are fewer than two rows.
	 */
	private void SaveOrder2DB() {
		if ((mReOrder == true) && (mGupList.size() > 1)) {
			if (mDbHelper == null) {mDbHelper = new DB(this); mDbHelper.open();}
			HashMap<String, String> GupOrder = new HashMap<String, String>();
			int idx = 1;
			for(HashMap<String, String> row : mGupList){
				GupOrder.put(row.get("_id"), String.valueOf(idx));
				idx++;
			}					
			if (!mDbHelper.reOrderGup(GupOrder))
				Toast.makeText(GroupActivity.this, R.string.msgGupOdrSaveFailedLb, Toast.LENGTH_LONG).show();
		}	
		// The flag is cleared even when reOrderGup fails, so a failed order is not written again
		// later.
		mReOrder = false;
	}
		
	private void fillData() {
		if (mDbHelper == null) {mDbHelper = new DB(this); mDbHelper.open();}
		// A null result leaves the current adapter and its list in place and only shows a message.
		ArrayList <HashMap <String, String> > gupList = mDbHelper.getAllGupName();
		if (gupList == null)
			Toast.makeText(this, R.string.msgCantGetDbLb, Toast.LENGTH_LONG).show();
		else
			setListAdapter(new GupAdapter(this, mGupList = gupList,
					R.layout.my_gup_list_item,
					new String[] {"_id", "gup_name"},
					new int[] {R.id.txtGupListItemId, R.id.txtGupListItemName}));
	}
	
	private class GupAdapter extends SimpleAdapter {
		private LayoutInflater mInflater = null;
		
		public GupAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			mInflater = getLayoutInflater();
		}

		/**
		 * Holder kept in the row view's tag, so recycled rows skip the findViewById lookups.
		 */
		private class ItemView {
			TextView txtRowId;
			ImageButton btnDel;
			TextView txtName;
			ImageView imgList;
		}
		
		private ItemView mItemView;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row already carries its holder, which was stored when it was first
			// inflated.
			if (convertView != null) {
				mItemView = (ItemView)convertView.getTag();				
			}
			else {
				convertView = mInflater.inflate(R.layout.my_gup_list_item, parent, false);
				mItemView = new ItemView();
				mItemView.txtRowId = (TextView)convertView.findViewById(R.id.txtGupListItemId);
				mItemView.btnDel = (ImageButton)convertView.findViewById(R.id.btnGupListItemDel1);
				mItemView.txtName = (TextView)convertView.findViewById(R.id.txtGupListItemName);
				mItemView.imgList = (ImageView)convertView.findViewById(R.id.imgGupListItemOrder);
				convertView.setTag(mItemView);
			}
			
			HashMap<String, String> gupInfo = mGupList.get(position);
			if (gupInfo != null) {
				mItemView.txtRowId.setText(gupInfo.get("_id"));
				mItemView.txtName.setText(gupInfo.get("gup_name"));
				
				// The tags are keyed by the text view ids and hold this row's id and name, which
				// the two click handlers below read back from the tapped view.
				if (mEditStatus) {
					mItemView.btnDel.setVisibility(View.VISIBLE);
					mItemView.btnDel.setTag(R.id.txtGupListItemId, gupInfo.get("_id"));
					mItemView.btnDel.setTag(R.id.txtGupListItemName, gupInfo.get("gup_name"));
					
					mItemView.imgList.setVisibility(View.VISIBLE);
					mItemView.imgList.setTag(R.id.txtGupListItemId, gupInfo.get("_id"));
					mItemView.imgList.setTag(R.id.txtGupListItemName, gupInfo.get("gup_name"));					
				}
			}
	
			return convertView;
		}
	}
	
	/**
	 * Deletes the group whose id sits in the tapped button's tag, after a Yes/No confirmation. The
	 * database row is deleted first, and only then is the matching entry removed from mGupList.
	 */
	public void btnGupDel1Click(final View v) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.DelGupTitleLb)
		.setMessage(getString(R.string.DelGupLb)+" " +
				v.getTag(R.id.txtGupListItemName)+" ?")
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (mDbHelper == null) {mDbHelper = new DB(GroupActivity.this); mDbHelper.open();}
				if (mGupList == null) {
					Toast.makeText(GroupActivity.this, R.string.msgDbCantDelDevLb, Toast.LENGTH_LONG).show();
				}
				else {
					String CurrRowId = (String)v.getTag(R.id.txtGupListItemId);			
					if (mDbHelper.deleteGup(CurrRowId)) {
						for(HashMap<String, String> row : mGupList){
							if (CurrRowId.equals(row.get("_id"))) {
								// The break right after the removal is required: continuing the
								// for-each over a list that was just changed would throw
								// ConcurrentModificationException.
								mGupList.remove(row);
								((SimpleAdapter)getListView().getAdapter()).notifyDataSetChanged();
								break;
							}
						}				
					}
					else
						Toast.makeText(GroupActivity.this, R.string.msgDbCantDelDevLb, Toast.LENGTH_LONG).show();
				}
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		})
		.show();	
	}

	/**
	 * Opens a dialog that lists every group name in the current order, and moves the tapped group
	 * to the position the user picks. For example, with [A, B, C], tapping C gives index 2;
	 * choosing 0 removes C to leave [A, B] and then inserts it to give [C, A, B].
	 */
	public void btnGupListClick(final View v) {
		if (mGupList != null) {
			String[] ListGup = new String[mGupList.size()];
			String CurrRowId = (String)v.getTag(R.id.txtGupListItemId);
			int idx = 0;
			int CurrIdx = -1;
			for(HashMap<String, String> row : mGupList){
				ListGup[idx] = row.get("gup_name");
				if (CurrRowId.equals(row.get("_id"))) CurrIdx = idx;
				idx++;
			}
			// The index stays -1 when no row in mGupList has the id stored in the tag.
			if (CurrIdx != -1) {
				final int fCurrIdx = CurrIdx;
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.ArrangeGupTitleLb1)+" "+
						v.getTag(R.id.txtGupListItemName)+" "+
						getString(R.string.ArrangeGupTitleLb2))
				.setAdapter(new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_1, ListGup),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								HashMap<String, String> CurrGup = mGupList.remove(fCurrIdx);
								mGupList.add(which, CurrGup);									
								((SimpleAdapter)getListView().getAdapter()).notifyDataSetChanged();
								mReOrder = true;
							}
						}
						)
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
						})
						.show();		
			}
			else
				Toast.makeText(GroupActivity.this, R.string.msgGupOdrMissIdLb, Toast.LENGTH_LONG).show();
		}
	}	

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		Intent intEdt = new Intent(this, GupEdtActivity.class);
		// The group id is read from the row's id text view, which getView filled from "_id".
		intEdt.putExtra("_id",
				((TextView)v.findViewById(R.id.txtGupListItemId)).getText().toString());		
		startActivityForResult(intEdt, EDIT_GROUP);		
	}

	@Override  
	protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The list reloads only when the editor reports RESULT_OK.
		if (((requestCode == ADD_GROUP) || (requestCode == EDIT_GROUP))
				&& (resultCode == RESULT_OK)) {
			fillData();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Saves any pending order before the activity handles the configuration change itself.
		SaveOrder2DB();
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("GupEdtStatus", mEditStatus);
		// Saving state also writes any pending order to the database, so it is not lost if the
		// activity is killed.
		SaveOrder2DB();
		super.onSaveInstanceState(outState);
	}
			
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The helper is opened lazily in several places, so it may still be null here.
		if (mDbHelper != null) mDbHelper.close();
	}
}
