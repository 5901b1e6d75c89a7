/*
 * Runs JobSync end to end against a TerminalLoaderServer that writes what it receives under a
 * temporary folder, with a 25-row orden table as the caller's data. The server's host and port go
 * into the default shared preferences, where Server picks them up. A FactoryJobStep named "orders"
 * yields one JobStep that reads rows in batches through the DbHelperI queries, turns each row into
 * a line with IDataParse and posts the lines. Row states move from ACTIVO, through the send state
 * JobSync passes, to SINCRONIZADO.
 */
package com.android.app.util.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.android.lib.db.base.DbHelperI;
import com.android.lib.network.Server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webserver.TerminalLoaderServer;

@RunWith(RobolectricTestRunner.class)
public class JobSyncTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TerminalLoaderServer web;
	private File folder;
	private File dbFile;
	private JobSync sync;

	/** The caller's rows: a table whose estado column holds the JobSync.SyncEsta names. */
	private final DbHelperI orders = new DbHelperI() {
		public SQLiteDatabase getRDB() { return SQLiteDatabase.openOrCreateDatabase(dbFile, null); }
		public SQLiteDatabase getWDB() { return getRDB(); }
		public int getSyncCount(SQLiteDatabase db, String syncState) {
			return (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM orden WHERE estado <> ?", new String[]{syncState});
		}
		public Cursor selectForSync(SQLiteDatabase db, int limit, String fromState, String sendState) {
			db.execSQL("UPDATE orden SET estado = ? WHERE id IN (SELECT id FROM orden WHERE estado = ? ORDER BY id LIMIT ?)",
					new Object[]{sendState, fromState, limit});
			return db.rawQuery("SELECT id, name FROM orden WHERE estado = ? ORDER BY id", new String[]{sendState});
		}
		public void updateForSync(SQLiteDatabase db, int total, String sendState, String syncState) {
			db.execSQL("UPDATE orden SET estado = ? WHERE estado = ?", new Object[]{syncState, sendState});
		}
	};

	private final IDataParse line = new IDataParse() {
		public String parseLine(Cursor c, String sep) {
			// Joins id and name with the separator JobSync passes. isNull, reached through
			// IDataParse, turns the null name of row 3 into an empty field, giving "3|".
			return c.getString(0) + sep + isNull(c.getString(1));
		}
	};

	@Before
	public void setUp() throws Exception {
		folder = tmp.newFolder("web");
		// Port 0 lets the server take a free port, which getPort reads back for the preferences.
		web = new TerminalLoaderServer(0, folder);
		Context ctx = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("server_name", "127.0.0.1")
				.putString("server_port", Integer.toString(web.getPort())).commit();
		dbFile = new File(ctx.getFilesDir(), "orders.db");
		SQLiteDatabase db = orders.getWDB();
		db.execSQL("CREATE TABLE orden (id INTEGER PRIMARY KEY, name TEXT, estado TEXT)");
		for (int i = 1; i <= 25; i++) {
			// Every row starts ACTIVO; row 3 gets a null name so the test can check how a missing
			// value is written.
			db.execSQL("INSERT INTO orden VALUES (?, ?, ?)", new Object[]{i, i == 3 ? null : "o" + i, JobSync.SyncEsta.ACTIVO.toString()});
		}
		db.close();
		sync = new JobSync(new Server(ctx), 3);
	}

	@After
	public void tearDown() {
		web.stop();
	}

	private void addSteps(final String url) {
		// The factory's name is what setNameDefault and Sync(String, ...) select it by; its single
		// step posts to the given url.
		sync.addFactoryJobStep(new FactoryJobStep() {
			public String getName() { return "orders"; }
			public String getFullName() { return "All orders"; }
			public List<JobStep> getJobSteps() {
				return Collections.singletonList(new JobStep(10, "orden", url, orders, line));
			}
		});
	}

	private long rowsIn(String estado) {
		SQLiteDatabase db = orders.getRDB();
		try {
			return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM orden WHERE estado = ?", new String[]{estado});
		} finally {
			db.close();
		}
	}

	@Test
	public void sendsEveryRowInBatchesAndMarksThemSynced() throws Exception {
		addSteps("sales/orders/sync");
		sync.setNameDefault("orders");
		// Sync(null) runs the default factory set just before. The server writes the posted lines
		// to the file at the url path: all 25 rows arrive in id order, and every row ends
		// SINCRONIZADO.
		sync.Sync(null);
		List<String> lines = Files.readAllLines(new File(folder, "sales/orders/sync").toPath(), StandardCharsets.UTF_8);
		assertEquals(25, lines.size());
		assertEquals("1|o1", lines.get(0));
		assertEquals("3|", lines.get(2));
		assertEquals("25|o25", lines.get(24));
		assertEquals(25, rowsIn(JobSync.SyncEsta.SINCRONIZADO.toString()));
	}

	@Test
	public void aReplyThatIsNotOkEndsTheSyncWithItsMessage() throws Exception {
		// A plain file at "sales/blocked" keeps the server from writing "sales/blocked/sync", so
		// its reply carries the I/O error and the sync throws with that text while no row is
		// marked synced.
		new File(folder, "sales").mkdirs();
		new File(folder, "sales/blocked").createNewFile();
		addSteps("sales/blocked/sync");
		try {
			sync.Sync("orders", null);
			fail();
		} catch (Exception expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("Not a directory"));
		}
		assertEquals(0, rowsIn(JobSync.SyncEsta.SINCRONIZADO.toString()));
		try {
			// A name with no registered factory fails with this message.
			sync.Sync("other", null);
			fail();
		} catch (Exception expected) {
			assertEquals("La configuracion especificada no existe. other", expected.getMessage());
		}
		// With the server stopped, the sync must still throw, whatever exception the failed
		// connection gives.
		web.stop();
		try {
			sync.Sync("orders", null);
			fail("a sync that cannot reach the server fails");
		} catch (Exception expected) {
		}
	}
}
