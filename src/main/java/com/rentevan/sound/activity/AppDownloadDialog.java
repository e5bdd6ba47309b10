/*
 * Shows a download or update prompt for one app and drives its download. onCreate reads the app
 * details from the launching Intent, fills the dialog, and builds a DownloadBean. It reuses the
 * Downloader stored for the URL in GloubVariables.g_downloaderMap, or creates one and stores it
 * there. onResume starts the download, or waits for a button press, unless installFlag says the
 * file is already finished or in progress. Background threads poll the downloader's progress once
 * a second and post it to mHandler, which updates the progress view on the UI thread; isLive stops
 * them after onDestroy.
 */
package com.rentevan.sound.activity;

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
import com.rentevan.sound.R;
import com.rentevan.sound.SoundApplication;
import com.rentevan.sound.constant.NetConstant;
import com.rentevan.sound.download.DownloadEngineCallback;
import com.rentevan.sound.download.Downloader;
import com.rentevan.sound.download.common.DownloaderErrorException;
import com.rentevan.sound.download.db.EngineDBOperator;
import com.rentevan.sound.download.entity.DownloadBean;
import com.rentevan.sound.util.GloubVariables;
import com.rentevan.sound.util.Tools;
import com.rentevan.sound.view.widget.DownloadProgressView;

import java.io.File;

/**
 * Also registered as the Downloader's callback, so downloader state changes can close the dialog.
 */
public class AppDownloadDialog extends BaseActivity implements DownloadEngineCallback {
	private AQuery aQuery;
	private Button btnUp, btnCancle;// 立即更新、暂不更新按钮
	/**
	 * These defaults are overwritten in onCreate by Intent extras, which may be null when an extra
	 * is missing.
	 */
	private String strTitle = "", strContent = "", strSoftId = "",
			strPackageName = "", strUrl = "", strIcon = "", strVersion = "",
			strVercode = "0", strSize = "", strTime = "";
	private boolean installFlag;// 是否已经下载完毕或已开始下载，不再重新开始下载
	private Intent getIntent;
	private volatile boolean isLive;// 活动是否尚未销毁，进度线程随之结束
	private Downloader mDownloader;
	private DownloadProgressView progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getIntent = getIntent();
		isLive = true;
		// 获取传递过来的值
		strTitle = getIntent.getStringExtra("title");
		strContent = getIntent.getStringExtra("content");
		strSoftId = getIntent.getStringExtra("softId");
		strPackageName = getIntent
				.getStringExtra("packageName");
		strIcon = getIntent.getStringExtra("iconUrl");
		strUrl = getIntent.getStringExtra("url");
		strSize = getIntent.getStringExtra("size");
		strVersion = getIntent.getStringExtra("version");
		strVercode = getIntent.getStringExtra("vercode");
		strTime = getIntent.getStringExtra("time");
		setContentView(R.layout.dialog_appdownload);
		btnUp = (Button) findViewById(R.id.btnupdate);
		btnCancle = (Button) findViewById(R.id.btncancle);
		TextView txtContent = (TextView) findViewById(R.id.updateinfo);
		TextView titleV = (TextView) findViewById(R.id.update_title);
		ImageView icon = (ImageView) findViewById(R.id.list_ivico);
		TextView time = (TextView) findViewById(R.id.update_time);
		TextView version = (TextView) findViewById(R.id.update_version);
		TextView size = (TextView) findViewById(R.id.update_size);
		TextView txtWeb = (TextView) findViewById(R.id.update_webDownload);// 第三方下载链接
		progress = (DownloadProgressView) findViewById(R.id.update_progress);
		aQuery = new AQuery(this);
		// A missing size hides the row; the version row is always shown, even when strVersion is
		// null.
		if (strSize == null) {
			aQuery.id(size).visibility(View.GONE);
		} else {
			aQuery.id(size).text(
					getResources().getString(R.string.app_size) + strSize);
		}
		aQuery.id(version).text(
				getResources().getString(R.string.tv_verstion) + strVersion);
		aQuery.id(btnUp).text(
				getResources().getString(R.string.tv_download));
		// A non-empty time also decides, in onResume, whether the download waits for a button
		// press or starts at once.
		if (strTime != null && !strTime.equals("")) {
			aQuery.id(time).text(
					getResources().getString(R.string.updata_time) + strTime);
		} else {
			aQuery.id(time).visibility(View.GONE);

		}
		aQuery.id(icon).image(strIcon, true, true, 48, R.drawable.sound,
				NetConstant.DEFAULT_BITMAP, 0);
		titleV.setText(strTitle);
		txtWeb.setText(Html.fromHtml("下载失败请点击<a href=\"" + strUrl
				+ "\">这里</a>下载"));
		txtWeb.setMovementMethod(LinkMovementMethod.getInstance());

