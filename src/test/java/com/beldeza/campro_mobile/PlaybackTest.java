package com.beldeza.campro_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldeza.campro.mobile.service.VideoDecoder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.Camera;

/** Playback: the recording list, playing a recording, saving one; driven from the live view's Playback button. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private final List<Camera> cams = new ArrayList<Camera>();
	private final List<ActivityController<?>> stopped = new ArrayList<ActivityController<?>>();
	private ActivityController<?> top;

	@Before
	public void setUp() {
		Phone.newProcess();
		Phone.wifi(true);
		Phone.storage(true, 1 << 20);
	}

	@After
	public void tearDown() {
		if (top != null)
			top.pause().stop().destroy();
		for (ActivityController<?> c : stopped)
			if (!c.get().isDestroyed())
				c.destroy();
		Phone.awaitDecodersClosed();
		for (Camera c : cams)
			c.stop();
		Camera.smaxPageSize = 10;
	}

	/** A camera on port 80 of its own address; running unless off. */
	private Camera cam(int n, String model, boolean running, String... recordings) throws Exception {
		Camera c = new Camera("127.0.0." + (n + 1), 80, 554, "admin", "pw" + n, model, "00A1B2C3D" + n);
		for (String r : recordings)
			c.recording(r.startsWith("ct"), r);
		cams.add(running ? c.start() : c);
		return c;
	}

	/** The phone holds the cameras (stored as the device editor stores them, in group 1's slots); the launcher opens the live view. */
	private MainActivity liveView() {
		for (Camera c : cams)
			Phone.store(c, 0);
		ActivityController<MainActivity> main = Phone.launch();
		top = main;
		assertTrue(Phone.waitFor(main.get()::getVideoOpenStatus, 20000));
		return main.get();
	}

	private <T extends Activity> T next(Class<T> cls) {
		return next(cls, null);
	}

	/**
	 * The system's part when the top activity starts another: the new one comes up and the old
	 * one stops (once shown holds for the new one, if given), and goes if it finished; CLEAR_TOP
	 * to the live view closes everything below.
	 */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T next(Class<T> cls, Predicate<T> shown) {
		ActivityController<?> from = top;
		Intent intent = shadowOf(from.get()).peekNextStartedActivity();
		boolean clearTop = intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
		from.pause();
		if (clearTop)
			for (ActivityController<?> c : stopped)
				if (!c.get().isDestroyed())
					c.destroy();
		top = Phone.next(from.get(), cls);
		if (shown != null)
			assertTrue(Phone.waitFor(() -> shown.test((T) top.get()), 20000));
		from.stop();
		if (clearTop || from.get().isFinishing())
			from.destroy();
		else
			stopped.add(from);
		return (T) top.get();
	}

	/** The switch button, pressed once the live view has drawn itself (150 ms after start, then at most every 300 ms). */
	private static void singleView(MainActivity main) {
		Phone.run(500);
		main.findViewById(R.id.btnSwitchWin).performClick();
		assertTrue(main.findViewById(R.id.img1Ch) != null);
	}

	private PlaybackListActivity playbackList(MainActivity main) {
		main.findViewById(R.id.btnPlayback).performClick();
		return loaded(next(PlaybackListActivity.class));
	}

	private static PlaybackListActivity loaded(PlaybackListActivity list) {
		assertTrue(Phone.waitFor(() -> list.getListAdapter() != null, 10000));
		return list;
	}

	private static String rows(PlaybackListActivity list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			HashMap<String, String> r = Phone.row(list.getListView(), i);
			s.append(r.get("playback_name")).append('/').append(r.get("playback_type")).append('/').append(r.get("playback_size")).append(';');
		}
		return s.toString();
	}

	/** Taps a recording and presses one of the dialog's buttons (Play: NEGATIVE, Save: NEUTRAL). */
	private static void tap(PlaybackListActivity list, int row, int button) {
		ListView l = list.getListView();
		Phone.idle();
		shadowOf(l).performItemClick(row);
		AlertDialog d = Phone.dialog();
		assertEquals(Phone.row(l, row).get("playback_name"), shadowOf(d).getTitle().toString());
		d.getButton(button).performClick();
		Phone.idle();
	}

	private static boolean toast(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	/** A swipe to the left on the single view's picture. */
	private static void swipeToNextChannel(MainActivity main) {
		View v = main.findViewById(R.id.img1Ch);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
	}

	@Test
	public void recordingListsOfAnAmtkAndAnSmaxCameraShowBothKindsSortedByName() throws Exception {
		cam(1, "OD-2060HD", true, "ev0002.avi", "ev0001.avi", "ct0003.avi");
		cam(2, "BU-3025", true, "ev0007.avi", "ct0004.avi", "ev0005.avi", "ct0006.avi", "ev0008.avi");
		Camera.smaxPageSize = 2;
		MainActivity main = liveView();
		singleView(main);
		PlaybackListActivity list = playbackList(main);
		assertEquals("ct0003/1/54;ev0001/0/54;ev0002/0/54;", rows(list));

		list.findViewById(R.id.btnPlaybackListLiveView).performClick();
		MainActivity back = next(MainActivity.class);
		assertTrue(Phone.waitFor(() -> back.getVideoOpenStatus() && back.findViewById(R.id.img1Ch) != null, 20000));
		swipeToNextChannel(back);
		list = playbackList(back);
		assertEquals("ct0004/1/54;ct0006/1/54;ev0005/0/54;ev0007/0/54;ev0008/0/54;", rows(list));
	}

	@Test
	public void playbackButtonTellsWhyThereIsNoList() throws Exception {
		cam(1, "BU-3025", true).setNoCard();
		cam(2, "BC-5010", true);
		cam(3, "OD-2060HD", false);
		MainActivity main = liveView();
		View playback = main.findViewById(R.id.btnPlayback);
		playback.performClick();
		assertTrue(toast(main.getString(R.string.msgPlaybackIn4Ch)));
		singleView(main);
		int[] why = { R.string.msgPbNoSDCard, R.string.msgPbNotSupport, R.string.msgPbNoConnection, R.string.msgChNotSetCam };
		for (int ch = 0; ch < 4; ch++) {
			playback.performClick();
			assertEquals("channel " + ch, main.getString(why[ch]), ShadowToast.getTextOfLatestToast());
			swipeToNextChannel(main);
		}
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	/** The decoded picture the view shows, or null (nothing, or the empty channel's image). */
	private static Bitmap picture(ImageView v) {
		return v != null && v.getDrawable() instanceof BitmapDrawable && !Phone.shows(v, R.drawable.bg_ch01) ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	@Test
	public void playARecordingThenGoBackToTheListAndToLiveView() throws Exception {
		Camera cam = cam(1, "OD-2060HD", true, "ev0001.avi");
		MainActivity main = liveView();
		singleView(main);
		PlaybackListActivity list = playbackList(main);
		cam.setNoCard();
		tap(list, 0, AlertDialog.BUTTON_NEGATIVE);
		PlaybackActivity play = next(PlaybackActivity.class);
		assertTrue(Phone.waitFor(() -> toast(main.getString(R.string.msgPlaybackNoVideo)), 10000));

		cam.setSdStatus("OK");
		play.findViewById(R.id.btnPlaybackList).performClick();
		list = loaded(next(PlaybackListActivity.class));
		assertEquals("ev0001/0/54;", rows(list));
		tap(list, 0, AlertDialog.BUTTON_NEGATIVE);
		play = next(PlaybackActivity.class);
		assertEquals("ev0001", ((TextView) play.findViewById(R.id.txtPlaybackLabel)).getText().toString());
		ImageView view = (ImageView) play.findViewById(R.id.imgPlaybackView);
		assertTrue(Phone.waitFor(() -> picture(view) != null, 10000));
		Phone.run(1000);
		Bitmap first = picture(view).copy(Bitmap.Config.RGB_565, false);
		Phone.run(1000);
		assertFalse("the recording plays on at its own pace", first.sameAs(picture(view)));

		play.findViewById(R.id.btnPlaybackLiveView).performClick();
		MainActivity live = next(MainActivity.class);
		assertTrue(Phone.waitFor(() -> live.getVideoOpenStatus() && picture((ImageView) live.findViewById(R.id.img1Ch)) != null, 20000));

		// a recording that fails, then Live View: the playback screen stops (as a phone stops it) once the live view shows, and
		// leaves the live view's channel 0 open
		list = playbackList(live);
		cam.setNoCard();
		tap(list, 0, AlertDialog.BUTTON_NEGATIVE);
		play = next(PlaybackActivity.class);
		assertTrue(Phone.waitFor(() -> toast(main.getString(R.string.msgPlaybackNoVideo)), 10000));
		play.findViewById(R.id.btnPlaybackLiveView).performClick();
		next(MainActivity.class, again -> again.getVideoOpenStatus() && picture((ImageView) again.findViewById(R.id.img1Ch)) != null);
		Phone.run(1000);
		assertEquals(ConstantDef.VIDEO_CONNED, VideoDecoder.getChOpenStatus(0));
	}

	private static Notification notification() {
		NotificationManager nm = (NotificationManager) Phone.context().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		assertTrue("one notification for the download: " + all.size(), all.size() <= 1);
		return all.isEmpty() ? null : all.get(0);
	}

	private static String text(Notification n) {
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	private static File saved(String id) {
		return new File(Environment.getExternalStorageDirectory(), "CamProMobile_playback/" + id);
	}

	@Test
	public void saveARecordingWithItsNotifications() throws Exception {
		cam(1, "BU-3025", true, "ev0001.avi", "ev0002.avi").setDownloadRate(20000);
		MainActivity main = liveView();
		singleView(main);
		PlaybackListActivity list = playbackList(main);
		tap(list, 0, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(toast(list.getString(R.string.msgPlaybackListStartLoadFileLb) + " ev0001"));
		assertTrue(Phone.waitFor(() -> text(notification()) != null, 5000));
		assertTrue(text(notification()), text(notification()).startsWith("ev0001: Downloading: "));
		assertEquals(100, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		tap(list, 1, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(toast(list.getString(R.string.msgPlaybackListLoadingFileLb)));

		assertTrue(Phone.waitFor(() -> toast("ev0001 " + list.getString(R.string.msgPlaybackListLoadFileFinishLb)), 10000));
		assertEquals("ev0001: " + list.getString(R.string.notiPlaybackListLoadFileFinish), text(notification()));
		assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/clip.ts")), Files.readAllBytes(saved("ev0001.avi").toPath())));

		tap(list, 0, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(toast("ev0001 " + list.getString(R.string.msgPlaybackListFileExistsLb)));
		Phone.storage(true, 50);
		tap(list, 1, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(toast(list.getString(R.string.msgPlaybackListLackingSpaceLb)));
		assertFalse(saved("ev0002.avi").exists());
	}

	@Test
	public void saveFailsWhenTheCameraGoesAwayMidway() throws Exception {
		Camera cam = cam(1, "OD-2060HD", true, "ev0001.avi").setDownloadRate(20000);
		MainActivity main = liveView();
		singleView(main);
		PlaybackListActivity list = playbackList(main);
		tap(list, 0, AlertDialog.BUTTON_NEUTRAL);
		// the download runs: its progress is shown (and saved bytes arrive) before the camera goes
		assertTrue(Phone.waitFor(() -> notification() != null && saved("ev0001.avi").length() > 0, 5000));
		cam.stop();
		assertTrue(Phone.waitFor(() -> toast("ev0001 " + list.getString(R.string.magPlaybackListNoConnLb)), 10000));
		assertEquals("ev0001: " + list.getString(R.string.notiPalybackListNoConn), text(notification()));
		assertFalse(saved("ev0001.avi").exists());
	}
}
