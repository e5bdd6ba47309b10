/*
 * Stores favourite rings in the favorit_info SQLite table through FaviterDBHelper, keyed by the
 * url column, which addFavoriteRing fills with the ring name. Adding checks isFavoriteRing first,
 * so this class writes at most one row per url. Reads fill RingInfo objects from cursor columns by
 * position, so each select's column order must match its setter sequence. Query errors are logged
 * and swallowed, leaving callers with false, a blank or partial RingInfo, or a shortened list.
 */
package com.rentevan.sound.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rentevan.sound.bean.RingInfo;

import java.util.ArrayList;
import java.util.List;

public class FaviterDBOperator {
	private FaviterDBHelper dbHelper;
	private final static String TAG = "FaviterDBOperator";
	
	private static FaviterDBOperator instance = null;

	/**
	 * Creates one shared operator on first call; only that call's context reaches the helper, and
	 * later contexts are ignored.
	 */
	public static FaviterDBOperator getInstance(Context context) {
		if (instance == null) {
			instance = new FaviterDBOperator(context);
		}	
		return instance;
	}

	public FaviterDBOperator(Context context) {
		Log.d(TAG, "FaviterDBOperator");
		dbHelper = new FaviterDBHelper(context);
	}
	
	public void closeDb() {
		dbHelper.close();

	}
	
	/**
	 * Returns false without writing when a row with this ring name as url already exists;
	 * otherwise it inserts and returns true.
	 */
	public boolean addFavoriteRing(RingInfo ring) {
		if (isFavoriteRing(ring.getRingName())) {
			Log.d(TAG, "该记录已存在" + ring.getRingName());
			return false;
		}else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String sql = "insert into favorit_info(url,file_name,title_name,file_size,author,download_times,grade,song_time,music_id) values (?,?,?,?,?,?,?,?,?)";
			// Order must follow the column list above. The ring name fills both url and file_name,
			// and the download count string is parsed, so a non-numeric count throws
			// NumberFormatException before the insert.
			Object bindArgs[] = { ring.getRingName(),ring.getRingName(), ring.getTitleName(), ring.getRingSize(), 
					ring.getAuthor(), Integer.valueOf(ring.getDownloadtTmes()), ring.getGradel(), ring.getSongTime(), ring.getId()};
			db.execSQL(sql, bindArgs);
			Log.d(TAG, "添加到数据库成功");
			return true;
		}
	}

	public boolean removeFavoriteRing(String url) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// True only when at least one row matched and was deleted.
		return (db.delete("favorit_info", "url=?", new String[] { url }) > 0);

	}

	public boolean isFavoriteRing(String url) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select file_name from favorit_info where url=?";
		Cursor cursor = null;
		boolean isExist = false;
		try {
			cursor = db.rawQuery(sql, new String[] { url });
			while (cursor.moveToNext()) {
				isExist = true;
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, "removePauseFileByUrl Error:" + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isExist;
	}

	public RingInfo getFavoriteRingInfoByUrl(String urlstr) {
		RingInfo ring = new RingInfo();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select url,title_name,file_size,author,download_times,grade,song_time,music_id from favorit_info where url=?";
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, new String[] { urlstr });
			// With no match, the returned RingInfo stays freshly constructed rather than null;
			// with several matches, the last row's values win.
			while (cursor.moveToNext()) {
				ring.setRingName(cursor.getString(0));
				ring.setTitleName(cursor.getString(1));
				ring.setRingSize(cursor.getLong(2));
				ring.setAuthor(cursor.getString(3));
				ring.setDownloadtTmes("" + cursor.getInt(4));
				ring.setGradel(cursor.getString(5));
				ring.setSongTime(cursor.getString(6));
				// music_id is read as text and parsed; a non-numeric value jumps to the catch
				// below with the earlier fields already set.
				ring.setId(Integer.valueOf((cursor.getString(7))));
			}
		} catch (Exception e) {
			Log.e(TAG, "getCompleteTaskInfoByUrl Error:" + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ring;
	}
	
	public List<RingInfo> getAllFavoriteRing() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select url,title_name,file_size,author,download_times,grade,song_time,music_id,cache_path,cache_time from favorit_info order by _id asc";
		Cursor cursor = null;
		List<RingInfo> list = null;
		try {
			cursor = db.rawQuery(sql, null);

			list = new ArrayList<RingInfo>();
			while (cursor.moveToNext()) {
				RingInfo ring = new RingInfo();
				ring.setRingName(cursor.getString(0));
				ring.setTitleName(cursor.getString(1));
				ring.setRingSize(cursor.getLong(2));
				ring.setAuthor(cursor.getString(3));
				ring.setDownloadtTmes("" + cursor.getInt(4));
				ring.setGradel(cursor.getString(5));
				ring.setSongTime(cursor.getString(6));
				// A parse failure here ends the loop, so the list keeps only the rows read before
				// the bad one.
				ring.setId(Integer.valueOf(cursor.getString(7)));
				list.add(ring);
			}
		} catch (Exception e) {
			Log.e(TAG, "getAllComplieteTask Error:" + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		Log.d(TAG, "list.size()=" + list.size());
		return list;
	}
	
	public boolean deleteRing(RingInfo info) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if (db.isOpen()) {
			// Deletes by ring name, matching how addFavoriteRing filled the url column; the method
			// returns true whatever was deleted.
			db.delete("favorit_info", "url=?", new String[] { info.getRingName() });
		}
		
		db.close();
		return true;
	}
	
	
}
