/*
 * Tests the group screens, the Info screen and the database upgrade, each against a fresh
 * database. setUp opens DB so tests can seed and read rows directly, while GroupActivity and
 * GupEdtActivity are driven by clicks. An editor's result is handed back to the list with
 * Phone.result before listed() is read. The upgrade test replaces the database file with a
 * hand-built version 1 or version 2 schema and checks what DB makes of it when reopened.
 */
package com.beldeza.campro_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Group screens (list, add, edit, delete, reorder), Info, and the database upgrade. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
	/**
	 * Opened in setUp and closed in tearDown. The upgrade test reassigns it, so tearDown closes
	 * the last instance.
	 */
	private DB db;

	@Before
	public void setUp() {
		Phone.newProcess();
		db = new DB(Phone.context()).open();
	}

	@After
	public void tearDown() {
		db.close();
	}

	/**
	 * Joins one column of each row with semicolons, for example Group-1;A;B;.
	 */
	private static String names(ArrayList<HashMap<String, String>> rows, String key) {
		StringBuilder s = new StringBuilder();
		for (HashMap<String, String> row : rows)
			s.append(row.get(key)).append(';');
		return s.toString();
	}

	private GroupActivity groups() {
		GroupActivity g = Robolectric.buildActivity(GroupActivity.class).setup().get();
		Phone.idle();
		return g;
	}

	private String listed(GroupActivity g) {
		ListView list = g.getListView();
		StringBuilder s = new StringBuilder();
		// Counts from the adapter, not from child views, so rows off screen are still included.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append(Phone.row(list, i).get("gup_name")).append(';');
		return s.toString();
	}

	private void save(GupEdtActivity e) {
		// Nothing is awaited after the click; callers check isFinishing or the latest toast
		// straight away.
		Phone.idle();
		e.findViewById(R.id.btnGupEdtSave).performClick();
	}

	@Test
	public void groupListShowsTheNewDatabasesGroup() {
		// A new database starts with exactly one group, Group-1.
		assertEquals("Group-1;", listed(groups()));
	}

	@Test
	public void addGroupRefusesAnEmptyNameThenSaves() {
		GroupActivity g = groups();
		g.findViewById(R.id.btnGroupAdd).performClick();
		GupEdtActivity e = Phone.next(g, GupEdtActivity.class).get();
		EditText name = (EditText) e.findViewById(R.id.edtGupEdtName);
		// With one group already stored, the default name offered is Group-2.
		assertEquals("Group-2", name.getText().toString());

		// A name made only of spaces brings up a dialog and leaves the editor open.
		name.setText("  ");
		save(e);
		assertEquals(e.getString(R.string.dlgGupEdtNameErrLb), shadowOf(Phone.dialog()).getMessage());
		assertFalse(e.isFinishing());

		name.setText("Yard");
		save(e);
		assertTrue(e.isFinishing());
		Phone.result(g, e);
		assertEquals("Group-1;Yard;", listed(g));
	}

	@Test
	public void editGroupChecksNameAndDevicesThenSaves() {
		// cam1 and cam2 are expected in group 1's first two slots, shown below as spinner
		// positions 1 and 2.
		int cam1 = Phone.store("Cam1", "", "OD-2060HD", "127.0.0.2", 80, ""), cam2 = Phone.store("Cam2", "", "OD-2060HD", "127.0.0.2", 81, "");
		HashMap<String, String> other = new HashMap<String, String>();
		other.put("gup_name", "Porch");
		other.put("ch1", "0"); other.put("ch2", "0"); other.put("ch3", "0"); other.put("ch4", "0");
		// Porch is a second group with no devices; it exists to trigger the duplicate-name toast.
		db.insertGup(other);

		GroupActivity g = groups();
		shadowOf(g.getListView()).performItemClick(0);
		GupEdtActivity e = Phone.next(g, GupEdtActivity.class).get();
		EditText name = (EditText) e.findViewById(R.id.edtGupEdtName);
		Spinner ch2 = (Spinner) e.findViewById(R.id.spnGupEdt2), ch3 = (Spinner) e.findViewById(R.id.spnGupEdt3);
		assertEquals("Group-1", name.getText().toString());
		assertEquals(1, ((Spinner) e.findViewById(R.id.spnGupEdt1)).getSelectedItemPosition());
		assertEquals(2, ch2.getSelectedItemPosition());

		name.setText("Porch");
		save(e);
		assertEquals(e.getString(R.string.msgGupEdtNameDupLb), ShadowToast.getTextOfLatestToast());

		name.setText("Front");
		// Setting slot 2 to position 1 repeats cam1 from slot 1, which gives the duplicate-device
		// toast.
		ch2.setSelection(1);
		save(e);
		assertEquals(e.getString(R.string.msgGupEdtChDupLb), ShadowToast.getTextOfLatestToast());
		assertFalse(e.isFinishing());

		ch2.setSelection(0);
		// Emptying slot 2 (position 0) and giving slot 3 cam2 leaves cam1;0;cam2;0.
		ch3.setSelection(2);
		save(e);
		assertTrue(e.isFinishing());
		HashMap<String, String> saved = db.getGupInfo("1");
		assertEquals("Front", saved.get("gup_name"));
		assertEquals(cam1 + ";0;" + cam2 + ";0", saved.get("ch1") + ";" + saved.get("ch2") + ";" + saved.get("ch3") + ";" + saved.get("ch4"));
		Phone.result(g, e);
		assertEquals("Front;Porch;", listed(g));
	}

	private View rowView(GroupActivity g, int row, int id) {
		return g.getListView().getChildAt(row).findViewById(id);
	}

	@Test
	public void deleteGroupAfterYes() {
		// Group 1's row is copied under a new name, so Side gets the same slots.
		HashMap<String, String> gup = db.getGupInfo("1");
		gup.put("gup_name", "Side");
		db.insertGup(gup);
		GroupActivity g = groups();
		g.findViewById(R.id.btnGroupList).performClick();
		Phone.idle();
		View del = rowView(g, 0, R.id.btnGupListItemDel1);
		// After the list button is clicked, the delete button on row 0 is visible.
		assertEquals(View.VISIBLE, del.getVisibility());
		del.performClick();
		Phone.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertEquals("Side;", listed(g));
		assertEquals("Side;", names(db.getAllGupName(), "gup_name"));
		// Group 1's row has left the table, so getGupInfo returns null.
		assertEquals(null, db.getGupInfo("1"));
	}

	@Test
	public void reorderGroupsIsSavedOnDone() {
		HashMap<String, String> gup = db.getGupInfo("1");
		gup.put("gup_name", "A");
		db.insertGup(gup);
		gup.put("gup_name", "B");
		db.insertGup(gup);
		GroupActivity g = groups();
		Button list = (Button) g.findViewById(R.id.btnGroupList);
		list.performClick();
		Phone.idle();
		// Moving row 2 (B) to position 0 reorders the screen at once.
		rowView(g, 2, R.id.imgGupListItemOrder).performClick();
		shadowOf(Phone.dialog()).clickOnItem(0);
		assertEquals("B;Group-1;A;", listed(g));
		// The database keeps the old order until the list button is clicked again.
		assertEquals("Group-1;A;B;", names(db.getAllGupName(), "gup_name"));

		list.performClick();
		// The second click brings back the btnListLb label and writes B;Group-1;A; to the
		// database.
		assertEquals(g.getString(R.string.btnListLb), list.getText().toString());
		assertEquals("B;Group-1;A;", names(db.getAllGupName(), "gup_name"));
	}

	@Test
	public void infoShowsTheVersionAndOkCloses() {
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		assertEquals("1.0", ((TextView) info.findViewById(R.id.txtAppVer)).getText().toString());
		// OK only finishes the activity.
		info.findViewById(R.id.btnInfoOk).performClick();
		assertTrue(info.isFinishing());
	}

	/** Versions 1 (no nvr_ch yet) and 2 kept plain names; version 3 names "device^#^channel", NVRs numbered by address and port. */
	@Test
	public void upgradeFromVersions1And2RenamesDevices() {
		// Each pass deletes the database, builds the old tables by hand, inserts four rows and
		// reopens DB, which must then report version 3.
		for (int version = 1; version <= 2; version++) {
			db.close();
			Phone.context().deleteDatabase("campro_mobile_db.db");
			SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(Phone.context().getDatabasePath("campro_mobile_db.db"), null);
			old.execSQL("CREATE TABLE device_tb(_id INTEGER PRIMARY KEY, dev_name TEXT NOT NULL, dev_id TEXT, model TEXT, address TEXT, "
					+ "http_port TEXT, user_name TEXT, password TEXT, dev_order INTEGER" + (version == 2 ? ", nvr_ch TEXT);" : ");"));
			old.execSQL("CREATE TABLE group_tb(_id INTEGER PRIMARY KEY, gup_name TEXT NOT NULL, ch1 INTEGER, ch2 INTEGER, ch3 INTEGER, ch4 INTEGER, gup_order INTEGER);");
			String[][] rows = { { "Door", "OD-2060HD", "10.0.0.5", "80" }, { "ch1", "CoreNVR", "10.0.0.9", "80" },
					{ "ch2", "CoreNVR", "10.0.0.9", "80" }, { "ch1", "CoreNVR", "10.0.0.9", "8080" } };
			for (int i = 0; i < rows.length; i++) {
				ContentValues v = new ContentValues();
				v.put("dev_name", rows[i][0]);
				v.put("model", rows[i][1]);
				v.put("address", rows[i][2]);
				v.put("http_port", rows[i][3]);
				v.put("dev_order", i + 1);
				old.insert("device_tb", null, v);
			}
			// setVersion records the old schema version that the reopened DB sees.
			old.setVersion(version);
			old.close();

			db = new DB(Phone.context()).open();
			assertEquals(3, db.getDbVersion());
			assertEquals("from version " + version, "Door;NVR-1-ch1;NVR-1-ch2;NVR-2-ch1;", names(db.getAllDevName(), "dev_name"));
			// dev_orig_name holds the device^#^channel form, with an empty channel for Door, while
			// dev_name holds the shown form with a dash.
			assertEquals("Door^#^;NVR-1^#^ch1;NVR-1^#^ch2;NVR-2^#^ch1;", names(db.getAllDevName(), "dev_orig_name"));
			// Row ids survive the upgrade, so Door is still id 1.
			assertEquals(1, db.getIdByDevName("Door"));
		}
	}
}
