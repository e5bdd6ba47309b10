/*
 * Defines the DIY ring database name, version and column names, the SQL that builds its one table,
 * ring-target type codes and an external cache path. DIYDBHelper and DIYDBOperator both import
 * these names, so renaming a column changes the created table and the queries together.
 */
package com.rentevan.sound.constant;

import android.os.Environment;

import java.io.File;

/**
 * 数据库常量
 * 
 */
public interface RingConstant {

	/**
	 * Raising this version calls DIYDBHelper.onUpgrade, which does nothing.
	 */
	public static final int START_VERSION = 1;

	public static final String DATABASE_NAME = "diy.db";

	public static final String DIY_NAME = "diy";

	public static final String DIY_TITLE = "title";

	public static final String DIY_TYPE = "type";

	public static final String DIY_TIME = "time";

	public static final String DIY_PATH = "path";
	


	/**
	 * 创建 diy表sql
	 * */
	public static final String CREATE_TABLE_SQL = "create table " + DIY_NAME
			+ "( _id integer  primary key  autoincrement , " + " " + DIY_TITLE
			+ " varchar,   " + DIY_TYPE + " integer " + "," + DIY_TIME
			+ " integer,"+DIY_PATH+" varchar)";

	
	/** 铃声设置对象类型 */
	public static final int RINGTONE = 0;
	public static final int NOTIFICATION = 1;
	public static final int ALARM = 2;
	public static final int ALL = 3;
	/** 缓存路径 */
	public static final String CachePath = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator
			+ "Android/data/"
			+ "com.rentevan.sound" + "/file/";
}
