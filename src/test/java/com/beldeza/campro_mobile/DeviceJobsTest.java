/*
 * Drives the device list and the device editor, both reached from MainActivity's Setup button, and
 * checks the screens as well as the stored database. Each test starts Camera objects on loopback
 * addresses, may pre-store rows with Phone.store, and opens the list through setup(). It then
 * opens editors with add() or edit(). Every screen opened goes into screens so tearDown can
 * destroy it. Saves go through save(), which waits until the editor finishes and passes its result
 * back to the list, or until a new toast appears. Results are read back as row strings from rows()
 * and as group slots from slots().
 */
package com.beldeza.campro_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Camera;
import standin.Lookup;

/** Device jobs from the live view's Setup: add, NVR channel, edit, list, delete, reorder, ID query, LAN search. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
	/**
	 * Started cameras. tearDown stops them only after the screens and the main activity are torn
	 * down.
	 */
	private final List<Camera> cams = new ArrayList<Camera>();
	/**
	 * Controllers for every screen opened through open(). tearDown destroys them before main.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	/**
	 * Set by setup(). It stays null when a test never launches, and tearDown then skips the main
	 * teardown and the decoder wait.
	 */
	private ActivityController<MainActivity> main;
	private DeviceActivity list;
	private Lookup lookup;

	@Before
	public void setUp() {
		Phone.newProcess();
		Phone.wifi(true);
	}

	@After
	public void tearDown() {
		// The order is fixed: screens first, then main and Phone.awaitDecodersClosed, and only
		// then are the cameras and the lookup stopped.
		for (ActivityController<?> s : screens)
			s.pause().stop().destroy();
		if (main != null) {
			main.pause().stop().destroy();
			Phone.awaitDecodersClosed();
		}
		for (Camera c : cams)
			c.stop();
		// lookup is set only by the ID query test.
		if (lookup != null)
			lookup.stop();
	}

	private Camera cam(String addr, int port, String model, String id) throws IOException {
		// Every camera uses user admin and password pass, which is what fill() types. A save
		// therefore logs in unless the password field is changed.
		Camera c = new Camera(addr, port, 554, "admin", "pass", model, id);
		cams.add(c);
		return c.start();
	}

	/** The live view's Setup opens the device list. */
	private DeviceActivity setup() {
		main = Phone.launch();
		main.get().findViewById(R.id.btnSetup).performClick();
		// list is needed by add(), edit(), save() and rows(), so setup must run before any of
		// them.
		list = open(main.get(), DeviceActivity.class);
		return list;
	}

	private <T extends Activity> T open(Activity from, Class<T> cls) {
		ActivityController<T> c = Phone.next(from, cls);
		// The controller is recorded so that tearDown destroys this screen.
		screens.add(c);
		Phone.idle();
		return c.get();
	}

	private DevEdtActivity add() {
		list.findViewById(R.id.btnDeviceAdd).performClick();
		return open(list, DevEdtActivity.class);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		Phone.idle();
	}

	private static void select(Activity a, int spinner, int pos) {
		((Spinner) a.findViewById(spinner)).setSelection(pos);
		Phone.idle();
	}

	/**
	 * The test relies on the model spinner listing ConstantDef.MODEL_TABLE in table order. An
	 * unknown model gives -1.
	 */
	private static int model(String m) {
		return Arrays.asList(ConstantDef.MODEL_TABLE).indexOf(m);
	}

	private static void fill(DevEdtActivity e, String name, String addr, int port, String model) {
		type(e, R.id.edtDevEdtName, name);
		type(e, R.id.edtDevEdtAddr, addr);
		type(e, R.id.edtDevEdtPort, "" + port);
		type(e, R.id.edtDevEdtUName, "admin");
		type(e, R.id.edtDevEdtPwd, "pass");
		select(e, R.id.spnDevEdtMdl, model(model));
	}

	/** Save; true when the editor closed (its result handed back to the list), else the toast is awaited. */
	private boolean save(DevEdtActivity e) {
		// The toast count is taken before the click, so only a toast raised by this save ends the
		// wait, not an earlier one.
		int toasts = ShadowToast.shownToastCount();
		e.findViewById(R.id.btnDevEdtSave).performClick();
		// The wait lasts up to 15 seconds because a save may have to reach the camera first.
		Phone.waitFor(() -> e.isFinishing() || ShadowToast.shownToastCount() > toasts, 15000);
		if (!e.isFinishing())
			return false;
		// The editor's result is delivered to the list by hand, after which the list should show
		// the new or changed row.
		Phone.result(list, e);
		Phone.idle();
		return true;
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The list's rows as "name+" (online) or "name-" (offline). */
	private String rows() {
		// Rows are read from laid-out child views, so only rows that are on screen count.
		Phone.idle();
		ListView l = list.getListView();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < l.getChildCount(); i++) {
			View row = l.getChildAt(i);
			ImageView conn = (ImageView) row.findViewById(R.id.imgDevListItemConn);
			s.append(Phone.row(l, i).get("dev_name")).append(Phone.shows(conn, R.drawable.online) ? "+" : "-").append(';');
		}
		return s.toString();
	}

	private static String slots(String gup) {
		DB db = new DB(Phone.context()).open();
		HashMap<String, String> g = db.getGupInfo(gup);
		db.close();
		// Returns null when the group row is absent. Otherwise it returns the four stored slot
		// values, for example "5,0,0,0" for a group holding device 5 in its first slot.
		return g == null ? null : g.get("ch1") + "," + g.get("ch2") + "," + g.get("ch3") + "," + g.get("ch4");
	}

	@Test
	public void addCamerasOfTwoFamilies() throws IOException {
		cam("127.0.0.2", 80, "OD-2060HD", "00A1B2C3D4");
		cam("127.0.0.3", 80, "BU-3025", "00A1B2C3D5");
		// Three offline rows take ids 1 to 3 and fill three of group 1's four slots before any
		// device is added.
		Phone.store("Old1", "", "OD-2060HD", "127.0.0.9", 80, "");
		Phone.store("Old2", "", "OD-2060HD", "127.0.0.10", 80, "");
		Phone.store("RoadSide", "", "OD-2060HD", "127.0.0.11", 80, "");
		setup();

		DevEdtActivity e = add();
		assertEquals("IPCam-1", text(e, R.id.edtDevEdtName));
		// A name of one space is rejected by a dialog, not a toast.
		fill(e, " ", "127.0.0.2", 80, "OD-2060HD");
		click(e, R.id.btnDevEdtSave);
		assertEquals(e.getString(R.string.dlgDevEdtNameErrLb), shadowOf(Phone.dialog()).getMessage());
		type(e, R.id.edtDevEdtName, "Old1");
		click(e, R.id.btnDevEdtSave);
		assertEquals(e.getString(R.string.msgDevEdtNameDupLb), toast());
		type(e, R.id.edtDevEdtName, "Old_"); // a name that differs by a character or a prefix is free
		assertTrue(save(e));

		e = add();
		// This uses the same address and port as Old_, with model Not Selected, which raises the
		// address/port duplicate toast.
		fill(e, "Side", "127.0.0.2", 80, "Not Selected");
		click(e, R.id.btnDevEdtSave);
		assertEquals(e.getString(R.string.msgDevEdtIpPortDupLb), toast());
		type(e, R.id.edtDevEdtAddr, "127.0.0.3");
		// A wrong password keeps the editor open and shows the login error toast.
		type(e, R.id.edtDevEdtPwd, "wrong");
		assertFalse(save(e));
		assertEquals(e.getString(R.string.msgLoginErr), toast());
		type(e, R.id.edtDevEdtPwd, "pass");
		assertTrue(save(e));

		// Pre-stored rows come first in insertion order, and only the two added devices show
		// online.
		assertEquals("Old1-;Old2-;RoadSide-;Old_+;Side+;", rows());
		// Old_ (id 4) fills group 1's last slot, so Side (id 5) goes into the first slot of a
		// second group.
		assertEquals("1,2,3,4", slots("1"));
		assertEquals("5,0,0,0", slots("2"));
	}

	@Test
	public void addNvrChannelChecksTheChannel() throws IOException {
		// The NVR is built with maxCam(4) and has only channel 0 configured.
		cam("127.0.0.4", 80, "CoreNVR", "00A1B2C3D6").maxCam(4).channel(0, "SD-2020");
		setup();
		DevEdtActivity e = add();
		fill(e, "x", "127.0.0.4", 80, "CoreNVR");
		// Picking CoreNVR shows the NVR row and changes the default names to NVR-1 and ch1.
		assertEquals(View.VISIBLE, e.findViewById(R.id.tbrowDevEdtNvr).getVisibility());
		assertEquals("NVR-1", text(e, R.id.edtDevEdtName));
		assertEquals("ch1", text(e, R.id.edtDevEdtChName));

		// Position 4 is channel 5, beyond maxCam 4, which gives the overflow toast. Position 1 is
		// within range but has no camera, which gives msgNoCamSet.
		select(e, R.id.spnDevEdtNvrCh, 4);
		assertEquals("ch5", text(e, R.id.edtDevEdtChName));
		assertFalse(save(e));
		assertEquals(e.getString(R.string.msgChOverflow), toast());
		select(e, R.id.spnDevEdtNvrCh, 1);
		assertFalse(save(e));
		assertEquals(e.getString(R.string.msgNoCamSet), toast());
		select(e, R.id.spnDevEdtNvrCh, 0);
		assertTrue(save(e));
		// An NVR row is listed as the device name, a dash, then the channel name.
		assertEquals("NVR-1-ch1+;", rows());
	}

	private DevEdtActivity edit(int row) {
		shadowOf(list.getListView()).performItemClick(row);
		return open(list, DevEdtActivity.class);
	}

	@Test
	public void editRenamesAndReconnects() throws IOException {
		cam("127.0.0.2", 8080, "OD-2060HD", "00A1B2C3D4");
		cam("127.0.0.4", 80, "CoreNVR", "00A1B2C3D6").channel(0, "SD-2020").channel(1, "OD-2060HD");
		// Door is stored with port 81 while its camera listens on 8080, so only the edit can bring
		// it online.
		Phone.store("Door", "", "OD-2060HD", "127.0.0.2", 81, "");
		Phone.store("NVR-1", "Porch", "CoreNVR", "127.0.0.4", 80, "0");
		Phone.store("NVR-1", "Lane", "CoreNVR", "127.0.0.4", 80, "1");
		Phone.store("NVR-1", "Attic", "CoreNVR", "127.0.0.4", 80, ""); // no channel, as a version-1 database left it
		setup();

		// Row 0 is Door. Row 2 is the NVR's Lane, which is stored on channel index 1.
		DevEdtActivity e = edit(0);
		assertEquals("Door", text(e, R.id.edtDevEdtName));
		assertEquals("81", text(e, R.id.edtDevEdtPort));
		assertEquals("OD-2060HD", ((Spinner) e.findViewById(R.id.spnDevEdtMdl)).getSelectedItem());
		type(e, R.id.edtDevEdtName, "Gate");
		type(e, R.id.edtDevEdtPort, "8080");
		assertTrue(save(e));

		e = edit(2);
		assertEquals("NVR-1", text(e, R.id.edtDevEdtName));
		assertEquals("Lane", text(e, R.id.edtDevEdtChName));
		assertEquals(1, ((Spinner) e.findViewById(R.id.spnDevEdtNvrCh)).getSelectedItemPosition());
		// Renaming one channel row renames every row of that NVR, including Attic. Attic stays
		// offline because it has no channel.
		type(e, R.id.edtDevEdtName, "Home");
		assertTrue(save(e));
		assertEquals("Gate+;Home-Porch+;Home-Lane+;Home-Attic-;", rows());
		e = edit(3);
		assertEquals("Attic", text(e, R.id.edtDevEdtChName));
		// A row with no channel opens with the first channel selected.
		assertEquals(0, ((Spinner) e.findViewById(R.id.spnDevEdtNvrCh)).getSelectedItemPosition());
		DB db = new DB(Phone.context()).open();
		// Door's row is read back by id 1 to confirm that the edited port was stored.
		assertEquals("8080", db.getDevInfoOrig("1").get("http_port"));
		db.close();
	}

	@Test
	public void listShowsOnlineAndOffline() throws IOException {
		cam("127.0.0.2", 80, "OD-2060HD", "00A1B2C3D4");
		Phone.store("Door", "", "OD-2060HD", "127.0.0.2", 80, "");
		Phone.store("Yard", "", "OD-2060HD", "127.0.0.3", 80, "");
		setup();
		// rows() is polled for up to 6 seconds because connection state arrives asynchronously.
		assertTrue(Phone.waitFor(() -> rows().equals("Door+;Yard-;"), 6000));
		// The live view loses Door's camera and, some ten seconds on, fails to reconnect: the list follows.
		cams.get(0).stop();
		assertTrue(Phone.waitFor(() -> rows().equals("Door-;Yard-;"), 30000));
	}

	private View rowView(int row, int id) {
		// Only laid-out child rows can be reached this way.
		return list.getListView().getChildAt(row).findViewById(id);
	}

	private static String stored() {
		DB db = new DB(Phone.context()).open();
		StringBuilder s = new StringBuilder();
		// Rows come back in their stored order, which the reorder test relies on.
		for (HashMap<String, String> d : db.getAllDevName())
			s.append(d.get("dev_name")).append(';');
		db.close();
		return s.toString();
	}

	@Test
	public void deleteDeviceAfterYes() {
		Phone.store("Door", "", "OD-2060HD", "127.0.0.2", 80, "");
		Phone.store("Yard", "", "OD-2060HD", "127.0.0.3", 80, "");
		setup();
		// The list button is clicked first, and the rows' delete and order controls are used only
		// after that.
		click(list, R.id.btnDeviceList);
		rowView(0, R.id.btnDevListItemDel1).performClick();
		// Only the positive button confirms the delete.
		Phone.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertEquals("Yard-;", rows());
		assertEquals("Yard;", stored());
		// Door's id 1 is cleared to 0 in group 1 while Yard's id 2 keeps its slot, so slots are
		// not compacted.
		assertEquals("0,2,0,0", slots("1"));
	}

	@Test
	public void reorderDevicesIsSavedOnDone() {
		Phone.store("A", "", "OD-2060HD", "127.0.0.2", 80, "");
		Phone.store("B", "", "OD-2060HD", "127.0.0.3", 80, "");
		Phone.store("C", "", "OD-2060HD", "127.0.0.4", 80, "");
		setup();
		click(list, R.id.btnDeviceList);
		// Moving row 2 (C) to position 0 gives C;A;B; on screen at once.
		rowView(2, R.id.imgDevListItemOrder).performClick();
		shadowOf(Phone.dialog()).clickOnItem(0);
		assertEquals("C-;A-;B-;", rows());
		// stored() is read only after this second click on the list button.
		click(list, R.id.btnDeviceList);
		assertEquals("C;A;B;", stored());
	}

	/** Query, then wait for its toast. */
	private String query(DevEdtActivity e, String id) {
		type(e, R.id.edtDevEdtID, id);
		// As in save(), the count is taken first so that only this query's toast ends the wait.
		int toasts = ShadowToast.shownToastCount();
		click(e, R.id.btnDevEdtQry);
		Phone.waitFor(() -> ShadowToast.shownToastCount() > toasts, 10000);
		return toast();
	}

	@Test
	public void queryByDeviceIdFillsAddressAndPort() throws IOException {
		cam("127.0.0.5", 8080, "OD-2060HD", "00A1B2C3D7");
		lookup = new Lookup().start();
		setup();
		DevEdtActivity e = add();
		// A blank ID, an unregistered ID and a registered ID each end with a different toast.
		assertEquals(e.getString(R.string.msgDevEdtEptyIdLb), query(e, " "));
		assertEquals(e.getString(R.string.msgDevEdtNoRegLb), query(e, "00FFFFFFFF"));
		assertEquals(e.getString(R.string.msgDevEdtQryOkLb), query(e, "00A1B2C3D7"));
		// A successful query fills the address and port of the camera registered under that ID.
		assertEquals("127.0.0.5", text(e, R.id.edtDevEdtAddr));
		assertEquals("8080", text(e, R.id.edtDevEdtPort));
	}

	@Test
	public void searchListsCamerasAndPickingOneFillsTheForm() throws IOException {
		cam("127.0.0.2", 80, "OD-2060HD", "00A1B2C3D4");
		cam("127.0.0.4", 8080, "CoreNVR", "00A1B2C3D6");
		setup();
		DevEdtActivity e = add();
		click(e, R.id.btnDevEdtSearch);
		// The searching dialog is captured so the wait ends on the next dialog, which is the
		// result list.
		Dialog searching = ShadowAlertDialog.getLatestDialog();
		assertTrue(Phone.waitFor(() -> ShadowAlertDialog.getLatestDialog() != searching, 15000));
		ShadowAlertDialog found = shadowOf(Phone.dialog());
		// Items read as model, a dash, then address; item 0 is the NVR.
		assertEquals("[CoreNVR16 - 127.0.0.4, OD-2060HD - 127.0.0.2]", Arrays.toString(found.getItems()));
		found.clickOnItem(0);
		Phone.idle();
		// Picking an item fills the ID, address, port and model, and selecting CoreNVR also shows
		// the NVR row.
		assertEquals("00A1B2C3D6", text(e, R.id.edtDevEdtID));
		assertEquals("127.0.0.4", text(e, R.id.edtDevEdtAddr));
		assertEquals("8080", text(e, R.id.edtDevEdtPort));
		assertEquals("CoreNVR", ((Spinner) e.findViewById(R.id.spnDevEdtMdl)).getSelectedItem());
		assertEquals(View.VISIBLE, e.findViewById(R.id.tbrowDevEdtNvr).getVisibility());
	}
}
