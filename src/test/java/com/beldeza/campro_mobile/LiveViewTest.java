/*
 * Drives MainActivity's live view against running Camera objects and checks tiles, single view,
 * snapshots, PTZ, audio and rotation. Each test stores devices with camera() and launches with
 * launch() or start(). It then waits on picture state through Phone.waitFor, because pictures
 * arrive from the decoder thread. A tile counts as live only when it shows an RGB_565 bitmap,
 * which separates decoded frames from drawable resources. Bottom-button taps go through click(),
 * which lets 350 ms pass first. tearDown destroys the activity and waits for the decoders before
 * it stops the cameras.
 */
package com.beldeza.campro_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import com.beldeza.campro.mobile.service.AudioInThread;
import com.beldeza.campro.mobile.service.DeviceCtrl_H;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import standin.Camera;

/** Live view on MainActivity against camera stand-ins: groups, one/four view, snapshot, PTZ, audio, landscape. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	private final List<Camera> cams = new ArrayList<Camera>();
	/**
	 * Stays null if a test fails before launching, and tearDown then only stops the cameras.
	 */
	private ActivityController<MainActivity> main;
	private MainActivity a;

	@Before
	public void setUp() {
		Phone.newProcess();
		Phone.wifi(true);
	}

	@After
	public void tearDown() {
		if (main != null) {
			main.pause().stop().destroy();
			Phone.awaitDecodersClosed();
		}
		for (Camera c : cams)
			c.stop();
	}

	/**
	 * A camera stand-in on 127.0.0.(2+n), stored as the device editor stores it (first free group
	 * slot); its row id. A CoreNVR is stored as its channel 3, which has an SD-2020 (PTZ) on it.
	 */
	private int camera(String model) throws Exception {
		Camera c = new Camera("127.0.0." + (2 + cams.size()), 80, 554, "admin", "pw", model, "00A1B2C3D" + cams.size());
		if (model.equals(ConstantDef.MODEL_NVR))
			c.maxCam(4).channel(2, "SD-2020");
		cams.add(c.start());
		return Phone.store(c, 2);
	}

	/** Opens the app and waits until the first n tiles show decoded pictures. */
	private void launch(int n) {
		main = Phone.launch();
		a = main.get();
		// Polls for up to 15 seconds until every one of the first n tiles is live.
		assertTrue(Phone.waitFor(() -> {
			for (int ch = 0; ch < n; ch++)
				if (!live(tile(ch)))
					return false;
			return true;
		}, 15000));
	}

	private void start(String... models) throws Exception {
		for (String m : models)
			camera(m);
		launch(models.length);
	}

	private static Bitmap shown(ImageView v) {
		// Returns null when the view is missing or shows something other than a BitmapDrawable.
		return v != null && v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	/** A decoded picture (RGB_565 from the decoder thread), not a drawable resource. */
	private static boolean live(ImageView v) {
		return shown(v) != null && shown(v).getConfig() == Bitmap.Config.RGB_565;
	}

	private ImageView tile(int ch) {
		// Channel index 0 to 3 picks one of the four tiles; any other index throws.
		return (ImageView) a.findViewById(new int[] { R.id.img4Ch1, R.id.img4Ch2, R.id.img4Ch3, R.id.img4Ch4 }[ch]);
	}

	private ImageView single() {
		return (ImageView) a.findViewById(R.id.img1Ch);
	}

	/** A tap on a bottom button, a moment after the last one (the live view rebuilds at most every 300 ms). */
	private void click(int id) {
		Phone.run(350);
		a.findViewById(id).performClick();
	}

	private void toSingle() {
		click(R.id.btnSwitchWin);
		// After the switch, the single view must show a decoded picture within 10 seconds.
		assertTrue(Phone.waitFor(() -> live(single()), 10000));
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private String text(int id) {
		return a.getString(id);
	}

	private static void touch(View v, long down, int action, float x, float y) {
		// Events carry metaState 0 and the given down time, so calls that share a down time belong
		// to one gesture.
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** A finger down and, at once, moved dx pixels sideways on the single view. */
	private void swipe(float dx) {
		long t = SystemClock.uptimeMillis();
		// The finger goes from x = 160 - dx/2 to 160 + dx/2. For example, dx = -200 moves from 260
		// to 60, a leftward swipe of 200 pixels.
		touch(single(), t, MotionEvent.ACTION_DOWN, 160 - dx / 2, 100);
		touch(single(), t, MotionEvent.ACTION_MOVE, 160 + dx / 2, 100);
	}

	@Test
	public void groupShowsEachCameraReplacesTheLastAndReconnects() throws Exception {
		int amtk = camera("OD-2060HD");
		camera("BU-3025");
		int dyna = camera("SD-2020"), zavio = camera("POE-260CAM");
		HashMap<String, String> g = new HashMap<String, String>();
		g.put("gup_name", "Yard");
		// Yard puts the POE-260CAM in tile 1, leaves tile 2 empty, and puts the OD-2060HD and
		// SD-2020 in tiles 3 and 4. The BU-3025 is left out.
		g.put("ch1", "" + zavio); g.put("ch2", "0"); g.put("ch3", "" + amtk); g.put("ch4", "" + dyna);
		DB db = new DB(Phone.context()).open();
		db.insertGup(g);
		db.close();
		launch(4);
		for (Camera c : cams)
			assertEquals(c.toString(), 1, c.playsStarted());

		((Spinner) a.findViewById(R.id.spnGroup)).setSelection(1);
		// After switching to Yard, the BU-3025 must lose its live session while each of the other
		// cameras starts a second play. Tile 2 shows its drawable.
		assertTrue(Phone.waitFor(() -> cams.get(1).liveSessions() == 0 && cams.get(0).playsStarted() == 2
				&& cams.get(3).playsStarted() == 2 && cams.get(2).playsStarted() == 2 && Phone.shows(tile(1), R.drawable.bg_ch02)
				&& live(tile(0)) && live(tile(2)) && live(tile(3)), 15000));
		assertEquals(1, cams.get(1).playsStarted());

		// the Zavio camera (first tile, HTTP tunnel) is away for 3 s: some 10 s without pictures later, that tile alone reopens
		Phone.run(500);
		// The shown bitmaps are saved so that assertSame can prove the other tiles were not
		// redrawn during the reconnect.
		Bitmap[] before = { shown(tile(0)), shown(tile(2)), shown(tile(3)) };
		cams.get(3).stop();
		Phone.run(3000);
		cams.get(3).start();
		// Allows up to 40 seconds for the third play start and a new bitmap in tile 1.
		assertTrue(Phone.waitFor(() -> cams.get(3).playsStarted() == 3 && live(tile(0)) && shown(tile(0)) != before[0], 40000));
		assertSame(before[1], shown(tile(2)));
		assertSame(before[2], shown(tile(3)));
		assertTrue(Phone.shows(tile(1), R.drawable.bg_ch02));
	}

	@Test
	public void switchButtonDoubleTapAndSwipesPickTheChannel() throws Exception {
		start("OD-2060HD", "BU-3025");
		touch(tile(3), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10); // a tap picks channel 4
		Phone.run(500);
		click(R.id.btnSwitchWin);
		// The single view opens on channel 4, which has no camera, so it shows bg_ch04.
		assertTrue(Phone.shows(single(), R.drawable.bg_ch04));
		swipe(-200); // left: the next channel, wrapping to channel 1
		assertTrue(Phone.waitFor(() -> live(single()), 10000));
		swipe(200); // right: the previous one, wrapping to channel 4
		Phone.run(500);
		assertTrue(Phone.shows(single(), R.drawable.bg_ch04));

		click(R.id.btnSwitchWin);
		assertTrue(Phone.waitFor(() -> live(tile(0)) && live(tile(1)), 10000));
		Phone.run(350);
		long t = SystemClock.uptimeMillis();
		touch(tile(1), t, MotionEvent.ACTION_DOWN, 10, 10);
		// Two downs 100 ms apart on tile 2 form a double tap, which opens the single view on that
		// channel.
		touch(tile(1), t + 100, MotionEvent.ACTION_DOWN, 10, 10);
		assertTrue(Phone.waitFor(() -> live(single()), 10000));
		swipe(-200);
		// A left swipe from channel 2 reaches channel 3, which is empty and shows bg_ch03.
		assertTrue(Phone.shows(single(), R.drawable.bg_ch03));
	}

	private static Bitmap jpeg(File f) throws Exception {
		// Decodes the written file, so the checks test the saved bytes and not the on-screen
		// bitmap.
		byte[] b = Files.readAllBytes(f.toPath());
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	@Test
	public void snapshotSavesTheGridOrTheShownPicture() throws Exception {
		// Storage is set present before launch; later, Phone.storage(false, 0) makes the snapshot
		// report no SD card.
		Phone.storage(true, 1 << 20);
		start("OD-2060HD");
		File dir = new File(Environment.getExternalStorageDirectory(), "CamProMobile_snapshot");
		click(R.id.btnSnapshot);
		assertEquals(text(R.string.msgPicSaved), toast());
		File[] grid = dir.listFiles();
		assertEquals(1, grid.length);
		// In four-tile view the name is only the digit pattern 8_6.3 followed by .jpg, with no
		// device name.
		assertTrue(grid[0].getName(), grid[0].getName().matches("\\d{8}_\\d{6}\\.\\d{3}\\.jpg"));
		View center = a.findViewById(R.id.layoutMainCenter);
		// The grid snapshot has the size of layoutMainCenter, the area that holds all the tiles.
		assertEquals(center.getWidth() + "x" + center.getHeight(), jpeg(grid[0]).getWidth() + "x" + jpeg(grid[0]).getHeight());
		assertTrue(grid[0].delete());

		toSingle();
		click(R.id.btnSnapshot);
		assertEquals(text(R.string.msgPicSaved), toast());
		File[] one = dir.listFiles();
		assertEquals(1, one.length);
		// A single-view snapshot adds the device name, IPCam-1 here, after the timestamp.
		assertTrue(one[0].getName(), one[0].getName().matches("\\d{8}_\\d{6}\\.\\d{3}_IPCam-1.*\\.jpg"));
		Bitmap shown = shown(single());
		assertEquals(shown.getWidth() + "x" + shown.getHeight(), jpeg(one[0]).getWidth() + "x" + jpeg(one[0]).getHeight());

		swipe(-200);
		click(R.id.btnSnapshot);
		// On an empty channel the snapshot fails with msgPicSaveNotSetCh.
		assertEquals(text(R.string.msgPicSaveNotSetCh), toast());
		Phone.storage(false, 0);
		click(R.id.btnSnapshot);
		assertEquals(text(R.string.msgNoSDCardImageLb), toast());
		// Neither failed snapshot wrote a file, so only the single-view picture remains.
		assertEquals(1, dir.list().length);
	}

	@Test
	public void ptzTouchOnAnEdgeOrCornerMovesTheCamera() throws Exception {
		start("OD-2060HD", "BU-3025", ConstantDef.MODEL_NVR);
		Camera ptz = cams.get(0), nvr = cams.get(2);
		// PTZ is refused in four-tile view.
		click(R.id.btnPTZ);
		assertEquals(text(R.string.msgPtzIn4Ch), toast());
		toSingle();
		click(R.id.btnPTZ);
		int w = single().getWidth(), h = single().getHeight();
		long t = SystemClock.uptimeMillis();
		// A touch within 5 pixels of an edge or corner picks the direction, so the top-left corner
		// gives upleft.
		touch(single(), t, MotionEvent.ACTION_DOWN, 5, 5);
		assertTrue(Phone.waitFor(() -> "upleft".equals(ptz.lastPtzMove()), 5000));
		touch(single(), t, MotionEvent.ACTION_DOWN, w / 2, h / 2); // the middle sends nothing
		touch(single(), t, MotionEvent.ACTION_DOWN, w - 5, h / 2);
		assertTrue(Phone.waitFor(() -> "right".equals(ptz.lastPtzMove()), 5000));
		touch(single(), t, MotionEvent.ACTION_DOWN, w / 2, h - 5);
		assertTrue(Phone.waitFor(() -> "down".equals(ptz.lastPtzMove()), 5000));
		Phone.run(300);
		// The middle touch sent nothing, so exactly three moves were recorded.
		assertEquals(Arrays.asList("upleft", "right", "down"), ptz.ptzMoves());

		click(R.id.btnPTZ); // off: a swipe changes the channel again
		swipe(-200);
		click(R.id.btnPTZ);
		// After the swipe the BU-3025 is shown, and it has no PTZ.
		assertEquals(text(R.string.msgCameraNoPTZ), toast());

		swipe(-200); // the NVR channel: the move names the NVR's camera
		click(R.id.btnPTZ);
		touch(single(), t, MotionEvent.ACTION_DOWN, w - 5, h - 5);
		assertTrue(Phone.waitFor(() -> "downright".equals(nvr.lastPtzMove()), 5000));
		// The move goes to the NVR with camera 2, the channel index that camera() gave the
		// SD-2020.
		assertEquals("2", nvr.lastPtzCamera());
	}

	@Test
	public void audioOutPlaysTheCamerasSoundInSingleView() throws Exception {
		AtomicInteger loudest = new AtomicInteger(), bytes = new AtomicInteger();
		// Every PCM buffer written to an AudioTrack is counted and scanned for its loudest sample.
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> {
			bytes.addAndGet(pcm.length);
			// Samples are read as little-endian 16-bit values: the low byte is masked, the high
			// byte is shifted by 8, and the cast to short keeps the sign.
			for (int i = 0; i + 1 < pcm.length; i += 2)
				loudest.accumulateAndGet(Math.abs((short) (pcm[i] & 0xFF | pcm[i + 1] << 8)), Math::max);
		});
		start("BU-3025");
		click(R.id.btnAudioOut);
		// Audio out is refused in four-tile view.
		assertEquals(text(R.string.msgAudioOutIn4Ch), toast());
		toSingle();
		click(R.id.btnAudioOut);
		// More than 8000 bytes must arrive within 10 seconds, and some sample must exceed 1000 so
		// that silence fails.
		assertTrue(Phone.waitFor(() -> bytes.get() > 8000, 10000));
		assertTrue("loudest sample " + loudest.get(), loudest.get() > 1000);
		assertTrue(Phone.shows((ImageView) a.findViewById(R.id.btnAudioOut), R.drawable.btn_audio_out_down));

		click(R.id.btnAudioOut);
		// Once audio out is turned off, no further bytes arrive during 500 ms.
		int heard = bytes.get();
		Phone.run(500);
		assertEquals(heard, bytes.get());
	}

	@Test
	public void audioInReachesEachFamilyAndStops() throws Exception {
		// a microphone that gives sound at its real pace: 8000 16-bit samples a second
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
				for (int i = off; i < off + n; i++)
					b[i] = (byte) (i * 37);
				try {
					// 8000 samples times 2 bytes is 16 bytes per millisecond, so 320 bytes sleep
					// 20 ms.
					Thread.sleep(n / 16);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return n;
			}
		});
		// raw HTTP POST, RTP over UDP, multipart on one POST, one HTTP/1.0 POST a chunk
		start("OD-2060HD", "BU-3025", "FE-200CU", "POE-260CAM");
		click(R.id.btnAudioIn);
		assertEquals(text(R.string.msgAudioInIn4Ch), toast());
		toSingle();
		for (int i = 0; i < cams.size(); i++) {
			Camera c = cams.get(i);
			click(R.id.btnAudioIn);
			// Each camera must receive at least 4096 audio bytes within 10 seconds.
			assertTrue(c.toString(), Phone.waitFor(() -> c.audioBytes() >= 4096, 10000));
			// Only the first camera is turned off with the button; the others are turned off by
			// the swipe.
			if (i == 0)
				click(R.id.btnAudioIn); // off
			swipe(-200); // to the next camera; a swipe turns audio in off as well
			// For the first two cameras the byte count must stay fixed across 500 ms after audio
			// in is turned off; the last two are not checked.
			if (i < 2) {
				Phone.run(500);
				long sent = c.audioBytes();
				Phone.run(500);
				assertEquals(c.toString(), sent, c.audioBytes());
			}
		}
		assertTrue(Phone.shows((ImageView) a.findViewById(R.id.btnAudioIn), R.drawable.btn_audio_in));

		// turned off before its thread has begun: the thread ends at once
		AudioInThread early = new AudioInThread("admin", "pw", cams.get(1).address, DeviceCtrl_H.INDEX_SDK_ZOT);
		early.stopRecord();
		early.start();
		early.join(5000);
		assertFalse(early.isAlive());
	}

	private void rotate(String orientation) {
		Phone.run(350);
		RuntimeEnvironment.setQualifiers(orientation);
		// The configuration change is replayed with the new qualifiers so the activity goes
		// through a rotation.
		main.configurationChange(new Configuration(a.getResources().getConfiguration()));
	}

	private void assertBars(int visibility) {
		for (int id : new int[] { R.id.layoutMainTop, R.id.SepView, R.id.layoutMainBtm })
			assertEquals(visibility, a.findViewById(id).getVisibility());
	}

	/** Pictures follow the tiles' new size (the tiles fill the space the bars leave). */
	private boolean tilesSized(int width) {
		// Tile 0 must have the given width, and its decoded bitmap must have been rescaled to
		// match.
		return tile(0).getWidth() == width && live(tile(0)) && shown(tile(0)).getWidth() == width;
	}

	/** Launched in landscape, the group loads with the spinner hidden; turning the phone shows and hides the bars. */
	@Test
	public void landscapeHidesTheBarsAndPortraitShowsThem() throws Exception {
		RuntimeEnvironment.setQualifiers("+land");
		start("OD-2060HD");
		assertBars(View.GONE);
		int land = tile(0).getWidth();
		rotate("+port");
		assertBars(View.VISIBLE);
		// Portrait shows the bars, so the tiles become narrower than in landscape, and the
		// pictures follow.
		assertTrue(Phone.waitFor(() -> tile(0).getWidth() < land && tilesSized(tile(0).getWidth()), 10000));
		rotate("+land");
		assertBars(View.GONE);
		// Back in landscape, the tiles and pictures return to the landscape width.
		assertTrue(Phone.waitFor(() -> tilesSized(land), 10000));
	}
}
