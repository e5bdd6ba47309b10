/*
 * Shows a paged list of shared ringtones built from a cached XML file, with pull-to-refresh and
 * load-more paging. initData fetches page 1 on a worker thread and posts LOAD_DONE or LOAD_ERROR
 * to mHandler, which changes views and binds the adapter on the handler's thread. Load-more and
 * refresh follow the same pattern: a background fetch, then a message the handler applies to
 * mShartList and mAdapter. mXmlPath is assigned only inside initData, so both later paths rely on
 * initData having run first.
 */
package com.rentevan.sound.fragment;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rentevan.sound.R;
import com.rentevan.sound.adapter.RingListAdapter;
import com.rentevan.sound.bean.RingInfo;
import com.rentevan.sound.constant.NetConstant;
import com.rentevan.sound.util.Tools;
import com.rentevan.sound.util.Utils;
import com.rentevan.sound.view.widget.PullToLoadMore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareFragment extends BaseFragment implements MediaPlayer.OnCompletionListener {

	private static final String TAG = "ShareFragment";
	private PullToLoadMore mListView;
	private List<RingInfo> mShartList = new ArrayList<RingInfo>();
	private final int LOAD_DONE = 200;
	private final int LOAD_ERROR = 404;
	private LinearLayout mLinLoading;
	private RingListAdapter mAdapter;
	private SwipeRefreshLayout mWaveSwipeRefresh;
	private String mXmlPath;
	/**
	 * Last page number shown; initData loads page 1, loadMoreData raises it before each fetch and
	 * lowers it again on an empty result, and regreshData resets it to 1.
	 */
	private int mCurrentPpage = 1;
	private boolean isLoad;
	/**
	 * Page 1 result handed from the refreshNetData worker to the LOAD_NET_DONE case.
	 */
	private List<RingInfo> mRefreshList;
	private static final int LOAD_NET_DONE = 600;
	private static final int LOAD_NET_ERROR = 604;
	private LinearLayout mLoad_error;
	private RelativeLayout mRelatLoad;
	private LinearLayout mContent;

	@Override
	public View getChildViewLayout(LayoutInflater inflater) {
		return inflater.inflate(R.layout.fragment_share, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		mLinLoading = (LinearLayout) getView().findViewById(R.id.load_list);
		mRelatLoad = (RelativeLayout) getView().findViewById(R.id.relat_load);
		mContent = (LinearLayout) getView().findViewById(R.id.content);
		// Loads only when the list is empty, so a recreated view keeps the items already fetched
		// and is bound to them as after a load.
		if (mShartList == null || mShartList.size()==0) {

			initData();
		} else {
			mHandler.sendEmptyMessage(LOAD_DONE);
		}
	}

	/**
	 * Built with no Looper argument, so it handles messages on the thread that created the
	 * fragment; each case is skipped once getActivity() is null, which drops replies that arrive
	 * after the fragment is detached.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (getActivity() != null) {
				switch (msg.what) {
				case LOAD_DONE:

					
					mLinLoading.setVisibility(View.GONE);
					// mLoad_error stays null until the first LOAD_ERROR looks it up, hence the
					// check.
					if (mLoad_error!=null) {
						mLoad_error.setVisibility(View.GONE);
					}
					mRelatLoad.setVisibility(View.GONE);
					mContent.setVisibility(View.VISIBLE);
					// Runs on every LOAD_DONE, so the widgets are looked up again and the adapter
					// is rebuilt over the current mShartList.
					initWidget(getView());
					mAdapter = new RingListAdapter(getActivity(), mShartList,
							mHandler,ShareFragment.this,206);
					mListView.setAdapter(mAdapter);
					Log.d(TAG, "获取列表成功");
					break;
				case LOAD_ERROR:
					mLinLoading.setVisibility(View.GONE);
					mLoad_error = (LinearLayout) getView().findViewById(
							R.id.load_error);
					mLoad_error.setVisibility(View.VISIBLE);
					Button bt_refresh = (Button) getView().findViewById(
							R.id.bt_refresh);
					bt_refresh.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mLoad_error.setVisibility(View.GONE);
							// Retry reruns the whole initData path, including the cache-age check.
							initData();
						}
					});
					Log.e(TAG, "获取列表失败");
					break;
				// 800 carries the next page to append, 801 means the next page returned nothing, 802
				// only redraws the current rows.
				case 800:
					// msg.obj is the page list posted by loadMoreData.
					mShartList.addAll((List<RingInfo>) msg.obj);
					if (mAdapter != null) {

						mAdapter.setList(mShartList);
						mAdapter.notifyDataSetChanged();
					}
					break;
				case 801:
					Utils.showToast(context,
							getResources().getString(R.string.load_have_what));
					break;
				case NetConstant.HANDLER_REFRESH_LIST:
					if (mAdapter != null) {

						mAdapter.notifyDataSetChanged();
					}
					break;
				case LOAD_NET_DONE:
					if (mWaveSwipeRefresh != null) {
						mWaveSwipeRefresh.setRefreshing(false);
					}
					regreshData();
					break;
				case LOAD_NET_ERROR:
					if (mWaveSwipeRefresh != null) {
						mWaveSwipeRefresh.setRefreshing(false);
					}
					Utils.showToast(
							context,
							getResources().getString(
									R.string.tv_refresh_the_anomalies));
					break;
				default:
					break;
				}
			}
		}

	};

	/**
	 * Points the adapter at mRefreshList, then copies the same items into mShartList and resets
	 * paging, so the next load-more requests page 2.
	 */
	private void regreshData() {
		Log.d(TAG, "刷新成功");
		mAdapter.setList(mRefreshList);
		mAdapter.notifyDataSetChanged();
		Log.d(TAG, "适配器已刷新");
		Utils.showToast(context,
				getResources().getString(R.string.tv_Refresh_to_complete));

		if (mShartList != null) {
			mShartList.clear();
			mShartList.addAll(mRefreshList);
			mCurrentPpage = 1;

		}
	}

	private void initData() {

		initLoading();
		new Thread() {
			public void run() {
				super.run();
				// Page numbers are appended to this base, e.g. page 3 ends in "&p=3"; each page
				// holds up to 50 entries.
				mXmlPath = "http://m.5577.com/ring/xml.asp?a=0&f=RingType&i=0&o=Grade&"
						+ "PageSize=50&p=";
				File tmpf;
				// The default of 0 means no recorded download, so the first run always downloads;
				// 14400000 ms is 4 × 3600 × 1000, four hours.
				long lastUpdateTime = Tools.sharedP.getLong("TYPE_SHARE", 0L);
				// 缓存未超过4小时则直接使用本地缓存
				if (lastUpdateTime
						+ 14400000L > System
						.currentTimeMillis()) {

				} else {
					// The timestamp is stored before the download, so the next four hours read
					// from the file; the existence and emptiness checks below still fetch from the
					// network when the file is missing or yields nothing.
					lastUpdateTime = System.currentTimeMillis();
					SharedPreferences.Editor editor = Tools.sharedP.edit();
					editor.putLong("TYPE_SHARE", lastUpdateTime);
					editor.commit();
					Tools.loadxml(mXmlPath + "1", "type_share.xml");
				}
				tmpf = new File(NetConstant.CACHE_DATA_PATH + "/"
						+ "type_share.xml");
				// A cache file that parses to an empty or null list is treated like a missing one:
				// the list is fetched from the URL and the file is written again.
				if (tmpf.exists()) {
					mShartList = Tools.GetRingInfofromFile(tmpf);
					if (mShartList == null || mShartList.size() == 0) {
						mShartList = Tools.GetRingInfofromUrl(mXmlPath + "1");
						Tools.loadxml(mXmlPath + "1", "type_share.xml");
					}
				} else {
					mShartList = Tools.GetRingInfofromUrl(mXmlPath + "1");
					Tools.loadxml(mXmlPath + "1", "type_share.xml");
				}
				// Success is judged by a non-empty list; LOAD_DONE is posted after 700 ms and
				// LOAD_ERROR after 500 ms.
				if (mShartList != null && mShartList.size() > 0) {
					mHandler.sendEmptyMessageDelayed(LOAD_DONE, 700);
				} else {
					mHandler.sendEmptyMessageDelayed(LOAD_ERROR, 500);
				}
			};
		}.start();
	}

	private void initLoading() {
		mLinLoading.setVisibility(View.VISIBLE);
	}

	private void initWidget(View view) {
		mWaveSwipeRefresh = (SwipeRefreshLayout) getView().findViewById(
				R.id.sw_refresh);
		// 刷新图标颜色
		mWaveSwipeRefresh
				.setColorSchemeResources(android.R.color.holo_red_dark);
		mWaveSwipeRefresh
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						refreshNetData();
					}
				});

		mListView = (PullToLoadMore) getView().findViewById(R.id.lv_ring);
		mListView.setVisibility(View.VISIBLE);
		mListView.setOnLoadMoreListener(onRefreshListener);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

		// When playback ends, the rows are redrawn so they show the current play state.
		mHandler.sendEmptyMessage(NetConstant.HANDLER_REFRESH_LIST);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the rows on each return to the foreground.
		mHandler.sendEmptyMessage(NetConstant.HANDLER_REFRESH_LIST);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mAdapter != null) {
			mAdapter.pauseMusic();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAdapter != null) {
			mAdapter.stopMusic();
			mAdapter = null;
		}
	}

	private LoadListener onRefreshListener = new LoadListener();

	private class LoadListener implements PullToLoadMore.OnLoadMoreListener {
		public LoadListener() {
		}

		@Override
		public void onLoadingMore() {
			// Waits 2000 ms on the handler's thread before starting the fetch; the footer is
			// hidden as soon as the worker thread starts, not when the page arrives.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {

					loadMoreData();
					mListView.hideFooterView();
				}
			}, 2000);
		}
	}

	List<RingInfo> loadMoreList = new ArrayList<RingInfo>();

	/**
	 * 加载更多数据
	 * 
	 */
	private void loadMoreData() {
		new Thread() {
			public void run() {
				super.run();
				try {
					if (loadMoreList != null) {
						loadMoreList.clear();
					}
					// Raised before the request, e.g. from 1 to ask for page 2; an exception or
					// empty result lowers it back so the same page is asked for again next time.
					mCurrentPpage++;
					loadMoreList = Tools.GetRingInfofromUrl(mXmlPath + mCurrentPpage);
				} catch (Exception e) {
				}

				if (mHandler != null && loadMoreList != null
						&& loadMoreList.size() > 0) {
					isLoad = true;
					mHandler.obtainMessage(800, loadMoreList).sendToTarget();
				} else {
					isLoad = false;
					mCurrentPpage--;
					mHandler.sendEmptyMessage(801);
				}
			}
		}.start();
	}

	private void refreshNetData() {

		Log.d(TAG, "刷新中");

		Utils.runInThread(new Runnable() {

			@Override
			public void run() {
				// Always page 1: mXmlPath + 1 yields "...&p=1", and the cache file is rewritten
				// with the same page.
				mRefreshList = Tools.GetRingInfofromUrl(mXmlPath + 1);
				Tools.loadxml(mXmlPath + 1, "type_share.xml");

				if (mRefreshList != null && mRefreshList.size() > 0) {
					mHandler.sendEmptyMessageDelayed(LOAD_NET_DONE, 700);
				} else {
					mHandler.sendEmptyMessageDelayed(LOAD_NET_ERROR, 500);
				}
			}
		});

	}
}
