/*
 * Keeps the SQLite store of installed content packs in cds_packs.db through one process-wide
 * helper that creates all three tables on first open. Its static helpers work on a database handle
 * the caller already holds, so they can run inside the caller's transaction. Rows in content_table
 * and items_table point back to a pack only by storing the packs_table _id in content_packId or
 * item_packId. The schema does not enforce that link, so a pack's rows must be deleted from all
 * three tables together.
 */
package com.aviary.android.feather.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.aviary.android.feather.common.utils.IOUtils;

/**
 * 已下载素材包库：packs_table（包）、content_table（包的文件目录）、items_table（显示中的素材，
 * 删除即隐藏）。
 */
public class DownloadDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASENAME = "cds_packs.db";
	private static final int VERSION = 1;
	private static DownloadDatabaseHelper helper = null;

	private DownloadDatabaseHelper(Context context) {
		super(context, DATABASENAME, null, VERSION);
	}

	/**
	 * Synchronized so that concurrent first calls build only one helper. The application context
	 * is kept so the singleton does not hold on to an activity.
	 */
	public static synchronized DownloadDatabaseHelper getInstance(Context context) {
		if (helper == null) {
			helper = new DownloadDatabaseHelper(context.getApplicationContext());
		}
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table packs_table(_id integer PRIMARY KEY AUTOINCREMENT, pack_identifier text, pack_displayName text)");
		db.execSQL("create table content_table(_id integer PRIMARY KEY AUTOINCREMENT, content_packId integer, content_iconPath text, content_contentPath text, content_previewPath text, content_contentURL text)");
		db.execSQL("create table items_table(_id integer PRIMARY KEY AUTOINCREMENT, item_packId integer, item_identifier text, item_displayName text, item_options text)");
	}

	/**
	 * Left empty while VERSION is 1; raising VERSION without adding steps here leaves existing
	 * tables exactly as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/** 包在 packs_table 中的 _id；没有时返回 null。 */
	public static String get_packid(SQLiteDatabase db, String identifier) {
		Cursor cursor = null;
		try {
			// Only the first matching row is read, so if several packs ever share an identifier,
			// whichever row the query returns first is used.
			cursor = db.query("packs_table", new String[] { "_id" }, "pack_identifier=?", new String[] { identifier }, null, null, null);
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} finally {
			IOUtils.closeSilently(cursor);
		}
		return null;
	}

	/**
	 * Returns the new row id, or -1 when SQLite rejects the row, as SQLiteDatabase.insert does.
	 */
	public static long insertValues(String table, ContentValues values, SQLiteDatabase db) {
		return db.insert(table, null, values);
	}
}
