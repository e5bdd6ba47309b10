/*
 * Downloads a ring file into downloadPath in the background, records it through
 * DownloadDBOperator, and on the main thread can set it as a ringtone and notify a listener.
 * onDownload(url) starts the task with the URL as params[0]. doInBackground returns the absolute
 * path on success or when the file already exists, and null otherwise. onPostExecute acts only
 * when that path names an existing file. ringType -1 means a plain download; any other value is
 * passed to Tools.setRingSound and changes the toasts shown.
 */
package com.rentevan.sound.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.rentevan.sound.bean.RingInfo;
import com.rentevan.sound.db.DownloadDBOperator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadAsyncTask extends AsyncTask<String, String, String> {
	private static final String TAG = "DownloadAsyncTask";
	
	private final Context context;
	private final RingInfo ringInfo;
	private final String downloadPath;
	private final DownloadDBOperator favDBoper;
	// -1: plain download, otherwise the ring type to set after download
	private final int ringType;
	/**
	 * Optional; onPostExecute checks it for null before calling it.
	 */
	private OnDownloadFinlshListener mOnDownloadFinlshListener;

	public void setOnDownloadFinlshListener(OnDownloadFinlshListener onDownloadFinlshListener) {
		mOnDownloadFinlshListener = onDownloadFinlshListener;
	}

	public DownloadAsyncTask(Context context, RingInfo ringInfo, String path, DownloadDBOperator favDBOp,
			int ringType) {
		this.downloadPath = path;
		this.context = context;
		this.ringInfo = ringInfo;
		this.favDBoper = favDBOp;
		this.ringType = ringType;
	}

	@Override
	protected String doInBackground(String... params) {
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			
			Utils.showToast(context, "SD卡未挂载，无法下载");
			return null;
		}
		File downFile = new File(downloadPath);
		if(!downFile.exists()){
			downFile.mkdirs();
		}
		// The file name comes from the URL, so a second request for the same URL takes the
		// already-exists branch.
		String fileName = Utils.getFileName(params[0]);
		File filePathName = new File(downloadPath, fileName);
		if(!filePathName.exists() && !filePathName.isFile()){
			if(ringType == -1){
				Utils.showToast(context, "已加入下载列表");
			}else{
				Utils.showToast(context, "已加入下载列表，下载完成自动设置");
			}
			InputStream inputStream;
			FileOutputStream outputStream;
			try {
				URL url = new URL(params[0]);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setConnectTimeout(10 * 1000);
				urlConnection.setDoInput(true);
				// Both connect and read time out after 10 seconds, and an IOException deletes the
				// partial file.
				urlConnection.setReadTimeout(10 * 1000);
				// Only HTTP 200 counts as success; any other code writes nothing and returns null.
				if(urlConnection.getResponseCode() == 200){
					inputStream = urlConnection.getInputStream();
					outputStream = new FileOutputStream(filePathName);
					byte[] bts = new byte[1024];
					int len = 0;
					while (true) {
						len = inputStream.read(bts);
						if (len == -1) {
							break;
						}
						outputStream.write(bts, 0, len);
					}
					if(inputStream != null){
						inputStream.close();
					}
					if(outputStream != null){
						outputStream.close();
					}				
					// The cache path and time are set before saving, so the stored record points
					// at the finished file.
					ringInfo.setCachePath(filePathName.getAbsolutePath());
					ringInfo.setCacheTime(String.valueOf(System.currentTimeMillis()));
					favDBoper.addFavoriteRing(ringInfo);
					// When a ring type is set, no completion toast is shown here; onPostExecute
					// sets the ring instead.
					if (ringType == -1) {
						Utils.showToast(context, ringInfo.getTitleName() + "下载完成");
					}
					return filePathName.getAbsolutePath();
				}else{
					if(ringType == -1){
						Utils.showToast(context, "下载文件失败!");
					}else{
						Utils.showToast(context, "设置铃声失败，请重新设置!");
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// 下载中断，删除不完整的文件，否则下次会当作已下载的文件
				filePathName.delete();
			}
		}else{
			// With a ring type set, the existing path is returned without toasts or a database
			// write, so onPostExecute sets the ring from it.
			if(ringType == -1){
				Utils.showToast(context, "文件已存在!");
				// Checked by ring name so an existing file is not recorded twice.
				boolean isFavorite = favDBoper.isFavoriteRing(ringInfo.getRingName());
				if(!isFavorite){
					ringInfo.setCachePath(filePathName.getAbsolutePath());
					ringInfo.setCacheTime(String.valueOf(System.currentTimeMillis()));
					favDBoper.addFavoriteRing(ringInfo);
				}
			}
			return filePathName.getAbsolutePath();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		Log.d(TAG, "ringType="+ringType);
		if(!TextUtils.isEmpty(result)){
			File file = new File(result);
			// The file check guards against a path whose file has gone since doInBackground
			// returned.
			if(file.exists() && file.isFile()){
				if(ringType != -1){
					Tools.setRingSound(context, ringInfo.getTitleName(), result, ringType);
				}
				if(mOnDownloadFinlshListener != null){
					mOnDownloadFinlshListener.onFinlsh();
				}
			}
		}
	}
	
	public void onDownload(String url){
		// AsyncTask.execute runs only once per instance, so each download needs a new
		// DownloadAsyncTask.
		super.execute(url);
	}

	public interface OnDownloadFinlshListener{
		void onFinlsh();
	}
}
