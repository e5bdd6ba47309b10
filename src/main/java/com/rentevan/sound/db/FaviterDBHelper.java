/*
 * Opens favorit.db at version 1 and, on first creation, builds favorit_info, whose columns match
 * download_info, plus an index on url, file name and cache path. The if-not-exists clauses make
 * both statements no-ops on an existing schema. onUpgrade is empty, so a version bump keeps the
 * old table.
 */
package com.rentevan.sound.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FaviterDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "favorit.db";

    public FaviterDBHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table if not exists favorit_info(_id integer PRIMARY KEY AUTOINCREMENT, url char, file_name char, title_name char, file_size bigint, author char, download_times bigint, grade char, song_time char, music_id char, cache_path char,cache_time char)";
        db.execSQL(sql);
        String index = "create index if not exists ifavorit on favorit_info(url,file_name,cache_path)";
        db.execSQL(index);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
