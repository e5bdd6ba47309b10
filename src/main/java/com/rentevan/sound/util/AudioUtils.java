/*
 * Reads the MP3 music entries of the external media store into Song objects and sorts them by an
 * uppercase pinyin key built from each title. The constructor must run first: it stores the
 * Context in a static field that the static getAllSongs reads, and any later construction replaces
 * that Context.
 */
package com.rentevan.sound.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.rentevan.sound.bean.Song;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 媒体库中的音乐
 */
public class AudioUtils {
	private static Context sContext;

	public AudioUtils(Context context) {
		sContext = context;
	}

	/**
	 * 手机里所有的MP3音乐(剪切只按MP3的帧来做)，按标题拼音排序
	 */
	public static ArrayList<Song> getAllSongs() {
		ArrayList<Song> songs = new ArrayList<Song>();
		// The projection order fixes the column indexes used below: 0 title, 1 artist, 2 duration,
		// 3 data path. The selection keeps only rows flagged as music whose MIME type is
		// audio/mpeg.
		Cursor cursor = sContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA },
				MediaStore.Audio.Media.IS_MUSIC + " != 0 and " + MediaStore.Audio.Media.MIME_TYPE + " = ?",
				new String[] { "audio/mpeg" }, null);
		// A null cursor yields an empty list instead of an exception.
		if (cursor == null) {
			return songs;
		}
		while (cursor.moveToNext()) {
			Song song = new Song();
			song.setTitle(cursor.getString(0));
			song.setSinger(cursor.getString(1));
			song.setDuration(cursor.getLong(2));
			song.setFileUrl(cursor.getString(3));
			// The key is computed once per song, so the comparator only compares stored strings.
			song.setPinyin(getPinyin(song.getTitle()));
			songs.add(song);
		}
		cursor.close();
		// String.compareTo orders by UTF-16 code unit, so digits sort before letters. Every key is
		// uppercase, so e.g. "abc" and "ABC" compare equal.
		Collections.sort(songs, new Comparator<Song>() {
			@Override
			public int compare(Song lhs, Song rhs) {
				return lhs.getPinyin().compareTo(rhs.getPinyin());
			}
		});
		return songs;
	}

	/**
	 * 汉字转为大写拼音(不带声调)，其他字符转为大写
	 */
	private static String getPinyin(String title) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder pinyin = new StringBuilder();
		for (char c : title.toCharArray()) {
			String[] words = null;
			try {
				// Returns null for a character with no Chinese reading, and that character then
				// takes the uppercase branch.
				words = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			if (words != null && words.length > 0) {
				// Only the first reading of a character with several is used; e.g. "晴天 a1" becomes
				// "QINGTIAN A1".
				pinyin.append(words[0]);
			} else {
				pinyin.append(Character.toUpperCase(c));
			}
		}
		return pinyin.toString();
	}
}
