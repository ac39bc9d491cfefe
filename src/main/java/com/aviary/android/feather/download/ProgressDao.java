/*
 * Stores per-range download progress in its own database, download_progress.db, through one
 * process-wide instance. A URL's rows are written together by saveInfos, updated one at a time as
 * each range advances, and removed together by delete. getInfos turns them back into ProgressInfo
 * objects ordered by thread id. Every public method is synchronized on the single instance, so
 * concurrent download threads update the table one at a time.
 */
package com.aviary.android.feather.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.aviary.android.feather.common.utils.IOUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 断点续传记录：每个下载地址每个线程一行。记录存在表示该地址有未完成的下载。
 */
public class ProgressDao {
	private static ProgressDao dao = null;
	private SQLiteOpenHelper helper;

	private ProgressDao(Context context) {
		helper = new SQLiteOpenHelper(context, "download_progress.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The column is spelled compelete_size, and every query here uses that spelling.
				db.execSQL("create table download_info(_id integer PRIMARY KEY AUTOINCREMENT, thread_id integer, start_pos integer, end_pos integer, compelete_size integer, url text)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static synchronized ProgressDao getInstance(Context context) {
		if (dao == null) {
			dao = new ProgressDao(context.getApplicationContext());
		}
		return dao;
	}

	public synchronized List<ProgressInfo> getInfos(String url) {
		List<ProgressInfo> list = new ArrayList<ProgressInfo>();
		Cursor cursor = null;
		try {
			cursor = helper.getWritableDatabase().rawQuery(
					"select thread_id, start_pos, end_pos, compelete_size, url from download_info where url=? order by thread_id", new String[] { url });
			while (cursor.moveToNext()) {
				list.add(new ProgressInfo(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getString(4)));
			}
		} finally {
			IOUtils.closeSilently(cursor);
		}
		return list;
	}

	/**
	 * Only appends; callers clear the URL first, or getInfos returns the old and new rows
	 * together.
	 */
	public synchronized void saveInfos(List<ProgressInfo> infos) {
		SQLiteDatabase db = helper.getWritableDatabase();
		for (ProgressInfo info : infos) {
			db.execSQL("insert into download_info(thread_id, start_pos, end_pos, compelete_size, url) values (?,?,?,?,?)",
					new Object[] { info.threadId, info.startPos, info.endPos, info.completeSize, info.url });
		}
	}

	public synchronized void updataInfos(int threadId, int completeSize, String url) {
		// Matches on thread id and URL; when no row matches, nothing changes and no error is
		// raised.
		helper.getWritableDatabase().execSQL("update download_info set compelete_size=? where thread_id=? and url=?",
				new Object[] { completeSize, threadId, url });
	}

	public synchronized void delete(String url) {
		helper.getWritableDatabase().delete("download_info", "url=?", new String[] { url });
	}
}
