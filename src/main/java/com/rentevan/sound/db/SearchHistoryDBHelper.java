/*
 * Opens the search-history SQLite database named in SearchHistoryDBConstants and runs its
 * table-creation SQL when the database is first created; onUpgrade leaves existing tables as they
 * are.
 */
package com.rentevan.sound.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rentevan.sound.constant.SearchHistoryDBConstants;

public class SearchHistoryDBHelper extends SQLiteOpenHelper {

	public SearchHistoryDBHelper(Context context) {
		super(context, SearchHistoryDBConstants.DB_NAME, null, SearchHistoryDBConstants.START_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SearchHistoryDBConstants.SQL_CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
