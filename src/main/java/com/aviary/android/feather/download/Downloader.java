/*
 * Downloads a content-pack archive over HTTP as several byte ranges in parallel, then unpacks and
 * registers it. getDownloaderInfors must run first: it restores the range split saved in
 * ProgressDao, or fetches the size, preallocates localfile and saves a fresh split. download()
 * then starts one DownloadThread per range; each writes at its own offset in the shared file,
 * saves its progress after every buffer and reports through the Handler. The thread that completes
 * the last range runs install(), which unzips the archive and writes the pack rows in one
 * transaction.
 */
package com.aviary.android.feather.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.aviary.android.feather.cds.json.CdsContentParser;
import com.aviary.android.feather.common.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 素材包下载：分段多线程下载到 localfile（可暂停，记录在 ProgressDao 中以便续传），下载完后解压到
 * files/cdsv2/<包名>/ 并写入 DownloadDatabaseHelper 的三张表。
 * 通过 Handler 通知（obj 均为下载地址）：2 开始；1 进度（arg1 本次字节数，data completesize 之前已完成、
 * filesize 文件大小）；4 解压进度（data PERCENT）；5 完成（data packId）；0 失败。
 */
public class Downloader {
	private static final int INIT = 1;
	private static final int DOWNLOADING = 2;
	private static final int PAUSE = 3;

	private String urlstr;
	private String localfile;
	private int threadcount;
	private Context context;
	private Handler mHandler;
	private CdsContentParser parser;
	/**
	 * Volatile so that every download thread sees pause() the next time it checks, without taking
	 * the lock.
	 */
	private volatile int state = INIT;
	private int fileSize;
	/**
	 * Bytes finished across all ranges; it is changed only through the synchronized addComplete.
	 */
	private int completeTotal;
	private int finishedThreads;
	private boolean failed;
	/**
	 * One entry per range; null until getDownloaderInfors succeeds and again after reset(), and
	 * download() does nothing while it is null.
	 */
	private List<ProgressInfo> infos;

	public Downloader(String urlstr, String localfile, int threadcount, Context context, Handler mHandler, CdsContentParser parser) {
		this.urlstr = urlstr;
		this.localfile = localfile;
		this.threadcount = threadcount;
		this.context = context.getApplicationContext();
		this.mHandler = mHandler;
		this.parser = parser;
	}

	public boolean isdownloading() {
		return state == DOWNLOADING;
	}

