/*
 * Marks the database as version 14 with a cut-down tweetcache table, then reopens it through
 * UTDatabaseOpenHelper. The upgrade must reach DATABASE_VERSION, rebuild exactly the set of schema
 * objects a new database has, add the quoted_span column, and leave the accounts table empty.
 */
package com.bridavik.dao.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrino.data.account.DataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

	private static Set<String> schema(SQLiteDatabase db) {
		Set<String> names = new HashSet<String>();
		// Collects the type and name of each schema object, skipping SQLite's internal tables and
		// Android's locale table; an example entry is "table:tweetcache".
		Cursor c = db.rawQuery("SELECT type, name FROM sqlite_master WHERE name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null);
		while (c.moveToNext()) {
			names.add(c.getString(0) + ":" + c.getString(1));
		}
		c.close();
		return names;
	}

	@Test
	public void upgradingFromVersion14EndsWithTheSchemaOfANewDatabase() {
		SQLiteDatabase db = DataStore.getInstance().getDatabase();
		Set<String> fresh = schema(db);
		assertTrue(fresh.contains("table:tweetcache"));
		assertTrue(fresh.contains("trigger:entities_delete_trigger"));

		ContentValues account = new ContentValues();
		account.put("username", "alice");
		db.insert("accounts", null, account);
		// tweetcache is rebuilt with only three columns so it looks like an older layout.
		// setVersion(14) then makes the helper run its upgrade on the next open.
		db.execSQL("ALTER TABLE tweetcache RENAME TO old_tweetcache");
		db.execSQL("CREATE TABLE tweetcache (id integer not null, account int(11) DEFAULT -1, type int DEFAULT 0)");
		db.execSQL("DROP TABLE old_tweetcache");
		db.setVersion(14);
		db.close();

		SQLiteDatabase upgraded = new UTDatabaseOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		assertEquals(UTDatabaseOpenHelper.DATABASE_VERSION, upgraded.getVersion());
		assertEquals(fresh, schema(upgraded));
		Cursor accounts = upgraded.query("accounts", null, null, null, null, null, null);
		assertEquals(0, accounts.getCount());
		accounts.close();
		// The query throws if the upgrade did not add quoted_span.
		Cursor quoted = upgraded.rawQuery("SELECT quoted_span FROM tweetcache", null);
		quoted.close();
		upgraded.close();
	}
}
