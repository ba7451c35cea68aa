/*
 * Lists the playback recordings of one device and lets the user play or save each one. onCreate
 * reads the device name from the launching intent and runs an AsyncTask that asks the shared
 * static DeviceCtrl to fill the list. Tapping a row opens a dialog that either starts
 * PlaybackActivity or starts a SaveFileThread. That thread streams the file over HTTP with Basic
 * auth into a folder on external storage, while an UpdateProgressThd posts a progress
 * notification. Each outcome of a save goes as a message to a main-thread Handler, which posts the
 * final notification and toast, and the static mDownloadFileName allows only one save at a time.
 */
package com.beldeza.campro_mobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.beldeza.campro.mobile.service.DeviceCtrl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class PlaybackListActivity extends ListActivity implements ConstantDef {
	
	private static final String TAG = PlaybackListActivity.class.getSimpleName();
	
	/**
	 * Result codes the save thread sends to saveFileHandler; each one ends a download.
	 */
	private final static int MSG_FILE_SAVE_FINISH	  	   = 0;
	private final static int MSG_FILE_SAVE_NOFILE	  	   = 1;
	private final static int MSG_FILE_SAVE_CONN_TIMEOUT	   = 2;
	private final static int MSG_FILE_SAVE_NO_CONN	   	   = 3;
	private final static int MSG_FILE_SAVE_FAILED	   	   = 4;
	
	private static DeviceCtrl mDevCtrl = null;
	
	/**
	 * Static setter that callers use to hand over the device controller before starting this
	 * activity; while it stays null, fillData and item clicks only show a toast.
	 */
	public static void getDevCtrl(DeviceCtrl dev_ctrl) {
		
		mDevCtrl = dev_ctrl;
	}
	
	/**
	 * Created lazily by whichever of the handler or the progress thread needs it first.
	 */
	private static NotificationManager mNotiManager = null;
	
	/**
	 * Set by getSaveDir and ending in a separator, so mfullDir + fileID is a path inside the
	 * folder.
	 */
	private static String mfullDir = null;
	/**
	 * Display name of the file being saved; while non-null, the save button refuses a second
	 * download. The save thread sets it and the handler clears it.
	 */
	private static String mDownloadFileName = null;
	
	/**
	 * Shared by the progress thread and the final notification of the same download, so the final
	 * one replaces the progress one under the same id.
	 */
	private static int mNotifiId = 1001;
	
	private String mDevName = "";
	
	/**
	 * Filled in the background by DeviceCtrl.getPlaybackList; its map keys are the ones bound by
	 * the SimpleAdapter in onPostExecute.
	 */
	private ArrayList<HashMap<String, String>> mPlaybackList = new ArrayList<HashMap<String, String>>();
	
	private Button btn_liveview;
	
	private View.OnClickListener btnLiveviewLis = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			Intent intent = new Intent(PlaybackListActivity.this, MainActivity.class);
			// CLEAR_TOP returns to an existing MainActivity by dropping the activities above it,
			// instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the window rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		          
        setContentView(R.layout.activity_playback_list);
        
        // txtEmpty is shown while the list has no adapter or no rows.
        getListView().setEmptyView(findViewById(R.id.txtEmpty));
        
        Intent srcIntent = getIntent();
    	mDevName = srcIntent.getStringExtra("dev_name");
    	    	
    	btn_liveview = (Button)findViewById(R.id.btnPlaybackListLiveView);
    	btn_liveview.setOnClickListener(btnLiveviewLis);
    	        
        fillData();
	}
	
	
	private void fillData() {
		
		// Without a controller or a device name, only a toast appears and the list keeps its empty
		// view.
		if(mDevCtrl == null || "".equals(mDevName)) {
			// No have device.
			Toast.makeText(this, R.string.msgPlaybackListNoDevLb, Toast.LENGTH_LONG).show();
		}
		else {
			
			new progressDlg(this).execute();
		}
	}
	
	/**
	 * The file's values are read back from the tapped row's TextViews, which the SimpleAdapter
	 * filled from mPlaybackList. The dialog's positive button only closes it; the other two play
	 * or save the file.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		if(mDevCtrl == null || "".equals(mDevName)) {
			// No have device.
			Toast.makeText(this, R.string.msgPlaybackListNoDevLb, Toast.LENGTH_LONG).show();
		}
		else {
			
			final View itemView = v;
			
			TextView tempTxt = (TextView)itemView.findViewById(R.id.txtPlaybackListItemId);
			final String fileID = tempTxt.getText().toString();
			tempTxt = (TextView)itemView.findViewById(R.id.txtPlaybackListItemName);
			final String fileName = tempTxt.getText().toString();
			tempTxt = (TextView)itemView.findViewById(R.id.txtPlaybackListItemSize);
			final String fileSize = tempTxt.getText().toString(); // unit KB
			tempTxt = (TextView)itemView.findViewById(R.id.txtPlaybackListItemType);
			final String fileType = tempTxt.getText().toString();
			
			new AlertDialog.Builder(PlaybackListActivity.this)
			.setTitle(fileName)
			.setMessage(R.string.dlgPlaybackClickLb)
			.setPositiveButton(R.string.dlgPlaybackCancelBtn, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {

				}
			})
			.setNegativeButton(R.string.dlgPlaybackPlayBtn, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
					// The controller reaches PlaybackActivity through its static setter before the
					// intent starts it; finish then removes this list from the back stack.
					PlaybackActivity.getDevCtrl(mDevCtrl);
					
					Intent intent = new Intent(PlaybackListActivity.this, PlaybackActivity.class);
					
					intent.putExtra("playback_id", fileID);
					intent.putExtra("playback_name", fileName);
					intent.putExtra("playback_type", fileType);
					intent.putExtra("dev_name", mDevName);
			    	startActivity(intent);
			    	
			    	finish();
				}
			})
			.setNeutralButton(R.string.dlgPlaybackSaveBtn, new DialogInterface.OnClickListener() {
				
				@SuppressLint("NewApi")
				public void onClick(DialogInterface dialog, int which) {
					
					// Save file to SD card.
					if(mDownloadFileName != null) {
						// The last file not download finish.
						Toast.makeText(PlaybackListActivity.this, R.string.msgPlaybackListLoadingFileLb, Toast.LENGTH_LONG).show();
					}
					else {
						String fileUrl = mDevCtrl.getPlaybackFileURL(mDevName, fileID, fileType);
						
						// An empty URL from the controller means the file cannot be fetched.
						if("".equals(fileUrl)) {
							// No file
							Toast.makeText(PlaybackListActivity.this, R.string.msgPlaybackListFileNotFoundLb, Toast.LENGTH_SHORT).show();
						}
						else {
							if(getSaveDir()) {
								// Check if the same file name.
								File tmpFile = new File(mfullDir + fileID);
								if(tmpFile.exists()) {
									// Has the same file.
									Toast.makeText(PlaybackListActivity.this, fileName + " " + getString(R.string.msgPlaybackListFileExistsLb), Toast.LENGTH_LONG).show();
								}
								else {
									// Check SD card space.
									File extStrDir = Environment.getExternalStorageDirectory();
									StatFs statFs = new StatFs(extStrDir.getAbsolutePath());
									long blockSize = 0;
									long availableBlocks = 0;
									long availableKB = 0;
									double requiredKB = 0;
									
									// The long-returning StatFs getters exist from API 18; older
									// systems use the int versions.
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
										availableBlocks = statFs.getAvailableBlocksLong();
										blockSize = statFs.getBlockSizeLong();
									}
									else {
										availableBlocks = statFs.getAvailableBlocks();
										blockSize = statFs.getBlockSize();
									}
									
									// Both values are in bytes despite the KB names: free blocks
									// times block size, and the KB size times 1024 rounded up to
									// whole blocks. For example, size "10" with 4096-byte blocks
									// gives 10240 / 4096 = 2.5, ceil 3, so 12288 bytes required.
									availableKB = blockSize * availableBlocks;
									requiredKB = Math.ceil(Double.parseDouble(fileSize) * 1024 / blockSize) * blockSize;
														
									if(requiredKB > availableKB) {
										// SD Card insufficient.
										Toast.makeText(PlaybackListActivity.this, R.string.msgPlaybackListLackingSpaceLb, Toast.LENGTH_LONG).show();
									}
									else {
										// The thread constructor parses fileSize with
										// Integer.parseInt, so the size text must be a whole
										// number. The toast below appears at once; the result
										// arrives later through saveFileHandler.
										SaveFileThread downloadthd = new SaveFileThread(fileUrl, fileID, fileName, fileSize);
										downloadthd.start();
										
										String msgTmp = getString(R.string.msgPlaybackListStartLoadFileLb) + " " + fileName;
										Toast.makeText(PlaybackListActivity.this, msgTmp, Toast.LENGTH_LONG).show();
									}
								}
							}
							else {
								// No SD card 
								Toast.makeText(PlaybackListActivity.this, R.string.msgNoSDCardVideoLb, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			})
			.show();			
		}
	}
	
	/**
	 * Posted from the save thread, it runs on the main thread and forwards MSG_FILE_SAVE_FAILED to
	 * the same handler, so all failures share one path.
	 */
	private Runnable saveFileFailedRun = new Runnable() {
		
		public void run() {
			
			Message msgTmp = new Message();
			msgTmp.what = MSG_FILE_SAVE_FAILED;
			saveFileHandler.sendMessage(msgTmp);
		}
	};
	
	/**
	 * Built on the main thread, so its callback runs there and may show toasts. setProgress(0, 0,
	 * false) on the new builder removes the bar that the progress thread showed.
	 */
	private Handler saveFileHandler = new Handler(new Handler.Callback() {
		
		public boolean handleMessage(final Message msg) {
			
			if(mNotiManager == null) {
				mNotiManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			}
			
			NotificationCompat.Builder noti = new NotificationCompat.Builder(PlaybackListActivity.this);
			noti.setContentTitle(mDownloadFileName);
			noti.setProgress(0, 0, false);
			noti.setAutoCancel(true);
			
			switch(msg.what) {
			
			case MSG_FILE_SAVE_NOFILE:
				Toast.makeText(PlaybackListActivity.this, R.string.msgPlaybackListFileNotFoundLb, Toast.LENGTH_LONG).show();
				break;
			case MSG_FILE_SAVE_FINISH:
				// obj holds the full path sent by the save thread; the notification then opens the
				// file with a video viewer.
				String filePath = (String)msg.obj;
				Intent it = new Intent();
				if(filePath != null) {
					it.setAction(android.content.Intent.ACTION_VIEW);
					File file = new File(filePath);
					Uri uri = Uri.fromFile(file);
					it.setDataAndType(uri, "video/*");
				}	
				noti.setContentText(getString(R.string.notiPlaybackListLoadFileFinish));
				noti.setSmallIcon(android.R.drawable.stat_sys_download_done);
				noti.setContentIntent(PendingIntent.getActivity(PlaybackListActivity.this, 0, it,
			                                                                                                  PendingIntent.FLAG_UPDATE_CURRENT));
				mNotiManager.notify(mNotifiId, noti.build());
				String msgTmp = mDownloadFileName + " " + getString(R.string.msgPlaybackListLoadFileFinishLb);
				Toast.makeText(PlaybackListActivity.this, msgTmp, Toast.LENGTH_LONG).show();
				// Each ending case clears the guard so a new save can start, then bumps the id so
				// the next download gets its own notification.
				mDownloadFileName = null;
				mNotifiId ++;
				break;
			case MSG_FILE_SAVE_CONN_TIMEOUT:
				noti.setContentText(getString(R.string.notiPlaybackListConnTimeout));
				noti.setSmallIcon(android.R.drawable.stat_sys_warning);
				noti.setContentIntent(PendingIntent.getActivity(PlaybackListActivity.this, 0, new Intent(),
		                                                                                                           PendingIntent.FLAG_UPDATE_CURRENT));
				mNotiManager.notify(mNotifiId, noti.build());
				String msgTmp2 = mDownloadFileName + " " + getString(R.string.msgPlaybackListConnTimeoutLb);
				Toast.makeText(PlaybackListActivity.this, msgTmp2, Toast.LENGTH_LONG).show();
				mDownloadFileName = null;
				mNotifiId ++;
				break;
			case MSG_FILE_SAVE_NO_CONN:
				noti.setContentText(getString(R.string.notiPalybackListNoConn));
				noti.setSmallIcon(android.R.drawable.stat_sys_warning);
				noti.setContentIntent(PendingIntent.getActivity(PlaybackListActivity.this, 0, new Intent(),
		                                                                                                           PendingIntent.FLAG_UPDATE_CURRENT));
				mNotiManager.notify(mNotifiId, noti.build());
				String msgTmp3 = mDownloadFileName + " " + getString(R.string.magPlaybackListNoConnLb);
				Toast.makeText(PlaybackListActivity.this, msgTmp3, Toast.LENGTH_LONG).show();
				mDownloadFileName = null;
				mNotifiId ++;
				break;
			case MSG_FILE_SAVE_FAILED:
				noti.setContentText(getString(R.string.notiPlaybackListLoadFileFailed));
				noti.setSmallIcon(android.R.drawable.stat_sys_warning);
				noti.setContentIntent(PendingIntent.getActivity(PlaybackListActivity.this, 0, new Intent(),
		                                                                                                           PendingIntent.FLAG_UPDATE_CURRENT));
				mNotiManager.notify(mNotifiId, noti.build());
				String msgTmp4 = mDownloadFileName + " " + getString(R.string.msgPlaybackListLoadFileFailedLb);
				Toast.makeText(PlaybackListActivity.this, msgTmp4, Toast.LENGTH_LONG).show();
				mDownloadFileName = null;
				mNotifiId ++;
				break;
			// Unknown codes return true with no notification. Handled codes return false, so
			// Handler also calls its own handleMessage, which is not overridden here.
			default:
				return true;
			}
			
			return false;
		}
		});
	
	/**
	 * Downloads one file on its own thread. mDownloadBytes is written only by the copy loop and
	 * read by UpdateProgressThd.
	 */
	class SaveFileThread extends Thread {
		
		String mUrl = "";
		String mFileID = "";
		String mFileName = "";
		int mSize = 0;
		int mDownloadBytes = 0;
		
		public SaveFileThread(String url, String fileID, String fileName, String fileSize) {
			
			mUrl = url;
			mFileID = fileID;
			mFileName = fileName;
			// The size is in KB, matching the list's size column.
			mSize = Integer.parseInt(fileSize);
			mDownloadBytes = 0;
		}
		
		public int getDownloadByte() {
			
			return mDownloadBytes;
		}
		
		public void run() {
			
			// Empty login info for the device is reported as no file; the guard has not been set
			// yet, so there is nothing to clear.
			String strAuth = mDevCtrl.getLoginInfo(mDevName);
			if("".equals(strAuth)) {
				// No file
				saveFileHandler.sendMessage(saveFileHandler.obtainMessage(MSG_FILE_SAVE_NOFILE));
				return;
			}
			
			// The guard is set here on the worker thread, not when the save button is tapped.
			mDownloadFileName = mFileName; 
			
			// A fileID that resolves outside the save folder, such as "../x", is refused before
			// any connection is made and reported as a failure.
			if(!isInsideDir(new File(mfullDir), new File(mfullDir, mFileID))) {
				saveFileHandler.post(saveFileFailedRun);
				return;
			}
			
			// Update download progress thread.
			UpdateProgressThd updatethd = new UpdateProgressThd(this, mFileName, mSize);	
			
			HttpURLConnection con = null;
			BufferedInputStream bis = null;
			FileOutputStream outStream = null;
			try {
				
				updatethd.start();
				
				String fullFileName = mfullDir + mFileID;
				
				URL theUrl = new URL(mUrl);
				con = (HttpURLConnection)theUrl.openConnection();
				// Connecting may take 10 s and each read 5 s; past that a SocketTimeoutException
				// is thrown and caught below.
				con.setConnectTimeout(10000);
				con.setReadTimeout(5000);
				con.setRequestMethod("GET");
				// strAuth is sent unchanged after "Basic ", so getLoginInfo has to return the
				// already encoded credentials.
				con.setRequestProperty("Authorization", "Basic " + strAuth);
				con.connect();
			
				bis = new BufferedInputStream(con.getInputStream());
				
				File file = new File(mfullDir, mFileID);
				outStream = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int n;
				// read returns -1 at end of stream, which ends the loop.
				while ((n = bis.read(buffer)) > 0) {
					
					outStream.write(buffer, 0, n);
					mDownloadBytes += n;
				}		 
				
				outStream.flush();
				
				updatethd.updateFinish();
				saveFileHandler.sendMessage(saveFileHandler.obtainMessage(MSG_FILE_SAVE_FINISH, fullFileName));
			
			}catch (SocketException e) {
				// connect faild.
				File file = new File(mfullDir, mFileID);
				// The partial file is deleted so that the exists check in the save dialog does not
				// block a retry.
				if(file.exists()) {
					file.delete();
				}
				updatethd.updateFinish();
				
				saveFileHandler.sendMessage(saveFileHandler.obtainMessage(MSG_FILE_SAVE_NO_CONN));
				
				Log.e(TAG, Log.getStackTraceString(e));
			}
			catch (SocketTimeoutException e) {
				// Connect time out.
				File file = new File(mfullDir, mFileID);
				if(file.exists()) {
					file.delete();
				}
				updatethd.updateFinish();
				// SocketTimeoutException is an InterruptedIOException, not a SocketException, so
				// timeouts reach this branch rather than the one above.
				saveFileHandler.sendMessage(saveFileHandler.obtainMessage(MSG_FILE_SAVE_CONN_TIMEOUT));
				
				Log.e(TAG, Log.getStackTraceString(e));
			}
			catch (Exception e) {
				File file = new File(mfullDir, mFileID);
				if(file.exists()) {
					file.delete();
				}
				updatethd.updateFinish();
				
				// Any other error, such as the IOException getInputStream throws on an HTTP error
				// status or a write failure, takes the generic failure path.
				saveFileHandler.post(saveFileFailedRun);
				
				Log.e(TAG, Log.getStackTraceString(e));
			}
		    finally {
		    	// The streams are closed in their own try, so a failed close is only logged and
		    	// disconnect still runs.
		    	try {
		    		if(outStream != null) {
		    			outStream.close();
		    		}
		    		if(bis != null) {
		    			bis.close();
		    		}
		    	}
		    	catch (Exception ee) {
		    		Log.e(TAG, Log.getStackTraceString(ee));
		    	}
		    	
		    	if(con != null) {
		    		con.disconnect();
		    	}
		    }
		}
		
	}
	
	
	/**
	 * Posts a progress notification every 2 s until the byte count reaches the expected size or
	 * updateFinish stops it.
	 */
	class UpdateProgressThd extends Thread {
		/**
		 * volatile so the loop sees the value cleared from the save thread.
		 */
		volatile boolean bcontinue = true;
		SaveFileThread mSaveFileThd;
		String mFileName = "";
		int mSize = 0; 
		
		public UpdateProgressThd(SaveFileThread saveFileThread, String fileName, int size) {
			
			mSaveFileThd = saveFileThread;
			mFileName = fileName;
			mSize = size;
		}
		
		public void updateFinish() {
			
			bcontinue = false;
			// Cuts the 2 s wait short and waits out a notify already under way, so the caller's
			// finish message comes after it.
			interrupt();
			try {
				join();
			} catch (InterruptedException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		
		public void run() {
			
			NotificationCompat.Builder noti = new NotificationCompat.Builder(PlaybackListActivity.this);
			noti.setContentTitle(mFileName);
			noti.setContentText(getString(R.string.notiPlaybackListStartLoadFile));
			noti.setSmallIcon(android.R.drawable.stat_sys_download);
			noti.setContentIntent(PendingIntent.getActivity(PlaybackListActivity.this, 0, new Intent(),
	                                                                                                          PendingIntent.FLAG_UPDATE_CURRENT));
			
			if(mNotiManager == null) {
				mNotiManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			}
			
			try {
				while(bcontinue) {
					
					// Example: 512000 bytes is 500 KB, and with mSize 1000 that gives 50%. With
					// mSize 0, temp < 0 never holds, so the loop stops at once without dividing by
					// zero.
					int temp = mSaveFileThd.getDownloadByte()/1024;
					if(temp < mSize) {
						int progress = (int)((temp * 100.0)/mSize);
						
						noti.setContentText(getString(R.string.notiPlaybackListStartLoadFile) + progress + "%");
						noti.setProgress(100, progress, false);
						mNotiManager.notify(mNotifiId, noti.build());
						
						// The interrupt sent by updateFinish throws InterruptedException here,
						// which leaves the loop through the catch.
						Thread.sleep(2000);
					}
					else {
						bcontinue = false;
					}
				}
			}
			catch(Exception e) {
				
				Log.e(TAG, Log.getStackTraceString(e));
			}
			
		}
		
	}
	
	
	/**
	 * Loads the list off the main thread behind a cancelable, indeterminate dialog.
	 */
	private class progressDlg extends AsyncTask<Void , Void, Boolean> {
		
		private Context mContext;
		private ProgressDialog mProgressDlg = null;
				
		public progressDlg(Context context){
			
			mContext = context;
			mProgressDlg = new ProgressDialog(mContext);
		}
		
	    @Override
	    protected void onPreExecute(){
	    	
	    	super.onPreExecute();
	    	
	    	mProgressDlg.setIndeterminate(true);
			mProgressDlg.setCanceledOnTouchOutside(false);
	    	mProgressDlg.setCancelable(true);
	    	mProgressDlg.setTitle(R.string.dlgGetPlaybackListTitle);
	    	mProgressDlg.setMessage(getString(R.string.dlgDevEdtQryWaitLb));
	    	mProgressDlg.show();
	    }
	    
	    @Override
	    protected Boolean doInBackground(Void... arg0) {
	    	
	    	// Fills mPlaybackList in place and reports whether the query succeeded.
	    	return mDevCtrl.getPlaybackList(mDevName, mPlaybackList);
	    }
	    
		@Override
	    protected void onPostExecute(Boolean result) {
			
			super.onPostExecute(result);
			
			// If the user cancelled the dialog, the fetched rows are not shown.
			if(mProgressDlg.isShowing()){
				if(result) {
					SimpleAdapter adapter = new SimpleAdapter(PlaybackListActivity.this, mPlaybackList, 
							      R.layout.my_playback_list_item, 
							      new String[] { "playback_id", "playback_name", "playback_size", "playback_type" }, 
							      new int[] { R.id.txtPlaybackListItemId, R.id.txtPlaybackListItemName, R.id.txtPlaybackListItemSize, R.id.txtPlaybackListItemType });
					setListAdapter(adapter);
				}
				else {
					Toast.makeText(PlaybackListActivity.this, R.string.msgPlaybackListNotFoundLb, Toast.LENGTH_LONG).show();
				}
	    	
				mProgressDlg.dismiss();
			}	
		}
	}
	
	/**
	 * Canonical paths resolve ".." and links; the added separator keeps "/a/dir" from accepting
	 * "/a/dir2/f". An IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
		catch (IOException e) {
			Log.e(TAG, Log.getStackTraceString(e));
			return false;
		}
	}
	
	/**
	 * Returns true only while external storage is mounted, setting mfullDir and creating the
	 * folder if it is missing.
	 */
	private boolean getSaveDir() {
		
		boolean rst = false;
		
		String sdStatus = Environment.getExternalStorageState();
		if(sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			// Use "/CamProMobile_playback" as the save dir
			mfullDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CamProMobile_playback/";
			File fullDirObj = new File(mfullDir);
			if(!fullDirObj.exists()) {
				fullDirObj.mkdirs();
			}
			rst = true;
		}
		
		return rst;
	}
	
	/**
	 * Returns to MainActivity with CLEAR_TOP; the default back handling then finishes this
	 * activity.
	 */
	@Override
	public void onBackPressed() {
    	Intent intent = new Intent(this, MainActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
    	super.onBackPressed();
	}
	
}
