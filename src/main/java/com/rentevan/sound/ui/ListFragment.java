/*
 * Shows one list of rings in a fragment: a search result, a class, or the newest, hottest or share
 * list. The type, title and keys come from initFragment. onActivityCreated starts the initData
 * Runnable on a worker thread. That thread picks a loader by content type, and each loader except
 * search reads a cached XML file, refreshed every four hours, or falls back to the network. The
 * loader fills m_listKeys, then posts LOAD_DONE or LOAD_ERROR to mHandler, which builds the
 * adapter on the handler's thread. The adapter gets the same handler, and later messages go
 * through it to add pages, show toasts or redraw the rows.
 */
package com.rentevan.sound.ui;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.rentevan.sound.fragment.BaseFragment;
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

public class ListFragment extends BaseFragment implements View.OnClickListener,
		MediaPlayer.OnCompletionListener {
	private AQuery aQuery;
	private RingListAdapter mAdapter;
	private View mFootView;
	private String mTitle;
	private String mClassId; // 分类ID
	private String mSearchKey; // 搜索关键字
	/**
	 * Holds one of the CONTENT_TYPE_ values; it is saved in onSaveInstanceState and read back in
	 * onViewStateRestored. A value of 0 matches no loader in initData, so the list stays as it was
	 * and LOAD_ERROR is posted.
	 */
	private int mContentType;
	private String mXmlPath; // 用于获取RingInfo列表的Xml路径
	private ListView mListView;

	/**
	 * These values must equal the plain numbers that MainHomeFragment passes to initFragment (204,
	 * 203, 205).
	 */
	private final int CONTENT_TYPE_CLASS = 201;
	private final int CONTENT_TYPE_SEARCH = 202;
	private final int CONTENT_TYPE_NEWEST = 203;
	private final int CONTENT_TYPE_HOTTEST = 204;
	private final int CONTENT_TYPE_SHARE = 205;

	private final String TAG = "ListFragment";
	private final int LOAD_DONE = 200;
	private final int LOAD_ERROR = 404;

	public ListFragment() {
	}

	/**
	 * 用于传递列表基本信息
	 * 
	 * @param contentType
	 *            本页的展示内容（分类、搜索、最新、最热、分享），用CONTENT_TYPE_XXX表示
	 */
	public void initFragment(int contentType, String title, String classId,
			String searchKey) {
		// Call this before the fragment is attached, because onActivityCreated reads mTitle and
		// initData reads mContentType.
		Log.d(TAG, "initFragment已调用");
		mContentType = contentType;
		mTitle = title;
		mClassId = classId;
		mSearchKey = searchKey;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView已调用");
		return inflater.inflate(R.layout.list_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated已调用");
		aQuery = new AQuery(getView());
		// A null title hides the whole title bar; the home tabs pass null.
		if (mTitle != null) {
			aQuery.id(R.id.list_fragment_title).text(mTitle);
		} else {
			aQuery.id(R.id.list_fragment_titleRL).visibility(View.GONE);
		}
		aQuery.id(R.id.list_fragment_backBtn).clicked(this);
		aQuery.id(R.id.list_fragment_refreshBtn).clicked(this);
		// The footer is inflated once and then reused, so that removeFooterView in the handler
		// finds the same view on each refresh.
		mFootView = LayoutInflater.from(getActivity()).inflate(
				R.layout.list_foot_loading, null);
		mListView = (ListView) getView().findViewById(R.id.list_fragment_list);
		// The load runs off the main thread. Its result reaches the UI only through mHandler.
		new Thread(initData).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.list_fragment_backBtn:
			getFragmentManager().popBackStack();
			break;
		case R.id.list_fragment_refreshBtn:
			// Shows the spinner again; LOAD_DONE or LOAD_ERROR hides it once the new load ends.
			aQuery.id(R.id.list_fragment_loading).visibility(View.VISIBLE);
			new Thread(initData).start();
			break;
		default:
			break;
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// This runs after onActivityCreated has already started a load with the current type. A
		// second load starts only when the saved type is positive and differs from it, for example
		// a saved 204 over a type of 0.
		int nowCT = mContentType;
		if (savedInstanceState != null) {
			int tmpCT = savedInstanceState.getInt("mContentType");
			if (tmpCT > 0) {
				mContentType = tmpCT;
			}
		}
		if (nowCT != mContentType) {
			new Thread(initData).start();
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
		// Redraws the existing rows whenever the fragment comes back; MainHomeFragment also calls
		// this directly when a tab is selected.
		mHandler.sendEmptyMessage(RingConstants.HANDLER_REFRESH_LIST);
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
			// With the adapter cleared, any later refresh message that reaches the handler skips
			// notifyDataSetChanged.
			mAdapter = null;
		}
	}

	Runnable initData = new Runnable() {

		@Override
		public void run() {
			switch (mContentType) {
			case CONTENT_TYPE_CLASS:
				getTypeClassList();
				break;
			case CONTENT_TYPE_SEARCH:
				getTypeSearchList();
				break;
			case CONTENT_TYPE_NEWEST:
				getTypeNewest();
				break;
			case CONTENT_TYPE_HOTTEST:
				getTypeHottest();
				break;
			case CONTENT_TYPE_SHARE:
				getTypeShare();
				break;
			}
			// A non-empty list is announced after 700 ms and a failure after 500 ms. The worker
			// thread replaces m_listKeys, and the handler reads it when the message arrives.
			if (m_listKeys != null && m_listKeys.size() > 0) {
				mHandler.sendEmptyMessageDelayed(LOAD_DONE, 700);
			} else {
				mHandler.sendEmptyMessageDelayed(LOAD_ERROR, 500);
			}
		}
	};
	/**
	 * This list is shared by the worker thread, which replaces it, and by the handler, which
	 * passes it to the adapter and appends to it on message 800.
	 */
	private List<RingInfo> m_listKeys = new ArrayList<RingInfo>();
	/**
	 * The Handler binds to the looper of the thread that creates the fragment, so handleMessage
	 * runs there and not on the loader thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Delayed messages can arrive after the fragment is detached; without an activity, the
			// toasts and views below cannot be used, so the message is dropped.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case LOAD_DONE:
				aQuery.id(R.id.list_fragment_loading).visibility(View.GONE);
				aQuery.id(R.id.list_fragment_error).visibility(View.GONE);

				// Each successful load builds a new adapter. It takes mXmlPath and mHandler, so it
				// can ask for later pages and report back through this handler.
				mAdapter = new RingListAdapter(m_listKeys, getActivity(),
						mXmlPath, mListView, mFootView, mHandler,
						ListFragment.this, mContentType);
				// Older ListView versions require footers to be added before setAdapter, so keep
				// this call ahead of the next line. A refresh removes the earlier one first.
				mListView.removeFooterView(mFootView);
				mListView.addFooterView(mFootView);
				aQuery.id(R.id.list_fragment_list).adapter(mAdapter);
				break;
			case LOAD_ERROR:
				aQuery.id(R.id.list_fragment_loading).visibility(View.GONE);
				aQuery.id(R.id.list_fragment_error).visibility(View.VISIBLE);
				Log.e(TAG, "获取列表失败");
				break;

			case RingConstants.WECHAT_SHARE_ERROR: // 微信分享失败
				Toast.makeText(getActivity(), "微信分享失败",
						Toast.LENGTH_SHORT).show();
				break;

			case RingConstants.WECHAT_NOT_INSTALL: // 未安装微信
				Toast.makeText(getActivity(), "您还没有安装微信，建议您先使用我机市场下载微信",
						Toast.LENGTH_SHORT).show();
				Tools.wjMarket();
				break;

			case RingConstants.FAOVRITE_DONE: { // 已收藏
				Toast.makeText(getActivity(), "已经加入到收藏列表中",
						Toast.LENGTH_SHORT).show();
				break;
			}
			case RingConstants.FAOVRITE_SUCCESS: { // 收藏成功
				Toast.makeText(getActivity(), "加入收藏成功", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			case RingConstants.SETTING_RING_SUCCESS: {
				Toast.makeText(getActivity(), "设置成功", Toast.LENGTH_SHORT)
						.show();
			}
				break;
			case RingConstants.HANDLER_REFRESH_LIST: { // 刷新列表显示
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			}

			// Removing the footer takes away the loading row at the bottom of the list, once the
			// toast reports there is no more data.
			case 801: // 没有更多数据
				Toast.makeText(getActivity(), "已经到最底", Toast.LENGTH_SHORT)
						.show();
				mListView.removeFooterView(mFootView);
				break;
			case 800:
				// 把新数据加入原有数据列表中
				m_listKeys.addAll((List<RingInfo>) msg.obj);
				if (mAdapter != null) {
					mAdapter.setList(m_listKeys);
					mAdapter.notifyDataSetChanged();
					mAdapter.setUnScrolling(true);
				}
				break;
			}

		}
	};

	private void getTypeClassList() {
		// Each class has its own timestamp key and its own cache file name, both built from
		// mClassId.
		long lastUpdateTime = Tools.sharedP.getLong("TYPE_CLASS_" + mClassId,
				0);
		// The path ends with the page parameter, so appending 1 asks for the first page of 50.
		mXmlPath = "http://m.5577.com/ring/xml.asp?a=0&f=ClassId&PageSize=50&i="
				+ mClassId + "&p=";
		// 缓存超过4小时则重新下载
		if (lastUpdateTime + 4 * 3600 * 1000 <= System.currentTimeMillis()) {
			// The window is 4 * 3600 * 1000 = 14,400,000 ms. A stored 0 (never loaded) always
			// passes. The time is saved before loadxml runs, so the next four hours skip this
			// download whatever it returned.
			lastUpdateTime = System.currentTimeMillis();
			SharedPreferences.Editor editor = Tools.sharedP.edit();
			editor.putLong("TYPE_CLASS_" + mClassId, lastUpdateTime);
			editor.commit();
			Tools.loadxml(mXmlPath + 1, "type_class_" + mClassId + ".xml");
		}

		File tmpf = new File(RingConstants.CACHE_DATA_PATH + "/type_class_"
				+ mClassId + ".xml");

		// A missing file, or one that parses to null or to no items, falls back to a direct fetch
		// and then writes the cache file again.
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
		Log.d(TAG, "getTypeSearchList已调用");
		try {
			// A null key becomes an empty string, so that URLEncoder.encode gets a value.
			if (mSearchKey == null) {
				mSearchKey = "";
			}
			mXmlPath = "http://m.5577.com/ring/xml.asp?a=3&f=ResTitle&PageSize=50&c="
					+ URLEncoder.encode(mSearchKey, "GB2312") + "&p=";
			m_listKeys = Tools.GetRingInfofromUrl(mXmlPath + 1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private void getTypeNewest() {
		// Same cache-or-fetch steps as getTypeClassList, with one fixed key and one file.
		long lastUpdateTime = Tools.sharedP.getLong("TYPE_NEWEST", 0);
		mXmlPath = "http://m.5577.com/ring/xml.asp?a=0&o=id&PageSize=50&p=";
		if (lastUpdateTime + 4 * 3600 * 1000 <= System.currentTimeMillis()) {
			lastUpdateTime = System.currentTimeMillis();
			SharedPreferences.Editor editor = Tools.sharedP.edit();
			editor.putLong("TYPE_NEWEST", lastUpdateTime);
			editor.commit();
			Tools.loadxml(mXmlPath + 1, "type_newest.xml");
		}

		File tmpf = new File(RingConstants.CACHE_DATA_PATH + "/type_newest.xml");

		if (tmpf.exists()) {
			m_listKeys = Tools.GetRingInfofromFile(tmpf);
			if (m_listKeys == null || m_listKeys.size() == 0) {
				m_listKeys = Tools.GetRingInfofromUrl(mXmlPath + 1);
				Tools.loadxml(mXmlPath + 1, "type_newest.xml");
			}
		} else {
			m_listKeys = Tools.GetRingInfofromUrl(mXmlPath + 1);
			Tools.loadxml(mXmlPath + 1, "type_newest.xml");
		}
	}

	private void getTypeHottest() {
		// Same steps as getTypeNewest, with the TYPE_HOTTEST key and its own file.
		mXmlPath = "http://m.5577.com/ring/xml.asp?a=0&o=Hits&PageSize=50&p=";
		long lastUpdateTime = Tools.sharedP.getLong("TYPE_HOTTEST", 0);

		if (lastUpdateTime + 4 * 3600 * 1000 <= System.currentTimeMillis()) {
			lastUpdateTime = System.currentTimeMillis();
			SharedPreferences.Editor editor = Tools.sharedP.edit();
			editor.putLong("TYPE_HOTTEST", lastUpdateTime);
			editor.commit();
			Tools.loadxml(mXmlPath + 1, "type_hottest.xml");
		}

		File tmpf = new File(RingConstants.CACHE_DATA_PATH + "/type_hottest.xml");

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

	private void getTypeShare() {
		// Same steps again, with the TYPE_SHARE key and type_share.xml.
		mXmlPath = "http://m.5577.com/ring/xml.asp?a=0&f=RingType&i=0&o=Grade&PageSize=50&p=";
		long lastUpdateTime = Tools.sharedP.getLong("TYPE_SHARE", 0);

		if (lastUpdateTime + 4 * 3600 * 1000 <= System.currentTimeMillis()) {
			lastUpdateTime = System.currentTimeMillis();
			SharedPreferences.Editor editor = Tools.sharedP.edit();
			editor.putLong("TYPE_SHARE", lastUpdateTime);
			editor.commit();
			Tools.loadxml(mXmlPath + 1, "type_share.xml");
		}

		File tmpf = new File(RingConstants.CACHE_DATA_PATH + "/type_share.xml");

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
		// When playback ends, the list is redrawn so the rows reflect that the player stopped.
		mHandler.sendEmptyMessage(RingConstants.HANDLER_REFRESH_LIST);
	}
}
