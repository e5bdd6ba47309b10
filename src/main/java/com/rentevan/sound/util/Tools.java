/*
 * Static helpers shared across the app. They fetch text and XML over HTTP, parse XML with SAX
 * handlers into RingInfo or CSoft lists, cache files and audio on disk, query and launch installed
 * packages, register audio files in MediaStore as default sounds, and check the server for an
 * update. The PackageManager and default SharedPreferences are taken from SoundApplication's app
 * context when the class loads, so the application object must exist before any method here runs.
 * Network calls block the caller, except requestStatistics and the fallback path of wjMarket,
 * which start their own threads. Most failures are logged and turned into null, empty or false
 * results rather than thrown.
 */
package com.rentevan.sound.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.rentevan.sound.R;
import com.rentevan.sound.SoundApplication;
import com.rentevan.sound.bean.CSoft;
import com.rentevan.sound.bean.RingInfo;
import com.rentevan.sound.constant.RingConstant;
import com.rentevan.sound.sax.SAX_XML_RingInfo;
import com.rentevan.sound.sax.SAX_XML_list_info;
import com.rentevan.sound.ui.AppDownloadDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Tools {

	static {
		// Static initializers run in textual order, so this call happens before the field
		// initializers below read the app context; its return value is discarded.
		SoundApplication.getInstance();
	}

	/**
	 * Shared by openApp, wjMarket and the version getters; all of them resolve packages through
	 * this single instance.
	 */
	public static final PackageManager packageM = SoundApplication
			.getAppContext().getPackageManager();
	public static final SharedPreferences sharedP = PreferenceManager
			.getDefaultSharedPreferences(SoundApplication.getAppContext());

	/**
	 * 得到文件的后缀名
	 * 
	 * @param fileName
	 * @return
	 */
	public static String getSuffix(String fileName) {
		// The result keeps the dot and uses the last one, so "a.b.mp3" gives ".mp3"; the name must
		// contain a dot for the substring index to be valid.
		return fileName.substring(fileName.lastIndexOf("."));
	}

	/**
	 * 将图片内容解析成字节数组
	 * 
	 * @param inBitmap
	 * @param needRecycle
	 * @return byte[]
	 */
	public static byte[] bmpToByteArray(Bitmap inBitmap, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Compression must happen before the optional recycle below, because a recycled bitmap can
		// no longer be read; PNG is lossless, so the quality argument does not change the output.
		inBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			inBitmap.recycle();
		}

		// The bytes are copied out before close; closing an in-memory stream does not discard
		// them.
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 按包名启动------getPackageName
	 * 
	 * @param packageName
	 */
	public static void openApp(String packageName) {
		PackageInfo pi = null;
		try {
			// An uninstalled package leaves pi null, and the method then does nothing beyond
			// logging the lookup failure.
			pi = packageM.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pi != null) {
			Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
			resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			resolveIntent.setPackage(pi.packageName);
			List<ResolveInfo> apps = packageM.queryIntentActivities(
					resolveIntent, 0);
			// Only the first launcher activity the PackageManager reports is used, and it is
			// started as an explicit component.
			ResolveInfo ri = apps.iterator().next();
			if (ri != null) {
				String tmpPackageName = ri.activityInfo.packageName;
				String className = ri.activityInfo.name;
				Intent launchIntent = new Intent(Intent.ACTION_MAIN);
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName(tmpPackageName, className);
				launchIntent.setComponent(cn);
				// NEW_TASK is needed because the launch goes through the application context
				// rather than an Activity.
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				SoundApplication.getAppContext().startActivity(launchIntent);
			}
		}
	}

	/**
	 * 统计计数
	 * 
	 * @param musicId
	 */
	public static void requestStatistics(final int musicId) {
		// Fire-and-forget hit for a music id, run on its own thread so the caller never waits on
		// the network.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					URL url = new URL(
							"http://m.ringsite.example/ring/xml.asp?a=1&id=" + musicId);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					// Asking for the response code forces the request to be sent and answered; the
					// code itself and the body are ignored.
					conn.getResponseCode();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	
	/**
	 * 根据传入的url发出http请求并获取返回的文本信息
	 * 
	 * @param url
	 * @return
	 */
	public static String sendHttpRequest(String url) {
		// Accumulates the body line by line, so on any failure the caller gets whatever text was
		// read so far, possibly "".
		StringBuilder sb = new StringBuilder();
		URL requestUrl = null;
		HttpURLConnection httpUrlConnection = null;
		InputStream is = null;
		BufferedReader reader = null;
		try {
			requestUrl = new URL(url);
			httpUrlConnection = (HttpURLConnection) requestUrl.openConnection();
			// A connect timeout of 5 s and a read timeout of 8 s bound how long the calling thread
			// can block.
			httpUrlConnection.setConnectTimeout(5000);
			httpUrlConnection.setReadTimeout(8000);
			is = httpUrlConnection.getInputStream();
			if (is != null) {
				// The body is decoded as GBK regardless of the response headers; the reader buffer
				// is 8 * 1024 + 2 = 8194 chars.
				reader = new BufferedReader(new InputStreamReader(is, "gbk"),
						8 * 1024 + 2);
				String line;
				try {
					while ((line = reader.readLine()) != null) {
						// Every line, including the last, gets "\n", so "a\r\nb" comes back as
						// "a\nb\n".
						sb.append(line + "\n");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		String response = sb.toString();
		return response;
	}

	/**
	 * 
	 * <pre>
	 * 用来从服务器获载XML文件
	 * @param uri   虚拟文件路径
	 * @param fileName  产生的文件路径-------不需要传入路径，只需文件名称即可
	 * </pre>
	 */
	public static void loadxml(String uri, String fileName) {
		// Writes the response only on status 200, so any other status leaves an earlier copy of
		// the file untouched; every exception is swallowed silently.
		HttpGet httppost = new HttpGet(uri);
		HttpClient httpclients = null;
		FileOutputStream output=null;
		try {
            // A fresh client per call; its connection manager is shut down in the finally block,
            // which releases the pool created by createHttpClient.
            httpclients = createHttpClient();
            HttpResponse httpresponse = httpclients.execute(httppost);
			if (httpresponse.getStatusLine().getStatusCode() == 200) {
				// 使用EntityUtils将响应转换为字符串
				String strResult = EntityUtils.toString(httpresponse
						.getEntity(), "UTF-8");
				// MODE_PRIVATE replaces any existing file of that name in the app's private files
				// directory; fileName must be a bare name, not a path.
				output = SoundApplication.getAppContext().openFileOutput(fileName,
						Context.MODE_PRIVATE);
				// The text was decoded as UTF-8 and is re-encoded with the platform default
				// charset, which is UTF-8 on Android.
				output.write(strResult.getBytes());
			}
			httppost.abort();             
		} catch (Exception e) {
		} finally {
			try {
				if (output != null) {
					output.close();
				}
				if (httpclients != null) {
					httpclients.getConnectionManager().shutdown();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		

	}
	
	   /**
	    * Builds a new client with its own thread-safe pool of at most 10 connections and 30 s
	    * connect and socket timeouts. The caller owns the client and must shut its connection
	    * manager down, as loadxml does.
	    */
	   public static HttpClient createHttpClient() {   
	       HttpParams params = new BasicHttpParams();
	       ConnManagerParams.setMaxTotalConnections(params, 10);
	       HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	       HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
	       HttpProtocolParams.setUseExpectContinue(params, true);
	       HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);//设置连接超时
	       HttpConnectionParams.setSoTimeout(params, 30 * 1000);//设置 Socket 超时
	       SchemeRegistry schReg = new SchemeRegistry();   
	       // Only plain http on port 80 and https on port 443 are registered, so other schemes
	       // cannot be requested through this client.
	       schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));   
	       schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));   
	       ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);   
	       HttpClient httpClient = new DefaultHttpClient(conMgr, params);   
	       
	       return httpClient;   
	   }

	/**
	 * 用来从以生成的XML解析来源数据集---文件形式
	 * 
	 * @param file
	 * @return
	 */
	public static List<RingInfo> GetRingInfofromFile(File file) {
		// Returns null when the file is missing or parsing fails; otherwise it returns the list
		// the handler collected while the parse drove its callbacks.
		try {
			if (file.exists()) {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				SAXParser parser = factory.newSAXParser();
				SAX_XML_RingInfo handler = new SAX_XML_RingInfo();
				parser.parse(file, handler);
				return handler.getProducts();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 通过传入的URL连接解析XML取出来源数据结合--RingInfo集合形式
	 * 
	 * @param url
	 * @return
	 */
	public static List<RingInfo> GetRingInfofromUrl(String url) {
		try {
			// Building a URL only validates the string; a malformed value falls into the
			// MalformedURLException branch and the method returns null.
			URL url1 = new URL(url);
			if (url1 != null) {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				SAXParser parser = factory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				SAX_XML_RingInfo handler = new SAX_XML_RingInfo();
				reader.setContentHandler(handler);
				// The reader fetches and parses the string itself as a system id, so this call
				// blocks on the network.
				reader.parse(url);
				// Reached only after a complete parse; every caught failure below returns null
				// instead, and uncaught runtime exceptions propagate to the caller.
				return handler.getProducts();
			}
		} catch (ParserConfigurationException e2) {
			e2.printStackTrace();
		} catch (NullPointerException e1) {
			e1.printStackTrace();
			System.out.println("空指针");
		} catch (MalformedURLException e) {
			System.out.println("网络连接失败----");
		} catch (IOException e) {
			System.out.println("io异常----" + url);
		} catch (SAXException e) {
			System.out.println("XML解析异常" + url);
		}
		return null;
	}

	/**
	 * 安装APK文件
	 * 
	 * @param context
	 * @param strFileAllName
	 */
	public static void installApk(Context context, String strFileAllName) {
		// Opens the system package installer on the given absolute path through a file Uri;
		// NEW_TASK lets a non-Activity context start it.
		File file = new File(strFileAllName);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive"; // 要打开的文件类型
		intent.setDataAndType(Uri.fromFile(file), type);
		context.startActivity(intent);
	}

	/**
	 * Works like GetRingInfofromUrl but fills CSoft entries through SAX_XML_list_info; it returns
	 * null on failure, which requestDownloadMarket and updateRing check.
	 */
	public static List<CSoft> GetCSoftfromUrl(String strurl) {
		try {
			URL url = new URL(strurl);
			if (url != null) {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				SAXParser parser = factory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				SAX_XML_list_info handler = new SAX_XML_list_info();
				reader.setContentHandler(handler);
				reader.parse(strurl);
				return handler.getProducts();
			}
		} catch (NullPointerException e1) {
			e1.printStackTrace();
			System.out.println("空指针");
		} catch (MalformedURLException e) {
			System.out.println("网络连接失败----");
		} catch (IOException e) {
			System.out.println("io异常----" + e.toString());
		} catch (SAXException e) {
			System.out.println("XML解析异常" + strurl);
		} catch (ParserConfigurationException e2) {
			e2.printStackTrace();
		}
		return null;
	}

	/**
	 * 缓存音乐到本地
	 * 
	 * @param musicUrl
	 * @param filePath
	 * @return
	 */
	public static boolean saveCacheMusic(String musicUrl, String filePath) {
		// Returns true when a non-empty file already exists, without touching the network; only an
		// empty or absent file triggers a download.
		boolean flag = true;
		File file = new File(filePath);
		// filePath must name a directory as well as a file, since the parent directory is created
		// here before the stream opens.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		if (!file.exists() || file.length() <= 0) {
			FileOutputStream output = null;
			InputStream input = null;
			try {
				output = new FileOutputStream(filePath);
				URL url = new URL(musicUrl);
				input = url.openStream();
				// Copies one byte per read until read returns -1, the end of the stream.
				int data = input.read();
				while (data != -1) {
					output.write(data);
					data = input.read();
				}
			} catch (IOException e) {
				e.printStackTrace();
				flag = false;
				// 删除不完整的缓存，否则下次会当作已缓存的文件
				file.delete();
			} finally {
				try {
					if (input != null) {
						input.close();
					}
					if (output != null) {
						output.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}

	/**
	 * 产生新的MD5值
	 * 
	 * @param url
	 * @return
	 */
	public static String MD5(String url) {
		// Returns 16 lowercase hex chars taken from the middle of the MD5 digest of the UTF-8
		// bytes, or null if MD5 or UTF-8 is unavailable.
		String md5Base64 = null;
		MessageDigest md5 = null;
		byte[] b_md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			b_md5 = md5.digest(url.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return md5Base64;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return md5Base64;
		}
		StringBuilder b = new StringBuilder(b_md5.length * 2);
		for (byte value : b_md5) {
			// Pads single-digit bytes, so 0x0A becomes "0a" rather than "a", which keeps the full
			// hex string at exactly 32 chars.
			if ((value & 0xFF) < 0x10) {
				b.append("0");
			}
			b.append(Integer.toHexString(value & 0xFF));
		}
		// Keeps hex positions 8 to 23, which is the middle half of the 32-char digest.
		md5Base64 = b.toString().toString().substring(8, 24);
		return md5Base64;
	}

	public static String getAppVersion() {
		String versionname = "";
		try {
			// Looks up this app's own package by its literal name; if the lookup fails, the method
			// returns "".
			PackageInfo pi = packageM.getPackageInfo("com.rentevan.sound", 0);
			versionname = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionname;
	}

	public static int getAppVersionCode() {
		int versionCode = 0;
		try {
			// Returns 0 if the package is not found; updateRing compares this value against the
			// server's verCode.
			PackageInfo pi = packageM.getPackageInfo("com.rentevan.sound", 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	/**
	 * 设置铃声，type 0 来电，1 短信，2 闹钟
	 */
	public static void setRingSound(Context context, String title, String path, int type) {
		RingInfo info = new RingInfo();
		info.setTitleName(title);
		// The type must equal one of the RingConstant values; any other value matches no case and
		// nothing is set.
		switch (type) {
		case RingConstant.RINGTONE:
			setRingToCall(info, path);
			break;
		case RingConstant.NOTIFICATION:
			setRingToNotification(info, path);
			break;
		case RingConstant.ALARM:
			setRingToAlarm(info, path);
			break;
		}
	}

	/**
	 * 
	 * 下载完成设置为电话铃声
	 * 
	 * @param info
	 * @param fileName
	 */
	@SuppressWarnings("deprecation")
	public static void setRingToCall(RingInfo info, String fileName) {
		// Inserts a MediaStore row pointing at the file with only IS_RINGTONE set, then makes the
		// returned row Uri the default ringtone. The notification and alarm variants below differ
		// only in which flag is true and which RingtoneManager type is set.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, fileName);
		values.put(MediaStore.MediaColumns.TITLE, info.getTitleName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		// Chooses the internal or external audio content Uri according to where the path lives.
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(fileName);
		Uri newUri = SoundApplication.getAppContext().getContentResolver()
				.insert(uri, values);
		RingtoneManager.setActualDefaultRingtoneUri(SoundApplication
				.getAppContext(), RingtoneManager.TYPE_RINGTONE, newUri);
	}

	/**
	 * 
	 * 下载完成设置为通知铃声
	 * 
	 * @param info
	 * @param fileName
	 */
	@SuppressWarnings("deprecation")
	public static void setRingToNotification(RingInfo info, String fileName) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, fileName);
		values.put(MediaStore.MediaColumns.TITLE, info.getTitleName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(fileName);
		Uri newUri = SoundApplication.getAppContext().getContentResolver()
				.insert(uri, values);
		android.media.RingtoneManager.setActualDefaultRingtoneUri(
				SoundApplication.getAppContext(),
				android.media.RingtoneManager.TYPE_NOTIFICATION, newUri);
	}

	/**
	 * 下载完成设置为闹钟铃声
	 * 
	 * @param info
	 * @param fileName
	 */
	@SuppressWarnings("deprecation")
	public static void setRingToAlarm(RingInfo info, String fileName) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, fileName);
		values.put(MediaStore.MediaColumns.TITLE, info.getTitleName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// Same insert-then-set-default sequence as setRingToCall, here with IS_ALARM true and
		// TYPE_ALARM.
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(fileName);
		Uri newUri = SoundApplication.getAppContext().getContentResolver()
				.insert(uri, values);

		android.media.RingtoneManager.setActualDefaultRingtoneUri(
				SoundApplication.getAppContext(),
				android.media.RingtoneManager.TYPE_ALARM, newUri);
	}

	/**
	 * 启动我机市场
	 */
	public static void wjMarket() {
		String packageName = "com.wj.market";
		try {
			// Serves as an install check: a missing package throws NameNotFoundException and
			// switches to the download path.
			packageM.getPackageInfo(packageName, 0);
			openApp(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// The fallback runs on a new thread because GetCSoftfromUrl blocks on the network.
			new Thread(new Runnable() {

				@Override
				public void run() {
					requestDownloadMarket();
				}

			}).start();
		}
	}

	/**
	 * 在线请求我机市场服务器
	 */
	private static void requestDownloadMarket() {
		// Only the first CSoft from the server is used; a null or empty result just logs the
		// failure.
		List<CSoft> list = Tools
				.GetCSoftfromUrl("http://m.ringsite.example/up.asp");
		if (list != null && list.size() > 0) {
			CSoft cSoft = list.get(0);
			Intent intent = new Intent(SoundApplication.getAppContext(),
					AppDownloadDialog.class);
			intent.putExtra("title", cSoft.getTitle());
			// The server separates lines with "||", so "a||b" is shown as "a" and "b" on two
			// lines.
			intent.putExtra("content", cSoft.getContent().replaceAll("\\|\\|",
					"\n"));
			// softId, iconUrl and url are fixed here, while the remaining extras come from the
			// server entry.
			intent.putExtra("softId", "5577market");
			intent.putExtra("packageName", cSoft.getPackageName());
			intent.putExtra("iconUrl", "http://www.iconhost.example/up/2013-8/2013813182029.png");
			intent.putExtra("url", "http://www.ringsite.example/tn/market_ring.apk");
			intent.putExtra("size", cSoft.getSize());
			intent.putExtra("version", cSoft.getVer());
			intent.putExtra("vercode", cSoft.getVerCode());
			// NEW_TASK is needed because this runs on a background thread and starts the dialog
			// through the application context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			SoundApplication.getAppContext().startActivity(intent);
		} else {
			Log.e("RingTools", "我机市场服务器请求失败..");
		}
	}

	/**
	 * 从文件里获取文字
	 * 
	 * @param file
	 * @return String
	 */
	public static String getContentFromFile(File file) {
		// Line terminators are dropped, so a file holding "a\nb" yields "ab"; a missing file
		// yields "".
		StringBuffer strB = new StringBuffer();
		String tmpStr = null;
		FileReader fileReader = null;
		BufferedReader bufferdReader = null;
		try {
			fileReader = new FileReader(file);
			bufferdReader = new BufferedReader(fileReader);
			while ((tmpStr = bufferdReader.readLine()) != null) {
				strB.append(tmpStr);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fileReader != null) {
					fileReader.close();
				}
				if (bufferdReader != null) {
					bufferdReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return strB.toString();
	}

	/**
	 * Upper-case digit table indexed by nibble value in appendHex.
	 */
	private static String HEX = "0123456789ABCDEF";

	/**
	 * convert byte array to hex string
	 * 
	 * @param buf
	 * @return
	 */
	private static String toHex(byte[] buf) {
		// Null gives ""; otherwise each byte becomes two upper-case hex chars, so the bytes of
		// "12" (0x31, 0x32) give "3132".
		if (buf == null) {
			return "";
		}
		StringBuffer result = new StringBuffer(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			appendHex(result, buf[i]);
		}
		return result.toString();
	}

	private static void appendHex(StringBuffer sb, byte b) {
		// The shift sign-extends negative bytes, and the mask undoes it: for b = -1 the high index
		// is (-1 >> 4) & 0x0f = 15 and the low index is also 15, giving "FF".
		sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
	}

	/**
	 * Result codes returned by updateRing: no update needed, request failed, or update available.
	 */
	public static final int UPDATE_SUCCESS = 550;
	public static final int UPDATE_ERROR = 551;
	public static final int UPDATE_NEED = 552;

	/**
	 * Notification.Builder.build needs API 16, which the TargetApi annotation declares.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static int updateRing() {
		// Each value stays "-1" if reading Build fails, so the query always has a value in every
		// slot.
		String phoneModel = "-1";
		String sdkVersion = "-1";
		String osVersion = "-1";
		try {
			phoneModel = Build.MODEL;
			sdkVersion = "" + android.os.Build.VERSION.SDK_INT;
			osVersion = android.os.Build.VERSION.RELEASE;
		} catch (Exception e) {
		}
		// The version code is hex-encoded as text, so version code 12 is sent as "3132".
		String ringVersionCode = toHex((com.rentevan.sound.util.Tools
				.getAppVersionCode() + "").getBytes());
		phoneModel = toHex(phoneModel.getBytes());
		sdkVersion = toHex(sdkVersion.getBytes());
		osVersion = toHex(osVersion.getBytes());
		// Fields are joined with "||"; for example SDK 18 appears in the last slot as "3138".
		String strUrlInfo = "?info=" + ringVersionCode + "||" + phoneModel
				+ "||" + sdkVersion;
		List<CSoft> softList = com.rentevan.sound.util.Tools
				.GetCSoftfromUrl("http://m.ringsite.example/ring/up.asp" + strUrlInfo);
		int flag = UPDATE_SUCCESS;
		// A null list means the request or parse failed and maps to UPDATE_ERROR; a list is
		// expected to have a first entry whose verCode parses as an int.
		if (softList != null) {
			int intCode = com.rentevan.sound.util.Tools.getAppVersionCode();
			int intUpdate = 0;
			intUpdate = Integer.parseInt(softList.get(0).getVerCode());
			// An update is offered only when the server's code is strictly greater than the
			// installed one; an equal or lower code returns UPDATE_SUCCESS.
			if (intCode < intUpdate) {
				flag = UPDATE_NEED;
				NotificationManager manager = (NotificationManager) SoundApplication
						.getAppContext().getSystemService(
								Context.NOTIFICATION_SERVICE);
				Notification.Builder builder = new Notification.Builder(
						SoundApplication.getAppContext());
				// 小图标
				builder.setSmallIcon(R.drawable.icon_frame_hot);
				// 概要
				builder.setTicker("铃声朵朵有新版本,点击查看");
				builder.setContentTitle("升级提示");
				builder.setContentText("铃声朵朵新版本震撼来袭，赶紧下载看看吧！");
				// 状态栏提示
				builder.setWhen(System.currentTimeMillis());
				// 总是用默认声音和震动
				builder.setDefaults(Notification.DEFAULT_ALL);
				// 自动取消
				builder.setAutoCancel(true);
				// Tapping the notification opens AppDownloadDialog, with the download URL,
				// version, time and size taken from the server entry.
				Intent intent = new Intent(SoundApplication.getAppContext(),
						AppDownloadDialog.class);
				intent.putExtra("title", "铃声朵朵");
				intent.putExtra("content", softList.get(0).getContent());
				intent.putExtra("softId", "wjRing");
				intent.putExtra("packageName", "com.wj.ring");
				intent.putExtra("iconUrl", "2130837621");
				intent.putExtra("url", softList.get(0)
						.getURL());
				intent.putExtra("version", softList.get(0).getVer());
				intent.putExtra("vercode", softList.get(0).getVerCode());
				intent.putExtra("time", softList.get(0).getTime());
				intent.putExtra("size", softList.get(0).getSize());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The PendingIntent lets the system start the dialog later on this app's behalf
				// when the notification is tapped.
				PendingIntent pIntent = PendingIntent.getActivity(
						SoundApplication.getAppContext(), 0, intent, 0);
				// 绑定
				builder.setContentIntent(pIntent);
				// 生成最终的通知
				Notification notification = builder.build();
				// 使用管理器进行发送
				manager.notify(124, notification);
			}
		} else {
			//服务器宕机
			flag = UPDATE_ERROR;
		}
		// Blocks for the whole network round trip, so callers receive one of the three UPDATE_
		// codes only after the server answers or fails.
		return flag;
	}
}
