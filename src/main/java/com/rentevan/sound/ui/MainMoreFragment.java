/*
 * Builds the settings screen: a three-row list whose taps start a background version check, clear
 * the cache directory or open a share chooser, plus a version label and a recommended-apps button.
 * Background threads never touch views. They post a what code to mHandler, which shows the
 * matching toast on the main thread. CLEAR_DONE shares that what space with the Tools update
 * codes, so the three are told apart only by value.
 */
package com.rentevan.sound.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.ijinshan.kingmob.recommend.RecommendManager;
import com.rentevan.sound.fragment.BaseFragment;
import com.rentevan.sound.R;
import com.rentevan.sound.constant.NetConstant;
import com.rentevan.sound.util.Tools;

import java.io.File;

public class MainMoreFragment extends BaseFragment implements AdapterView.OnItemClickListener {
private AQuery aQuery;
/**
 * Row labels. Their length sets the adapter's row count, so only the first three entries of
 * list_imgs are shown, matched by index.
 */
private final String[] list_txts = { "检查更新","清除缓存", "推荐好友"};
private final int[] list_imgs = {R.drawable.sx1,R.drawable.anniu1,R.drawable.wjsc,R.drawable.sc2 };
private final int CLEAR_DONE = 1;
/**
 * True while a cleaning thread runs, so further taps on the clear row start no second thread; it
 * is set on the main thread and cleared by the worker.
 */
private boolean isCleanIng = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_more, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		aQuery = new AQuery(getView());
		aQuery.id(R.id.main_more_version).text("铃声朵朵" +Tools.getAppVersion()  );
		aQuery.id(R.id.more_app).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RecommendManager.getInstance(getActivity()).showRecommendApps(getActivity());
			}
		});
		// Clicks go to onItemClick, which acts on the row position alone because the adapter
		// supplies no items or ids.
		aQuery.id(R.id.main_more_list).adapter(new MoreAdapter(getActivity()))
		.itemClicked(this);
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (position) {
		case 0:
			Toast.makeText(getActivity(), "已启动后台检测版本", Toast.LENGTH_SHORT).show(); 
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs off the main thread. The returned state is posted unchanged as the
					// message what, and codes other than UPDATE_ERROR and UPDATE_SUCCESS show no
					// toast.
					int updateState = Tools.updateRing();
					mHandler.sendEmptyMessage(updateState);
				}
			}).start();
			break;
		case 1:
			removeCache();//移除缓存
			break;
		case 2:
			shareApp();//推荐好友
			break;
		default:
			break;
		}
	}
	/**
	 * shareApp 推荐好友
	 */
	private void shareApp() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "推荐好友");
		intent.putExtra(Intent.EXTRA_TEXT,"【我机铃声】是一款在线网络下载铃声软件,你再也不为找铃声,做铃声而烦恼，动动手指,你将拥有海量级铃声！下载地址 :http://ringapp.example/ring.apk，" +
				"我还推荐你以后就用【我机市场】客户端：http://ringapp.example/tn/market_ring.apk下载更多好玩的应用！");
		startActivity(Intent.createChooser(intent, "推荐好友"));
	}
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A result can arrive after the fragment has left its activity; no toast then.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case Tools.UPDATE_ERROR:
				Toast.makeText(getActivity(), "服务器获取最新版本失败", Toast.LENGTH_SHORT).show();
				break;
			case Tools.UPDATE_SUCCESS:
				Toast.makeText(getActivity(), "已经是最新版本", Toast.LENGTH_SHORT).show();
				break; 
			case CLEAR_DONE:
				Toast.makeText(getActivity(),"缓存清空完毕", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * removeCache 移除缓存
	 */
	private void removeCache() {
		if(!isCleanIng){
			isCleanIng = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Only the direct children of the cache directory are deleted. File.delete
					// returns false without throwing on a non-empty subdirectory, so such entries
					// stay, and a missing directory still ends with the done toast.
					File cacheFile = new File(NetConstant.CACHE_PATH);
					if (cacheFile.exists()) {
						File[] files = cacheFile.listFiles();
						// listFiles returns null when the path is not a directory or cannot be
						// read.
						if (files != null) {
							for (File file : files) {
								file.delete();
							}
						}
					}
					// Cleared before posting, so a tap after the toast can start a new clean.
					isCleanIng = false;
					mHandler.sendEmptyMessage(CLEAR_DONE);
				}
			}).start();
			 
		}   
	}
	
	class MoreAdapter extends BaseAdapter {

		LayoutInflater inflater;
		public MoreAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Three rows, positions 0 to 2, matching the cases handled in onItemClick.
			return list_txts.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row already carries its ViewHolder in the tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_content, null);
				holder = new ViewHolder();
				holder.iconView = (ImageView) convertView.findViewById(R.id.content_icon);
				holder.titleView = (TextView) convertView.findViewById(R.id.content_icon_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// 显示的图片
			holder.iconView.setImageResource(list_imgs[position]);
			// 显示的标题
			holder.titleView.setText(list_txts[position]);
			holder.titleView.setTextColor(Color.BLACK);
			return convertView;
		}

		private class ViewHolder {
			ImageView iconView;
			TextView titleView;
		}
	}
	
	
	
}
