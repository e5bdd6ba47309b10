/*
 * Creates the download engine's SQLite database with three tables for downloads in progress,
 * paused and finished. The in-progress and finished tables share one set of file columns. Only
 * EngineDBOperator reads and writes them.
 */
package com.rentevan.sound.download.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EngineDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "download_engine.db";

	/** 下载任务的信息 */
	private static final String BEAN_COLUMNS = "url char, file_name char, file_id char, package_name char, icon_url char, file_version char, file_version_code integer, save_path char, file_size bigint";

	public EngineDBHelper(Context context) {
		// Schema version 1. onCreate runs only when the file does not exist yet, so a schema
		// change needs a higher version and onUpgrade code.
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 下载中的任务,每个下载线程一行;complete_size 为该线程区间内已下载的字节数
		db.execSQL("create table if not exists download_task(_id integer PRIMARY KEY AUTOINCREMENT, "
				+ BEAN_COLUMNS + ", thread_id integer, start_pos bigint, end_pos bigint, complete_size bigint)");
		// 暂停的任务
		db.execSQL("create table if not exists download_pause(_id integer PRIMARY KEY AUTOINCREMENT, url char, package_name char, file_id char)");
		// 下载完成的任务
		db.execSQL("create table if not exists download_complete(_id integer PRIMARY KEY AUTOINCREMENT, "
				+ BEAN_COLUMNS + ", done_time bigint)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
