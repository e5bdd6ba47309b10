/*
 * Keeps ring records in the download_info table, looked up by the value in the url column.
 * addFavoriteRing deletes any row with the same ring name before inserting, so that method alone
 * leaves one row per name. Lookups map the ten selected columns back into RingInfo in a fixed
 * index order. getInstance creates the shared instance on its first call.
 */
package com.rentevan.sound.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rentevan.sound.bean.RingInfo;

import java.util.ArrayList;
import java.util.List;

public class DownloadDBOperator {

    private static final String TAG = "DownloadDBOperator";

    private static DownloadDBOperator instance = null;

    private DownloadDBHelper dbHelper;

    public  static DownloadDBOperator getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadDBOperator(context);
        }
        return instance;
    }

    public DownloadDBOperator(Context context) {
        Log.d(TAG, "DownloadDBOperator");
        dbHelper = new DownloadDBHelper(context);
    }

    public void closeDb() {
        dbHelper.close();
    }

    public void addFavoriteRing(RingInfo info) {
        // The check uses the ring name against url, because the insert below stores the ring name
        // as url. For example, adding "a" twice finds the first row, deletes it and inserts a
        // fresh one, leaving a single row with a newer _id.
        if (isFavoriteRing(info.getRingName()) == true) {
            // deleteRing closes its handle, and getWritableDatabase below then returns a newly
            // opened one from the helper.
            deleteRing(info);
            Log.d(TAG, "该记录已存在" + info.getRingName());
        }
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String sql = "insert into download_info(url,file_name,title_name,file_size,author,download_times,grade,song_time,music_id,cache_path,cache_time) values (?,?,?,?,?,?,?,?,?,?,?)";
        // The bind order follows the column list: the ring name fills both url and file_name, and
        // the download count is converted to an Integer.
        Object[] bindArgs = { info.getRingName(), info.getRingName(),
                info.getTitleName(), info.getRingSize(), info.getAuthor(),
                Integer.valueOf(info.getDownloadtTmes()), info.getGradel(),info.getSongTime(),info.getId(),info.getCachePath(),info.getCacheTime()};
        database.execSQL(sql, bindArgs);
        Log.d(TAG, "添加到数据库成功");
    }

    /**
     * Returns true when at least one row matched, and every row with that url is removed.
     */
    public boolean  removeFavoriteRing(String url) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        int delete = database.delete("download_info", "url=?", new String[] {url});
        return delete > 0;
    }

    public boolean  isFavoriteRing(String url) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // Only whether a row exists matters here; the selected column is never read.
        String sql = "select file_name from download_info where url=?";
        Cursor cursor = null;
        boolean hasNext = false;
        try {
            cursor = database.rawQuery(sql, new String[] { url });
            // This is true only when the query returned a row, and any exception leaves it false,
            // so errors read as not present.
            hasNext = cursor.moveToNext();
        } catch (Exception e) {
            Log.e(TAG, "removePauseFileByUrl Error:" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hasNext;
    }


    public RingInfo getFavoriteRingInfoByUrl(String urlstr) {
        // When no row matches or a read fails, the result is an empty RingInfo, not null.
        RingInfo info = new RingInfo();
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String sql = "select url,title_name,file_size,author,download_times,grade,song_time,music_id,cache_path,cache_time from download_info where url=?";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[] { urlstr });

            // If several rows share the url, each one overwrites the fields, so the last row read
            // wins.
            while (cursor.moveToNext()) {
                info.setRingName(cursor.getString(0));
                info.setTitleName(cursor.getString(1));
                info.setRingSize(cursor.getLong(2));
                info.setAuthor(cursor.getString(3));
                info.setDownloadtTmes(cursor.getInt(4) + "");
                info.setGradel(cursor.getString(5));
                info.setSongTime(cursor.getString(6));
                // music_id is stored as text and parsed back. A non-numeric value throws, is
                // caught below and leaves info partly filled.
                info.setId(Integer.valueOf(cursor.getString(7)));
                info.setCachePath(cursor.getString(8));
                info.setCacheTime(cursor.getString(9));
            }
        } catch (Exception e) {
            Log.e(TAG, "getCompleteTaskInfoByUrl Error:" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return info;
    }

    public List<RingInfo> getAllDownloadRing(){
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // Ordering by _id returns records in insertion order, and a re-added ring moves to the end
        // because its new autoincrement id is larger.
        String sql = "select url,title_name,file_size,author,download_times,grade,song_time,music_id,cache_path,cache_time from download_info order by _id asc";
        Cursor cursor = null;
        List<RingInfo> list = null;
        try {
            cursor = database.rawQuery(sql, null);
            list = new ArrayList<RingInfo>();
            while (cursor.moveToNext()) {
                RingInfo info = new RingInfo();
                info.setRingName(cursor.getString(0));
                info.setTitleName(cursor.getString(1));
                info.setRingSize(cursor.getLong(2));
                info.setAuthor(cursor.getString(3));
                info.setDownloadtTmes(cursor.getInt(4) + "");
                info.setGradel(cursor.getString(5));
                info.setSongTime(cursor.getString(6));
                // A parse failure on any row ends the loop through the catch, so the list keeps
                // only the rows read before it.
                info.setId(Integer.valueOf(cursor.getString(7)));
                info.setCachePath(cursor.getString(8));
                info.setCacheTime(cursor.getString(9));
                list.add(info);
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



    /**
     * Deletes by ring name against url, matching how addFavoriteRing stores rows, and returns true
     * whether or not any row was removed.
     */
    public boolean deleteRing(RingInfo info){
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        if(database.isOpen()){
            database.delete("download_info", "url=?", new String[] {info.getRingName()});
        }
        database.close();
        return true;
    }

}