	/**
	 * 首次下载时取文件大小、建本地文件并分段记录；有记录时按记录续传。返回整个文件的进度，
	 * 取不到文件大小时通知失败并返回 null。
	 */
	public ProgressInfo getDownloaderInfors() {
		ProgressDao dao = ProgressDao.getInstance(context);
		List<ProgressInfo> saved = dao.getInfos(urlstr);
		// Resumes only when progress rows exist and the partly written file is still there;
		// otherwise the saved rows are useless and the split is rebuilt.
		if (saved.size() > 0 && new File(localfile).exists()) {
			infos = saved;
			fileSize = 0;
			completeTotal = 0;
			for (ProgressInfo info : infos) {
				// The ranges run contiguously from byte 0, so the largest endPos + 1 is the file
				// size; ranges ending at 3332, 6665 and 9999 give 10000.
				fileSize = Math.max(fileSize, info.endPos + 1);
				completeTotal += info.completeSize;
			}
			return new ProgressInfo(-1, 0, fileSize - 1, completeTotal, urlstr);
		}
		// Old rows are removed before a new split is saved, because saveInfos only appends and
		// getInfos would otherwise return both sets.
		dao.delete(urlstr);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(urlstr).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			int code = conn.getResponseCode();
			// getContentLength gives -1 when the server sends no length; that value is rejected
			// below, as is any status other than 200.
			fileSize = conn.getContentLength();
			conn.disconnect();
			if (code != HttpURLConnection.HTTP_OK || fileSize <= 0) {
				throw new IOException("no file at " + urlstr + " (" + code + ")");
			}
			File file = new File(localfile);
			file.getParentFile().mkdirs();
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			// Preallocating the full length lets each thread seek straight to its own start and
			// write there.
			raf.setLength(fileSize);
			raf.close();
			// With fileSize 10000 and threadcount 3, range is 3333, giving 0-3332, 3333-6665 and
			// 6666-9999; the last range also takes any remainder.
			int range = fileSize / threadcount;
			infos = new ArrayList<ProgressInfo>();
			for (int i = 0; i < threadcount; i++) {
				int end = i == threadcount - 1 ? fileSize - 1 : (i + 1) * range - 1;
				infos.add(new ProgressInfo(i, i * range, end, 0, urlstr));
			}
			dao.saveInfos(infos);
			completeTotal = 0;
			return new ProgressInfo(-1, 0, fileSize - 1, 0, urlstr);
		} catch (Exception e) {
			e.printStackTrace();
			send(0, null);
			return null;
		}
	}

	public void download() {
		// Skips when no split has been made yet or a round is already running.
		if (infos == null || state == DOWNLOADING) {
			return;
		}
		state = DOWNLOADING;
		// Clearing the failure flag and the finish count lets a resume after pause or failure
		// start a new round; each thread picks up at startPos + completeSize.
		failed = false;
		finishedThreads = 0;
		send(2, null);
		for (ProgressInfo info : infos) {
			new DownloadThread(info).start();
		}
	}

	/**
	 * Threads only look at state after writing and saving a buffer, so they stop after their
	 * current read. A paused thread never calls threadDone, so no completion follows until
	 * download() runs again.
	 */
	public void pause() {
		state = PAUSE;
	}

	/** 删除该地址的续传记录和本地文件。 */
	public void delete(String url) {
		ProgressDao.getInstance(context).delete(url);
		new File(localfile).delete();
	}

	/**
	 * Clearing infos means getDownloaderInfors must run again before download() will do anything.
	 */
	public void reset() {
		state = INIT;
		infos = null;
	}

	/**
	 * The URL goes in obj of every message so a single Handler can tell several downloaders apart.
	 */
	private void send(int what, Bundle data) {
		Message message = mHandler.obtainMessage(what, urlstr);
		if (data != null) {
			message.setData(data);
		}
		message.sendToTarget();
	}

	/**
	 * Returns the total from before the addition, so a message's completesize plus arg1 gives the
	 * new total; before 4000 and length 8192 send 4000 and leave 12192.
	 */
	private synchronized int addComplete(int length) {
		int before = completeTotal;
		completeTotal += length;
		return before;
	}

	/**
	 * Only the first failure among the threads sends message 0; later ones are printed and
	 * otherwise ignored.
	 */
	private synchronized void fail(Exception e) {
		e.printStackTrace();
		if (!failed) {
			failed = true;
			state = INIT;
			send(0, null);
		}
	}

	/**
	 * The count and the failure flag are checked under the lock, so install runs only in the
	 * thread whose call brings the count up to the number of ranges, and never after a failure.
	 * Install itself runs outside the lock.
	 */
	private void threadDone() {
		synchronized (this) {
			finishedThreads++;
			if (finishedThreads < infos.size() || failed) {
				return;
			}
		}
		try {
			long packId = install();
			// The archive is deleted only after install succeeds; if install throws, it stays on
			// disk and fail() reports the error.
			new File(localfile).delete();
			state = INIT;
			Bundle data = new Bundle();
			data.putLong("packId", packId);
			send(5, data);
		} catch (Exception e) {
			fail(e);
		}
	}

	/** 解压到 files/cdsv2/<包名>/ 并登记包、目录和素材，返回包的 _id。 */
	private long install() throws IOException {
		// The identifier comes from the parser and becomes a directory name, so it is resolved
		// canonically and must stay under cdsv2; "../x" resolves to files/x and is refused.
		String identifier = parser.getIdentifier();
		File cdsRoot = new File(context.getFilesDir(), "cdsv2");
		File packRoot = new File(cdsRoot, identifier);
		String base = packRoot.getCanonicalPath() + File.separator;
		if (!base.startsWith(cdsRoot.getCanonicalPath() + File.separator)) {
			throw new IOException("invalid pack identifier: " + identifier);
		}
		ZipFile zip = new ZipFile(localfile);
		try {
			int total = zip.size();
			int count = 0;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Each entry name is resolved the same way; a name such as "../../other" lands
				// outside base and stops the install at that entry.
				File file = new File(packRoot, entry.getName());
				if (!file.getCanonicalPath().startsWith(base)) {
					throw new IOException("zip entry outside the pack: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					OutputStream out = new FileOutputStream(file);
					try {
						IOUtils.copyFile(in, out);
					} finally {
						IOUtils.closeSilently(in);
						IOUtils.closeSilently(out);
					}
				}
				count++;
				Bundle data = new Bundle();
				// Percent after each entry; with 8 entries, the third reports 3 * 100 / 8 = 37. An
				// empty archive skips the loop and sends nothing.
				data.putInt("PERCENT", count * 100 / total);
				send(4, data);
			}
		} finally {
			zip.close();
		}

		// All row changes share one transaction, so reinstalling a pack replaces its old rows
		// completely or not at all.
		SQLiteDatabase db = DownloadDatabaseHelper.getInstance(context).getWritableDatabase();
		db.beginTransaction();
		try {
			// Reinstalling the same identifier first removes its rows from all three tables, so
			// the pack gets a new _id.
			String oldId = DownloadDatabaseHelper.get_packid(db, identifier);
			if (oldId != null) {
				db.delete("packs_table", "_id=?", new String[] { oldId });
				db.delete("content_table", "content_packId=?", new String[] { oldId });
				db.delete("items_table", "item_packId=?", new String[] { oldId });
			}
			ContentValues pack = new ContentValues();
			pack.put("pack_identifier", identifier);
			pack.put("pack_displayName", parser.getDisplayName());
			long packId = DownloadDatabaseHelper.insertValues("packs_table", pack, db);
			// The stored paths are relative to the app's files directory, matching where the
			// archive was just unpacked.
			String root = "cdsv2/" + identifier;
			ContentValues content = new ContentValues();
			content.put("content_packId", packId);
			content.put("content_iconPath", root + "/icon");
			content.put("content_contentPath", root + "/pack_content");
			content.put("content_previewPath", root + "/previews");
			content.put("content_contentURL", urlstr);
			DownloadDatabaseHelper.insertValues("content_table", content, db);
			for (CdsContentParser.ContentItem item : parser.getItems()) {
				ContentValues values = new ContentValues();
				values.put("item_packId", packId);
				values.put("item_identifier", item.getIdentifier());
				values.put("item_displayName", item.getDisplayName());
				// A null options value leaves item_options unset, so the column stays NULL.
				if (item.getOptions() != null) {
					values.put("item_options", item.getOptions());
				}
				DownloadDatabaseHelper.insertValues("items_table", values, db);
			}
			db.setTransactionSuccessful();
			return packId;
		} finally {
			db.endTransaction();
		}
	}

	private class DownloadThread extends Thread {
		private ProgressInfo info;

		DownloadThread(ProgressInfo info) {
			this.info = info;
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			InputStream is = null;
			RandomAccessFile raf = null;
			try {
				// The resume point. When the range is already complete, start passes endPos, no
				// request is made and the thread goes straight to threadDone.
				int start = info.startPos + info.completeSize;
				if (start <= info.endPos) {
					conn = (HttpURLConnection) new URL(urlstr).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					// The HTTP Range header is inclusive at both ends, matching ProgressInfo's
					// inclusive endPos.
					conn.setRequestProperty("Range", "bytes=" + start + "-" + info.endPos);
					int code = conn.getResponseCode();
					if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
						throw new IOException("download failed (" + code + "): " + urlstr);
					}
					is = conn.getInputStream();
					if (code == HttpURLConnection.HTTP_OK) {
						// 服务器不支持分段时整文件返回，跳过已有部分
						long skip = start;
						// skip may move past fewer bytes than asked, so it repeats until done; a
						// return of 0 or less is treated as the stream ending early.
						while (skip > 0) {
							long n = is.skip(skip);
							if (n <= 0) {
								throw new IOException("short download: " + urlstr);
							}
							skip -= n;
						}
					}
					raf = new RandomAccessFile(localfile, "rw");
					raf.seek(start);
					byte[] buffer = new byte[8192];
					// Bytes still owed to this range. Reads are capped by it, so a full-body 200
					// response stops at this range's end instead of overwriting the next one.
					int remaining = info.endPos - start + 1;
					int length;
					while (remaining > 0 && (length = is.read(buffer, 0, Math.min(buffer.length, remaining))) != -1) {
						raf.write(buffer, 0, length);
						remaining -= length;
						info.completeSize += length;
						// Progress is saved after every buffer, so a pause or crash resumes at the
						// last byte written, at the cost of one database update per read.
						ProgressDao.getInstance(context).updataInfos(info.threadId, info.completeSize, urlstr);
						Bundle data = new Bundle();
						data.putInt("completesize", addComplete(length));
						data.putInt("filesize", fileSize);
						Message message = mHandler.obtainMessage(1, length, 0, urlstr);
						message.setData(data);
						message.sendToTarget();
						// Checked only after the buffer is both written and recorded, so a paused
						// range resumes exactly where it stopped.
						if (state == PAUSE) {
							return;
						}
					}
					// The stream ended before the range was filled.
					if (remaining > 0) {
						throw new IOException("short download: " + urlstr);
					}
					// The file is closed before threadDone so that every byte is written out
					// before install reads it; setting raf to null keeps the finally block from
					// closing it again.
					raf.close();
					raf = null;
				}
				threadDone();
			} catch (Exception e) {
				fail(e);
			} finally {
				IOUtils.closeSilently(is);
				IOUtils.closeSilently(raf);
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
}
