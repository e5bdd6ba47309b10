/*
 * Stores favourite ringtones in the favorit_info table through FavoritDBHelper, with one shared
 * instance returned by getInstance. Each row is keyed by the url column, which holds the
 * RingInfo's ring name, and every lookup and delete matches on that value. Read methods rebuild
 * RingInfo objects from the same eight columns in a fixed order. On a query exception they log it
 * and return false, an empty object or the rows read so far.
 */
package com.rentevan.sound.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rentevan.sound.bean.RingInfo;
import com.rentevan.sound.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * @function 收藏铃声数据库操作
 */
public class FavoritDBOperator {
	private final static String TAG = "FavoritDBOperator";
	private FavoritDBHelper dbHelper;
	private static FavoritDBOperator instance = null;

	/**
	 * The first caller's context builds the helper; contexts passed on later calls are ignored.
	 */
	public static FavoritDBOperator getInstance(final Context context) {
		if (instance == null) {
			instance = new FavoritDBOperator(context);
		}
		return instance;
	}

	public FavoritDBOperator(final Context context) {
		dbHelper = new FavoritDBHelper(context);
	}

	/**
	 * @function 关闭数据库
	 */
	public void closeDb() {
		dbHelper.close();
	}

	/**
	 * @function 添加一首收藏铃声
	 * 
	 * @param audioTag
	 * @return void
	 */
	public void addFavoriteRing(final RingInfo audioTag) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "insert into favorit_info"
				+ "(url,file_name,title_name,file_size,author,download_times,grade,song_time,music_id)"
				+ " values (?,?,?,?,?,?,?,?,?)";
		// The ring name fills both url and, as its MD5, file_name, so removeFavoriteRing,
		// isFavoriteRing and deleteRing must be given getRingName values.
		Object[] bindArgs = { audioTag.getRingName(),
				Tools.MD5(audioTag.getRingName()), audioTag.getTitleName(),
				audioTag.getRingSize(), audioTag.getAuthor(),
				Integer.valueOf(audioTag.getDownloadtTmes()), audioTag.getGradel(),
				audioTag.getSongTime(), audioTag.getId() };
		db.execSQL(sql, bindArgs);
	}

	/**
	 * @function 删除收藏歌曲
	 * 
	 * @param url
	 * @return boolean true:删除成功 false:删除失败
	 */
	public boolean removeFavoriteRing(final String url) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String where = "url=?";
		String whereValue[] = { url };
		// Returns true if at least one row matched; duplicates under the same url are all removed.
		return (db.delete("favorit_info", where, whereValue) > 0);
	}

	/**
	 * @function 查询该歌曲是否被收藏
	 * 
	 * @param url
	 * @return boolean true:已经收藏 false:未被收藏
	 */
	public boolean isFavoriteRing(final String url) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		String sql = "select file_name from favorit_info where url=?";
		String params[] = { url };
		try {
			cursor = db.rawQuery(sql, params);
			// Only the presence of a row matters; the selected column is never read.
			if (cursor.moveToNext()) {
				return (true);
			}
		} catch (Exception e) {
			Log.e(TAG, "removePauseFileByUrl Error:" + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return (false);
	}

	/**
	 * @function 获取收藏歌曲信息
	 * 
	 * @param urlstr
	 * @return RingInfo
	 */
	public RingInfo getFavoriteRingInfoByUrl(final String urlstr) {
		// If no row matches, the blank RingInfo is returned. If several rows match, the last one's
		// values win because each pass overwrites the same object.
		RingInfo audioTag = new RingInfo();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		String sql = "select url,title_name,file_size,author,download_times,grade,song_time,music_id from favorit_info where url=?";
		String params[] = { urlstr };
		try {
			cursor = db.rawQuery(sql, params);
			while (cursor.moveToNext()) {
				audioTag.setRingName(cursor.getString(0));
				audioTag.setTitleName(cursor.getString(1));
				audioTag.setRingSize(cursor.getLong(2));
				audioTag.setAuthor(cursor.getString(3));
				audioTag.setDownloadtTmes(cursor.getInt(4) + "");
				audioTag.setGradel(cursor.getString(5));
				audioTag.setSongTime(cursor.getString(6));
				// music_id is read as text and parsed, so a non-numeric value throws, is caught
				// below and leaves the remaining fields unset.
				audioTag.setId(Integer.valueOf(cursor.getString(7)));
			}
		} catch (Exception e) {
			Log.e(TAG, "getCompleteTaskInfoByUrl Error:" + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return (audioTag);
	}

	/**
	 * @function 获取所有收藏铃声
	 * 
	 * @return List<RingInfo>
	 */
	public List<RingInfo> getAllFavoriteRing() {
		List<RingInfo> audioTagList = new ArrayList<RingInfo>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		// Rows come back in ascending _id order. A row that fails to parse stops the loop, and
		// only the earlier rows are returned.
		String sql = "select url,title_name,file_size,author,download_times,grade,song_time,music_id from favorit_info order by _id asc";
		try {
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				RingInfo audioTag = new RingInfo();
				audioTag.setRingName(cursor.getString(0));
				audioTag.setTitleName(cursor.getString(1));
				audioTag.setRingSize(cursor.getLong(2));
				audioTag.setAuthor(cursor.getString(3));
				audioTag.setDownloadtTmes(cursor.getInt(4) + "");
				audioTag.setGradel(cursor.getString(5));
				audioTag.setSongTime(cursor.getString(6));
				audioTag.setId(Integer.valueOf(cursor.getString(7)));
				audioTagList.add(audioTag);
			}
		} catch (Exception e) {
			Log.e(TAG, "getAllComplieteTask Error:" + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return (audioTagList);
	}

	/**
	 * @function 删除收藏
	 * 
	 * @param value
	 */
	public void deleteRing(RingInfo value) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The delete is skipped if the handle is not open; the handle is closed either way.
		if (db.isOpen()) {
			String where = "url=?";
			String whereValue[] = { value.getRingName() };
			db.delete("favorit_info", where, whereValue);
		}
		db.close();
	}
}
