package com.beldeza.campro_mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beldeza.campro.mobile.service.DeviceCtrl;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PlaybackActivity extends Activity implements ConstantDef {

	private String mFileID, mFileName, mFileType, mDevName;
	private RelativeLayout UpFnBarLayout;
	private static DeviceCtrl mDevCtrl = null;
	// One worker thread runs the open task and onStop's close in turn.
	private static final Executor mOpenCloseExecutor = Executors.newSingleThreadExecutor();

	private ImageView img_Playback;
	private static ImageView mImgPlayback = null;

	private LinearLayout layout_video;
	private TextView txt_file_name;
	private static Button btn_liveview, btn_playback_list;
	/**
	 * Target aspect ratio of the decoded video.
	 */
	private final static float liveRatio = 4.0F / 3.0F;

	/**
	 * Must be called before this activity starts, otherwise onStart redirects to live view.
	 */
	public static void getDevCtrl(DeviceCtrl dev_ctrl) {
		mDevCtrl = dev_ctrl;
	}

	/*
	 * show correct image or default image by receiving different handler command,
	 * or go back to the playback list.
	 * It works properly when the ImageView is NOT NULL POINTER.
	 */
	public static Handler frameUpdateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// MSG_IMAGE_UPDATE shows a decoded frame, MSG_IMAGE_DEFAULT shows the default image, and
			// MSG_VIDEO_DISCONN returns to the playback list.
			switch (msg.what) {
			case MSG_IMAGE_UPDATE:
				if (mImgPlayback != null) {
					mImgPlayback.setImageBitmap((Bitmap) msg.obj);
				}
				break;
			case MSG_IMAGE_DEFAULT:
				if (mImgPlayback != null) {
					mImgPlayback.setImageResource(R.drawable.bg_ch01);
				}
				break;
			case MSG_VIDEO_DISCONN:
				btn_playback_list.performClick();
				break;
			}
		}

	};

	/*
	 * if layout of camera is changed (like portrait, landscape, or others), then
	 * resize the bitmap.
	 */
	private Handler camLayoutUpdateHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			double ratio = 0;

			switch (msg.what) {
			case MSG_UPDATE_CAMERA_LAYOUT:
				int width = layout_video.getWidth(), height = layout_video.getHeight();
				float ratioV = ((float) width / height);

				// Fit the largest 4:3 frame inside the layout. A wide 1920x1080 layout gives
				// floor(1080/3)=360 and an output of 1440x1080. A tall 1080x1920 layout gives
				// floor(1080/4)=270 and an output of 1080x810.
				if (ratioV > liveRatio) {
					ratio = Math.floor(height / 3.0F);
				} else {
					ratio = Math.floor(width / 4.0F);
				}
				if (MainActivity.mVideoDecoder != null) {
					// ratio is already floored, so casting before multiplying loses nothing.
					MainActivity.mVideoDecoder.setOutputSize(0, (int) ratio * 4, (int) ratio * 3, 1);
				}
				break;
			default:
				return true;
			}

			return false;
		}

	});

	/*
	 * the runnable to update the layout in delayed mode
	 */
	private Runnable camLayoutUpdateRun = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = MSG_UPDATE_CAMERA_LAYOUT;
			camLayoutUpdateHandler.sendMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_playback);

		mFileID = getIntent().getStringExtra("playback_id");
		mFileName = getIntent().getStringExtra("playback_name");
		mFileType = getIntent().getStringExtra("playback_type");
		mDevName = getIntent().getStringExtra("dev_name");

		/*
		 * set up view component
		 */
		setupViewComponent();
		/*
		 * set up UI fit on Toolbar
		 */
		setupToolbarUI();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Playback needs the file id, file type, device name and a controller set through
		// getDevCtrl. If any of them is missing, go back to live view.
		if ((mFileID != null) && (mDevName != null) && (mFileType != null) && (mDevCtrl != null)) {
			new progressDlg(this).executeOnExecutor(mOpenCloseExecutor);

			/*
			 * update the layout to fit the view size.
			 */
			camLayoutUpdateHandler.postDelayed(camLayoutUpdateRun, 150);
		} else {
			btn_liveview.performClick();
		}
	}

	/*
	 * set view component
	 */
	private void setupViewComponent() {
		img_Playback = (ImageView) findViewById(R.id.imgPlaybackView);
		txt_file_name = (TextView) findViewById(R.id.txtPlaybackLabel);
		btn_liveview = (Button) findViewById(R.id.btnPlaybackLiveView);

		btn_playback_list = (Button) findViewById(R.id.btnPlaybackList);
		layout_video = (LinearLayout) findViewById(R.id.layoutPlaybackCenter);

		UpFnBarLayout = (RelativeLayout) findViewById(R.id.layoutplaybackTop);

		/*
		 * expose the image view to the static frame update handler
		 */
		mImgPlayback = img_Playback;
		/*
		 * show the file name
		 */
		txt_file_name.setText(mFileName);

		btn_liveview.setOnClickListener(btnLiveviewLis);

		btn_playback_list.setOnClickListener(btnPlaybackListLis);
	}
		
	@Override
	public void onBackPressed() {
		// The list activity receives the controller through its static setter, so it is handed
		// over before starting it.
		PlaybackListActivity.getDevCtrl(mDevCtrl);

		Intent mIntent = new Intent(this, PlaybackListActivity.class);
		mIntent.putExtra("dev_name", mDevName);
		startActivity(mIntent);
		super.onBackPressed();
	}
	
	/*
	 * shoot back to MainActivity
	 */
	private View.OnClickListener btnLiveviewLis = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent mIntent = new Intent(PlaybackActivity.this, MainActivity.class);
			// CLEAR_TOP removes the activities above an existing MainActivity instead of stacking
			// a new one.
			mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mIntent);
			finish();
		}
	};

	/*
	 * shoot to PlaybackListActivity
	 */
	private View.OnClickListener btnPlaybackListLis = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			PlaybackListActivity.getDevCtrl(mDevCtrl);
			
			Intent mIntent = new Intent(PlaybackActivity.this, PlaybackListActivity.class);
			mIntent.putExtra("dev_name", mDevName);
			startActivity(mIntent);
			finish();
		}
	};

	@Override
	protected void onStop() {
		super.onStop();

		// Closing runs on the screen's worker thread after the open task, so onStop returns
		// without waiting for the device.
		mOpenCloseExecutor.execute(new Runnable() {

			@Override
			public void run() {
				if (mDevCtrl != null) {
					mDevCtrl.closePlaybackVideo();
				}
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setupToolbarUI();
		// Resize again after rotation, once the new layout has been measured.
		camLayoutUpdateHandler.postDelayed(camLayoutUpdateRun, 150);
	}

	/*
	 * set the toolbar UI with different orientation on the view
	 */
	private void setupToolbarUI() {

		int ori = getResources().getConfiguration().orientation;
		// The top bar is hidden in landscape and shown in any other orientation.
		if (ori == Configuration.ORIENTATION_LANDSCAPE)// LANDSCAPE
		{
			UpFnBarLayout.setVisibility(View.GONE);
		} else {
			UpFnBarLayout.setVisibility(View.VISIBLE);
		}

	}

	/*
	 * create async task to process long time job. It opens the playback video.
	 */
	private class progressDlg extends AsyncTask<Void, Void, Boolean> {

		private Context mContext;
		private ProgressDialog mProgressDlg = null;

		public progressDlg(Context context) {
			mContext = context;
			mProgressDlg = new ProgressDialog(mContext);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mProgressDlg.setIndeterminate(true);
			mProgressDlg.setCanceledOnTouchOutside(false);
			mProgressDlg.setCancelable(true);
			mProgressDlg.setTitle(R.string.dlgGetPlaybackListTitle);
			mProgressDlg.setMessage(getString(R.string.dlgDevEdtQryWaitLb));
			mProgressDlg.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Runs off the UI thread. It is only started from onStart, after mDevCtrl was checked
			// to be non-null.
			return mDevCtrl.openPlaybackVideo(mDevName, mFileID, mFileType);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// If the user cancelled the dialog, the result is dropped and no toast is shown.
			if (mProgressDlg.isShowing()) {
				if (!result) {
					Toast.makeText(PlaybackActivity.this, R.string.msgPlaybackNoVideo, Toast.LENGTH_LONG).show();
				}
				mProgressDlg.dismiss();
			}
		}
	}
}
