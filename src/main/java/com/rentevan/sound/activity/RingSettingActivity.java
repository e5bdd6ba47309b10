/*
 * Lists the ringtones of one category, named by the contentTypeID extra, and searches ringtones by
 * title, both paged 50 at a time from a remote XML feed through Tools. Worker threads fetch the
 * data and post result codes to mHandler, which applies them to the views on the main thread.
 * mXmlPath and mCurrentPpage are shared state. initData points mXmlPath at the category,
 * loadSearchKeywordData replaces it with the search query and resets the page to 1, and
 * loadMoreData appends the next page of whichever query is current. The right-hand button in the
 * search bar means leave or search, depending on searchBtnType as the text watcher sets it.
 */
package com.rentevan.sound.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.adapter.RingtoneAdapter;
import com.rentevan.sound.bean.RingInfo;
import com.rentevan.sound.constant.NetConstant;
import com.rentevan.sound.dao.SearchHistoryDao;
import com.rentevan.sound.util.Tools;
import com.rentevan.sound.util.Utils;
import com.rentevan.sound.view.widget.PullToLoadMore;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class RingSettingActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, android.view.View.OnLayoutChangeListener {
	private static final String TAG = "RingSettingActivity";
	/**
	 * Message codes for mHandler; each is sent by a worker thread or callback and handled in the
	 * switch below.
	 */
	private static final int LOAD_DONE = 200;
	private static final int LOAD_ERROR = 404;
	private static final int LOAD_NET_DONE = 600;
	private static final int LOAD_NET_ERROR = 604;
	private static final int SEARCH_CONTENT_DONE=810;
	private PullToLoadMore mListView;
	private LinearLayout mLoading;
	private TextView mTv_load;
	private LinearLayout mLoad_error;
	private RingtoneAdapter mAdapter;
	private String mClassId;
	private int mRingSettingType;	// 铃声类型（彩铃，设置）
	private List<RingInfo> mRingtList;	
	private boolean isLoad;
	/**
	 * Query URL ending in "&p=", so callers append only the page number, for example mXmlPath +
	 * "1".
	 */
	private String mXmlPath;
	private EditText mEditText;
	private ImageView mCleanEditText;
	private int searchBtnType=0;	//0=清空,1=搜索
	private TextView mCleanOrSearch;
	private SearchHistoryDao mHistoryDao;
	private int mCurrentPpage=1;		//当前加载页
	private List<RingInfo> loadMoreList ;	//加载更多
	private int mKeyHeight;
	/**
	 * Last keyword sent to the server; toSearch compares against it to skip a repeated request.
	 */
	private String currenKeyword=null;
	private boolean isDdisplayList=false;
	/**
	 * Keyword of the search in progress, quoted in the toast searchError shows.
	 */
	private String srt;
	private List<RingInfo> mRefreshList;
	private static final int SEARCH_CONTENT_ERROR=700;
	private static final int LOAD_MORE_DONE = 800;	//加载更多成功
	private static final int LOAD_MORE_ERROR = 801;	//加载更多失败或无数据
	private static final int DATA_CHANGED = 802;		// 数据源改变
	
	/**
	 * Built during construction on the main thread, so every case below runs on the UI thread even
	 * when a worker thread sent the message.
	 */
	private Handler mHandler  = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_DONE:
				showData();
				break;
			case LOAD_ERROR:
				reloadData(1);
				break;
			case LOAD_NET_DONE:
				regreshData();
				break;
			case LOAD_NET_ERROR:
				Utils.showToast(RingSettingActivity.this, getResources().getString(R.string.tv_refresh_the_anomalies));
				break;	
			case LOAD_MORE_DONE:
				// Appends the fetched page to the shown list and re-sets it on the adapter before
				// notifying.
				mRingtList.addAll((List<RingInfo>) msg.obj);
				if (mAdapter != null) {
					mAdapter.setList(mRingtList);
					mAdapter.notifyDataSetChanged();
				}
				break;
				
			case LOAD_MORE_ERROR:
				Utils.showToast(RingSettingActivity.this, getResources().getString(R.string.load_have_what));
				break;
				
			case SEARCH_CONTENT_DONE:
				// 搜索结果替换分类列表
				if (mRingtList != null) {
					mRingtList.clear();
				}
				// The search results become the shown list; searchSuccessful then builds a fresh
				// adapter over it.
				mRingtList = (List<RingInfo>) msg.obj;
				searchSuccessful();
				break;
			case SEARCH_CONTENT_ERROR:
				searchError();	//搜索失败
				break;
			case DATA_CHANGED:	// 更新数据源
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		};
	};
	
	private TextWatcher editTextChangeListener = new TextWatcher(){

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (mAdapter != null) {
				// Each keystroke filters the rows already loaded, before any remote search is
				// made.
				mAdapter.getFilter().filter(s);
			}
			// Non-empty text turns the button into search (type 1). Empty text turns it back into
			// clean (type 0), which clean() treats as leaving the screen.
			if (!TextUtils.isEmpty(s)  && s.length() >0) {
				mCleanOrSearch.setText(getResources().getString(R.string.to_search));
				searchBtnType=1;
				mCleanEditText.setVisibility(View.VISIBLE);
				// Clearing the text fires onTextChanged again with an empty string, which resets
				// the button to clean mode.
				mCleanEditText.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mEditText.setText("");
						mCleanEditText.setVisibility(View.GONE);
					}
				});		
			}else {
				mCleanOrSearch.setText(getResources().getString(R.string.tv_clean));
				searchBtnType=0;
				mCleanEditText.setVisibility(View.GONE);
			}

		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

		public void onFocusChange(View v, boolean hasFocus) {
			// Gaining focus forces the soft keyboard open, in addition to focusing the field.
			if(hasFocus){
				mEditText.setFocusable(true);
				mEditText.setFocusableInTouchMode(true);
				mEditText.requestFocus();

				InputMethodManager inputManager =  (InputMethodManager)mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
				inputManager.showSoftInput(mEditText, 0); 

			}
			Log.d(TAG,""+hasFocus);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ring_sertting);
		
		Intent intent = getIntent();
		mClassId = intent.getStringExtra("contentTypeID");
		mRingSettingType = intent.getIntExtra("ringSettingType", 0);
		Log.d(TAG, "mClassId="+mClassId+"mRingSettingType="+mRingSettingType);
		initWidget();
	}
	
	private void initWidget() {
		//搜索框
		mLoading = (LinearLayout) findViewById(R.id.fullscreen_loading_style);
		mLoading.setVisibility(View.VISIBLE);
		mListView = (PullToLoadMore) findViewById(R.id.ring_list);
		mEditText = (EditText) findViewById(R.id.ed_search);
		mCleanEditText = (ImageView) findViewById(R.id.search_clear);
		mCleanOrSearch = (TextView) findViewById(R.id.tv_clean);
		mEditText.addTextChangedListener(editTextChangeListener);
		mEditText.setOnFocusChangeListener(onFocusChangeListener);
        // Returning true stops other touch handling; the field's own onTouchEvent is called by
        // hand, so cursor and selection still work.
        mEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int inType = mEditText.getInputType(); // backup the input type
				mEditText.setInputType(InputType.TYPE_CLASS_TEXT); // plain text input while handling the touch
				mEditText.setEnabled(true);
				mEditText.onTouchEvent(event); // call native handler
				mEditText.setInputType(inType); // restore input type
				return true; // consume touch event
			}
		});
			
        mHistoryDao = new SearchHistoryDao(RingSettingActivity.this);
		
		mTv_load = (TextView) findViewById(R.id.text_load);
		
		// Added in code rather than in the layout; the list shows it only when its adapter has no
		// rows.
		TextView emptyView = new TextView(this);
		emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		emptyView.setTextSize(30);
		emptyView.setGravity(Gravity.CENTER_HORIZONTAL);
		emptyView.setTextColor(getResources().getColor(R.color.app_style));
		emptyView.setText(getResources().getString(R.string.no_song));
		emptyView.setVisibility(View.GONE);
		mListView.setEmptyView(emptyView);
		mListView.setOnLoadMoreListener(onLoadMoreListener);
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
		@SuppressWarnings("deprecation")
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		// For example, a 1920 pixel screen gives 640, so only a height change larger than 640
		// pixels counts.
		mKeyHeight = screenHeight / 3;	// 布局高度变化超过屏幕的1/3时，认为是键盘弹起或收起
		ll.addOnLayoutChangeListener(this);
		
		initData();
	}

	private void initData() {
		Utils.runInThread(new Runnable() {
			
			@Override
			public void run() {
				// The key is per category and defaults to 0, so the first visit always downloads:
				// 0 + 14400000 <= now.
				long lastUpdateTime = Tools.sharedP.getLong("TYPE_CLASS_" + mClassId, 0);
				mXmlPath = "http://m.5577.com/ring/xml.asp?a=0&f=ClassId&PageSize=50&i=" + mClassId + "&p=";
				// 缓存超过4小时则重新下载
				if(lastUpdateTime + 14400000L <= System.currentTimeMillis()){	
					// The new time is stored before loadxml runs, so the next four hours read the
					// cached file even if this download produced nothing.
					lastUpdateTime = System.currentTimeMillis();
					SharedPreferences.Editor editor = Tools.sharedP.edit();
					editor.putLong("TYPE_CLASS_" + mClassId, lastUpdateTime);
					editor.commit();
					Tools.loadxml(mXmlPath + "1", "type_class_" + mClassId + ".xml");
				}
				
				// This name must match the one passed to loadxml, or the cache would never be
				// found.
				File tmpf = new File(NetConstant.CACHE_DATA_PATH + "/type_class_" + mClassId + ".xml");
				if (tmpf.exists()) { // 本地有数据刷新一下页面
					mRingtList = Tools.GetRingInfofromFile(tmpf);
					// A missing, unreadable or empty cache falls back to a direct fetch and
					// rewrites the file.
					if (mRingtList == null || mRingtList.size() == 0) {
						mRingtList = Tools.GetRingInfofromUrl(mXmlPath + "1");
						Tools.loadxml(mXmlPath + "1","type_class_" + mClassId + ".xml");
					}
				} else {
					mRingtList = Tools.GetRingInfofromUrl(mXmlPath + "1");
					Tools.loadxml(mXmlPath + "1","type_class_" + mClassId + ".xml");
				}
				
				// Either result goes to the main thread after a short delay; LOAD_DONE shows the
				// list, and LOAD_ERROR only hides the loader.
				if (mRingtList != null && mRingtList.size() > 0) {
					mHandler.sendEmptyMessageDelayed(LOAD_DONE, 700);
				} else {
					mHandler.sendEmptyMessageDelayed(LOAD_ERROR, 500);
				}
			}

		});
	}

	/**
	 * Only hides the loading view, leaving the list and its empty view as they were.
	 */
	private void reloadData(int id) {
		mLoading.setVisibility(View.GONE);
	}

	private void showData() {
		mLoading.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);

		// Passing mHandler and this lets the adapter report playback end to onCompletion, which
		// posts DATA_CHANGED.
		mAdapter = new RingtoneAdapter(this, mRingtList, mHandler, this,mRingSettingType);
		mListView.setAdapter(mAdapter);
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Routed through the handler so the adapter is always notified on the main thread.
		mHandler.sendEmptyMessage(DATA_CHANGED);
	}

	/**
	 * Clean mode stops playback, drops the adapter, hides the keyboard and leaves the screen;
	 * search mode starts toSearch.
	 */
	public void clean(View view) {
		if(searchBtnType==0){
			if (mAdapter != null) {
				mAdapter.stopMusic();
				mAdapter = null;
			}
			
			//隐藏软键盘
			if (getCurrentFocus() != null) {
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			}
			onBackPressed();
		}else if (searchBtnType==1) {
			toSearch();			
		}		
	}
	
	
	private void toSearch() {
		
		String keyword = mEditText.getText().toString().trim();
		if (TextUtils.isEmpty(keyword)) {
			Utils.showToast(RingSettingActivity.this, getResources().getString(R.string.search_text_not_empty));
		}else {
			srt = keyword;
			// Repeating the last keyword only shows a toast and sends no request.
			if (currenKeyword!=null && keyword.equals(currenKeyword)) {
				Utils.showToast(RingSettingActivity.this, getResources().getString(R.string.search_tishi)+"'"+currenKeyword+"',"+getResources().getString(R.string.search_tishi2));
				isDdisplayList=true;
			}else {
				// Writing the trimmed text back fires the text watcher again, so the local filter
				// reruns and the button stays in search mode.
				mEditText.setText(keyword);
				mEditText.setSelection(keyword.length());
				showSearchContent(keyword);
			}
		}
	}

	private void loadSearchKeywordData(final String keyword) {		
		new Thread(){

			@Override
			public void run() {
				super.run();
				
				try {
					// The keyword is encoded as GB2312 for the query. Resetting the page to 1
					// makes load-more continue through the search results. If the encoding is
					// unsupported, only the stack trace is printed and no message is sent, so the
					// loader stays visible.
					mXmlPath = "http://m.5577.com/ring/xml.asp?a=3&f=ResTitle&PageSize=50&c=" + URLEncoder.encode(keyword,"GB2312") + "&p=";
					mCurrentPpage = 1;
					List<RingInfo> list = Tools.GetRingInfofromUrl(mXmlPath + "1");
					if (list != null && list.size() > 0) {
						// The list travels as msg.obj to SEARCH_CONTENT_DONE.
						mHandler.sendMessageDelayed(mHandler.obtainMessage(SEARCH_CONTENT_DONE, list), 1000);
					} else {
						mHandler.sendEmptyMessageDelayed(SEARCH_CONTENT_ERROR, 1000);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
		}.start();


	}

	/**
	 * Runs for LOAD_NET_DONE: points the adapter at mRefreshList, then copies the same rows into
	 * mRingtList.
	 */
	private void regreshData() {
		Log.d(TAG, "刷新成功");
		mAdapter.setList(mRefreshList);
		mAdapter.notifyDataSetChanged();
		Log.d(TAG, "适配器已刷新");
		Utils.showToast(RingSettingActivity.this, getResources().getString(R.string.tv_Refresh_to_complete));
		if (mRingtList != null) {
			mRingtList.clear();
			mRingtList.addAll(mRefreshList);
		}
	}
	
	private void searchSuccessful() {
		mLoading.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		// A new adapter, not a notify, because mRingtList now refers to a different list object.
		mAdapter = new RingtoneAdapter(RingSettingActivity.this, mRingtList, mHandler, RingSettingActivity.this,mRingSettingType);
		mListView.setAdapter(mAdapter);
		isDdisplayList=true;
	}
	
	
	private void searchError() {
		Utils.showToast(RingSettingActivity.this, getResources().getString(R.string.empty_content1)+"'"+srt+"',"+getResources().getString(R.string.empty_content2));
		isDdisplayList = false;
		reloadData(2);
	}

	
	/**
	 * 显示搜索的内容
	 * @param keyword
	 */
	private void showSearchContent(String keyword) {
		// Recorded before the result is known, so even after a failed search the same keyword is
		// refused by toSearch.
		currenKeyword=keyword;
		mListView.setVisibility(View.GONE);
		isDdisplayList=true;
		mLoading.setVisibility(View.VISIBLE);
		mTv_load = (TextView) findViewById(R.id.text_load);
		mTv_load.setText(getResources().getString(R.string.tv_please_wait));
		loadSearchKeywordData(keyword);
	}

	
	/**
	 * 加载更多
	 */
	private void loadMoreData(){
		new Thread(){
			@Override
			public void run() {
				super.run();
				try {	
					if (loadMoreList != null) {
						loadMoreList.clear();
					}
					// The page is advanced before the fetch and rolled back on failure. Example:
					// page 1 requests "&p=2"; if that comes back empty, the page returns to 1 so
					// the next pull retries page 2.
					mCurrentPpage=mCurrentPpage+1;
					loadMoreList = Tools.GetRingInfofromUrl(mXmlPath+mCurrentPpage);
				}catch(Exception e) {
					e.printStackTrace();
				}
				// If the fetch threw, loadMoreList is still the cleared or null list from before,
				// so this falls to the error branch.
				if (mHandler!=null && loadMoreList!=null && loadMoreList.size()>0) {
					isLoad=true;
					mHandler.obtainMessage(LOAD_MORE_DONE, loadMoreList).sendToTarget();
				}else{
					isLoad=false;
					mCurrentPpage=mCurrentPpage-1;
					mHandler.sendEmptyMessage(LOAD_MORE_ERROR);
				}
				
			};
		}.start();
		
	}
	
	private PullToLoadMore.OnLoadMoreListener onLoadMoreListener = new PullToLoadMore.OnLoadMoreListener() {
		
		public void onLoadingMore() {
			//因为加载网络数据需要时间，所以，放到线程中去。
			mHandler.postDelayed(new Runnable() {	
				@Override
				public void run() {
					loadMoreData();
					mListView.hideFooterView();
				}
			}, 2000);
			
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any playing ringtone so it does not outlive the screen.
		if (mAdapter != null) {
			mAdapter.stopMusic();
			mAdapter=null;
		}
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right,
			int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// The zero checks skip the first layout pass. Example with mKeyHeight 640: the bottom
		// moving from 1800 to 1000 drops by 800 and counts as the keyboard opening, and moving
		// back rises by 800, which clears the field's focus.
		if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > mKeyHeight)) {
			// 软键盘弹起
        } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > mKeyHeight)) {
			// 软键盘收起
            mEditText.clearFocus();          
        }
		
	}
}
