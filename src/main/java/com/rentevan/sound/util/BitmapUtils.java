/*
 * Loads image bytes for an ImageView on a background thread, from a URL or from the artwork
 * embedded in a local music file, decodes them and sets the bitmap through sHandler.
 * loadImageFileToImageView starts a LoadImageRunnable, which uses loadImage and hands the bitmap
 * to a ShowRunnable. A separate path, getByte, puts an in-memory LruCache and a file cache under
 * cacheDir, keyed by the URL's md5, in front of the network. It tries memory, then file (copied
 * into memory), then network (written to both). loadImage reads the network or the music file
 * directly, without either cache.
 */
package com.rentevan.sound.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BitmapUtils {
	private final String TAG = "BitmapUtils";
	
	/**
	 * Bound to the looper of the thread that first loads this class; ShowRunnable only reaches the
	 * UI thread when that is the main thread.
	 */
	private static Handler sHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		};
	};
	private final Context context;
	File cacheDir;
	private static final int LRUCACHE_MAX = 10;
	private static final int LRUCACHE_FILEMAX = 1024*1024;
	Runtime runtime = Runtime.getRuntime();
	/**
	 * One eighth of the maximum heap in bytes; a 256 MB heap gives a 32 MB cache budget.
	 */
	private int LRUCACHE_FILEMAX_TOPHONE = (int) (runtime.maxMemory()/8);
	
	LruCache<String, byte[]> mLruCache = new LruCache<String, byte[]>(LRUCACHE_FILEMAX_TOPHONE) {
		@Override
		protected int sizeOf(String key, byte[] value) {
			// Sizing entries by byte length makes the budget count bytes rather than entries.
			return value.length;
		}
	};
	
	public BitmapUtils(Context context) {
		this.context = context;
		// The directory is created once here; writeCarteSD later assumes it exists.
		cacheDir = new File(Environment.getExternalStorageDirectory(), "/BitmapCache/"+context.getPackageName());
		cacheDir.mkdirs();
	}
	
	public void loadImageFileToImageView(ImageView imageView, String path){
		// Each call starts its own thread, with no limit on how many run at once.
		new Thread(new LoadImageRunnable(imageView, path)).start();
	}
	
	/**
	 * 二进制转换为图片
	 * @param bty
	 * @return
	 */
	private Bitmap getBitmap(byte[] bty) {
		// decodeByteArray returns null for bytes it cannot decode, and that null is still passed
		// on to ShowRunnable.
		Bitmap bitmap = BitmapFactory.decodeByteArray(bty, 0, bty.length);
		return bitmap;
	}
	
	/**
	 * 二进制获取规则分为内存，SD卡和网络
	 * @param url
	 * @return
	 * @throws Exception
	 */
	private byte[] getByte(String url) throws Exception {
		// The order is memory first, then file, then network, and each lower level fills the
		// levels above it.
		byte[] btys = getMemory(url);
		if(btys!=null){
			Log.d(TAG, "内存");
		}else{
			btys = getCarteSD(url);
			if(btys != null){
				writeMemory(url, btys);
				Log.d(TAG, "SD卡");
			}else{
				btys = getDownloadNET(url);
				writeCarteSD(url, btys);
				writeMemory(url, btys);
				Log.d(TAG, "PATH");
			}
		}
		return btys;
	}
	
	private void writeCarteSD(String url, byte[] btys) throws IOException {
		File tagFile = getFile(url);
		FileOutputStream fileOutputStream = null;
		try {
			// An existing cache file for the same URL is overwritten.
			fileOutputStream = new FileOutputStream(tagFile);
			fileOutputStream.write(btys);
		} finally {
			closeStream(fileOutputStream);
		}
	}
	
	private File getFile(String url) {
		// The md5 hex digest gives a 32-character file name whatever characters the URL contains.
		return new File(cacheDir, md5(url));
	}

	/**
	 * 根据路径获取二进制（网络或音乐文件）
	 * @param path
	 * @return
	 * @throws Exception
	 */
	private byte[] loadImage(String path) throws Exception{
		byte[] btys = null;
		// Any path starting with "http" (https included) is fetched; all other paths are treated
		// as local audio files.
		if(path.startsWith("http")){
			btys = getDownloadNET(path);
		}else{
			btys = getSongMusicFile(path);
		}
		return btys;
	}
	
	/**
	 * 从网络获取二进制
	 * @param path
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
	private byte[] getDownloadNET(String path) throws Exception {
		InputStream inputStream = null;
		ByteArrayOutputStream outnputStream = null;
		try {
			URL url = new URL(path);
			inputStream = url.openStream();
			outnputStream = new ByteArrayOutputStream();
			copyStream(inputStream, outnputStream);
		} finally {
			closeStream(inputStream);
			closeStream(outnputStream);
		}
		// Closing a ByteArrayOutputStream has no effect, so its bytes can still be read after the
		// finally block.
		return outnputStream.toByteArray();
	}
	/**
	 * 从音乐文件获取内嵌图片
	 * @param path
	 * @return
	 * @throws Exception
	 */
	private byte[] getSongMusicFile(String path) throws Exception {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(path);
			// getEmbeddedPicture returns null when the file has no artwork, and LoadImageRunnable
			// then returns without touching the view.
			byte[] picture = mmr.getEmbeddedPicture();
			return picture;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				mmr.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached only when setDataSource or getEmbeddedPicture threw.
		return null;
	}
	
	/**
	 * 关闭流
	 * @param closeable
	 */
	private void closeStream(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void copyStream(InputStream is, ByteArrayOutputStream os) throws IOException {
		byte[] bts = new byte[1024];
		int len = 0;
		while (true) {
			len = is.read(bts);
			if (len == -1) {
				break;
			}
			os.write(bts, 0, len);
		}
	}
	
	private void writeMemory(String url, byte[] btys) {
		mLruCache.put(url, btys);
	}
	private byte[] getCarteSD(String url) throws IOException {
		FileInputStream fileInputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		byte[] btys = null;
		File file = getFile(url);
		if(!file.exists()){
			return btys;
		}
		try {
			fileInputStream = new FileInputStream(file);
			byteArrayOutputStream = new ByteArrayOutputStream();
			copyStream(fileInputStream, byteArrayOutputStream);
			btys = byteArrayOutputStream.toByteArray();
		} finally {
			closeStream(fileInputStream);
			closeStream(byteArrayOutputStream);
		}
		return btys;
	}
	private byte[] getMemory(String url) {
		byte[] btys = mLruCache.get(url);
		return btys;
	}
	
	public static String md5(String string) {
		try {
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			byte[] array = mdInst.digest(string.getBytes());
			StringBuffer stringBuffer = new StringBuffer();
			for (int i = 0; i < array.length; i++) {
				// OR-ing with 0x100 always gives three hex digits, and substring(1, 3) keeps the
				// last two, so 0x0a becomes "10a" and then "0a", keeping the leading zero.
				stringBuffer.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
			}
			return stringBuffer.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		// Reached only when the MD5 algorithm is unavailable.
		return null;
	}
	
	/**
	 * 
	 * 加载图片
	 *
	 */
	private class LoadImageRunnable implements Runnable{

		private final ImageView iv;
		private final String path;
		
		public LoadImageRunnable(ImageView iv, String path){
			this.iv = iv;
			this.path = path;
		}
		@Override
		public void run() {
			try {
				byte[] bty = loadImage(path);
				if(bty==null){
					return;
				}
				Bitmap bitmap = getBitmap(bty);
				sHandler.post(new ShowRunnable(iv, bitmap));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private class ShowRunnable implements Runnable{

		private final Bitmap bitmap;
		private final ImageView iv;

		public ShowRunnable(ImageView iv, Bitmap bitmap){
			this.iv = iv;
			this.bitmap = bitmap;
		}
		@Override
		public void run() {
			iv.setImageBitmap(bitmap);
		}
	
	}
}
