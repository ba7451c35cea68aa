package com.beldeza.campro_mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Camera;
import standin.Lookup;
import standin.StandIns;

/**
 * Starts the app as its host does (not a test; the README's start command runs it): camera
 * stand-ins and the lookup stand-in run, the phone holds those cameras (as if added earlier), has
 * Wi-Fi and storage, and its launcher opens the app. The main looper then runs for start.seconds;
 * the toasts shown are printed and the screen is saved as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		List<Camera> cams = new ArrayList<Camera>();
		for (String spec : System.getProperty("start.cameras",
				"127.0.0.2,80,554,admin,admin,OD-2060HD,00A1B2C3D4 127.0.0.3,80,554,admin,admin,BU-3025,00A1B2C3D5").trim().split("\\s+"))
			cams.add(StandIns.parse(spec).start());
		Lookup lookup = new Lookup().start();
		Phone.newProcess();
		Phone.wifi(true);
		Phone.storage(true, 1 << 20);
		for (Camera c : cams)
			Phone.store(c, 0);

		Activity main = Phone.launch().get();
		int toasts = 0;
		long end = System.nanoTime() + Long.getLong("start.seconds", 15) * 1000000000L;
		while (System.nanoTime() < end) {
			Phone.run(100);
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
		}
		View screen = main.getWindow().getDecorView();
		Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(png));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved: target/start.png");
		for (Camera c : cams)
			c.stop();
		lookup.stop();
	}
}
