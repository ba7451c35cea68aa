package com.beldeza.campro_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.beldeza.campro.mobile.service.DeviceCtrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Camera;

/** Saving a device connects to a camera of every family, found by probing when no model is picked; an NVR row without a channel gives up. */
@RunWith(RobolectricTestRunner.class)
public class CameraFamiliesTest {
	/** One model of each family, in sdkId order (0 AMTK ... 8 Zavio VGA), then an NVR. */
	private static final String[] MODELS = { "OD-2060HD", "BC-5010", "POE-5010HD", "BU-2015", "FE-200CU", "SD-2020", "BU-720",
			"POE-280HD", "POE-260CAM", "CoreNVR" };
	/**
	 * Every started Camera is kept here so that tearDown can stop them all.
	 */
	private final List<Camera> cams = new ArrayList<Camera>();

	@Before
	public void setUp() throws Exception {
		Phone.newProcess();
		// Camera i gets address 127.0.0.(20+i) and password pw+i, the same values the test later
		// passes to saveDeviceAttr for that index.
		for (int i = 0; i < MODELS.length; i++)
			cams.add(new Camera("127.0.0." + (20 + i), 80, 554, "admin", "pw" + i, MODELS[i], "00C0FFEE0" + i)
					.channel(0, "SD-2020").start());
	}

	@After
	public void tearDown() {
		for (Camera c : cams)
			c.stop();
	}

	@Test
	public void everyFamilyConnects() throws Exception {
		DeviceCtrl ctrl = new DeviceCtrl(Phone.context());
		StringBuilder got = new StringBuilder(), want = new StringBuilder();
		for (int i = 0; i < MODELS.length; i++) {
			boolean nvr = MODELS[i].equals("CoreNVR");
			// Every name carries the ^#^ separator, but only the NVR has a channel part, ch1.
			String name = "Cam" + i + "^#^" + (nvr ? "ch1" : "");
			// Non-NVR devices pass "Not Selected" as the model, so DeviceCtrl has to find the
			// family itself. The NVR passes its model and channel "0".
			String rst = ctrl.saveDeviceAttr(name, "", "", nvr ? "CoreNVR" : "Not Selected", "127.0.0." + (20 + i), "80", "admin", "pw" + i,
					nvr ? "0" : "");
			got.append(MODELS[i]).append(':').append(rst).append(ctrl.getDeviceConnection(name)).append(ctrl.getPtzEnable(name))
					.append(ctrl.checkPlayback(name)).append(' ');
			boolean ptz = MODELS[i].equals("OD-2060HD") || MODELS[i].equals("SD-2020") || MODELS[i].equals("POE-260CAM") || nvr;
			// The save result and the connection state together must read "true". Then comes the
			// PTZ flag, then the playback value, which is 1 for indexes 0 and 3 and 3 for the
			// rest. For example, OD-2060HD is expected as "OD-2060HD:truetrue1 ".
			want.append(MODELS[i]).append(":true").append(ptz).append(i == 0 || i == 3 ? 1 : 3).append(' ');
		}
		assertEquals(want.toString(), got.toString());

		// an NVR row without its channel number, as a version-1 database has it: its live view gives up
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("dev_name", "Old^#^");
		row.put("model", "CoreNVR");
		row.put("address", "127.0.0.29");
		row.put("http_port", "80");
		row.put("user_name", "admin");
		row.put("password", "pw9");
		ctrl.addDeviceAttr(row);
		// openVideoDecoder runs on its own thread, so a hang fails the test after 10 seconds
		// instead of blocking it; the expected result is false.
		FutureTask<Boolean> open = new FutureTask<Boolean>(() -> ctrl.openVideoDecoder("Old^#^", 0));
		new Thread(open).start();
		assertFalse(open.get(10, TimeUnit.SECONDS));
	}
}
