/*
 * Runs a live-view screen that shows a chosen group of cameras either as a grid of every channel
 * or as one enlarged channel, and offers snapshot, PTZ, audio out and in, playback and setup
 * actions. onStart builds the shared static VideoDecoder and DeviceCtrl, registers every database
 * device and fills the group spinner. Choosing a group loads mDevInfo from the database, then
 * OpenLiveViewThread closes and reopens decoders on a single worker thread while progressDlg polls
 * getVideoOpenStatus. Frames and connection states arrive as frameUpdateHandler messages keyed by
 * channel and are drawn into the live_ch views that fillCamera maps to the current layout. Most
 * state is static, so it outlives a recreated activity, and both layout rebuilds and spinner
 * selections are debounced by 300 ms.
 */
package com.beldeza.campro_mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;

import com.beldeza.campro.mobile.service.DeviceCtrl;
import com.beldeza.campro.mobile.service.VideoDecoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MainActivity extends Activity implements ConstantDef
{
	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Opened lazily by whichever of initLiveViewData, fillSpinnerData or the spinner listener
	 * needs it first, and closed in onDestroy.
	 */
	private DB mDbHelper = null;

	private Button btn_setup;
	private ImageButton btn_info, btn_switchWin, btn_snapshot, btn_ptz;
	private ImageButton btn_audioOut, btn_playback;
	/**
	 * Static so that the static audioUpdateHandler can reset its image when audio input fails.
	 */
	private static ImageButton btn_audioIn;
	private Spinner spn_group;
	private LinearLayout UpFnBarLayout, CameraLayout, BtmFnBarLayout;
	private View view_sep;
	private ImageView img_1ch;
	private ImageView img_4ch1, img_4ch2, img_4ch3, img_4ch4;

	/**
	 * Set true by OpenLiveViewThread only when no newer open run has started meanwhile;
	 * progressDlg polls it through getVideoOpenStatus to end its wait.
	 */
	private boolean mbOpenLiveViewFinish = false;
	private static final int MSG_SELECT_GROUP = 1;
	/**
	 * fillCamera compares the camera area's width/height against this ratio to decide whether
	 * height or width limits the picture size.
	 */
	private static final float liveRatio = 4f / 3f;
	/**
	 * Horizontal travel in pixels that a single-channel swipe must exceed, within
	 * DOUBLE_CLICK_TIME of the press, to change channel.
	 */
	private static final int MOVE_PIXEL_NUMBER = 100;
	/**
	 * Milliseconds: a second press within this window counts as a double tap, and a swipe must
	 * also happen inside it.
	 */
	private static final int DOUBLE_CLICK_TIME = 350;
	/**
	 * Minimum gap in milliseconds between two layout rebuilds; btnSwtWinLis checks the same gap so
	 * a mode flip never goes without a rebuild.
	 */
	private static final long FILL_CAMERA_INTERVAL = 300;
	private static final long SPINNER_SELECT_INTERVAL = 300;

	/**
	 * Snapshot folder path set by getSaveImgDir; it ends with a slash so that file names can be
	 * appended directly.
	 */
	private static String fullDir;
	/**
	 * OpenLiveViewThread clears this flag at its start; the reconnect worker sets it before
	 * deciding whether to reopen.
	 */
	static boolean mbReconnect;
	/**
	 * True shows every channel in a grid; false shows only mCurrChIdx. PTZ, audio and playback are
	 * only allowed when it is false.
	 */
	private static boolean mb4Ch = true;
	private static boolean mbPtz = false;
	/**
	 * Cleared just before playback opens, so that the next onCreate skips ConnectAllDevice once
	 * and then re-arms the flag.
	 */
	private static boolean mbReConnCamera = true;
	/**
	 * Created once by initLiveViewData with MAX_CH channels and shared by every instance of this
	 * activity.
	 */
	public static VideoDecoder mVideoDecoder = null;
	static DeviceCtrl mDeviceCtrl = null;
	/**
	 * Target view for each channel's frame messages; a null slot makes the handler drop that
	 * channel's updates, which is how single mode hides the other channels.
	 */
	static ImageView[] live_ch = new ImageView[MAX_CH];
	/**
	 * Name of the device whose decoder is open in each channel slot; an empty string means the
	 * slot is closed. Filled by OpenLiveViewThread and searched by getDevIdxInLive.
	 */
	private static String[] mLiveDevName = null;
	/**
	 * "_id" of the last group loaded; "-1" means none yet, so fillSpinnerData leaves the spinner
	 * on its default item.
	 */
	private static String mCurrGupRowId = "-1";

	/**
	 * Four fixed slots that the database overwrites per group. The button handlers treat RowID "0"
	 * as a channel with no camera, and OpenLiveViewThread skips any slot whose Name is empty.
	 */
	static DeviceInfo[] mDevInfo = new DeviceInfo[] { new DeviceInfo(),
			new DeviceInfo(), new DeviceInfo(), new DeviceInfo() };

	/**
	 * Placeholder image for each channel index, shown for empty channels and right after a layout
	 * change.
	 */
	static final int[] mImgEpySrc = new int[] { R.drawable.bg_ch01,
			R.drawable.bg_ch02, R.drawable.bg_ch03, R.drawable.bg_ch04 };

	/**
	 * Set in onCreate so that the static audio handler has a context for its toast.
	 */
	private static Activity thisActivity = null;
	/**
	 * Lets one spinner callback be skipped after the group load is forced through
	 * MSG_UPDATE_GUP_SELECTION.
	 */
	private static boolean mbSelectGup = true;

	/**
	 * Public, so that other classes can post per-channel messages. arg1 carries the channel index
	 * used to index live_ch, mImgEpySrc and mDevInfo, so it must be a valid channel.
	 */
	public static Handler frameUpdateHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// Final so that the worker threads below can capture it.
			final int ch = msg.arg1;

			switch (msg.what)
			{
				// new frame
				case MSG_IMAGE_UPDATE:
					// A null slot means this channel is not on screen in the current layout, so
					// the frame is discarded.
					if (live_ch[ch] != null)
						live_ch[ch].setImageBitmap((Bitmap) msg.obj);
					break;

				// empty channel
				case MSG_IMAGE_DEFAULT:
					if (live_ch[ch] != null)
						live_ch[ch].setImageResource(mImgEpySrc[ch]);
					break;

				// connecting
				case MSG_IMAGE_CONNECTING:
					if (live_ch[ch] != null)
						live_ch[ch].setImageResource(R.drawable.bg_connecting);
					break;

				// disconnected
				case MSG_IMAGE_DISCONNECT:
					if (live_ch[ch] != null)
						live_ch[ch].setImageResource(R.drawable.bg_disconnected);
					break;

				// reconnect
				case MSG_VIDEO_RECONN:
					// The device calls run on a fresh thread so that they do not run on this
					// handler's thread.
					new Thread(new Runnable()
					{
						public void run()
						{
							// The reopen runs only if the flag is still true after the close;
							// OpenLiveViewThread clears it when it starts.
							mbReconnect = true;
							mDeviceCtrl.closeVideoDecoder(ch);
							if (mbReconnect == true)
							{
								mDeviceCtrl
										.openVideoDecoder(mDevInfo[ch].Name, ch);
							}
						}
					}).start();

					break;

				// disconnect
				case MSG_VIDEO_DISCONN:
					new Thread(new Runnable()
					{
						public void run()
						{
							mDeviceCtrl.closeVideoDecoder(ch);
						}
					}).start();
					break;
			}
		}
	};

	/**
	 * On MSG_AUDIO_CLOSE it mirrors the off branch of btnAdoInLis (close, reset the image, clear
	 * the flag) and adds a failure toast when an activity is registered.
	 */
	public static Handler audioUpdateHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				// opening audio in failed
				case MSG_AUDIO_CLOSE:
					if (mDeviceCtrl != null)
					{
						mDeviceCtrl.closeAudioIn();
						btn_audioIn.setImageResource(R.drawable.btn_audio_in);
						mbAudioIn = false;
						if (thisActivity != null)
						{
							Toast.makeText(thisActivity,
									R.string.msgAudioInFailed, Toast.LENGTH_LONG)
									.show();
						}
					}
					break;
			}
		}
	};

	/**
	 * Also decides which device the PTZ, audio, playback and snapshot actions act on; a swipe in
	 * single mode changes it.
	 */
	private static int mCurrChIdx = 0; // display channel 1~4 : index 0~3

	/**
	 * Timestamp prefix for snapshot names; the milliseconds keep two snapshots taken in the same
	 * second apart.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyyMMdd_HHmmss.SSS", Locale.getDefault());

	/**
	 * Runs layout work on the activity's thread. onStart and onConfigurationChanged post here with
	 * a delay, giving CameraLayout time to get its size before fillCamera reads it.
	 */
	private Handler camLayoutUpdateHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			boolean rst = false;
			switch (msg.what)
			{
				case MSG_UPDATE_CAMERA_LAYOUT:
					fillCamera();
					break;

				case MSG_UPDATE_GUP_SELECTION:
					// do spinner change event
					spnGroupLis.onItemSelected(spn_group, null, 0, 0);

					mbSelectGup = false;
					break;

				default:
					rst = true;
					break;
			}
			return rst;
		}
	});

	private Runnable camLayoutUpdateRun = new Runnable()
	{
		public void run()
		{
			Message msg = new Message();
			msg.what = MSG_UPDATE_CAMERA_LAYOUT;
			camLayoutUpdateHandler.sendMessage(msg);
		}
	};

	private Runnable UpdateGupSelectionRun = new Runnable()
	{
		public void run()
		{
			Message msg = new Message();
			msg.what = MSG_UPDATE_GUP_SELECTION;
			camLayoutUpdateHandler.sendMessage(msg);
		}
	};

	/**
	 * Time of the last accepted fillCamera rebuild, shared with btnSwtWinLis.
	 */
	private long CamFillLastTime = 0;
	/**
	 * Output size last given to the decoder by fillCamera, reused by the swipe path. It starts at
	 * 1 rather than 0.
	 */
	private int imgW = 1;
	private int imgH = 1;
	/**
	 * True from a first press until either its timer thread expires or a second press arrives.
	 */
	private boolean mWaitDbClick = false;
	/**
	 * Allows a swipe only during the window that follows the first press.
	 */
	private boolean mWaitMove = false;
	/**
	 * Channel of the pending first tap; a double tap counts only when both taps hit the same tile.
	 */
	private int m1stClickChIdx = -1;
	/**
	 * PTZ zone bounds set by fillCamera at a quarter of the picture from each edge.
	 */
	private int mPtzLeftX, mPtzRightX;
	private int mPtzUpY, mPtzDownY;
	private float preX;
	private long mClickTime;

	/**
	 * In grid mode a single tap makes its tile current once DOUBLE_CLICK_TIME has passed. A second
	 * tap on the same tile inside that window selects it and switches to single view through the
	 * switch button. Any multi-touch cancels both waits.
	 */
	private OnTouchListener img4ChTouchLis = new OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getPointerCount() > 1)
			{
				mWaitDbClick = false;
				mWaitMove = false;
			}
			else
			{
				// channel index from the view tag
				final int currChIdx = Integer.parseInt((String) v.getTag());
				switch (event.getActionMasked())
				{
					case MotionEvent.ACTION_DOWN:
						if (!mWaitDbClick)
						{
							preX = event.getX();
							mClickTime = event.getEventTime();
							mWaitDbClick = true;
							m1stClickChIdx = currChIdx;
							// Timer thread: if no second tap arrived within the window, the first
							// tap's channel becomes current.
							new Thread()
							{
								public void run()
								{
									try
									{
										sleep(DOUBLE_CLICK_TIME);
										if (mWaitDbClick)
										{
											mCurrChIdx = currChIdx;
											mWaitDbClick = false;
										}
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
									}
								}
							}.start();
						}
						else
						{
							// A second tap on a different tile is ignored, and the pending timer
							// still selects the first tile.
							if (currChIdx == m1stClickChIdx)
							{
								mCurrChIdx = currChIdx;
								mWaitDbClick = false;
								btn_switchWin.performClick();
							}
						}

						break;
				}

			}
			return true;
		}
	};

	/**
	 * In single mode a double tap returns to the grid and a fast horizontal swipe moves to the
	 * neighbouring channel. In PTZ mode each press in an edge zone sends one move command for the
	 * current device.
	 */
	private OnTouchListener img1ChTouchLis = new OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (!mbPtz)
			{
				if (event.getPointerCount() > 1)
				{ // multi touched
					mWaitDbClick = false;
					mWaitMove = false;
				}
				else
				{
					switch (event.getActionMasked())
					{
						case MotionEvent.ACTION_DOWN:
							if (!mWaitDbClick)
							{
								preX = event.getX();
								mClickTime = event.getEventTime();
								mWaitDbClick = true;
								mWaitMove = true;
								new Thread()
								{
									public void run()
									{
										try
										{
											sleep(DOUBLE_CLICK_TIME);
											if (mWaitDbClick)
											{
												mWaitDbClick = false;
												mWaitMove = false;
											}
										}
										catch (InterruptedException e)
										{
											e.printStackTrace();
										}
									}
								}.start();
							}
							else
							{ // double click
								mWaitDbClick = false;
								mWaitMove = false;
								btn_switchWin.performClick();
							}
							break;

						case MotionEvent.ACTION_MOVE:
							if (mWaitMove)
							{
								float CurrX = event.getX();

								long moveTime = event.getEventTime();
								// Example: a press at t=1000 ms followed by a move at t=1200 ms
								// with 150 px of travel switches channel; the same move at t=1400
								// ms is ignored.
								if ((moveTime - mClickTime < DOUBLE_CLICK_TIME))
								{
									if ((Math.abs(preX - CurrX) > MOVE_PIXEL_NUMBER))
									{
										mWaitDbClick = false;
										mWaitMove = false;
										// Audio streams belong to the old channel, so they are
										// turned off through their buttons before the index
										// changes.
										if ((mVideoDecoder != null)
												&& (mbAudioOut == true))
										{
											btn_audioOut.performClick();
										}
										if (mbAudioIn == true)
										{
											btn_audioIn.performClick();
										}
										// Detaches the old channel so its frames stop drawing onto
										// img_1ch.
										live_ch[mCurrChIdx] = null;

										// A leftward swipe goes to the next channel, a rightward
										// one to the previous, wrapping over four. Example: 3
										// gives (3+1)%4=0; 0 gives -1%4=-1 (Java keeps the sign),
										// which is then set to 3.
										if (CurrX < preX)
										{
											mCurrChIdx += 1;
											mCurrChIdx %= 4;
										}
										else
										{
											mCurrChIdx -= 1;
											mCurrChIdx %= 4;
											if (mCurrChIdx < 0)
											{
												mCurrChIdx = 3;
											}
										}

										img_1ch.setImageResource(mImgEpySrc[mCurrChIdx]);
										live_ch[mCurrChIdx] = img_1ch;

										// The decoder now decodes only the new channel, at the
										// current size, with split 1.
										if (mVideoDecoder != null)
										{
											mVideoDecoder
													.openSingleDecoder(mCurrChIdx);
											mVideoDecoder.setOutputSize(
													mCurrChIdx, imgW, imgH, 1);
										}
									}
								}
							}
							break;

						default:
							break;
					} // switch
				} // event pointer count==1
			}
			else
			{ // ptz mode
				// The press is placed into a 3x3 zone grid using the quarter bounds. Example:
				// imgW=640 and imgH=480 give left<160, right>480, up<120 and down>360, so a press
				// at (100,400) sends BIT_PTZ_DOWN_LEFT; a press in the centre leaves ptz at 0.
				switch (event.getActionMasked())
				{
					case MotionEvent.ACTION_DOWN:
						int CurrX = (int) event.getX();
						int CurrY = (int) event.getY();
						int ptz = 0;

						if (CurrX < mPtzLeftX)
						{
							if (CurrY < mPtzUpY)
							{
								ptz = BIT_PTZ_UP_LEFT;
							}
							else if (CurrY > mPtzDownY)
							{
								ptz = BIT_PTZ_DOWN_LEFT;
							}
							else
							{
								ptz = BIT_PTZ_LEFT;
							}
						}
						else if (CurrX > mPtzRightX)
						{
							if (CurrY < mPtzUpY)
							{
								ptz = BIT_PTZ_UP_RIGHT;
							}
							else if (CurrY > mPtzDownY)
							{
								ptz = BIT_PTZ_DOWN_RIGHT;
							}
							else
							{
								ptz = BIT_PTZ_RIGHT;
							}
						}
						else if (CurrY < mPtzUpY)
						{
							ptz = BIT_PTZ_UP;
						}
						else if (CurrY > mPtzDownY)
						{
							ptz = BIT_PTZ_DOWN;
						}

						// Each press sends its command on its own thread, using the device name of
						// the current channel.
						final int fptz = ptz;
						new Thread(new Runnable()
						{
							public void run()
							{
								mDeviceCtrl.PtzMoveCmd(mDevInfo[mCurrChIdx].Name, fptz);
							}
						}).start();
						break;
				}

			}
			return true;
		}
	};

	private OnClickListener btnSetupLis = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Hands the shared DeviceCtrl to DeviceActivity through its static setter before
			// starting it.
			DeviceActivity.getDevCtrl(mDeviceCtrl);
			startActivity(new Intent(MainActivity.this, DeviceActivity.class));
		}
	};

	private OnClickListener btnSwtWinLis = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// A tap inside fillCamera's 300 ms window would change the mode without a rebuild.
			if ((new Date().getTime() - CamFillLastTime) < FILL_CAMERA_INTERVAL) return;
			// On the way back to the grid, PTZ is cleared directly and audio is turned off through
			// its buttons, because grid mode refuses those features.
			mb4Ch = !mb4Ch;
			if (mb4Ch == true)
			{
				if (mbPtz == true)
				{
					btn_ptz.setImageResource(R.drawable.btn_ptz);
					mbPtz = false;
				}
				if (mbAudioOut == true)
				{
					btn_audioOut.performClick();
				}
				if (mbAudioIn == true)
				{
					btn_audioIn.performClick();
				}
			}
			fillCamera();
		}
	};

	private OnClickListener btnInfoLis = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			startActivity(new Intent(MainActivity.this, InfoActivity.class));
		}
	};

	/**
	 * PTZ toggles only in single mode. In the grid with PTZ off it only shows a hint, and with PTZ
	 * on it does nothing. Turning it on needs a camera assigned (RowID not "0") and the device
	 * reporting PTZ support.
	 */
	private OnClickListener btnPtzLis = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if ((mb4Ch == true) && (mbPtz == false))
			{
				Toast.makeText(MainActivity.this, R.string.msgPtzIn4Ch,
						Toast.LENGTH_LONG).show();
			}
			else
			{
				if (mb4Ch == false)
				{
					if (mbPtz == false)
					{
						if (mDeviceCtrl != null)
						{
							if ("0".equals(mDevInfo[mCurrChIdx].RowID))
							{
								Toast.makeText(MainActivity.this,
										R.string.msgChNotSetCam,
										Toast.LENGTH_LONG).show();
							}
							else
							{
								if (mDeviceCtrl
										.getPtzEnable(mDevInfo[mCurrChIdx].Name) == true)
								{
									btn_ptz.setImageResource(R.drawable.btn_ptz_down);
									mbPtz = true;
								}
								else
								{
									Toast.makeText(MainActivity.this,
											R.string.msgCameraNoPTZ,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else
					{
						btn_ptz.setImageResource(R.drawable.btn_ptz);
						mbPtz = false;
					}
				}
			}
		}
	};

	/**
	 * Playback is only offered in single mode with a camera assigned. checkPlayback's result code
	 * picks either the launch or one of three messages. On success the device name is passed as
	 * "dev_name".
	 */
	private OnClickListener btnPlaybackLis = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (mb4Ch == true)
			{
				Toast.makeText(MainActivity.this, R.string.msgPlaybackIn4Ch,
						Toast.LENGTH_LONG).show();
			}
			else
			{
				if (mDeviceCtrl != null)
				{
					if ("0".equals(mDevInfo[mCurrChIdx].RowID))
					{
						Toast.makeText(MainActivity.this,
								R.string.msgChNotSetCam, Toast.LENGTH_LONG)
								.show();
					}
					else
					{
						int rst = mDeviceCtrl
								.checkPlayback(mDevInfo[mCurrChIdx].Name);
						if (rst == IDX_PLAYBACK_OK)
						{
							mbReConnCamera = false;
							PlaybackListActivity.getDevCtrl(mDeviceCtrl);
							Intent intent = new Intent(MainActivity.this,
									PlaybackListActivity.class);
							intent.putExtra("dev_name",
									mDevInfo[mCurrChIdx].Name);
							startActivity(intent);
						}
						else if (rst == IDX_PLAYBACK_NOSDCARD)
						{
							Toast.makeText(MainActivity.this,
									R.string.msgPbNoSDCard, Toast.LENGTH_LONG)
									.show();
						}
						else if (rst == IDX_PLAYBACK_NOSUPPORT)
						{
							Toast.makeText(MainActivity.this,
									R.string.msgPbNotSupport, Toast.LENGTH_LONG)
									.show();
						}
						else
						{
							Toast.makeText(MainActivity.this,
									R.string.msgPbNoConnection,
									Toast.LENGTH_LONG).show();
						}
					}
				}

			}
		}
	};

	/**
	 * Time of the last accepted spinner selection, used for its 300 ms debounce.
	 */
	private long SpinnerLastTime = 0;
	/**
	 * Single mode saves the frame shown in img_1ch under a timestamp_device name. Grid mode
	 * captures the whole camera area under a timestamp-only name. Both require mounted external
	 * storage.
	 */
	private OnClickListener btnSnapShotLis = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			StringBuilder fileName = new StringBuilder();
			Bitmap bitmap;

			if (getSaveImgDir() == false)
			{
				Toast.makeText(MainActivity.this, R.string.msgNoSDCardImageLb,
						Toast.LENGTH_LONG).show();
			}
			else
			{
				if ((mb4Ch == false) && (img_1ch != null))
				{
					if ("0".equals(mDevInfo[mCurrChIdx].RowID))
					{
						Toast.makeText(MainActivity.this,
								R.string.msgPicSaveNotSetCh, Toast.LENGTH_LONG)
								.show();
						return;
					}

					bitmap = ((BitmapDrawable) img_1ch.getDrawable())
							.getBitmap();

					fileName.append(sdf.format(new Date())).append("_")
							.append(mDevInfo[mCurrChIdx].Name).append(".jpg");

				}
				else if (mb4Ch == true)
				{
					CameraLayout.setDrawingCacheEnabled(true);
					CameraLayout.buildDrawingCache(true);

					// The cache is copied before caching is turned off, because turning it off
					// releases the cached bitmap.
					bitmap = Bitmap.createBitmap(CameraLayout
							.getDrawingCache());
					CameraLayout.setDrawingCacheEnabled(false);
					fileName.append(sdf.format(new Date())).append(".jpg");
				}
				else
				{
					return;
				}

				// Writes fullDir plus the built name as a JPEG at quality 100; either failure is
				// logged and reported with the same message.
				try (FileOutputStream fos = new FileOutputStream(fullDir
							+ fileName))
				{
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.flush();
					fos.close();
					Toast.makeText(MainActivity.this, R.string.msgPicSaved,
							Toast.LENGTH_LONG).show();
				}
				catch (FileNotFoundException e)
				{
					Log.e(TAG, Log.getStackTraceString(e));
					Toast.makeText(MainActivity.this, R.string.msgPicSaveFailed,
							Toast.LENGTH_LONG).show();
				}
				catch (IOException e)
				{
					Log.e(TAG, Log.getStackTraceString(e));
					Toast.makeText(MainActivity.this, R.string.msgPicSaveFailed,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	/**
	 * mbAudioOut tracks decoder audio output and mbAudioIn tracks device audio input. Both are
	 * static so they survive recreation and can be reached by the static handler.
	 */
	private static boolean mbAudioOut = false;
	private static boolean mbAudioIn = false;
	/**
	 * Turning on needs single mode, an assigned camera and OpenAudioOut to succeed. Turning off
	 * closes the current channel, so the swipe path switches channel only after closing.
	 */
	private OnClickListener btnAdoOutLis = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (mbAudioOut == false)
			{
				if (mb4Ch == true)
				{
					Toast.makeText(MainActivity.this,
							R.string.msgAudioOutIn4Ch, Toast.LENGTH_LONG)
							.show();
				}
				else if ("0".equals(mDevInfo[mCurrChIdx].RowID))
				{
					Toast.makeText(MainActivity.this, R.string.msgChNotSetCam,
							Toast.LENGTH_LONG).show();
				}
				else
				{
					if (mVideoDecoder != null)
					{
						if (mVideoDecoder.OpenAudioOut(mCurrChIdx) == true)
						{
							btn_audioOut
									.setImageResource(R.drawable.btn_audio_out_down);
							mbAudioOut = true;
						}
						else
						{
							Toast.makeText(MainActivity.this,
									R.string.msgNoAudioOut, Toast.LENGTH_SHORT)
									.show();
						}
					}
				}
			}
			else
			{
				if (mVideoDecoder != null)
				{
					mVideoDecoder.CloseAudioOut(mCurrChIdx);
					btn_audioOut.setImageResource(R.drawable.btn_audio_out);
					mbAudioOut = false;
				}
			}
		}
	};

	/**
	 * Like audio out, but it goes through DeviceCtrl and uses the name of the device currently
	 * open in the slot (mLiveDevName), not mDevInfo.
	 */
	private OnClickListener btnAdoInLis = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if ((mbAudioIn == false))
			{
				if (mDeviceCtrl != null)
				{
					if (mb4Ch == true)
					{
						Toast.makeText(MainActivity.this,
								R.string.msgAudioInIn4Ch, Toast.LENGTH_LONG)
								.show();
					}
					else if ("0".equals(mDevInfo[mCurrChIdx].RowID))
					{
						Toast.makeText(MainActivity.this,
								R.string.msgChNotSetCam, Toast.LENGTH_LONG)
								.show();
					}
					else
					{
						if (mDeviceCtrl
								.openAudioIn(mLiveDevName[mCurrChIdx]) == true)
						{
							btn_audioIn
									.setImageResource(R.drawable.btn_audio_in_down);
							mbAudioIn = true;
						}
						else
						{
							Toast.makeText(MainActivity.this,
									R.string.msgNoAudioIn, Toast.LENGTH_SHORT)
									.show();
						}
					}
				}
			}
			else
			{
				if (mDeviceCtrl != null)
				{
					mDeviceCtrl.closeAudioIn();
					btn_audioIn.setImageResource(R.drawable.btn_audio_in);
					mbAudioIn = false;
				}
			}
		}
	};

	private OnItemSelectedListener spnGroupLis = new OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int pos,
				long id)
		{
			String GroupRowID;
			long CurrTime = new Date().getTime();

			// Example: selections at t=0 and t=250 ms mean the second is ignored; one at t=320 ms
			// is accepted and becomes the new reference.
			if ((CurrTime - SpinnerLastTime) < SPINNER_SELECT_INTERVAL)
			{
				return;
			}
			else
			{
				SpinnerLastTime = CurrTime;
			}

			// When the flag is false, this call only re-arms it and loads nothing. The
			// MSG_UPDATE_GUP_SELECTION path clears the flag right after its direct call, so the next
			// listener call is swallowed instead of reloading the group.
			if (mbSelectGup == false)
			{
				mbSelectGup = true;
			}
			else
			{
				@SuppressWarnings("unchecked")
				HashMap<String, String> item = (HashMap<String, String>) parent
						.getSelectedItem();
				// An empty group list has no selection, so there is nothing to load.
				if (item == null)
				{
					return;
				}
				GroupRowID = item.get("_id");
				if (mDbHelper == null)
				{
					mDbHelper = new DB(MainActivity.this);
					mDbHelper.open();
				}
				// Overwrites the four channel slots with this group's cameras.
				mDbHelper.getDevInfoInGroup(GroupRowID, mDevInfo);
				mCurrGupRowId = GroupRowID;

				// Per-channel features are switched off before the channels change under them.
				if (mbPtz == true)
				{
					btn_ptz.performClick();
				}

				if (mbAudioOut == true)
				{
					btn_audioOut.performClick();
				}

				if (mbAudioIn == true)
				{
					btn_audioIn.performClick();
				}

				// Decoders are reopened on the live view's worker thread, after any earlier onStop
				// close, while the progress dialog waits on getVideoOpenStatus.
				mLiveViewExecutor.execute(new OpenLiveViewThread());
				// The dialog stays up until the open run sets mbOpenLiveViewFinish or the user
				// cancels it.
				new progressDlg(MainActivity.this, 1).execute();
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{

		}
	};

	/**
	 * Generation counter: each open run takes the next number, and only a run that is still the
	 * newest may mark the open finished.
	 */
	private static int OpenLiveCnt = 0;
	// One worker thread runs the live view's opens and onStop's closes in turn.
	private static final Executor mLiveViewExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Run by the executor as a Runnable. It closes every slot that has a device name, opens a
	 * decoder for every mDevInfo slot with a non-empty name, records those names, then starts
	 * decoding for the current layout.
	 */
	private class OpenLiveViewThread extends Thread
	{
		public void run()
		{
			// If another run has incremented the counter before the check below, this run leaves
			// the finish flag false.
			int CurrCnt = OpenLiveCnt + 1;
			OpenLiveCnt = CurrCnt;
			mbOpenLiveViewFinish = false;
			mbReconnect = false;

			/* stop all decoders */
			for (int i = 0; i < MAX_CH; i++)
			{
				// Requires mLiveDevName to have been created by initLiveViewData.
				if (!mLiveDevName[i].equals(""))
				{
					mDeviceCtrl.closeVideoDecoder(i);
					mLiveDevName[i] = "";
				}
			}

			/* connect to new dev list */
			for (int i = 0; i < MAX_CH; i++)
			{
				if (!"".equals(mDevInfo[i].Name))
				{
					mLiveDevName[i] = mDevInfo[i].Name;
					mDeviceCtrl.openVideoDecoder(mLiveDevName[i], i);
				}
			}
			if (CurrCnt == OpenLiveCnt)
			{
				mbOpenLiveViewFinish = true;
			}

			if (mVideoDecoder != null)
			{
				if (mb4Ch == true)
				{
					mVideoDecoder.openAllDecoder();
				}
				else
				{
					mVideoDecoder.openSingleDecoder(mCurrChIdx);
				}
			}
		}
	}

	/**
	 * Indeterminate, cancelable dialog. Its background loop polls the open status every 200 ms
	 * until the status is true or the dialog stops showing, then the dialog is dismissed. A
	 * titleIdx of 1 adds the video-data title.
	 */
	private class progressDlg extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog mProgressDlg = null;
		private Context mContext;
		private int mTitleIdx;

		public progressDlg(Context context, int titleIdx)
		{
			mContext = context;
			mTitleIdx = titleIdx;
			mProgressDlg = new ProgressDialog(mContext);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			mProgressDlg.setIndeterminate(true);
			mProgressDlg.setCanceledOnTouchOutside(false);
			mProgressDlg.setCancelable(true);
			mProgressDlg.setMessage(getString(R.string.dlgDevEdtQryWaitLb));
			if (mTitleIdx == 1)
			{
				mProgressDlg.setTitle(R.string.dlgGetVideoDataTitle);
			}
			mProgressDlg.show();
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
			while ((getVideoOpenStatus() == false) && (mProgressDlg.isShowing()))
			{
				try
				{
					Thread.sleep(200);
				}
				catch (Exception e)
				{
					Log.e(TAG, Log.getStackTraceString(e));
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (mProgressDlg.isShowing())
			{
				mProgressDlg.dismiss();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);

		setupViewComponent();
		setupToolbarUI();

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// On the first launch DeviceCtrl does not exist yet, so no connect happens here. On later
		// launches every device is reconnected, except right after playback, which only re-arms
		// the flag.
		if (mDeviceCtrl != null)
		{
			if (mbReConnCamera == true)
			{
				mDeviceCtrl.ConnectAllDevice();
			}
			else
			{
				mbReConnCamera = true;
			}
		}
		thisActivity = this;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Restores the audio-out image from its static flag, then warns when Wi-Fi is neither
		// connected nor connecting.
		setupUiImg();
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (mWifi.isConnectedOrConnecting() == false)
		{
			Toast.makeText(this, R.string.msgWifiIsOff, Toast.LENGTH_LONG)
					.show();
		}

		initLiveViewData();
		fillSpinnerData();

		// Only in landscape is the group load forced through MSG_UPDATE_GUP_SELECTION; otherwise
		// it waits for the spinner's own selection callback.
		mbSelectGup = true;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			camLayoutUpdateHandler.postDelayed(UpdateGupSelectionRun, 150);
		}
		camLayoutUpdateHandler.postDelayed(camLayoutUpdateRun, 150);

	}

	/**
	 * Creates the shared decoder, device controller and slot-name array once each, and registers
	 * every device row from the database with DeviceCtrl. A null device list only shows a message.
	 */
	private void initLiveViewData()
	{
		if (mVideoDecoder == null)
		{
			mVideoDecoder = new VideoDecoder(MAX_CH);
		}

		if (mDeviceCtrl == null)
		{
			mDeviceCtrl = new DeviceCtrl(this);

			if (mDbHelper == null)
			{
				mDbHelper = new DB(this);
				mDbHelper.open();
			}

			ArrayList<HashMap<String, String>> devList = mDbHelper
					.getAllDevName();
			if (devList == null)
			{
				Toast.makeText(this, R.string.msgCantGetDbLb,
						Toast.LENGTH_LONG).show();
			}
			else
			{
				HashMap<String, String> DevInfo;
				for (HashMap<String, String> devItem : devList)
				{
					DevInfo = mDbHelper.getDevInfoOrig(devItem.get("_id"));
					mDeviceCtrl.addDeviceAttr(DevInfo);
				}
			}
		}
		if (mLiveDevName == null)
		{
			mLiveDevName = new String[MAX_CH];
			// Every slot starts as an empty string, which is the "closed" marker the open and
			// close loops test.
			for (int i = 0; i < MAX_CH; i++)
			{
				mLiveDevName[i] = "";
			}
		}
	}

	/**
	 * Shows or hides the toolbars for the new orientation and rebuilds the camera area after 100
	 * ms so that it takes the new size.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		setupToolbarUI();
		camLayoutUpdateHandler.postDelayed(camLayoutUpdateRun, 100);
	}

	private void setupViewComponent()
	{
		btn_setup = (Button) findViewById(R.id.btnSetup);
		btn_info = (ImageButton) findViewById(R.id.btnInfo);
		btn_switchWin = (ImageButton) findViewById(R.id.btnSwitchWin);
		btn_snapshot = (ImageButton) findViewById(R.id.btnSnapshot);
		btn_audioOut = (ImageButton) findViewById(R.id.btnAudioOut);
		btn_audioIn = (ImageButton) findViewById(R.id.btnAudioIn);
		btn_ptz = (ImageButton) findViewById(R.id.btnPTZ);
		btn_playback = (ImageButton) findViewById(R.id.btnPlayback);
		spn_group = (Spinner) findViewById(R.id.spnGroup);

		UpFnBarLayout = (LinearLayout) findViewById(R.id.layoutMainTop);
		CameraLayout = (LinearLayout) findViewById(R.id.layoutMainCenter);
		BtmFnBarLayout = (LinearLayout) findViewById(R.id.layoutMainBtm);
		view_sep = findViewById(R.id.SepView);

		btn_setup.setOnClickListener(btnSetupLis);
		btn_info.setOnClickListener(btnInfoLis);
		btn_switchWin.setOnClickListener(btnSwtWinLis);
		btn_snapshot.setOnClickListener(btnSnapShotLis);
		btn_audioOut.setOnClickListener(btnAdoOutLis);
		btn_audioIn.setOnClickListener(btnAdoInLis);
		btn_ptz.setOnClickListener(btnPtzLis);
		btn_playback.setOnClickListener(btnPlaybackLis);
		spn_group.setOnItemSelectedListener(spnGroupLis);
	}

	/**
	 * Rebinds the groups from the database and reselects the group loaded earlier. Example:
	 * mCurrGupRowId "7" missing from three groups ends the loop with i=3 == gupCnt, so item 0 is
	 * selected.
	 */
	private void fillSpinnerData()
	{
		if (mDbHelper == null)
		{
			mDbHelper = new DB(this);
			mDbHelper.open();
		}

		ArrayList<HashMap<String, String>> gupList = mDbHelper.getAllGupName();
		SimpleAdapter adapter_group = null;
		if (gupList == null)
		{
			Toast.makeText(this, R.string.msgDbCantGetGupLb,
					Toast.LENGTH_LONG).show();
		}
		else
		{
			adapter_group = new SimpleAdapter(this, gupList,
					R.layout.my_gup_spn_text, new String[] { "_id",
							"gup_name" }, new int[] {
							R.id.txtGupSpinItemId, R.id.txtGupSpinItemName });
			adapter_group
					.setDropDownViewResource(R.layout.my_gup_spn_dropdown_text);

			spn_group.setAdapter(adapter_group);
			adapter_group.notifyDataSetChanged();
		}

		int i;
		if ((adapter_group != null) && !"-1".equals(mCurrGupRowId))
		{
			int gupCnt = adapter_group.getCount();
			@SuppressWarnings("unchecked")
			HashMap<String, String> gupItem;

			for (i = 0; i < gupCnt; i++)
			{
				gupItem = (HashMap<String, String>) adapter_group.getItem(i);
				if (mCurrGupRowId.equals(gupItem.get("_id")))
				{
					spn_group.setSelection(i);
					break;
				}
			}

			if ((i == gupCnt) && (gupCnt != 0))
			{
				spn_group.setSelection(0);
			}
		}
	}

	/**
	 * Rebuilds the camera area. The picture unit is the floor of a third of the height or a
	 * quarter of the width, whichever is smaller. Example: 1200x600 has ratio 2 > 4/3, so the unit
	 * is 200, giving a single view of 800x600 or grid tiles of 400x300.
	 */
	private void fillCamera()
	{
		double imgRatio;
		float liveWidth, liveHeight;
		
		long CurrTime = new Date().getTime();
		// Rebuilds closer together than 300 ms are dropped; the accepted time is also what
		// btnSwtWinLis checks.
		if ((CurrTime - CamFillLastTime) < FILL_CAMERA_INTERVAL) return;
		else CamFillLastTime = CurrTime;

		CameraLayout.removeAllViews();
		liveWidth = CameraLayout.getWidth();
		liveHeight = CameraLayout.getHeight();

		if ((liveWidth / liveHeight) > liveRatio)
		{
			imgRatio = Math.floor(liveHeight / 3.f);
		}
		else
		{
			imgRatio = Math.floor(liveWidth / 4.f);
		}

		View v;
		int splitWin = 4;

		if (mb4Ch == false)
		{
			// 1 ch
			btn_switchWin.setImageResource(R.drawable.btn_4w);
			v = getLayoutInflater().inflate(R.layout.my_liveview_1ch, null);
			// The cast applies before the multiply; the result is the same because imgRatio is
			// already floored.
			imgW = (int) imgRatio * 4;
			imgH = (int) imgRatio * 3;
			v.setLayoutParams(new LinearLayout.LayoutParams(imgW, imgH));
			img_1ch = (ImageView) v.findViewById(R.id.img1Ch);
			img_1ch.setImageResource(mImgEpySrc[mCurrChIdx]);
			img_1ch.setOnTouchListener(img1ChTouchLis);
			CameraLayout.addView(v);

			// init PTZ field
			mPtzLeftX = imgW / 4;
			mPtzRightX = imgW - mPtzLeftX;
			mPtzUpY = imgH / 4;
			mPtzDownY = imgH - mPtzUpY;
			splitWin = 1;

			// only the current channel is shown
			for(int i = 0 ; i < MAX_CH ; i ++) live_ch[i] = null;
			live_ch[mCurrChIdx] = img_1ch;
			
			if (mVideoDecoder != null)
			{
				mVideoDecoder.openSingleDecoder(mCurrChIdx);
			}
		}
		else
		{
			// 4 ch
			btn_switchWin.setImageResource(R.drawable.btn_1w);
			v = getLayoutInflater().inflate(R.layout.my_liveview_4ch, null);

			img_4ch1 = (ImageView) v.findViewById(R.id.img4Ch1);
			img_4ch2 = (ImageView) v.findViewById(R.id.img4Ch2);
			img_4ch3 = (ImageView) v.findViewById(R.id.img4Ch3);
			img_4ch4 = (ImageView) v.findViewById(R.id.img4Ch4);

			imgW = (int) imgRatio * 2;
			// The multiply happens before the cast, so a unit of 201 gives 301.5, truncated to
			// 301.
			imgH = (int) (imgRatio * 1.5);
			img_4ch1.setLayoutParams(new TableRow.LayoutParams(imgW, imgH));
			img_4ch2.setLayoutParams(new TableRow.LayoutParams(imgW, imgH));
			img_4ch3.setLayoutParams(new TableRow.LayoutParams(imgW, imgH));
			img_4ch4.setLayoutParams(new TableRow.LayoutParams(imgW, imgH));

			img_4ch1.setOnTouchListener(img4ChTouchLis);
			img_4ch2.setOnTouchListener(img4ChTouchLis);
			img_4ch3.setOnTouchListener(img4ChTouchLis);
			img_4ch4.setOnTouchListener(img4ChTouchLis);

			CameraLayout.addView(v);

			live_ch[0] = img_4ch1;
			live_ch[1] = img_4ch2;
			live_ch[2] = img_4ch3;
			live_ch[3] = img_4ch4;
			if (mVideoDecoder != null)
			{
				mVideoDecoder.openAllDecoder();
			}
		}

		// If either side exceeds the video size, both sides are replaced by VIDEO_WIDTH and
		// VIDEO_HEIGHT.
		if ((imgW > VIDEO_WIDTH) || (imgH > VIDEO_HEIGHT))
		{
			imgW = VIDEO_WIDTH;
			imgH = VIDEO_HEIGHT;
		}

		if (mVideoDecoder != null)
		{
			// Passes the current channel and a split count of 1 or 4 so that the decoder matches
			// the layout.
			mVideoDecoder.setOutputSize(mCurrChIdx, imgW, imgH, splitWin);
		}
	}

	/**
	 * Returns false when external storage is not mounted. Otherwise it sets fullDir to the
	 * snapshot folder and creates the folder if missing.
	 */
	private boolean getSaveImgDir()
	{
		boolean rst = false;

		// get external storage directory
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
		{
			fullDir = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/CamProMobile_snapshot/";
			if (!new File(fullDir).exists())
			{
				new File(fullDir).mkdirs();
			}
			rst = true;
		}
		return rst;
	}

	/**
	 * Polled from progressDlg's background thread.
	 */
	public boolean getVideoOpenStatus()
	{
		return mbOpenLiveViewFinish;
	}

	private void setupToolbarUI()
	{
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			UpFnBarLayout.setVisibility(View.GONE);
			BtmFnBarLayout.setVisibility(View.GONE);
			view_sep.setVisibility(View.GONE);
		}
		else
		{
			UpFnBarLayout.setVisibility(View.VISIBLE);
			BtmFnBarLayout.setVisibility(View.VISIBLE);
			view_sep.setVisibility(View.VISIBLE);
		}
	}

	private void setupUiImg()
	{
		if (mbAudioOut == true)
		{
			btn_audioOut.setImageResource(R.drawable.btn_audio_out_down);
		}
		else
		{
			btn_audioOut.setImageResource(R.drawable.btn_audio_out);
		}
	}

	/**
	 * Returns the first slot whose open device name equals devName, or -1. Example:
	 * ["camA","","camB",""] with "camB" gives 2. mLiveDevName must have been created by
	 * initLiveViewData first.
	 */
	public static int getDevIdxInLive(String devName)
	{
		int rst = -1;
		for (int i = 0; i < MAX_CH; i++)
		{
			if (mLiveDevName[i].equals(devName))
			{
				rst = i;
				break;
			}
		}
		return rst;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Decoders are closed off the UI thread, in turn with the live view's opens.
		mLiveViewExecutor.execute(new Runnable()
		{
			public void run()
			{
				for (int i = 0; i < MAX_CH; i++)
				{
					if (!mLiveDevName[i].equals("")) {
						mDeviceCtrl.closeVideoDecoder(i);
						mLiveDevName[i] = "";
					}
				}
			}
		});

		if (mbPtz == true)
		{
			// PTZ and audio input are switched off through their buttons so that images and flags
			// stay in step.
			btn_ptz.performClick();
		}

		// only clear
		mbAudioOut = false;
		if (mbAudioIn == true)
		{
			btn_audioIn.performClick();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Only the database is closed; the static decoder and device controller stay alive for the
		// next instance.
		if (mDbHelper != null)
			mDbHelper.close();
	}

}
