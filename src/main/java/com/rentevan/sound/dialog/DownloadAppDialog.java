/*
 * Shows the update details of the first CSoft in the list and downloads that package with a
 * Downloader shared through GloubVariables.g_downloaderMap under its URL. The constructor calls
 * initWidget, which fills the views and then calls initData; initData needs the buttons and
 * progress view already found. initData picks one of three states: file already downloaded (the
 * button becomes install), download running (polling resumes), or neither (the stale record is
 * cleared and, with no time given, the download starts at once). Polling threads hand the percent
 * to mHandler, and the caller's handler receives 200 with the APK File, or 500 on cancel.
 */
package com.rentevan.sound.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.SoundApplication;
import com.rentevan.sound.bean.CSoft;
import com.rentevan.sound.constant.NetConstant;
import com.rentevan.sound.download.DownloadEngineCallback;
import com.rentevan.sound.download.Downloader;
import com.rentevan.sound.download.common.DownloaderErrorException;
import com.rentevan.sound.download.db.EngineDBOperator;
import com.rentevan.sound.download.entity.DownloadBean;
import com.rentevan.sound.util.GloubVariables;
import com.rentevan.sound.view.widget.DownloadProgressView;

import java.io.File;
import java.util.List;

public class DownloadAppDialog extends Dialog implements
		DownloadEngineCallback, View.OnClickListener {
	private static final String TAG = "DownloadAppDialog";

	private Button mBtn_cancel;
	private Button mBtn_updata;

	/**
	 * Set when the APK is already present or a download is running. It makes the update button
	 * hand over the file instead of downloading, and it stops initData from clearing the task
	 * record.
	 */
	private boolean installFlag;
	private String mStrUrl;
	private Downloader mDownloader;
	private final Context mContext;
	private DownloadBean mBean;

	private DownloadProgressView mProgress;
	private List<CSoft> mLstsoftSefl;
	private CSoft mCSoft;

	private String mTime;
	private String mUrl;
	private boolean isLive;
	private Handler sHandler;

	/**
	 * Polling threads pass the percent as msg.what, so the progress view is touched only on this
	 * handler's looper thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgress.setProgress(msg.what);
		}
	};

	@Override
	public void callbackWhenDownloadTaskListener(int state, DownloadBean bean,
			String info) {
		// 下载完成(26)或出错(-2)时关闭对话框
		if (isLive) {
			// Only these two states close the dialog; other states are ignored here.
			if (state == 26
					|| state == -2) {
				dismiss();
			}
		}
	}

	public DownloadAppDialog(Context context, List<CSoft> lstsoftSefl,
			Handler h) {
		super(context, R.style.SaveFileDialogAnimation);
		setContentView(R.layout.dialog_download_app);
		this.mLstsoftSefl = lstsoftSefl;
		this.mContext = context;
		this.sHandler = h;
		isLive = true;
		// initWidget ends by calling initData
		initWidget();
	}

	private void initWidget() {
		TextView tv_version = (TextView) findViewById(R.id.update_version);
		TextView tv_time = (TextView) findViewById(R.id.update_time);
		TextView tv_content = (TextView) findViewById(R.id.upd_ateinfo);
		TextView tv_size = (TextView) findViewById(R.id.update_size);
		TextView tv_webDownload = (TextView) findViewById(R.id.update_webDownload);
		mBtn_cancel = (Button) findViewById(R.id.btn_cancle);
		mBtn_updata = (Button) findViewById(R.id.btn_update);
		mBtn_updata.setOnClickListener(DownloadAppDialog.this);
		mBtn_cancel.setOnClickListener(DownloadAppDialog.this);

		// Only the first entry is used; an empty list throws IndexOutOfBoundsException here.
		mCSoft = mLstsoftSefl.get(0);

		tv_version.setText(mContext.getResources().getString(
				R.string.tv_verstion)
				+ mCSoft.getVer());

		if (!TextUtils.isEmpty(mCSoft.getTime())) {
			tv_time.setText(mContext.getResources().getString(
					R.string.updata_time)
					+ mCSoft.getTime());
		} else {
			tv_time.setVisibility(View.GONE);
		}

		tv_size.setText(mContext.getResources().getString(R.string.app_size)
				+ mCSoft.getSize());

		tv_webDownload.setText(Html.fromHtml("下载失败请点击<a href=\""
				+ mCSoft.getURL() + "\">这里</a>下载"));

		String strcn = "";
		String tmp_all = mCSoft.getContent();
		// Items are separated by a double pipe, which is escaped because split takes a regex; for
		// example, Fix||New shows as two lines, Fix and New.
		String[] array = tmp_all.split("\\|\\|");
		for (int i = 0; i < array.length; i++) {
			strcn = strcn + array[i] + "\n";
		}

		tv_content.setText(strcn);

		mProgress = (DownloadProgressView) findViewById(R.id.update_progress);

		initData();
	}

	private void initData() {
		mStrUrl = mCSoft.getURL();
		String strTitle = mCSoft.getTitle();
		String softID = mCSoft.getSoftID();
		String packageName = mCSoft.getPackageName();
		String icoUrl = mCSoft.getIcoUrl();
		String strVersion = mCSoft.getVer();
		String verCode = mCSoft.getVerCode();
		mTime = mCSoft.getTime();

		mBean = new DownloadBean();
		mBean.url = mStrUrl;
		mBean.fileName = strTitle;
		mBean.fileId = softID;
		mBean.packageName = packageName;
		mBean.iconUrl = icoUrl;
		mBean.fileVersion = strVersion;
		// verCode must be numeric; otherwise Integer.valueOf throws NumberFormatException, and
		// nothing here catches it.
		mBean.fileVersionCode = Integer.valueOf(verCode);
		// For softID 42 this is APP_PATH followed by 42.apk; the same path is checked below and
		// sent to the caller on install.
		mBean.savePath = NetConstant.APP_PATH + softID + ".apk";

		// 先判断有无已经下载的应用
		if (EngineDBOperator.getInstance(mContext).isTaskDone(mBean.url)) {
			File file = new File(mBean.savePath);
			if (file.exists()) {
				mBtn_cancel.setVisibility(View.GONE);
				mBtn_updata.setText(mContext.getResources().getString(
						R.string.tv_installation));
				installFlag = true;
				Message message = Message.obtain();
				message.what = 200;
				message.obj = file;
				sHandler.sendMessage(message);
			}
		}

		// 从GloubVariables下载器表中获取下载引擎，如果没有需要重新new
		try {
			// Reusing the map entry means reopening the dialog for the same URL attaches to the
			// existing downloader instead of creating a second one.
			mDownloader = GloubVariables.g_downloaderMap.get(mStrUrl);
			if (mDownloader == null) {
				mDownloader = new Downloader(mBean, mContext,
						SoundApplication.getInstance(), this);
				GloubVariables.g_downloaderMap.put(mStrUrl, mDownloader);
			}
		} catch (DownloaderErrorException e1) {
			e1.printStackTrace();
		}

		// 判断下载器是否下载状态(22)，如果是则设置进度条，并异步更新下载进度
		if (mDownloader.getDownloaderState() == 22) {
			mProgress.setVisibility(View.VISIBLE);
			mBtn_updata.setVisibility(View.GONE);
			mBtn_cancel.setBackgroundResource(R.drawable.bt_bottom_selector);
			installFlag = true;
			mProgress.setNowProgress(mDownloader.getProgress());
			// Polls once a second and stops only when the progress reads exactly 100.
			new Thread(new Runnable() {
				public void run() {
					int ps;
					for (ps = 0; ps <= 100;) {
						ps = mDownloader.getProgress();
						mHandler.sendEmptyMessage(ps);
						if (ps == 100)
							break;
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
		// Reached when neither the finished file nor a running download was found.
		if (!installFlag) {
			// 如果没有在下载任务，并且数据库中存在已经下载的文件，则需要删除
			EngineDBOperator.getInstance(mContext).deleteCompleteTaskByUrl(
					mStrUrl);
			// 没有更新时间时直接开始下载，否则等待用户点击更新按钮
			if (null == mTime || mTime.equals("")) {
				mBtn_updata.setVisibility(View.GONE);
				mBtn_cancel.setBackgroundResource(R.drawable.bt_bottom_selector);
				mProgress.setVisibility(View.VISIBLE);
				startDownload();
			}
		}

	}

	/**
	 * 开始下载，并异步更新下载进度
	 */
	private void startDownload() {
		mDownloader.startDownloader();
		new Thread(new Runnable() {
			public void run() {
				// n counts completed polls, so the stepped display below can advance while the
				// real value stays low.
				int ps, n = 0;
				for (ps = 0; ps <= 100;) {
					ps = mDownloader.getProgress();
					// A value of 100 or a negative value ends polling; a negative value is posted
					// after a 1.5 second pause.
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
					}

					// 进度长时间停留在开头时，按轮询次数逐步推进显示的进度
					if (n > 10 && ps < 5) {
						mHandler.sendEmptyMessage(5);
					} else if (n > 8 && ps < 4) {
						mHandler.sendEmptyMessage(4);
					} else if (n > 6 && ps < 3) {
						mHandler.sendEmptyMessage(3);
					} else if (n > 4 && ps < 2) {
						mHandler.sendEmptyMessage(2);
					} else if (n > 2 && ps < 1) {
						mHandler.sendEmptyMessage(1);
					} else {
						mHandler.sendEmptyMessage(ps);
					}

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					n++;
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancle:
			// Only notifies the caller with 500; the dialog is not dismissed here.
			sHandler.sendEmptyMessage(500);
			break;
		case R.id.btn_update:
			// 已下载完成时按钮为"安装"：把文件再交给调用者(200)，不重新下载
			if (installFlag) {
				Message message = Message.obtain();
				message.what = 200;
				message.obj = new File(mBean.savePath);
				sHandler.sendMessage(message);
				break;
			}
			// Same switch to progress mode as the automatic start in initData.
			mBtn_updata.setVisibility(View.GONE);
			mBtn_cancel.setBackgroundResource(R.drawable.bt_bottom_selector);
			mProgress.setVisibility(View.VISIBLE);
			startDownload();
			break;
		}
	}

}
