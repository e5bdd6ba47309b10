/*
 * Writes and reads DIY ring records in the diy table, mapping DIYRingInfo fields to the title,
 * type, time and path columns. getInstance builds one instance on the first call and reuses it
 * afterwards. The constructor is public, so separate instances with their own helper can also
 * exist. Both data methods close their database handle after use.
 */
package com.rentevan.sound.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rentevan.sound.bean.DIYRingInfo;

import java.util.ArrayList;
import java.util.List;

import static com.rentevan.sound.constant.RingConstant.DIY_NAME;
import static com.rentevan.sound.constant.RingConstant.DIY_PATH;
import static com.rentevan.sound.constant.RingConstant.DIY_TIME;
import static com.rentevan.sound.constant.RingConstant.DIY_TITLE;
import static com.rentevan.sound.constant.RingConstant.DIY_TYPE;

public class DIYDBOperator {
    private static final String TAG = "FavoritDBOperator";

    private static DIYDBOperator instance = null;

    private DIYDBHelper dbHelper;

    public  static DIYDBOperator getInstance(Context context) {
        if (instance == null) {
            instance = new DIYDBOperator(context);
        }
        return instance;
    }

    public DIYDBOperator(Context context) {
        dbHelper = new DIYDBHelper(context);
    }

    public void closeDb() {
        dbHelper.close();
    }

    public void addDownloadRing(DIYRingInfo info) {
        Log.d(TAG, info.getTitle());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put(DIY_TITLE, info.getTitle());
            values.put(DIY_TYPE, info.getType());
            // The duration goes into the time column, and getAllDiyRing reads it back into the
            // same field.
            values.put(DIY_TIME, info.getDuration());
            // The URL is kept in the path column.
            values.put(DIY_PATH, info.getUrl());
            db.insert(DIY_NAME, null, values);
        }
        db.close();
    }

    public List<DIYRingInfo> getAllDiyRing(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // This stays null when the database is not open, so callers get null instead of an empty
        // list.
        List<DIYRingInfo> list = null;
        if (db.isOpen()) {
            list = new ArrayList<DIYRingInfo>();
            // This column order fixes cursor indexes 0 to 3 below, and changing one without the
            // other mixes up the fields.
            Cursor cursor = db.query(DIY_NAME, new String[] { DIY_TITLE, DIY_TYPE,
                            DIY_TIME,DIY_PATH }, null, null, null, null, null);
            while (cursor.moveToNext()) {
                DIYRingInfo info = new DIYRingInfo();
                info.setTitle(cursor.getString(0));
                info.setType(cursor.getInt(1));
                info.setDuration(cursor.getInt(2));
                info.setUrl(cursor.getString(3));
                list.add(info);
            }
            cursor.close();
            db.close();
        }
        return list;
    }

}
