/*
 * Names the search-history database, its version and a table holding an autoincrement id and one
 * text column of past queries.
 */
package com.rentevan.sound.constant;

public class SearchHistoryDBConstants {

	public static String DB_NAME = "searchhistory.db";

	public static String TABLE_NAME = "searchhistory";

	public static int START_VERSION = 1;

	public static String SQL_CREATE_TABLE = "create table " + TABLE_NAME
			+ "(_id integer primary key autoincrement, history text )";

	public static String HISTORY = "history";

}
