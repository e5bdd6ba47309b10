/*
 * Opens the favorit.db SQLite database at schema version 1. When the database is first created, it
 * builds the favorit_info table of saved sound entries and an index on url and file name.
 */
package com.rentevan.sound.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavoritDBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "favorit.db";

	public FavoritDBHelper(Context context){
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists favorit_info(_id integer PRIMARY KEY AUTOINCREMENT, url char, file_name char, title_name char, file_size bigint, author char, download_times bigint, grade char, song_time char, music_id char)");
		// The composite index serves lookups that filter by url, or by url and file_name together.
		db.execSQL("create index if not exists ifavorit on favorit_info(url,file_name)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
