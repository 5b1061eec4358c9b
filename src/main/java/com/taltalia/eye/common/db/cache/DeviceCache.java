/*
 * Stores each Device's fields as one SQLite row keyed by its SDK node id. One helper is shared per
 * application context, and update overwrites the row of any node id seen before.
 */
package com.taltalia.eye.common.db.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taltalia.eye.common.entity.Device;

/** Keeps the last known state of each device (by node id) in SQLite. */
public class DeviceCache extends SQLiteOpenHelper {
	private static DeviceCache instance;
	private final Context app;

	private DeviceCache(Context app) {
		super(app, "device_cache.db", null, 1);
		this.app = app;
	}

	public static synchronized DeviceCache getInstance(Context context) {
		// The application context is compared, not the caller's, so calls from different
		// activities share one helper. A new helper is made only on the first call or when that
		// context changes.
		if (instance == null || instance.app != context.getApplicationContext()) {
			instance = new DeviceCache(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column order here matches the order of values in update.
		db.execSQL("CREATE TABLE device (node_id INTEGER PRIMARY KEY, name TEXT, serial TEXT, address TEXT,"
			+ " port INTEGER, username TEXT, pwd TEXT, channels INTEGER, linktype INTEGER, stream_all INTEGER,"
			+ " custom TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Inserts the device or replaces its row. */
	public void update(Device d) {
		// Because node_id is the primary key, INSERT OR REPLACE removes the old row of that id
		// first. Devices whose node id was never set, so 0, all share one row.
		getWritableDatabase().execSQL("INSERT OR REPLACE INTO device (node_id, name, serial, address, port, username,"
			+ " pwd, channels, linktype, stream_all, custom) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
			new Object[] { d.getPlaynode().node.dwNodeId, d.devicename, d.serial, d.address, d.port, d.username,
				d.pwd, d.channels, d.linktype, d.streamAll, d.customParam });
	}
}
