/*
 * Stores, lists and removes past search strings through SearchHistoryDBHelper. Each method opens a
 * writable database, runs one statement and closes it, so no connection is held between calls.
 */
package com.rentevan.sound.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rentevan.sound.constant.SearchHistoryDBConstants;
import com.rentevan.sound.db.SearchHistoryDBHelper;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryDao {
	private SearchHistoryDBHelper helper;

	public SearchHistoryDao(Context context) {
		helper = new SearchHistoryDBHelper(context);
	}
	/**
	 * 插入数据到 历史记录
	 * 
	 * @param content
	 */
	public void add(String content) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// When the database did not open, the insert is skipped without notice. Duplicates are not
		// checked, so the same text can be stored many times.
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			values.put("history", content);
			db.insert(SearchHistoryDBConstants.TABLE_NAME, null, values);
			db.close();
		}
	}

	/**
	 * 查询全部历史记录
	 * @return 历史记录列表
	 */
	public List<String> queryAll() {
		SQLiteDatabase db = helper.getWritableDatabase();
		// This stays null if the database is not open, so callers get null rather than an empty
		// list in that case.
		List<String> infos = null;
		if (db.isOpen()) {
			infos = new ArrayList<String>();
			// There is no ORDER BY, so rows come back in whatever order SQLite yields.
			Cursor cursor = db.query(SearchHistoryDBConstants.TABLE_NAME, new String[] { SearchHistoryDBConstants.HISTORY }, null,
					null, null, null, null);
			while (cursor.moveToNext()) {
				String string = cursor.getString(0);
				infos.add(string);
			}
			cursor.close();
			db.close();
		}
		return infos;
	}
	/**
	 *
	 * 删除全部 搜索记录
	 *
	 */
	public void delete() {
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db.isOpen()) {
			db.delete(SearchHistoryDBConstants.TABLE_NAME, null, null);
			db.close();
		}
	}

	public void deleteA(String s) {
			SQLiteDatabase db = helper.getWritableDatabase();
			if (db.isOpen()) {
				// Removes every row whose text equals s exactly, including repeated entries.
				db.delete(SearchHistoryDBConstants.TABLE_NAME, SearchHistoryDBConstants.HISTORY+"=?", new String[]{s});
				db.close();
			}
	}
}
