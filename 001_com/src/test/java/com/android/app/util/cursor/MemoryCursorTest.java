/*
 * Checks MemoryCursor against a real SQLite file of 25 rows. The cursor reads pages of 10 through
 * the first query's LIMIT and OFFSET, takes the row total from the second query, and builds each
 * item through the CreateObject callback, whose saveObject records rows as the cursor moves.
 * setDhi and setCreateObject must be called before the first read, or it fails.
 */
package com.android.app.util.cursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.android.lib.db.base.DbHelperI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryCursorTest {

	/**
	 * Set in createTable before the helper is first used; every helper call opens this file, so it
	 * must be set by then.
	 */
	private File dbFile;
	/**
	 * Holds "position:value" entries from saveObject in call order, so a test can see which rows
	 * were saved and when.
	 */
	private final List<String> saved = new ArrayList<String>();

	/** The caller's helper: every call opens the test's own database file. */
	private final DbHelperI helper = new DbHelperI() {
		// Each call opens a new connection to dbFile, which its user must close. The three sync
		// methods return fixed values because these tests only need the connections.
		public SQLiteDatabase getRDB() { return SQLiteDatabase.openOrCreateDatabase(dbFile, null); }
		public SQLiteDatabase getWDB() { return getRDB(); }
		public int getSyncCount(SQLiteDatabase db, String syncState) { return 0; }
		public Cursor selectForSync(SQLiteDatabase db, int limit, String from, String send) { return null; }
		public void updateForSync(SQLiteDatabase db, int total, String send, String sync) { }
	};

	private final CreateObject<String> rows = new CreateObject<String>() {
		// Builds each item from column 0 of the page query, the name; saveObject records the
		// position with the value.
		public String newInstanceObject(Cursor c, int pos) { return c.getString(0); }
		public void validate(String data, int i, Object[] data2) { }
		public void saveObject(String data, int i, Object[] data2, DbHelperI dbHelper) { saved.add(i + ":" + data); }
	};

	@Before
	public void createTable() {
		dbFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "items.db");
		SQLiteDatabase db = helper.getWDB();
		db.execSQL("CREATE TABLE item (id INTEGER PRIMARY KEY, name TEXT)");
		// Ids run 0 to 24 with names item0 to item24, so when ordered by id, position n holds
		// "item" + n.
		for (int i = 0; i < 25; i++) {
			db.execSQL("INSERT INTO item (id, name) VALUES (?, ?)", new Object[]{i, "item" + i});
		}
		db.close();
	}

	/**
	 * The same where clause goes into both queries so the total matches the rows that can be
	 * paged; with pages of 10, position 23 lies in the third page.
	 */
	private MemoryCursor<String> cursor(String where) {
		MemoryCursor<String> mc = new MemoryCursor<String>(
				"SELECT name FROM item" + where + " ORDER BY id LIMIT ? OFFSET ?",
				"SELECT COUNT(*) FROM item" + where, null, 10);
		mc.setDhi(helper);
		mc.setCreateObject(rows);
		return mc;
	}

	@Test
	public void pagesThroughRowsAndSavesTheCurrentOne() throws Exception {
		// Five calls move the cursor (moveNext, getData(23), movePrevious, getData(9), moveNext)
		// and five rows are saved, each the row the cursor was on before that move; item10, where
		// it stops, is not in the list.
		MemoryCursor<String> mc = cursor("");
		assertEquals("item0", mc.getData());
		assertEquals(25, mc.getTotal());
		assertEquals("item1", mc.moveNext());
		assertEquals("item23", mc.getData(23));
		assertEquals("item22", mc.movePrevious());
		assertEquals("item9", mc.getData(9));
		assertEquals("item10", mc.moveNext());
		assertEquals(10, mc.getPosition());
		assertEquals("[0:item0, 1:item1, 23:item23, 22:item22, 9:item9]", saved.toString());
	}

	@Test
	public void refusesPositionsOutsideTheRowsAndAnEmptyResult() throws Exception {
		// Positions 25 and -1 fall outside 0 to 24; a where clause that matches nothing gives a
		// total of 0 and its own message; a cursor with neither helper nor callback set fails on
		// its first read.
		MemoryCursor<String> mc = cursor("");
		for (int pos : new int[]{25, -1}) {
			try {
				mc.getData(pos);
				fail("position " + pos);
			} catch (Exception expected) {
				assertEquals("La poscicion no existe", expected.getMessage());
			}
		}
		try {
			cursor(" WHERE id > 100").getData();
			fail();
		} catch (Exception expected) {
			assertEquals("No existen datos.", expected.getMessage());
		}
		MemoryCursor<String> unbound = new MemoryCursor<String>("", "", null, 10);
		try {
			unbound.getData();
			fail();
		} catch (Exception expected) {
			assertTrue(expected.getMessage().startsWith("Se debe especificar"));
		}
	}
}
