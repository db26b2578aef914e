/*
 * Creates the database file with its virtual_cards table when it is first opened. The schema
 * version is 1, and onUpgrade does nothing.
 */
package com.dalrira.e1196.VirtualCard;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ESQLiteOpenHelper extends SQLiteOpenHelper {
	public static final String TAG = "SQLiteOpenHelper";

	private static final int EDB_VERSION = 1;
	private static final String EDB_NAME = "EAccess.db";
	
	/**
	 * Under SQLite's affinity rules the LONG columns get NUMERIC affinity, so millisecond times
	 * are stored as integers.
	 */
	private final String EDB_CREATE = "CREATE TABLE virtual_cards ("
			+ "_id Integer PRIMARY KEY AUTOINCREMENT"
			+ ", uuid TEXT NOT NULL"
			+ ", start_time LONG"
			+ ", end_time LONG"
			+ ", target_mac TEXT"
			+ ")";
	
	public ESQLiteOpenHelper(Context ctxParent) {
		super(ctxParent, EDB_NAME, null, EDB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase dbParent) {
		try {
			// Rethrowing makes the database open, and so EDBManager's constructor, fail when the
			// table cannot be created.
			dbParent.execSQL(EDB_CREATE);
		} catch (SQLException sqlExcep) {
			Log.v(TAG, sqlExcep.getMessage());
			throw sqlExcep;
		}
	}

	/**
	 * Raising EDB_VERSION would call this empty method and leave the existing schema as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase dbParent, int iOldVersion, int iNewVersion) {
	}

}
