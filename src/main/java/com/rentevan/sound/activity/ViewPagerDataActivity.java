/*
 * Shows the ringtones found for a keyword passed in the "item" intent extra, which also becomes
 * the screen title. A background thread fetches the first page of search results through
 * Tools.GetRingInfofromUrl. One second later it posts either a done or an error message to the
 * handler. On done, the handler builds a RingListAdapter over the results; on error, it hides the
 * loading view and shows a toast. The adapter receives this activity as its completion listener,
 * and leaving the screen stops its playback.
 */
package com.rentevan.sound.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.adapter.RingListAdapter;
import com.rentevan.sound.bean.RingInfo;
import com.rentevan.sound.constant.NetConstant;
import com.rentevan.sound.util.Tools;
import com.rentevan.sound.util.Utils;
import com.rentevan.sound.view.widget.PullToLoadMore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ViewPagerDataActivity extends BaseActivity implements MediaPlayer.OnCompletionListener {
	private static final String TAG = "ViewPagerDataActivity";
	private static final int SEARCH_CONTENT_ERROR = 2;
	private static final int SEARCH_CONTENT_DONE = 1;
	private static final int LOAD_NET_DONE = 600;
	private static final int LOAD_NET_ERROR = 604;
	/**
	 * Of these lists only mSearchList is filled here; it is written by the worker thread and read
	 * by the handler only after the done message arrives.
	 */
	private List<RingInfo> mRingtList;
	private List<RingInfo> mRefreshList;
	private List<RingInfo> mSearchList;
	private String mXmlPath;
	
	private String mTitle;
	private ListView mListView;
	private LinearLayout mLoading;
	private TextView mTv_load;
	private RingListAdapter mAdapter;
	
	List<RingInfo> loadMoreList = new ArrayList<RingInfo>();
	/**
	 * Page numbering starts at 1, the same page number that the first request appends to mXmlPath.
	 */
	private int mCurrentPpage = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_ring_data);
		this.mTitle = getIntent().getStringExtra("item");
		((TextView)findViewById(R.id.tv_title)).setText(mTitle);
		showSearchContent(mTitle);
	}
	
	/**
	 * Looks up the views, shows the full-screen loading layout, and gives the list an empty-state
	 * text before starting the fetch.
	 */
	private void showSearchContent(String title) {
		mLoading = (LinearLayout)findViewById(R.id.fullscreen_loading_style);
		mLoading.setVisibility(View.VISIBLE);
		mListView = (ListView)findViewById(R.id.pulll_listview);
		mTv_load = (TextView)findViewById(R.id.text_load);
		// The empty-state text is created in code and starts hidden; ListView.setEmptyView
		// switches it on when the adapter has no rows.
		TextView tv_empty = new TextView(this);
		tv_empty.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		tv_empty.setTextSize(30);
		tv_empty.setGravity(Gravity.CENTER_HORIZONTAL);
		tv_empty.setTextColor(getResources().getColor(R.color.app_style));
		tv_empty.setText(getResources().getString(R.string.no_song));
		tv_empty.setVisibility(View.GONE);
		mListView.setEmptyView(tv_empty);
		
		loadSearchKeywordData(title);
	};
	
	private void loadSearchKeywordData(final String item) {
		new Thread(){
			@Override
			public void run() {
				super.run();
				try {
					
					// The keyword is percent-encoded in GB2312, and the path ends with the page
					// parameter, so a page number is appended to it, as with "1" on the next line.
					mXmlPath = "http://m.5577.com/ring/xml.asp?a=3&f=ResTitle&PageSize=50&c="+URLEncoder.encode(item, "GB2312")+"&p=";
					mSearchList = Tools.GetRingInfofromUrl(mXmlPath+"1");
					// A null result and an empty list both lead to the error message.
					if(mSearchList != null && mSearchList.size() > 0){
						// Both outcomes are posted with a 1000 ms delay, so the loading view stays
						// up for at least one second after the fetch.
						mHandler.sendEmptyMessageDelayed(SEARCH_CONTENT_DONE, 1000);
					}else{
						//显示提示界面提示用户没有该栏目
						mHandler.sendEmptyMessageDelayed(SEARCH_CONTENT_ERROR, 1000);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
		}.start();
	};
	
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SEARCH_CONTENT_DONE:
				showListSearchContent();
				break;
			case SEARCH_CONTENT_ERROR:
				mLoading.setVisibility(View.GONE);
				// The toast text is the first string, the title in single quotes with a comma
				// after it, and then the second string.
				Utils.showToast(ViewPagerDataActivity.this, getResources().getString(R.string.empty_content1) +"'" + mTitle +"',"+ getResources().getString(R.string.empty_content2));
				break;
			default:
				break;
			}
		};
	};
	
	private PullToLoadMore.OnLoadMoreListener omLoadMoreListener = new PullToLoadMore.OnLoadMoreListener() {
		@Override
		public void onLoadingMore() {
		}
	};
	
	private void showListSearchContent() {
		mLoading.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		// The adapter gets this activity's handler and this activity as its completion listener,
		// so playback events come back here.
		mAdapter = new RingListAdapter(this, mSearchList,mHandler,this, 207);
		mListView.setAdapter(mAdapter);
	};
	

	@Override
	public void onCompletion(MediaPlayer mp) {
		// When a track finishes, the completion only posts HANDLER_REFRESH_LIST to the handler; no
		// list work happens on the player's callback.
		mHandler.sendEmptyMessage(NetConstant.HANDLER_REFRESH_LIST);
	}
	
	public void back(View view){
		// Setting mAdapter to null after stopping means onDestroy skips its stop when the user
		// left through this button.
		if(mAdapter != null){
			mAdapter.stopMusic();
			mAdapter = null;
		}
		onBackPressed();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mAdapter != null){
			mAdapter.stopMusic();
			mAdapter = null;
		}
	}
}
