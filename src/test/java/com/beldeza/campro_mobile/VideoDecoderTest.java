package com.beldeza.campro_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.beldeza.campro.mobile.service.VideoDecoder;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Camera;

/** The decoder's rules, through VideoDecoder as DeviceCtrl drives it, against a camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest {
	private static final String LIVE = "rtsp://admin:pw@127.0.0.3:554/stream1";
	private Camera cam;
	private VideoDecoder dec;
	private final ImageView[] tiles = new ImageView[4];

	@Before
	public void setUp() throws Exception {
		Phone.newProcess();
		cam = new Camera("127.0.0.3", 80, 554, "admin", "pw", "BU-3025", "00AB0000C3").recording(false, "ev0001.avi").start();
		dec = MainActivity.mVideoDecoder = new VideoDecoder(4);
		for (int ch = 0; ch < 4; ch++)
			MainActivity.live_ch[ch] = tiles[ch] = new ImageView(Phone.context());
	}

	@After
	public void tearDown() {
		for (int ch = 0; ch < 4; ch++) {
			dec.closeVideo(ch);
			Phone.waitFor(Phone::decoderUnlocked, 10000);
		}
		Phone.awaitDecodersClosed();
		cam.stop();
	}

	private Bitmap shown(int ch) {
		return tiles[ch].getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) tiles[ch].getDrawable()).getBitmap() : null;
	}

	private void openInBackground(String url, int ch, boolean[] result) {
		new Thread(() -> result[0] = dec.openVideo(url, false, ch)).start();
	}

	@Test
	public void pictureOfTheAskedSizeReachesTheLiveView() {
		dec.setOutputSize(1, 160, 120, 1);
		boolean[] opened = { false };
		openInBackground(LIVE, 1, opened);
		assertTrue(Phone.waitFor(() -> opened[0] && shown(1) != null, 10000));
		assertEquals(ConstantDef.VIDEO_CONNED, VideoDecoder.getChOpenStatus(1));
		assertEquals(160, shown(1).getWidth());
		assertEquals(120, shown(1).getHeight());

		dec.setOutputSize(1, 240, 180, 1);
		assertTrue(Phone.waitFor(() -> shown(1).getWidth() == 240 && shown(1).getHeight() == 180, 5000));
	}

	@Test
	public void wrongUrlFailsAndLeavesTheChannelClosed() {
		assertFalse(dec.openVideo("rtsp://admin:pw@127.0.0.3:9/stream1", false, 2));
		assertEquals(ConstantDef.VIDEO_DISCONN, VideoDecoder.getChOpenStatus(2));
		assertFalse(dec.openVideo("rtsp://admin:wrong@127.0.0.3:554/stream1", false, 2));
		assertEquals(ConstantDef.VIDEO_DISCONN, VideoDecoder.getChOpenStatus(2));
	}

	@Test
	public void closeFreesTheChannelForTheNextOpen() {
		dec.setOutputSize(0, 160, 120, 4);
		boolean[] opened = { false };
		openInBackground(LIVE, 0, opened);
		assertTrue(Phone.waitFor(() -> shown(0) != null, 10000));
		dec.closeVideo(0);
		assertTrue(Phone.waitFor(() -> VideoDecoder.getChOpenStatus(0) == ConstantDef.VIDEO_DISCONN
				&& Phone.decoderUnlocked(), 10000));
		assertTrue(Phone.shows(tiles[0], R.drawable.bg_ch01));

		opened[0] = false;
		openInBackground(LIVE, 0, opened);
		assertTrue(Phone.waitFor(() -> opened[0] && !Phone.shows(tiles[0], R.drawable.bg_ch01), 10000));
	}

	/** A recording plays at its own pace: 10 pictures a second, not as fast as it downloads. */
	@Test
	public void playbackKeepsTheRecordingsPace() {
		AtomicInteger pictures = new AtomicInteger();
		Phone.set(PlaybackActivity.class, "mImgPlayback", new ImageView(Phone.context()) {
			@Override
			public void setImageBitmap(Bitmap bm) {
				pictures.incrementAndGet();
			}
		});
		dec.setOutputSize(0, 160, 120, 1);
		assertTrue(dec.openPlaybackVideo("http://admin:pw@127.0.0.3/sdcard.cgi?action=download&dir=event&fname=ev0001.avi", true));
		Phone.run(2000);
		assertTrue("pictures in 2 s: " + pictures.get(), pictures.get() >= 12 && pictures.get() <= 24);
		dec.closePlaybackVideo();
		assertTrue(Phone.waitFor(Phone::decoderUnlocked, 10000));
	}
}
