package com.beldeza.campro_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.beldeza.campro.mobile.service.DeviceCtrl;
import com.beldeza.campro.mobile.service.VideoDecoder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import standin.Camera;

/**
 * The emulated phone that the tests drive: its Wi-Fi, its storage, a main thread that keeps
 * running while a test waits, and a fresh app process for each test.
 */
final class Phone {

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Robolectric keeps one class loader for all tests: clear the app's static state as a new process would. */
	static void newProcess() {
		set(MainActivity.class, "mDeviceCtrl", null);
		set(MainActivity.class, "mLiveDevName", null);
		set(MainActivity.class, "mCurrGupRowId", "-1");
		set(MainActivity.class, "mb4Ch", true);
		set(MainActivity.class, "mbPtz", false);
		set(MainActivity.class, "mbAudioOut", false);
		set(MainActivity.class, "mbAudioIn", false);
		set(MainActivity.class, "mbReConnCamera", true);
		set(MainActivity.class, "mCurrChIdx", 0);
		set(MainActivity.class, "mDevInfo", new DeviceInfo[] { new DeviceInfo(), new DeviceInfo(), new DeviceInfo(), new DeviceInfo() });
		set(DeviceCtrl.class, "devCtrlHead", null);
		set(DeviceCtrl.class, "devCtrlTail", null);
		set(PlaybackListActivity.class, "mDownloadFileName", null);
	}

	/** Stores a device in the phone's DB as the device editor stores it (first free group slot), user admin, password pass; its row id. */
	static int store(String name, String chName, String model, String address, int port, String nvrCh) {
		return store(name, chName, "", model, address, port, "admin", "pass", nvrCh);
	}

	/** Stores a camera stand-in under the editor's automatic name (an NVR as its channel nvrCh, zero-based); its row id. */
	static int store(Camera c, int nvrCh) {
		DB db = new DB(context()).open();
		boolean nvr = c.model.equals(ConstantDef.MODEL_NVR);
		String name = nvr ? db.getAutoGenerateNvrName(c.address, "" + c.httpPort) : db.getAutoGenerateCamName("");
		db.close();
		return store(name, nvr ? "ch" + (nvrCh + 1) : "", c.deviceId, c.model, c.address, c.httpPort, c.user, c.password, nvr ? "" + nvrCh : "");
	}

	private static int store(String name, String chName, String devId, String model, String address, int port, String user,
			String password, String nvrCh) {
		HashMap<String, String> dev = new HashMap<String, String>();
		dev.put("dev_name", name);
		dev.put("ch_name", chName);
		dev.put("dev_id", devId);
		dev.put("model", model);
		dev.put("address", address);
		dev.put("http_port", "" + port);
		dev.put("user_name", user);
		dev.put("password", password);
		dev.put("nvr_ch", nvrCh);
		DB db = new DB(context()).open();
		int id = db.insertDev(dev);
		db.close();
		return id;
	}

	/** Waits for the app's decoders to close, running the main looper meanwhile; call after each test that showed live video. */
	static void awaitDecodersClosed() {
		waitFor(() -> {
			for (int ch = 0; ch < 4; ch++)
				if (VideoDecoder.getChOpenStatus(ch) != ConstantDef.VIDEO_DISCONN)
					return false;
			return decoderUnlocked();
		}, 20000);
	}

	/** VideoDecoder holds its lock from a close until the main looper has handled the closed thread's message. */
	static boolean decoderUnlocked() {
		return !((AtomicBoolean) get(VideoDecoder.class, "bLock")).get();
	}

	static void wifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** External storage: mounted with freeKB of space, or not mounted. */
	static void storage(boolean mounted, long freeKB) {
		ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		long blocks = freeKB / 4;
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) blocks + 1000, (int) blocks, (int) blocks);
	}

	/**
	 * Runs the main looper, as a phone's main thread would, until cond holds; false after
	 * timeoutMs. The looper's clock follows real time (Robolectric's own clock stands still
	 * otherwise), read through java.time, which Robolectric does not replace.
	 */
	static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
		long start = Instant.now().toEpochMilli(), done = 0;
		while (true) {
			long now = Instant.now().toEpochMilli() - start;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - done));
			done = now;
			if (cond.getAsBoolean())
				return true;
			if (now > timeoutMs)
				return false;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Keeps the main looper running for ms of real time. */
	static void run(long ms) {
		waitFor(() -> false, ms);
	}

	/** Starts the app as the phone's launcher does: the manifest's launcher intent. */
	@SuppressWarnings("unchecked")
	static ActivityController<MainActivity> launch() {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		try {
			return Robolectric.buildActivity((Class<MainActivity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Whether the view shows the picture of that drawable resource. */
	static boolean shows(ImageView v, int drawableId) {
		Drawable d = v.getDrawable();
		return d instanceof BitmapDrawable
				&& ((BitmapDrawable) d).getBitmap().sameAs(BitmapFactory.decodeResource(context().getResources(), drawableId));
	}

	/** Starts the activity that the given activity started last, as the system would. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("expected " + cls.getSimpleName() + " to start, got " + intent);
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** Hands the finished activity's result back to the one that started it. */
	static void result(Activity to, Activity finished) {
		shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	static AlertDialog dialog() {
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A row of a list screen or spinner: the map its adapter shows. */
	@SuppressWarnings("unchecked")
	static HashMap<String, String> item(Object row) {
		return (HashMap<String, String>) row;
	}

	static HashMap<String, String> row(ListView list, int i) {
		return item(list.getAdapter().getItem(i));
	}

	static Object get(Class<?> cls, String name) {
		try {
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Class<?> cls, String name, Object value) {
		try {
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
