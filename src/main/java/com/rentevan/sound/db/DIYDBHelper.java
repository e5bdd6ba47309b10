/*
 * Opens the DIY database named in RingConstant at its start version and runs CREATE_TABLE_SQL only
 * when the database file is first created.
 */
package com.rentevan.sound.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import static com.rentevan.sound.constant.RingConstant.CREATE_TABLE_SQL;
import static com.rentevan.sound.constant.RingConstant.DATABASE_NAME;
import static com.rentevan.sound.constant.RingConstant.START_VERSION;

public class DIYDBHelper extends SQLiteOpenHelper {
    public DIYDBHelper(Context context) {
        super(context,DATABASE_NAME, null,START_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE_SQL);
    }

    /**
     * This is empty, so a version change leaves the existing diy table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