		String strcn = "";
		// Each "||" in the content becomes a line break, for example "a||b" is shown as "a\nb\n".
		String[] array = strContent.split("\\|\\|");
		for (int i = 0; i < array.length; i++) {
			strcn = strcn + array[i] + "\n";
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
		// Only the last path component of the soft id is used in the file name, so an id like
		// "x/y/42" saves to APP_PATH + "42.apk".
		bean.savePath = NetConstant.APP_PATH + fileNameOf(strSoftId) + ".apk";
		// 判断是否已经下载完毕，安装应用
		if (EngineDBOperator.getInstance(this).isTaskDone(bean.url)) {
			final File file = new File(bean.savePath);
			// 文件存在则更换文字
			if (file.exists()) {
				btnCancle.setVisibility(View.GONE);
				btnUp.setText(getResources().getString(R.string.tv_installation));
				installFlag = true;
				btnUp.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						Tools.installApk(AppDownloadDialog.this,
								file.getAbsolutePath());
						finish();
					}
				});
			}
		}
		try {
			// Sharing downloaders by URL lets a reopened dialog attach to a download that is
			// already running instead of starting a second one.
			mDownloader = GloubVariables.g_downloaderMap.get(strUrl);
			if (mDownloader == null) {
				mDownloader = new Downloader(bean, this, SoundApplication
						.getInstance(), this);
				GloubVariables.g_downloaderMap.put(strUrl, mDownloader);
			}
		} catch (DownloaderErrorException e1) {
			e1.printStackTrace();
			// 下载器创建失败, 关闭对话框
			finish();
			return;
		}
		// 如果已经开启下载，则显示下载，隐藏立即更新
		if (mDownloader.getDownloaderState() == 22) {
			progress.setVisibility(View.VISIBLE);
			btnUp.setVisibility(View.GONE);
			btnCancle.setBackgroundResource(R.drawable.bt_bottom_selector);
			installFlag = true;
			progress.setNowProgress(mDownloader.getProgress());
			new Thread(new Runnable() {
				public void run() {
					int ps = 0;
					while (isLive && ps <= 100) {
						ps = mDownloader.getProgress();
						mHandler.sendEmptyMessage(ps);
						// Stops after a final 100 or any negative value, after posting that value
						// once.
						if (ps == 100 || ps < 0) {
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
			public void onClick(final View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// installFlag is true after a finished file, a running download or a previous
		// startDownload, so a later onResume never repeats this.
		if (!installFlag) {
			// 将数据库中已存在的记录移除
			EngineDBOperator.getInstance(this).deleteCompleteTaskByUrl(strUrl);
			if (strTime != null && !strTime.equals("")) {
				btnUp.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						btnUp.setVisibility(View.GONE);
						btnCancle
								.setBackgroundResource(R.drawable.bt_bottom_selector);
						progress.setVisibility(View.VISIBLE);
						startDownload();
					}
				});
			} else {
				btnUp.setVisibility(View.GONE);
				btnCancle.setBackgroundResource(R.drawable.bt_bottom_selector);
				progress.setVisibility(View.VISIBLE);
				startDownload();
			}
		}
	}

	/**
	 * @function 取标识中的文件名部分
	 */
	private static String fileNameOf(final String id) {
		return new File(String.valueOf(id)).getName();
	}

	/**
	 * @function 开始下载任务
	 */
	private void startDownload() {
		// 开始后台下载
		installFlag = true;
		mDownloader.startDownloader();
		new Thread(new Runnable() {
			public void run() {
				int ps = 0;
				int optimizeNum = 0;
				while (isLive && ps <= 100) {
					ps = mDownloader.getProgress();
					// 进度条优化
					if (ps == 100 || ps < 0) {
						if (ps < 0) {
							try {
								Thread.sleep(1500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						mHandler.sendEmptyMessage(ps);
						break;
					} else if (optimizeNum > 10 && ps < 5) {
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
				}
			}
		}).start();

	}

	/**
	 * Created on the UI thread as a field initializer, so progress.setProgress always runs on that
	 * thread; msg.what carries the percentage.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			progress.setProgress(msg.what);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the flag ends both polling loops at their next check and makes later downloader
		// callbacks ignored.
		isLive = false;
	}

	/**
	 * 下载线程状态返回
	 */
	public void callbackWhenDownloadTaskListener(final int state,
			final DownloadBean downloadBean, final String msg) {
		// Callbacks that arrive after onDestroy are dropped so that finish is not called on a
		// destroyed activity.
		if (isLive) {
			// 状态为 26 或 -2 时关闭对话框
			if (state == 26
					|| state == -2) {
				finish();
			}
		}
	}

}
