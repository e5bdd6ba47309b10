/*
 * Binds each recommended app (icon, name, description) to a row and reports taps on the row's
 * download button to one optional listener. The row's view is reused when the list passes one in,
 * and the button's listener is replaced on every bind.
 */
package com.rentevan.sound.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.bean.AppInfo;

import java.util.List;

/**
 * 推荐应用列表
 */
public class AppAdapter extends BaseAdapter {
	private Context mContext;
	private List<AppInfo> mAppInfos;
	/**
	 * May stay null, in which case download taps are ignored.
	 */
	private OnDownloadClickListener mOnDownloadClickListener;

	public AppAdapter(Context context, List<AppInfo> appInfos) {
		this.mContext = context;
		this.mAppInfos = appInfos;
	}

	public void setOnDownloadClickListener(OnDownloadClickListener onDownloadClickListener) {
		this.mOnDownloadClickListener = onDownloadClickListener;
	}

	@Override
	public int getCount() {
		return mAppInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mAppInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A new row is inflated only when there is no recycled one.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.lv_app_item, parent, false);
		}
		// Final so the click listener captures this row's app and not whichever app the recycled
		// view last showed.
		final AppInfo appInfo = mAppInfos.get(position);
		((ImageView) convertView.findViewById(R.id.iv_app_icon)).setImageResource(appInfo.getIcon());
		((TextView) convertView.findViewById(R.id.tv_app_name)).setText(appInfo.getAppName());
		((TextView) convertView.findViewById(R.id.tv_app_description)).setText(appInfo.getDescription());
		// Set again on every bind, so a recycled row reports the app it now shows.
		convertView.findViewById(R.id.bt_app_download).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnDownloadClickListener != null) {
					mOnDownloadClickListener.onDownload(appInfo);
				}
			}
		});
		return convertView;
	}

	/**
	 * Receives the AppInfo whose button was tapped.
	 */
	public interface OnDownloadClickListener {
		void onDownload(AppInfo appInfo);
	}
}
