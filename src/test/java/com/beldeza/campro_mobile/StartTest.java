package com.beldeza.campro_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The launcher opens the live view. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() {
		Phone.newProcess();
	}

	@After
	public void tearDown() {
		main.pause().stop().destroy();
		Phone.awaitDecodersClosed();
	}

	@Test
	public void launcherOpensTheLiveViewOfGroup1() {
		Phone.wifi(true);
		main = Phone.launch();
		MainActivity a = main.get();
		assertTrue(Phone.waitFor(() -> a.getVideoOpenStatus() && a.findViewById(R.id.img4Ch1) != null, 5000));
		Spinner groups = (Spinner) a.findViewById(R.id.spnGroup);
		assertEquals("Group-1", Phone.item(groups.getSelectedItem()).get("gup_name"));
		int[] tiles = { R.id.img4Ch1, R.id.img4Ch2, R.id.img4Ch3, R.id.img4Ch4 };
		for (int ch = 0; ch < 4; ch++)
			assertTrue("tile " + ch, Phone.shows((ImageView) a.findViewById(tiles[ch]), MainActivity.mImgEpySrc[ch]));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/** The landscape start selects the group a moment later; with every group deleted there is none to load. */
	@Test
	public void landscapeStartWithoutGroups() {
		DB db = new DB(Phone.context()).open();
		assertTrue(db.deleteGup("1"));
		db.close();
		RuntimeEnvironment.setQualifiers("+land");
		Phone.wifi(true);
		main = Phone.launch();
		Phone.run(500);
		assertNull(((Spinner) main.get().findViewById(R.id.spnGroup)).getSelectedItem());
	}

	@Test
	public void wifiOffShowsItsToast() {
		Phone.wifi(false);
		main = Phone.launch();
		assertEquals(main.get().getString(R.string.msgWifiIsOff), ShadowToast.getTextOfLatestToast());
	}
}
