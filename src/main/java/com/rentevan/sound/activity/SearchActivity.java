/*
 * Runs a search screen for rings. It loads the saved search history from SearchHistoryDao and a
 * list of hot keywords on worker threads. The hot-keyword file is cached, refreshed at most once a
 * day and split on "||". Eight random keywords become tappable labels in a flow layout that sits
 * in the history list header. Typing a query, tapping a label or tapping a history row saves the
 * query if it is new, then fetches result pages off-thread. Pulling up loads further pages. Worker
 * threads only post message codes to mHandler, which changes lists and views on the UI thread.
 * isDdisplayList records which list is showing, so Back returns from results to history instead of
 * closing.
 */
package com.rentevan.sound.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.adapter.RingListAdapter;
import com.rentevan.sound.adapter.SearchGridItemAdapter;
import com.rentevan.sound.adapter.SearchListAdapter;
import com.rentevan.sound.bean.RingInfo;
import com.rentevan.sound.constant.NetConstant;
import com.rentevan.sound.dao.SearchHistoryDao;
import com.rentevan.sound.dialog.DialogProgress;
import com.rentevan.sound.util.NetUtils;
import com.rentevan.sound.util.Tools;
import com.rentevan.sound.util.Utils;
import com.rentevan.sound.view.widget.LabelFlowLayout;
import com.rentevan.sound.view.widget.PullToLoadMore;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class SearchActivity extends BaseActivity implements MediaPlayer.OnCompletionListener{

	/**
	 * Static adapters belong to the class, not to one screen. clean() and onDestroy() stop
	 * playback and null them, and showSearch() drops the result adapter so the next search builds
	 * a fresh one.
	 */
	private static RingListAdapter mAdapter;
	private static SearchListAdapter mListAdapter;
	private static SearchGridItemAdapter mGrideAdapter;
	private static final String TAG = "SearchActivity";
	/**
	 * Codes that worker threads send to mHandler. 800 (a loaded page) and 801 (no more data) are
	 * also used there as bare numbers.
	 */
	private final int SEARCH_LOAD_DONE = 200;
	private static final int HISTOTY_LOAD_DONE = 300;
	private final int SEARCH_LOAD_ERROR = 404;
	private final static int SEARCH_CONTENT_ERROR = 700;
	private static final int HISTOTY_LOAD_EMPTY = 500;
	private final static int SEARCH_CONTENT_DONE = 810;
	/**
	 * Hot keywords split from the cached text. getRoadomDataList reorders this array in place but
	 * keeps every entry.
	 */
	private static String[] mKeys;
	private static SearchHistoryDao mHistoryDao;
	private static List<String> mHostoryList;
	private static LabelFlowLayout mLabelFlow;
	private static ListView mListView;
	//当前显示的是否为搜索内容列表.为真则表示显示的是搜索内容列表
	private boolean isDdisplayList = false;
	// 搜索按钮
	private static TextView mCleanOrSearch;
	// 清除按钮
	private ImageView mCleanEditText;
	//搜索框
	private EditText mEditText;
	//搜索按钮属性值：0-清除，1-搜索
	private static int searchBtnType = 0;
	//xml文件路径
	private String mXmlPath;
	// 搜索内容
	private List<RingInfo> mSearchList = new ArrayList<RingInfo>();
	//显示在界面上的关键字
	private static String currenKeyword = null;
	// 用户的关键字
	private static String mKeyword;
	// 上拉加载更多
	private PullToLoadMore mMContentList;
	// 加载更多数据
	private List<RingInfo> loadMoreList;
	/**
	 * The last keyword submitted by toSearch. loaderror quotes it in the no-results toast.
	 */
	private static String srt = null;
	// 当前所在页
	private int mCurrentPpage = 1;
	private DialogProgress mDialogProgress;
	private String mKey;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so every
	 * case below runs on the UI thread and may touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SEARCH_LOAD_DONE:
				showSearchData();
				isDdisplayList = false;
				break;
			case SEARCH_CONTENT_DONE:
				// 新的搜索结果替换旧的
				mSearchList.clear();
				// The object is the page-1 list built by loadSearchKeywordData.
				mSearchList.addAll((List<RingInfo>) msg.obj);
				showListSearchContent();
				break;
			case HISTOTY_LOAD_DONE:
				// 删除一条后重新读出的历史
				if (msg.obj != null) {
					mHostoryList.clear();
					// When a message carries a list (after a single delete), it replaces the
					// history. When obj is null (after clear-all), the list that was already
					// emptied stays in use.
					mHostoryList = (List<String>) msg.obj;
				}
				setSearchHistoryData();
				isDdisplayList = false;
				break;
			case SEARCH_LOAD_ERROR:
				Utils.showToast(SearchActivity.this, getResources().getString(R.string.search_error));
				isDdisplayList = false;
				break;
			case HISTOTY_LOAD_EMPTY:
				setSearchHistoryData();
				isDdisplayList = false;
				break;
			case SEARCH_CONTENT_ERROR :
				loaderror();
				break;
			// 加载更多成功，刷新列表
			case 800:
				// Appends a page from loadMoreData and rebinds the adapter to the whole list.
				mSearchList.addAll((List<RingInfo>) msg.obj);
				if (mAdapter != null) {
					mAdapter.setList(mSearchList);
					mAdapter.notifyDataSetChanged();
				}
				break;
			// 播放结束，刷新列表状态
			case NetConstant.HANDLER_REFRESH_LIST:
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			// 没有更多数据
			case 801:
				Utils.showToast(SearchActivity.this, getResources().getString(R.string.load_have_what));
				break;
			}
		}
	};
	
	/**
	 * 	搜索关键词页面加载错误
	 */
	private void loaderror(){
		// Shows the submitted keyword between the two string parts, then swaps back from the
		// results list to the history list.
		Utils.showToast(this, getResources().getString(R.string.empty_content1)+"'"+srt+"',"+getResources().getString(R.string.empty_content2));
		isDdisplayList = false;
		if(mDialogProgress != null){
			mDialogProgress.dismiss();
		} 
		if(mMContentList != null){
			mMContentList.setVisibility(View.INVISIBLE);
		}
		if(mListView != null){
			mListView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		// The optional "key" extra pre-fills the search box.
		mKey = getIntent().getStringExtra("key");
		initWidget();
		// Both loads run at once, and their messages may reach mHandler in either order.
		loadHistSearchData();
		loadSearchData();
	}

	/** 
	 * 	初始化控件
	 */
	private void initWidget() {
		mHistoryDao = new SearchHistoryDao(this);
		mListView = (ListView) findViewById(R.id.lv_search_history);
		View headerView = View.inflate(this, R.layout.list_search_history_head_layout, null);

		// The header with the label flow takes list position 0, which is why
		// historyListClickListener subtracts one.
		mListView.addHeaderView(headerView);
		
		mLabelFlow = (LabelFlowLayout) headerView.findViewById(R.id.label_flowLayput);
		
		mEditText = (EditText) findViewById(R.id.ed_search);
		mCleanOrSearch = (TextView) findViewById(R.id.tv_clean);
		mCleanEditText = (ImageView) findViewById(R.id.search_clear);
		mEditText.addTextChangedListener(editTextChangeListener);
		
		// Setting the text fires editTextChangeListener, so a passed-in key also switches the
		// button into search mode.
		if (mKey != null) {
			if (!TextUtils.isEmpty(mKey)) {
				Log.d(TAG, "initWidget: 已设置搜索关键字");
				mEditText.setText(mKey);
			}
		}
		mEditText.setOnFocusChangeListener(onFocusChangeListener);
		mMContentList = (PullToLoadMore) findViewById(R.id.lv_content);
	}

	/**
	 * 显示搜索历史内容
	 */
	private void setSearchHistoryData() {
		setHistoryListData();
	}

	/**
	 * 显示热搜标签
	 */
	private void showSearchData() {
		// getRoadomDataList returns null when there are fewer than 8 keys. A tapped label is
		// trimmed into the box and searched at once.
		mLabelFlow.setItems(getRoadomDataList());
		mLabelFlow.setOnLabelItemClickListener(new LabelFlowLayout.OnLabelItemClickListener() {
			@Override
			public void onItemClick(String str) {
				if(!TextUtils.isEmpty(str)){
					mEditText.setText(str.toString().trim());
					mEditText.setSelection(str.length());
					toSearch();
				}
			}
		});
	}
	
	//从搜索结果列表返回搜索历史页面
	private void showSearch(){
		// Resets result state so the next search starts from an empty list and a new adapter, and
		// stops a ring the results were playing.
		isDdisplayList = false;
		// Resets the result state, so the next search starts from an empty list and a new adapter,
		// and stops any ring the results were playing.
		if (mSearchList != null) {
			mSearchList.clear();
		}
		if (currenKeyword != null) {
			currenKeyword = null;
		}
		mMContentList.setAdapter(null);
		if(mAdapter != null){
			mAdapter.stopMusic();
			mAdapter = null;
		}
		mMContentList.setVisibility(View.INVISIBLE);
		mMContentList.clearChoices();
		mListView.setVisibility(View.VISIBLE);
	}
	/** 
	 * 	加载历史搜索数据
	 */
	private void loadHistSearchData() {
		new Thread(){
			public void run() {
				super.run();
				// The message carries no list, so the handler renders the mHostoryList that was
				// assigned here.
				if(mHostoryList != null && mHostoryList.size()>0){
					mHostoryList.clear();
				}
				mHostoryList = mHistoryDao.queryAll();
				if (mHostoryList != null && mHostoryList.size()>0) {
					mHandler.sendEmptyMessage(HISTOTY_LOAD_DONE);
				}else{
					mHandler.sendEmptyMessage(HISTOTY_LOAD_EMPTY);
				}
			};
		}.start();
	}

	/** 
	 * 联网加载热搜条目
	 */
	private void loadSearchData() {
		// When offline, no thread starts and no hot-keyword message is sent, so the labels are
		// never filled.
		NetUtils netmessage = NetUtils.getInstance(this);// 获取网络实例
		if (!netmessage.isCheckNetwork()) {
			Utils.showToast(this, getResources().getString(R.string.check_net));
		} else {// 得到数据
			new Thread() {
				public void run() {
					super.run();
					// A missing value reads as 0, so the first run always downloads. For example,
					// 0 + 86,400,000 is less than or equal to any current time.
					long sec = Tools.sharedP.getLong("SEARCH_HOT_KEY", 0);
					// 距上次更新超过一天则重新下载热搜缓存
					if (sec + 86400000L <= System.currentTimeMillis()) {
						// The timestamp is saved before the download whatever its outcome, so the
						// next refresh waits a day. If the file still does not exist, the branch
						// below fetches the text directly.
						sec = System.currentTimeMillis();
						SharedPreferences.Editor edit = Tools.sharedP.edit();
						edit.putLong("SEARCH_HOT_KEY", sec);
						edit.commit();
						Tools.loadxml("http://m.ringserver.example/ring/xml.asp?a=2","search_hot_key.txt");
					}
					String keyStr;
					File tmpf = new File(NetConstant.CACHE_DATA_PATH+"/search_hot_key.txt");
					// Reads the cached copy when it exists. Otherwise it requests the text live
					// and also writes the cache for next time.
					if(tmpf.exists()){
						keyStr = Tools.getContentFromFile(tmpf);
					}else{
						keyStr = Tools.sendHttpRequest("http://m.ringserver.example/ring/xml.asp?a=2");
						Tools.loadxml("http://m.ringserver.example/ring/xml.asp?a=2","search_hot_key.txt");
					}
					if(keyStr == null) {
						mHandler.sendEmptyMessage(SEARCH_LOAD_ERROR);
					}else{
						// The pattern is a regex-escaped literal "||". For example, "a||b||c"
						// gives three keys.
						mKeys = keyStr.split("\\|\\|");
						if (mKeys != null && mKeys.length>0) {// 得到数据成功
							mHandler.sendEmptyMessage(SEARCH_LOAD_DONE);
						} else {
							mHandler.sendEmptyMessage(SEARCH_LOAD_ERROR);
						}
					}
				};
			}.start();
		}
	}

	/**
	 * Draws a fresh random pick through reconsitutionItems and re-registers the same label tap
	 * behaviour as showSearchData.
	 */
	public void text_change(View view) {
		List<String> dataList = getRoadomDataList();
		mLabelFlow.reconsitutionItems(dataList);
		mLabelFlow.setOnLabelItemClickListener(new LabelFlowLayout.OnLabelItemClickListener() {
			@Override
			public void onItemClick(String str) {
				if(!TextUtils.isEmpty(str)){
					mEditText.setText(str.toString().trim());
					mEditText.setSelection(str.length());
					toSearch();
				}
			}
		});
	}
	
	/**
	 * The button's role follows searchBtnType, which the text watcher sets. With 0 (empty box), it
	 * releases the adapters, hides the keyboard and leaves the screen. With 1, it searches.
	 */
	public void clean(View view){
		if(searchBtnType == 0){
			if (mAdapter != null) {
				mAdapter.stopMusic();
				mAdapter = null;
			}
			if (mListAdapter != null) {
				mListAdapter = null;
			}
			if (mGrideAdapter != null) {
				mGrideAdapter = null;
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			this.onBackPressed();
		}else if(searchBtnType == 1){
			toSearch();
		}
	}
	
	/**
	 * On each edit, filters the result adapter by the text and switches the button label,
	 * searchBtnType and the clear icon between search mode and close mode.
	 */
	private TextWatcher editTextChangeListener = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (mAdapter != null) {
				mAdapter.getFilter().filter(s);
			}
			if(!TextUtils.isEmpty(s) && s.length()>0){
				mCleanOrSearch.setText(getResources().getString(R.string.to_search));
				
				searchBtnType = 1;
				mCleanEditText.setVisibility(View.VISIBLE);
				// Clearing the box fires this watcher again, and its else branch resets the button
				// to type 0.
				mCleanEditText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mEditText.setText("");
						mCleanEditText.setVisibility(View.GONE);
					}
				});
			}else{
				mCleanOrSearch.setText(getResources().getString(R.string.tv_clean));
				searchBtnType = 0;
				mCleanEditText.setVisibility(View.GONE);
			}
		}
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void afterTextChanged(Editable s) {}
	};
	
	private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Shows the clear icon only when the box gains focus holding non-blank text (after
			// trimming). The keyboard is then requested explicitly.
			if(hasFocus && !(mEditText.getText().toString().trim().length() == 0)) {  
				
				Log.d(TAG, "输入框获取了焦点"+hasFocus);
				
				mCleanEditText.setVisibility(View.VISIBLE);
				
				mEditText.setFocusable(true);
				mEditText.setFocusableInTouchMode(true);
                mEditText.requestFocus();
                InputMethodManager inputManager =(InputMethodManager)mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
                inputManager.showSoftInput(mEditText, 0);
                
			} else{
				mCleanEditText.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * 搜索
	 */
	private void toSearch() {
		// The text is not trimmed, so whitespace-only input passes the empty check and is searched
		// as it stands.
		mKeyword = mEditText.getText().toString();
		if (TextUtils.isEmpty(mKeyword)) {// 搜索关键字为空
			Utils.showToast(this, getResources().getString(R.string.search_text_not_empty));
		} else {

			srt = mKeyword;
			// Runs only once history has loaded. A new keyword is inserted, then the whole history
			// is re-read from the DAO, so the list follows the database's order.
			if (mHostoryList != null && !mHostoryList.contains(mKeyword)) {// 不包含搜索关键字
				mHistoryDao.add(mKeyword);
				mHostoryList.clear();
				mHostoryList = mHistoryDao.queryAll();
				setHistoryListData();
			}else{
				Log.d(TAG,"数据库包含该词条"+ mKeyword );
			}
			showSearchContent();
		}
	}

	/**
	 * 设置搜索历史数据到listview
	 */
	private void setHistoryListData() {
		// With no history, an adapter with a null list is set and no click listeners are
		// registered.
		if (mHostoryList != null && mHostoryList.size() > 0) {
			if (mListAdapter == null) {
				mListAdapter = new SearchListAdapter(this, mHostoryList);
				mListView.setAdapter(mListAdapter);
			}else{
				mListAdapter.setList(mHostoryList);
				mListAdapter.notifyDataSetChanged();
			}
			mListAdapter.setOnCleanClickListener(onCleanClickListener);
			mListView.setOnItemClickListener(historyListClickListener);
		} else {
			mListAdapter = new SearchListAdapter(this, null);
			mListView.setAdapter(mListAdapter);
		}
	}

	/**
	 * 设置搜索内容到listview
	 */
	private void showSearchContent() {
		// Switches to the results list before data arrives. One progress dialog is created and
		// then reused for later searches.
		currenKeyword = mKeyword;
		mListView.setVisibility(View.INVISIBLE);
		isDdisplayList = true;
		mMContentList.setVisibility(View.VISIBLE);
		if(mDialogProgress == null){
			mDialogProgress = new DialogProgress(this);
			mDialogProgress.setMessage("正在加载中...");
		}
		mDialogProgress.show();
		loadSearchKeywordData();
	}
	
	/**
	 * 	根据关键字去加载搜索内容
	 */
	private void loadSearchKeywordData() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					// The keyword is encoded as GB2312, and the page number is appended later. For
					// example, page 2 requests mXmlPath + "2". If the charset is unsupported, only
					// a stack trace is printed and no message is sent.
					mXmlPath = "http://m.ringserver.example/ring/xml.asp?a=3&f=ResTitle&PageSize=50&c=" + URLEncoder.encode(mKeyword	, "GB2312") + "&p=";
					// Page 1 replaces the previous results on the main thread, and a load-more
					// always starts from this new mXmlPath at page 2.
					mCurrentPpage = 1;
					List<RingInfo> list = Tools.GetRingInfofromUrl(mXmlPath+"1");
					if (list != null && list.size() > 0) {
						mHandler.obtainMessage(SEARCH_CONTENT_DONE, list).sendToTarget();
					}else{
						mHandler.sendEmptyMessage(SEARCH_CONTENT_ERROR);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	private void showListSearchContent() {
		if (mDialogProgress != null) {
			mDialogProgress.dismiss();
		}
		// The adapter is built once per result session and afterwards only rebound to the
		// refreshed mSearchList.
		if (mAdapter == null) {
			mAdapter = new RingListAdapter(this, mSearchList, mHandler, this, 207);
			mMContentList.setAdapter(mAdapter);
		}else{
			mAdapter.setList(mSearchList);
			mAdapter.notifyDataSetChanged();
		}
		
		mMContentList.setOnLoadMoreListener(omLoadMoreListener);

		isDdisplayList = true;
	}

	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Posting through mHandler moves the redraw after playback ends onto the UI thread.
		mHandler.sendEmptyMessage(NetConstant.HANDLER_REFRESH_LIST);
	}
	//返回监听事件
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
        // While results show, Back returns to history and consumes the event. Otherwise it calls
        // onBackPressed and still falls through to super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(isDdisplayList){
				showSearch();
				return true;
			}else{
				this.onBackPressed();
			}
        } 
        return super.onKeyDown(keyCode, event); 
    } 
	private SearchListAdapter.OnCleanClickListener onCleanClickListener = new SearchListAdapter.OnCleanClickListener() {
		@Override
		public void onCleanClick(int postion) {
			Log.d(TAG, "onCleanClick===position=" + postion);
			// This position indexes mHostoryList directly. The delete and the re-read run
			// off-thread, and the fresh list travels in the message.
			final String text = mHostoryList.get(postion);
			Log.d(TAG,text);
			new Thread() {
				@Override
				public void run() {
					super.run();
					mHistoryDao.deleteA(text);
					mHandler.obtainMessage(HISTOTY_LOAD_DONE, mHistoryDao.queryAll()).sendToTarget();
				}
			}.start();
		};

		@Override
		public void onCleanAllClick() {
			// Empties the list in memory and in the database on the calling thread. The message
			// then re-renders from the now-empty list.
			if (mHostoryList != null && mHostoryList.size() > 0) {
				mHostoryList.clear();
				mHistoryDao.delete();
				mHandler.sendEmptyMessage(HISTOTY_LOAD_DONE);
			}
		}
	};

	private AdapterView.OnItemClickListener historyListClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position 0 is the label header, so the first history row (position 1) maps to item
			// 0.
			String strings = (String) mListAdapter.getItem(position-1);
			if (!TextUtils.isEmpty(strings)) {
				mEditText.setText(strings);
				mEditText.setSelection(strings.length());
				toSearch();
			}
		}

	};
	private PullToLoadMore.OnLoadMoreListener omLoadMoreListener = new PullToLoadMore.OnLoadMoreListener() {
		@Override
		public void onLoadingMore() {
			// Waits 2000 ms on the UI thread, then starts the fetch thread and hides the footer at
			// once, before any data arrives.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadMoreData();
					mMContentList.hideFooterView();
				}
			}, 2000);
		}
	};

	private void loadMoreData() {
		new Thread() {
			public void run() {
				super.run();
				try {
					if (loadMoreList != null) {
						loadMoreList.clear();// 清空队列
					}
					// Moves to the next page. When nothing comes back, the page is decremented
					// again so the next pull retries it. For example, page 1 requests 2, and if
					// that is empty it returns to 1.
					mCurrentPpage++;// 当前页递加
					loadMoreList = Tools.GetRingInfofromUrl(mXmlPath	+ mCurrentPpage);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (mHandler != null && loadMoreList != null	&& loadMoreList.size() > 0) {
					// Message 800 adds the page to mSearchList on the main thread and rebinds the
					// adapter to it.
					mHandler.obtainMessage(800, loadMoreList).sendToTarget();// 刷新列表
				} else {
					mCurrentPpage--;
					mHandler.sendEmptyMessage(801);
				}

			};
		}.start();
	}

	/**
	 * Returns null after a toast when there are fewer than 8 keys. Otherwise it returns up to 8
	 * labels, drawn from distinct array slots.
	 */
	private List<String> getRoadomDataList(){
		List<String> newArray = null;
		if(mKeys == null || mKeys.length == 0){
			Utils.showToast(this, getResources().getString(R.string.no_data_little));
		}else if(mKeys.length < 8){
			Utils.showToast(this, getResources().getString(R.string.data_little));
		}else{
			List<String> data = new ArrayList<String>();
			//随机取的数组
			for (int i = 0; i < 8; i++) {
				// Partial Fisher-Yates draw: each pass picks from the first length-i slots, then
				// swaps the one just taken with the last unpicked slot. For example, with 10
				// keys, pass 0 picks from 0..9 and parks it at 9; pass 1 picks from 0..8.
				int j = (int)(Math.random()*(mKeys.length-i));
				data.add(mKeys[j]);
				//与未取过的末尾元素交换，保留全部key
				String tmp = mKeys[j];
				mKeys[j] = mKeys[mKeys.length-i-1];
				mKeys[mKeys.length-i-1] = tmp;
			}
			//去除重复的标签
			newArray = new ArrayList<String>();
			// Slots are never drawn twice, so repeats here can only come from equal strings in
			// mKeys. They are dropped while the draw order is kept.
			for (String s : data) {
				if(!newArray.contains(s)){
					newArray.add(s);
				}
			}
		}
		return newArray;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mAdapter != null){
			mAdapter.stopMusic();
			mAdapter = null;
		}
		if (mListAdapter != null) {
			mListAdapter = null;
		}
		
		if (mGrideAdapter != null) {
			mGrideAdapter = null;
		}
		//隐藏输入法键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
