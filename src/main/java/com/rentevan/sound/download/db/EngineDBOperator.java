/*
 * Gives all reads and writes on the download engine's three tables through one shared,
 * synchronized instance. A download in progress is stored as one row per thread, keyed by url and
 * thread_id. Paused downloads are kept only as a url, package and file id. A finished download is
 * one row with its done time. Rows from the in-progress and finished tables are read by the
 * private query helper into DownloadBean objects, and exists answers yes-or-no lookups.
 */
package com.rentevan.sound.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rentevan.sound.download.entity.DownloadBean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The download engine's tables. Every method is synchronized, since the UI thread and the
 * download threads all use the one instance.
 */
public class EngineDBOperator {

	/**
	 * Created on first use, under the class lock of getInstance.
	 */
	private static EngineDBOperator instance = null;

	private EngineDBHelper dbHelper;

	public static synchronized EngineDBOperator getInstance(Context context) {
		if (instance == null) {
			// The application context is stored, so the helper does not hold on to the calling
			// activity.
			instance = new EngineDBOperator(context.getApplicationContext());
		}
		return instance;
	}

	private EngineDBOperator(Context context) {
		dbHelper = new EngineDBHelper(context);
	}

	//--------------------------------------------------------------------------
	// 下载中的任务
	public synchronized boolean isHasDownloadTaskByUrl(String url) {
		// True when at least one thread row has this url.
		return exists("download_task", "url=?", url);
	}

	/** 该任务每个线程的信息,按线程号排序 */
	public synchronized ArrayList<DownloadBean> getDownloadTaskByUrl(String url) {
		return query("download_task", "url=?", new String[] { url }, "thread_id");
	}

