/*
 * Downloads an APK from the URL in the start intent and opens the system installer for it, reusing
 * a cached file when its version code matches the one passed in. onStartCommand checks the extras,
 * then on a worker thread either installs the cached file or calls prepareDownload.
 * prepareDownload posts receiver registration and notification setup to the main thread, then
 * downloads on the worker thread. The download loop reports percentages (what 1) and the end of
 * the stream (what 2) to handler, which calls installApk on the main thread. canceled and laterate
 * are shared by the loop, the cancel receiver and installApk, which resets them before a retry.
 */
package com.rentevan.sound.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.rentevan.sound.R;
import com.rentevan.sound.activity.MainActivity;
import com.rentevan.sound.constant.NetConstant;
import com.rentevan.sound.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateService extends Service {
	private static final String TAG = "UpdateService";

	private String apkPath;
	private String apkName;
	private String mUrl;
	/**
	 * Version code expected for the download, read from the "code" extra; 0 means the extra was
	 * missing and is rejected in onStartCommand.
	 */
	private int mNetVerstionCode;
	
	/**
	 * Set by the cancel receiver or by the loop at the end of the stream; the loop checks it after
	 * each written chunk and stops.
	 */
	private boolean canceled = false;

	private NotificationManager manager;
	private Notification notification;
	private CanceledReceiver mCanceledReceiver;
	
	/**
	 * Bound to the main looper because the service is constructed on the main thread, so runnables
	 * posted here run where notification setup and stopSelf belong.
	 */
	private Handler mHandler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			mUrl = intent.getStringExtra("url");
			mNetVerstionCode = intent.getIntExtra("code", 0);
			// Both extras are required; an empty URL or a code of 0 returns without starting any
			// work.
			if(TextUtils.isEmpty(mUrl) || mNetVerstionCode == 0){
				Log.d(TAG, "参数错误");
				Utils.showToast(UpdateService.this, "参数错误");
				// START_REDELIVER_INTENT makes the system deliver the same intent again if the
				// process is killed before the service stops.
				return Service.START_REDELIVER_INTENT;
			}
			// File checks and network IO run off the main thread; everything in run() happens on
			// this worker thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
						apkPath = NetConstant.CACHE_PATH;
						apkName = Utils.getFileName(mUrl);
						File file = new File(apkPath, apkName);
						Log.d(TAG, "SD卡已挂载");
						if (file.exists()) {
							int verstionCode = Utils.getAPKPathVerstion(UpdateService.this, file);
							Log.d(TAG, "安装包已存在");
							// A matching version code means the cached file is the wanted build,
							// so it is installed without a download.
							if(verstionCode == mNetVerstionCode){
								Log.d(TAG, "版本相同，开始安装,verstionCode="+verstionCode);
								installApk();
							}else{
								Log.d(TAG, "版本不同，开始删除本地文件");
								boolean deleteFile = Utils.deleteFiledeleteFile(file);
								if(deleteFile){
									Log.d(TAG, "删除完成，准备下载");
									prepareDownload();
								}else{
									Utils.showToast(UpdateService.this, "删除本地同名文件失败！");
									// The download goes ahead even if the delete failed, because
									// FileOutputStream in downloadApk truncates the same path when
									// it opens it.
									prepareDownload();
									Log.d(TAG, "删除文件失败");
								}
							}
						}else{
							Log.d(TAG, "文件不存在，开始准备下载");
							prepareDownload();
						}
					}else{
						Log.d(TAG, "SD卡不存在");
						Utils.showToast(UpdateService.this, "SD卡未挂载");
					}
				}
			}).start();
		}catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		return Service.START_REDELIVER_INTENT;
	}

	/**
	 * Called on a worker thread and blocks in downloadApk until the stream ends, is canceled or
	 * fails. Both handlers use the main looper, so the posted setup runs before any progress
	 * message sent afterwards, and notification is set when handler reads it.
	 */
	private void prepareDownload() {
		mHandler.post(new Runnable() {
			public void run() {
				registerBroader();
				setUpNotifiction();
			}
		});
		downloadApk();
	}

	private void setUpNotifiction() {
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.vip_logo;
		CharSequence tickerText = "开始下载";
		long when = System.currentTimeMillis();
		notification = new Notification(icon, tickerText, when);
		RemoteViews contentView = new RemoteViews(getPackageName(),R.layout.notify_update_layout);
		contentView.setTextViewText(R.id.name, "正在下载中");
		
		// The cancel button broadcasts action "canceled" with extra "canceled"; CanceledReceiver
		// checks both, so they must change together.
		Intent intent = new Intent("canceled");
		intent.putExtra("canceled", "canceled");
		PendingIntent canceledPendingIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		contentView.setOnClickPendingIntent(R.id.cancle, canceledPendingIntent);
		
		notification.contentView = contentView;
		Intent nfIntent = new Intent(UpdateService.this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(UpdateService.this, 0, nfIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		// Id 0 is shared with the progress updates and every cancel call, so they all act on this
		// one notification.
		manager.notify(0, notification);
	}
	
	public void registerBroader() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("canceled");
		mCanceledReceiver = new CanceledReceiver();
		registerReceiver(mCanceledReceiver, intentFilter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver is only registered once a download starts, so null means there is nothing
		// to unregister.
		if (mCanceledReceiver != null) {
			unregisterReceiver(mCanceledReceiver);
		}
	}
	
	class CanceledReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String stop = intent.getStringExtra("canceled");
			if ("canceled".equals(stop)) {
				canceled = true;
				// Setting canceled stops the download loop after its current chunk, while the
				// notification is removed and the service stops at once.
				manager.cancel(0);
				stopSelf();
			}
		}
	}
	
	/**
	 * Runs on the main thread: what 1 carries a percentage in arg1, what 2 means the stream ended
	 * and installation should start.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				int rate = msg.arg1;
				if (rate < 100) {
					RemoteViews contentView = notification.contentView;
					contentView.setTextViewText(R.id.tv_progress, rate+ "%");
					contentView.setProgressBar(R.id.progressbar, 100, rate, false);
				} else {
					stopSelf();
				}
				manager.notify(0, notification);
				break;
			case 2:
				manager.cancel(0);
				// installApk runs here on the main thread, which is why its retry branch starts a
				// new thread.
				installApk();
				break;
			}
		}
	};
	
	/**
	 * Last reported percentage; a message is sent only when the rate rises by at least one. With
	 * length 10000 and 1024-byte reads, count 1024 gives rate 10 and is sent, count 2048 gives 20.
	 */
	private int laterate = 0;
	private void downloadApk() {
		Utils.showToast(UpdateService.this, "正在下载中，可在通知栏取消下载");
		try {
			if(mUrl != null){
				URL url = new URL(mUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				int length = conn.getContentLength();
				int count = 0;
				File files = new File(apkPath);
				if (!files.exists()) {
					files.mkdirs();
				}
				File apkFile = new File(apkPath, apkName);
				InputStream in = conn.getInputStream();
				FileOutputStream os = new FileOutputStream(apkFile);
				byte[] bts = new byte[1024];
				int numread = 0;
				while (true) {
					numread = in.read(bts);
					count += numread;
					// Float division before multiplying keeps fractions; the cast truncates, so
					// 1536 of 10000 bytes gives 15.
					int rate = (int) (((float) count / length) * 100);
					if (rate >= (laterate + 1)) {
						laterate = rate;
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = rate;
						handler.sendMessage(msg);
					}
					// At end of stream install is requested through handler, and canceled is set
					// to end the loop; installApk clears it before any new download.
					if (numread <= 0) {
						handler.sendEmptyMessage(2);
						canceled = true;
						break;
					}
					os.write(bts, 0, numread);
					if (canceled) {
						break;
					}
				}
				// Streams are closed only after the loop exits without an exception.
				in.close();
				os.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.toString();
			e.printStackTrace();
			// 下载失败：告诉用户，取消进度通知并停止服务(在主线程，排在设置通知之后)
			Utils.showToast(UpdateService.this, "下载失败，请稍后重试");
			mHandler.post(new Runnable() {
				public void run() {
					manager.cancel(0);
					stopSelf();
				}
			});
		}
	}
	private void installApk() {
		File apkfile = new File(apkPath, apkName);
		if (apkfile.exists() & apkfile.isFile()) {
			boolean exists = apkfile.exists();
			boolean isFile = apkfile.isFile() & exists;
			// A version code of 0 from Utils.getAPKPathVerstion is treated as not a usable
			// package: the file is deleted and downloaded again.
			if(Utils.getAPKPathVerstion(UpdateService.this, apkfile) != 0 & isFile){
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setDataAndType(
						Uri.parse("file://" + apkfile.toString()),
						"application/vnd.android.package-archive");
				startActivity(i);
			}else {
				Utils.deleteFile(apkfile.getAbsolutePath());
				// 上次下载结束时置了canceled并留下进度，重新下载前复位
				canceled = false;
				laterate = 0;
				// 由主线程的handler调用时不能在主线程下载
				new Thread(new Runnable() {
					public void run() {
						prepareDownload();
					}
				}).start();
			}
		}
	}
}
