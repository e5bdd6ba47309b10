/*
 * Shows an app's details taken from Intent extras and downloads its APK, or installs it if it is
 * already on disk. onCreate fills the views and builds a DownloadBean. It then reuses the
 * Downloader stored for this URL in GloubVariables.g_downloaderMap, or creates and stores one.
 * onResume starts the download unless installFlag says not to. Background threads poll getProgress
 * once a second and post the value through mHandler to the progress view. isLive stops those
 * threads after onDestroy.
 */
package com.rentevan.sound.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.rentevan.sound.download.DownloadEngineCallback;
import com.rentevan.sound.download.Downloader;
import com.rentevan.sound.download.common.DownloaderErrorException;
import com.rentevan.sound.download.db.EngineDBOperator;
import com.rentevan.sound.download.entity.DownloadBean;
import com.rentevan.sound.activity.BaseActivity;
import com.rentevan.sound.R;
import com.rentevan.sound.SoundApplication;
import com.rentevan.sound.util.GloubVariables;
import com.rentevan.sound.util.RingConstants;
import com.rentevan.sound.util.Tools;
import com.rentevan.sound.view.MyMainProgress;

import java.io.File;

public class AppDownloadDialog extends BaseActivity implements
		DownloadEngineCallback {
	private Button btnCancle, btnUp;
	private String strTitle = "", strContent = "", strSoftId = "",
			strPackageName = "", strUrl = "", strIcon = "", strVersion = "";
	private String strVercode = "0";
	private String strSize = "";
	private String strTime = "";
	private Intent getIntent;
	/**
	 * Set when the APK file already exists or the downloader is in state 22; onResume reads it to
	 * skip clearing the task record and starting a new download.
	 */
	private boolean installFlag;
	private MyMainProgress progress;
	private Downloader mDownloader;
	private AQuery aQuery;
	/**
	 * Volatile because onDestroy writes it on the main thread while the polling threads read it.
	 */
	private volatile boolean isLive;// 关闭后进度线程随之结束

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getIntent = getIntent();
		isLive = true;
		strTitle = getIntent.getStringExtra("title");// 标题
		strContent = getIntent.getStringExtra("content");// 内容
		strSoftId = getIntent.getStringExtra("softId");
		strPackageName = getIntent.getStringExtra("packageName");
		strIcon = getIntent.getStringExtra("iconUrl");
		strUrl = getIntent.getStringExtra("url");
		strSize = getIntent.getStringExtra("size");
		strVersion = getIntent.getStringExtra("version");
		strVercode = getIntent.getStringExtra("vercode");
		strTime = getIntent.getStringExtra("time");

		setContentView(R.layout.appdownload);
		btnUp = (Button) findViewById(R.id.btnupdate);
		btnCancle = (Button) findViewById(R.id.btncancle);
		TextView txtContent = (TextView) findViewById(R.id.updateinfo);
		TextView titleV = (TextView) findViewById(R.id.update_title);
		ImageView icon = (ImageView) findViewById(R.id.list_ivico);
		TextView time = (TextView) findViewById(R.id.update_time);
		TextView version = (TextView) findViewById(R.id.update_version);
		TextView size = (TextView) findViewById(R.id.update_size);
		TextView txtWeb = (TextView) findViewById(R.id.update_webDownload);
		progress = (MyMainProgress) findViewById(R.id.update_progress);
		aQuery = new AQuery(this);

		// The size view is hidden only when the extra is absent; an empty string is still shown
		// with its label.
		if (strSize == null) {
			aQuery.id(size).visibility(View.GONE);
		} else {
			aQuery.id(size).text("安装包大小：" + strSize);
		}
		aQuery.id(version).text("版本：" + strVersion);
		aQuery.id(btnUp).text("下载");
		if (strTime == null || strTime.equals("")) {
			aQuery.id(time).visibility(View.GONE);
		} else {
			aQuery.id(time).text("升级时间：" + strTime);
		}
		aQuery.id(icon).image(strIcon, true, true, 48, R.drawable.ic_launcher,
				RingConstants.DEFAULT_BITMAP, 0);
		titleV.setText(strTitle);

		txtWeb.setText(Html.fromHtml("下载失败请点击<a href=\"" + strUrl + "\">这里</a>下载"));
		txtWeb.setMovementMethod(LinkMovementMethod.getInstance()); // 当用html标签时需要添加否则不可用点击

		String strcn = "";
		// Splits on the literal "||", so "a||b" displays as "a\nb\n", one entry per line.
		String[] array = strContent.split("\\|\\|");
		for (int i = 0; i < array.length; i++) {
			strcn += array[i] + "\n";
		}

		txtContent.setText(strcn);
		DownloadBean bean = new DownloadBean();
		bean.url = strUrl;
		bean.fileName = strTitle;
		bean.fileId = strSoftId;
		bean.packageName = strPackageName;
		bean.iconUrl = strIcon;
		bean.fileVersion = strVersion;
		bean.fileVersionCode = Integer.valueOf(strVercode);
		// Only the last path component of softId is used, so "x/123" saves as APP_PATH +
		// "123.apk"; a null id concatenates as "null.apk".
		bean.savePath = RingConstants.APP_PATH + fileNameOf(strSoftId) + ".apk";

		// Install mode needs both a finished task record and the file on disk; if the file is
		// gone, installFlag stays false and onResume downloads again.
		if (EngineDBOperator.getInstance(AppDownloadDialog.this).isTaskDone(
				bean.url)) {
			final File file = new File(bean.savePath);
			if (file.exists()) {
				btnCancle.setVisibility(View.GONE);
				btnUp.setText("安装");
				installFlag = true;
				btnUp.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Tools.installApk(AppDownloadDialog.this,
								file.getAbsolutePath());
						finish();
					}
				});
			}
		} 

		try {
			// Downloaders are shared through a map keyed by URL, so reopening the dialog for the
			// same URL reuses an existing downloader instead of creating a second one.
			mDownloader = GloubVariables.g_downloaderMap.get(strUrl);
            if(mDownloader==null){
            	mDownloader = new Downloader(bean, AppDownloadDialog.this,
    					SoundApplication.getInstance(), AppDownloadDialog.this);
            	GloubVariables.g_downloaderMap.put(strUrl, mDownloader);
            }
		} catch (DownloaderErrorException e1) {
			e1.printStackTrace();
			// 没有下载器就无从下载，关闭对话框
			finish();
			return;
		}

		// In state 22 the dialog only watches progress: the button is hidden and installFlag is
		// set, so onResume will not start the downloader again.
		if (mDownloader.getDownloaderState() == 22) {
			progress.setVisibility(View.VISIBLE);
			btnUp.setVisibility(View.GONE);
			installFlag = true;
			progress.setNowProgress(mDownloader.getProgress());
			new Thread(new Runnable() {
				@Override
				public void run() {
					int ps = 0;
					// Posts the current percent each second and stops at 100 or once the dialog is
					// destroyed.
					while (isLive && ps <= 100) {
						ps = mDownloader.getProgress();
						mHandler.sendEmptyMessage(ps);
						if (ps == 100) {
							break;
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}

		btnCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one right after onCreate.
		if (!installFlag) {
			EngineDBOperator.getInstance(AppDownloadDialog.this)
					.deleteCompleteTaskByUrl(strUrl);

			// When a time extra is present the download waits for the button; otherwise it starts
			// as soon as the dialog resumes.
			if (strTime != null && !strTime.equals("")) {
				btnUp.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						btnUp.setVisibility(View.GONE);
						progress.setVisibility(View.VISIBLE);
						startDownload();
					}
				});
			} else {
				btnUp.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				startDownload();
			}
		}
	}

	private static String fileNameOf(String id) {
		return id == null ? null : new File(id).getName();
	}

	private void startDownload() {
		mDownloader.startDownloader();
		new Thread(new Runnable() {
			@Override
			public void run() {
				int ps = 0;
				// Counts one-second ticks, so the bar can creep forward while the real progress
				// stays near zero.
				int optimizeNum = 0;// 优化进度条
				while (isLive && ps <= 100) {
					ps = mDownloader.getProgress();
					if (ps != 100 && ps >= 0) {
						// Larger thresholds are checked first. For example, on tick 5 with ps 0
						// the first matching branch is optimizeNum > 4, so the bar shows 2; after
						// tick 10 it shows 5.
						if (optimizeNum > 10 && ps < 5) {
							mHandler.sendEmptyMessage(5);
						} else if (optimizeNum > 8 && ps < 4) {
							mHandler.sendEmptyMessage(4);
						} else if (optimizeNum > 6 && ps < 3) {
							mHandler.sendEmptyMessage(3);
						} else if (optimizeNum > 4 && ps < 2) {
							mHandler.sendEmptyMessage(2);
						} else if (optimizeNum > 2 && ps < 1) {
							mHandler.sendEmptyMessage(1);
						} else {
							mHandler.sendEmptyMessage(ps);
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						optimizeNum++;
						continue;
					}
					// A negative value ends polling: it is posted after a 1.5 s pause, per the
					// original comment, whereas 100 is posted at once; both leave the loop.
					if (ps < 0) {// 等待失败消息
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					mHandler.sendEmptyMessage(ps);
					break;
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Polling threads see this at their next loop check, so they stop within one sleep
		// interval.
		isLive = false;
	}

	@Override
	public void callbackWhenDownloadTaskListener(int type,
			final DownloadBean info, String errMsg) {
		// Closes the dialog for callback types 26 and -2, but only while it is still live.
		if (isLive && (type == 26 || type == -2)) {
			finish();
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there;
	 * msg.what carries the percent shown.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progress.setProgress(msg.what);
		};
	};

}