	/**
	 * Each bean becomes its own row and its own insert, with no transaction around them. Calling
	 * this twice for the same url leaves duplicate thread rows, because the table has no unique
	 * key.
	 */
	public synchronized void addDownloadTask(ArrayList<DownloadBean> beans) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		for (DownloadBean bean : beans) {
			ContentValues values = toValues(bean);
			values.put("thread_id", bean.threadId);
			values.put("start_pos", bean.startPosition);
			values.put("end_pos", bean.endPosition);
			// The bean's currentPosition is stored as complete_size, the thread's progress.
			values.put("complete_size", bean.currentPosition);
			database.insert("download_task", null, values);
		}
	}

	/** 保存每个线程的文件大小和起止位置 */
	public synchronized void updateTaskCompleteSize(ArrayList<DownloadBean> beans, String url) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		for (DownloadBean bean : beans) {
			ContentValues values = new ContentValues();
			values.put("file_size", bean.fileSize);
			values.put("start_pos", bean.startPosition);
			values.put("end_pos", bean.endPosition);
			database.update("download_task", values, "url=? and thread_id=?",
					new String[] { url, String.valueOf(bean.threadId) });
		}
	}

	/** 保存一个线程已下载的字节数 */
	public synchronized void updateTaskCompleteSize(int threadId, long completeSize, String url) {
		ContentValues values = new ContentValues();
		values.put("complete_size", completeSize);
		dbHelper.getWritableDatabase().update("download_task", values, "url=? and thread_id=?",
				new String[] { url, String.valueOf(threadId) });
	}

	/**
	 * Removes every thread row of the download in one delete.
	 */
	public synchronized void deleteDownloadTaskByUrl(String url) {
		dbHelper.getWritableDatabase().delete("download_task", "url=?", new String[] { url });
	}

	/** 所有下载中的任务: url -> 各线程的信息 */
	public synchronized HashMap<String, ArrayList<DownloadBean>> getAllTasks() {
		// Rows come sorted by url and then thread_id, so each url's list is already in thread
		// order.
		HashMap<String, ArrayList<DownloadBean>> map = new HashMap<String, ArrayList<DownloadBean>>();
		for (DownloadBean bean : query("download_task", null, null, "url, thread_id")) {
			if (!map.containsKey(bean.url)) {
				map.put(bean.url, new ArrayList<DownloadBean>());
			}
			map.get(bean.url).add(bean);
		}
		return map;
	}

	//--------------------------------------------------------------------------
	// 暂停的任务
	public synchronized void addPauseFile(String url, String packageName, String fileId) {
		// No check for an existing row, so pausing twice stores two rows; removePauseFileByUrl
		// deletes them all.
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("package_name", packageName);
		values.put("file_id", fileId);
		dbHelper.getWritableDatabase().insert("download_pause", null, values);
	}

	public synchronized void removePauseFileByUrl(String url) {
		dbHelper.getWritableDatabase().delete("download_pause", "url=?", new String[] { url });
	}

	/**
	 * Only existence is checked; the stored package and file id are not read back by any method
	 * here.
	 */
	public synchronized boolean isPauseFile(String url) {
		return exists("download_pause", "url=?", url);
	}

	//--------------------------------------------------------------------------
	// 下载完成的任务
	public synchronized void addCompleteTask(DownloadBean bean) {
		// The shared columns plus done_time; thread and range columns do not exist in this table.
		ContentValues values = toValues(bean);
		values.put("done_time", bean.doneTime);
		dbHelper.getWritableDatabase().insert("download_complete", null, values);
	}

	public synchronized boolean isTaskDone(String url) {
		return exists("download_complete", "url=?", url);
	}

	/**
	 * Ordered by _id, which is insertion order.
	 */
	public synchronized ArrayList<DownloadBean> getAllComplieteTask() {
		return query("download_complete", null, null, "_id");
	}

	/** 没有时返回null */
	public synchronized DownloadBean getCompleteTaskInfoByUrl(String url) {
		// If the url was stored more than once, the earliest row is returned.
		ArrayList<DownloadBean> list = query("download_complete", "url=?", new String[] { url }, "_id");
		return list.isEmpty() ? null : list.get(0);
	}

	/** 没有时返回null */
	public synchronized DownloadBean getCompleteTaskInfoByPackageName(String packageName) {
		// Same rule as the url lookup: the earliest matching row, or null.
		ArrayList<DownloadBean> list = query("download_complete", "package_name=?", new String[] { packageName }, "_id");
		return list.isEmpty() ? null : list.get(0);
	}

	public synchronized void deleteCompleteTaskByUrl(String url) {
		dbHelper.getWritableDatabase().delete("download_complete", "url=?", new String[] { url });
	}

	public synchronized void deleteCompleteTaskByPackageName(String packageName) {
		dbHelper.getWritableDatabase().delete("download_complete", "package_name=?", new String[] { packageName });
	}

	//--------------------------------------------------------------------------
	private boolean exists(String table, String selection, String arg) {
		// Only the url column is fetched, because all that matters is whether a row exists.
		Cursor cursor = dbHelper.getReadableDatabase().query(table, new String[] { "url" },
				selection, new String[] { arg }, null, null, null);
		try {
			// moveToNext is true exactly when the query found at least one row.
			return cursor.moveToNext();
		} finally {
			// The cursor is closed even if the read throws.
			cursor.close();
		}
	}

	/** 读出download_task或download_complete的行,两表没有的列不读 */
	private ArrayList<DownloadBean> query(String table, String selection, String[] args, String orderBy) {
		ArrayList<DownloadBean> list = new ArrayList<DownloadBean>();
		// All columns are fetched, so the rows only need the shared columns plus one of the two
		// groups checked below.
		Cursor cursor = dbHelper.getReadableDatabase().query(table, null, selection, args,
				null, null, orderBy);
		try {
			while (cursor.moveToNext()) {
				DownloadBean bean = new DownloadBean();
				bean.url = cursor.getString(cursor.getColumnIndex("url"));
				bean.fileName = cursor.getString(cursor.getColumnIndex("file_name"));
				bean.fileId = cursor.getString(cursor.getColumnIndex("file_id"));
				bean.packageName = cursor.getString(cursor.getColumnIndex("package_name"));
				bean.iconUrl = cursor.getString(cursor.getColumnIndex("icon_url"));
				bean.fileVersion = cursor.getString(cursor.getColumnIndex("file_version"));
				bean.fileVersionCode = cursor.getInt(cursor.getColumnIndex("file_version_code"));
				bean.savePath = cursor.getString(cursor.getColumnIndex("save_path"));
				bean.fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
				// Only download_task has thread_id, so getColumnIndex returning -1 marks a
				// finished-table row that is read for done_time instead.
				int index = cursor.getColumnIndex("thread_id");
				if (index >= 0) {
					bean.threadId = cursor.getInt(index);
					bean.startPosition = cursor.getLong(cursor.getColumnIndex("start_pos"));
					bean.endPosition = cursor.getLong(cursor.getColumnIndex("end_pos"));
					bean.currentPosition = cursor.getLong(cursor.getColumnIndex("complete_size"));
				} else {
					bean.doneTime = cursor.getLong(cursor.getColumnIndex("done_time"));
				}
				list.add(bean);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/** 两表共有的列 */
	private static ContentValues toValues(DownloadBean bean) {
		// Only the columns both task tables share; callers add thread and range columns or
		// done_time themselves.
		ContentValues values = new ContentValues();
		values.put("url", bean.url);
		values.put("file_name", bean.fileName);
		values.put("file_id", bean.fileId);
		values.put("package_name", bean.packageName);
		values.put("icon_url", bean.iconUrl);
		values.put("file_version", bean.fileVersion);
		values.put("file_version_code", bean.fileVersionCode);
		values.put("save_path", bean.savePath);
		values.put("file_size", bean.fileSize);
		return values;
	}
}
