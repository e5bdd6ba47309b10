/*
 * Shows a list of ringtones chosen by an intent string array holding a content type (201 to 205),
 * a title, a class id and a search key. initData reads these and starts a worker thread that fills
 * m_listKeys, either from a cached XML file refreshed at most every four hours or, for searches,
 * straight from the server. mHandler then builds RingListAdapter on the main thread or shows the
 * error view. mXmlPath is left ending in p= so a page number can be appended, as in mXmlPath + 1
 * for page 1. Playback is paused and stopped along with the activity.
 */
package com.rentevan.sound.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.rentevan.sound.R;
import com.rentevan.sound.adapter.RingListAdapter;
import com.rentevan.sound.bean.RingInfo;
import com.rentevan.sound.util.RingConstants;
import com.rentevan.sound.util.Tools;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SeachListActivity extends Activity implements View.OnClickListener,
		MediaPlayer.OnCompletionListener {
	private AQuery aQuery;
	private ListView mListView;
	private View mFootView;
	private RingListAdapter mAdapter;
	private String mXmlPath;
	// 分类id
	private String mClassId;
	// 搜索内容
	private String mSearchKey;
	// 标题
	private String mTitle;
	private String[] mStr;
	// 内容类型
	private int mContentType;
	/**
	 * Codes for mStr[0]; any other value fetches nothing, leaving m_listKeys as it was (empty on
	 * the first load).
	 */
	private final int CONTENT_TYPE_CLASS = 201;
	private final int CONTENT_TYPE_SEARCH = 202;
	private final int CONTENT_TYPE_NEWEST = 203;
	private final int CONTENT_TYPE_HOTTEST = 204;
	private final int CONTENT_TYPE_SHARE = 205;
	private final String TAG = "ListFragment";
	/**
	 * Message codes the loader thread posts to mHandler.
	 */
	private final int LOAD_DONE = 200;
	private final int LOAD_ERROR = 404;
	/**
	 * Starts empty, so a failed first load is seen as size 0; each fetch method replaces the list,
	 * and message 800 appends to it.
	 */
	private List<RingInfo> m_listKeys = new ArrayList<RingInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.list_fragment);
		// Precondition: the extra holds at least four strings and the first parses as an int, or
		// initData throws.
		mStr = getIntent().getStringArrayExtra("intent");
		initData();
		((ImageButton) findViewById(R.id.list_fragment_backBtn))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SeachListActivity.this.onBackPressed();
					}
				});
	}

	private void initData() {
		mContentType = Integer.valueOf(mStr[0]);
		mTitle = mStr[1];
		mClassId = mStr[2];
		mSearchKey = mStr[3];
		aQuery = new AQuery(this);
		// A null title hides the whole title bar, not just the text.
		if (mTitle != null) {
			aQuery.id(R.id.list_fragment_title).text(mTitle);
		} else {
			aQuery.id(R.id.list_fragment_titleRL).visibility(View.GONE);
		}
		aQuery.id(R.id.list_fragment_backBtn).clicked(this);
		aQuery.id(R.id.list_fragment_refreshBtn).clicked(this);
		mFootView = LayoutInflater.from(this).inflate(
				R.layout.list_foot_loading, null);
		mListView = (ListView) findViewById(R.id.list_fragment_list);
		new Thread(initData).start();
	}

	/**
	 * Runs on a worker thread: it picks the fetch method by type, then posts LOAD_DONE after 700
	 * ms if any rings were found, else LOAD_ERROR after 500 ms.
	 */
	Runnable initData = new Runnable() {

		@Override
		public void run() {
			switch (mContentType) {
			case CONTENT_TYPE_CLASS:
				getTypeClassList(); // 各分类信息
				break;
			case CONTENT_TYPE_SEARCH:
				getTypeSearchList();// 搜索界面获得列表
				break;
			case CONTENT_TYPE_NEWEST:
				getTypeNewest(); // 最新
				break;
			case CONTENT_TYPE_HOTTEST:
				getTypeHottest(); // 最热
				break;
			case CONTENT_TYPE_SHARE:
				getTypeShare(); // 分享
				break;
			}

			if (m_listKeys != null && m_listKeys.size() > 0) {
				mHandler.sendEmptyMessageDelayed(LOAD_DONE, 700);
			} else {
				mHandler.sendEmptyMessageDelayed(LOAD_ERROR, 500);
			}
		}
	};
	/**
	 * Created on the main thread, so every case runs there and may touch views. This class itself
	 * sends only LOAD_DONE, LOAD_ERROR and HANDLER_REFRESH_LIST; the handler is also passed to
	 * RingListAdapter.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_DONE:
				// 通知ListView更新数据.
				aQuery.id(R.id.list_fragment_loading).visibility(View.GONE);
				aQuery.id(R.id.list_fragment_error).visibility(View.GONE);
				// A new adapter is built on every successful load, refreshes included, and is
				// given mXmlPath (still ending in p=), the footer view and this handler.
				mAdapter = new RingListAdapter(m_listKeys,
						SeachListActivity.this, mXmlPath, mListView, mFootView,
						mHandler, null, mContentType);
				mListView.removeFooterView(mFootView);// 刷新时先移除原有的底部视图
				mListView.addFooterView(mFootView);// 注意要在AQuery的.adapter()方法被调用前addFooterView.否则会出现
													// java.lang.IllegalStateException:
													// Cannot add header view to
													// list -- setAdapter has
													// already been called.
				aQuery.id(R.id.list_fragment_list).adapter(mAdapter);
				Log.d(TAG, "Adapter设置完成");
				break;
			case LOAD_ERROR:
				aQuery.id(R.id.list_fragment_loading).visibility(View.GONE);
				aQuery.id(R.id.list_fragment_error).visibility(View.VISIBLE);
				Log.e(TAG, "获取列表失败");
				break;
			case 800: // 列表滑动下载更多完成
				// msg.obj must be a List<RingInfo>; it is appended to the shared list, which is
				// handed to the adapter again before the redraw.
				m_listKeys.addAll((List<RingInfo>) msg.obj);
				if (mAdapter != null) {
					mAdapter.setList(m_listKeys);
					mAdapter.notifyDataSetChanged();
					mAdapter.setUnScrolling(true);
				}
				break;
			case 801: // 已到最底部,去除底部加载视图.
				Toast.makeText(SeachListActivity.this, "已经到最底", Toast.LENGTH_SHORT)
						.show();
				// Removing the footer hides the loading row once no more pages are available.
				mListView.removeFooterView(mFootView);
				break;
			case RingConstants.HANDLER_REFRESH_LIST: // 更新数据源.
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			case RingConstants.WECHAT_SHARE_ERROR:
				Toast.makeText(SeachListActivity.this, "微信分享失败",
						Toast.LENGTH_SHORT).show();
				break;
			case RingConstants.WECHAT_NOT_INSTALL:
				Toast.makeText(SeachListActivity.this, "您还没有安装微信，建议您先使用我机市场下载微信",
						Toast.LENGTH_SHORT).show();
				Tools.wjMarket(); // 用户未安装微信时，打开我机市场下载微信
				break;
			case RingConstants.FAOVRITE_DONE: // 已经加入到收藏列表中
				Toast.makeText(SeachListActivity.this, "已经加入到收藏列表中",
						Toast.LENGTH_SHORT).show();
				break;
			case RingConstants.FAOVRITE_SUCCESS:
				Toast.makeText(SeachListActivity.this, "加入收藏成功",
						Toast.LENGTH_SHORT).show();
				break;
			case RingConstants.SETTING_RING_SUCCESS:
				Toast.makeText(SeachListActivity.this, "设置成功",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.list_fragment_backBtn:
			getFragmentManager().popBackStack();
			break;
		// Shows the spinner and reruns the same loader; LOAD_DONE then swaps in a fresh adapter.
		case R.id.list_fragment_refreshBtn:
			aQuery.id(R.id.list_fragment_loading).visibility(View.VISIBLE);
			new Thread(initData).start();
			break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mContentType", mContentType);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the list whenever the activity returns; before the first load finishes there is
		// no adapter, and the message does nothing.
		mHandler.sendEmptyMessage(RingConstants.HANDLER_REFRESH_LIST);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mAdapter != null) {
			// Playback is held by the adapter, so it is paused here and stopped on destroy. After
			// the adapter is dropped, messages such as 800 and HANDLER_REFRESH_LIST skip their
			// adapter calls.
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

	// 获取相关分类列表
	private void getTypeClassList() {
		// A default of 0 makes the first visit to a class always download. Each class id has its
		// own timestamp key and cache file.
		long lastUpdateTime = Tools.sharedP.getLong("TYPE_CLASS_" + mClassId,
				0l);
		mXmlPath = "http://m.ringtones.example/ring/xml.asp?a=0&f=ClassId&PageSize=50&i="
				+ mClassId + "&p=";
		// 14400000 ms is 4 hours. Example: a save 3 hours ago leaves lastUpdateTime + 14400000 one
		// hour ahead of now, so the cache is read without downloading; after 4 hours or more it
		// downloads again. The time is stored before the download runs.
		if (lastUpdateTime + 14400000 <= System.currentTimeMillis()) {
			lastUpdateTime = System.currentTimeMillis();
			SharedPreferences.Editor editor = Tools.sharedP.edit();
			editor.putLong("TYPE_CLASS_" + mClassId, lastUpdateTime).commit();
			// 下载xml文件
			Tools.loadxml(mXmlPath + 1, "type_class_" + mClassId + ".xml");
		}
		File tmpf = new File(RingConstants.CACHE_DATA_PATH + "/type_class_"
				+ mClassId + ".xml");
		// The file name matches the one given to Tools.loadxml. An absent file, or one that yields
		// null or no rings, is replaced by a direct fetch of page 1 plus a fresh download into the
		// cache.
		if (tmpf.exists()) {
			m_listKeys = Tools.GetRingInfofromFile(tmpf);
			if (m_listKeys == null || m_listKeys.size() == 0) {
				m_listKeys = Tools.GetRingInfofromUrl(mXmlPath + 1);
				Tools.loadxml(mXmlPath + 1, "type_class_" + mClassId + ".xml");
			}
		} else {
			m_listKeys = Tools.GetRingInfofromUrl(mXmlPath + 1);
			Tools.loadxml(mXmlPath + 1, "type_class_" + mClassId + ".xml");
		}
	}

	private void getTypeSearchList() {
		// 搜索界面获得列表
		Log.d(TAG, "getTypeSearchList已调用");
		try {
			// Search results are never cached; a null key becomes empty and is URL-encoded as
			// GB2312 into the c parameter.
			if (mSearchKey == null)
				mSearchKey = "";
			mXmlPath = "http://m.ringtones.example/ring/xml.asp?a=3&f=ResTitle&PageSize=50&c="
					+ URLEncoder.encode(mSearchKey, "GB2312") + "&p=";
			m_listKeys = Tools.GetRingInfofromUrl(mXmlPath + 1);
			Log.d(TAG,
					"uri=http://m.ringtones.example/ring/xml.asp?a=3&f=ResTitle&PageSize=50&c="
							+ URLEncoder.encode(mSearchKey, "GB2312"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same four-hour cache rule as getTypeClassList, using one fixed preference key and one cache
	 * file for the newest list.
	 */
	private void getTypeNewest() {
		// 最新
		long lastUpdateTime = Tools.sharedP.getLong("TYPE_NEWEST", 0l);
		mXmlPath = "http://m.ringtones.example/ring/xml.asp?a=0&o=id&PageSize=50&p=";
		if (lastUpdateTime + 14400000 <= System.currentTimeMillis()) {
			lastUpdateTime = System.currentTimeMillis();
			SharedPreferences.Editor editor = Tools.sharedP.edit();
			editor.putLong("TYPE_NEWEST", lastUpdateTime).commit();
			// 下载xml文件
			Tools.loadxml(mXmlPath + 1, "type_newest" + ".xml");
		}
		File tmpf = new File(RingConstants.CACHE_DATA_PATH + "/type_newest"
				+ ".xml");
		if (tmpf.exists()) {
			m_listKeys = Tools.GetRingInfofromFile(tmpf);
			if (m_listKeys == null || m_listKeys.size() == 0) {
				m_listKeys = Tools.GetRingInfofromUrl(mXmlPath + 1);
				Tools.loadxml(mXmlPath + 1, "type_newest" + ".xml");
			}
		} else {
			m_listKeys = Tools.GetRingInfofromUrl(mXmlPath + 1);
			Tools.loadxml(mXmlPath + 1, "type_newest" + ".xml");
		}
	}

	/**
	 * Same four-hour cache rule, ordered by Hits, with its own key and file.
	 */
	private void getTypeHottest() {
		// 最热
		mXmlPath = "http://m.ringtones.example/ring/xml.asp?a=0&o=Hits&PageSize=50&p=";
		long lastUpdateTime = Tools.sharedP.getLong("TYPE_HOTTEST", 0l);
		if (lastUpdateTime + 14400000 <= System.currentTimeMillis()) {
			lastUpdateTime = System.currentTimeMillis();
			SharedPreferences.Editor editor = Tools.sharedP.edit();
			editor.putLong("TYPE_HOTTEST", lastUpdateTime).commit();
			// 下载xml文件
			Tools.loadxml(mXmlPath + 1, "type_hottest.xml");
		}
		File tmpf = new File(RingConstants.CACHE_DATA_PATH + "/type_hottest"
				+ ".xml");
		if (tmpf.exists()) {
			m_listKeys = Tools.GetRingInfofromFile(tmpf);
			if (m_listKeys == null || m_listKeys.size() == 0) {
				m_listKeys = Tools.GetRingInfofromUrl(mXmlPath + 1);
				Tools.loadxml(mXmlPath + 1, "type_hottest.xml");
			}
		} else {
			m_listKeys = Tools.GetRingInfofromUrl(mXmlPath + 1);
			Tools.loadxml(mXmlPath + 1, "type_hottest.xml");
		}
	}

	/**
	 * Same four-hour cache rule, ordered by Grade, with its own key and file.
	 */
	private void getTypeShare() {
		// 分享
		mXmlPath = "http://m.ringtones.example/ring/xml.asp?a=0&f=RingType&i=0&o=Grade&PageSize=50&p=";
		long lastUpdateTime = Tools.sharedP.getLong("TYPE_SHARE", 0l);
		if (lastUpdateTime + 14400000 <= System.currentTimeMillis()) {
			lastUpdateTime = System.currentTimeMillis();
			SharedPreferences.Editor editor = Tools.sharedP.edit();
			editor.putLong("TYPE_SHARE", lastUpdateTime).commit();
			// 下载xml文件
			Tools.loadxml(mXmlPath + 1, "type_share.xml");
		}
		File tmpf = new File(RingConstants.CACHE_DATA_PATH + "/type_share"
				+ ".xml");
		if (tmpf.exists()) {
			m_listKeys = Tools.GetRingInfofromFile(tmpf);
			if (m_listKeys == null || m_listKeys.size() == 0) {
				m_listKeys = Tools.GetRingInfofromUrl(mXmlPath + 1);
				Tools.loadxml(mXmlPath + 1, "type_share.xml");
			}
		} else {
			m_listKeys = Tools.GetRingInfofromUrl(mXmlPath + 1);
			Tools.loadxml(mXmlPath + 1, "type_share.xml");
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Each finished playback redraws the list rows through mHandler.
		mHandler.sendEmptyMessage(RingConstants.HANDLER_REFRESH_LIST);
	}
}
