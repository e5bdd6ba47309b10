/*
 * Runs a ring search for a keyword against a paged XML address and shows the results in a
 * PullToLoadMore list. setKey must be called before the view is created, because onViewCreated
 * immediately starts a worker thread that encodes mKeyword, builds mXmlPath and fetches page 1.
 * Worker threads report to mHandler only through message codes: SEARCH_CONTENT_DONE creates the
 * adapter and load-more listener, SEARCH_CONTENT_ERROR shows an empty-result toast, 800 appends a
 * further page and 801 reports a failed load. The fragment is also the adapter's playback
 * completion listener, and each completion refreshes the list.
 */
package com.rentevan.sound.fragment;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.rentevan.sound.R;
import com.rentevan.sound.adapter.RingListAdapter;
import com.rentevan.sound.bean.RingInfo;
import com.rentevan.sound.constant.NetConstant;
import com.rentevan.sound.util.Tools;
import com.rentevan.sound.util.Utils;
import com.rentevan.sound.view.widget.PullToLoadMore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class SearchDataFragment extends BaseFragment implements MediaPlayer.OnCompletionListener {
    private List<RingInfo> mSearchList;
    private RingListAdapter mAdapter;
    private PullToLoadMore mListView;
    /**
     * Last page fetched; starts at 1 for the first request, goes up before each load-more and back
     * down on failure. Example: load-more asks for page 2; if it returns nothing, the value
     * returns to 1.
     */
    private int mCurrentPpage = 1;
    private String mKeyword;
    private static final int SEARCH_CONTENT_DONE = 100;
    private static final int SEARCH_CONTENT_ERROR = 101;
    private List<RingInfo> loadMoreList;
    /**
     * Request address ending in the page parameter, so appending a number forms a page request;
     * loadSearchKeywordData sets it before any load-more can run.
     */
    private String mXmlPath;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SEARCH_CONTENT_DONE:
                    showListSearchContent();
                    break;
                case SEARCH_CONTENT_ERROR:
                    // The toast puts the keyword in quotes between two string resources.
                    Utils.showToast(context, getResources().getString(R.string.empty_content1) + "\'" + mKeyword + "\'," + getResources().getString(R.string.empty_content2));
                    break;
                // The new rows (msg.obj) are appended here, and the adapter is given the whole
                // mSearchList.
                case 800://加载数据成功
                    mSearchList.addAll((List<RingInfo>) msg.obj);
                    if (mAdapter != null) {
                        mAdapter.setList(mSearchList);
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case 801://加载数据失败
                    Utils.showToast(context, getResources().getString(R.string.load_have_what));
                    break;
                // Redraws rows without changing the list; onCompletion sends this code.
                case NetConstant.HANDLER_REFRESH_LIST:
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Starts the next page load on a worker thread and hides the footer at once, without waiting
     * for the result.
     */
    private PullToLoadMore.OnLoadMoreListener omLoadMoreListener = new PullToLoadMore.OnLoadMoreListener() {
        @Override
        public void onLoadingMore() {
            loadMoreData();
            mListView.hideFooterView();
        }
    };

    @Override
    public View getChildViewLayout(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_search_data, null);
    }
    public void setKey(String keyword){
        mKeyword = keyword;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initWidget();
        loadSearchKeywordData();
    }

    private void initWidget() {
        mListView = (PullToLoadMore) getView().findViewById(R.id.lv_content);
    }

    private void showListSearchContent() {
        // The adapter receives mHandler and this fragment as its completion listener; 207 is
        // passed as-is.
        mAdapter = new RingListAdapter(context, mSearchList, mHandler, this, 207);
        mListView.setAdapter(mAdapter);
        // The load-more listener is attached only after the first page is shown, so mXmlPath is
        // already set when it fires.
        mListView.setOnLoadMoreListener(omLoadMoreListener);
    }

    /**
     * 加载更多数据
     */
    private void loadMoreData() {
        new Thread() {

            @Override
            public void run() {
                super.run();
                try {
                    // The previous batch is cleared before loadMoreList is replaced by the new
                    // page.
                    if (loadMoreList != null) {
                        loadMoreList.clear();
                    }
                    mCurrentPpage++;
                    // With page 2, for example, the request is mXmlPath followed by "2".
                    loadMoreList = Tools.GetRingInfofromUrl(mXmlPath + mCurrentPpage);
                } catch (Exception e) {
                }
                if (mHandler != null && loadMoreList != null && loadMoreList.size() > 0) {
                    // New rows go to the main thread in message 800, which appends them.
                    mHandler.obtainMessage(800, loadMoreList).sendToTarget();
                } else {
                    // An empty or missing page undoes the increment, so the next attempt asks for
                    // the same page again.
                    mCurrentPpage--;
                    mHandler.sendEmptyMessage(801);
                }
            }
        }.start();
    }

    private void loadSearchKeywordData() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // The keyword is URL-encoded as GB2312 and each page holds 50 results; on an
                    // encoding error only a trace is printed and no message is sent.
                    mXmlPath = "http://m.5577.com/ring/xml.asp?a=3&f=ResTitle&PageSize=50&c=" + URLEncoder.encode(mKeyword, "GB2312") + "&p=";
                    // Requests page "1", matching the initial mCurrentPpage.
                    mSearchList = Tools.GetRingInfofromUrl(mXmlPath + "1");
                    if (mSearchList != null && mSearchList.size() > 0) {
                        mHandler.sendEmptyMessage(SEARCH_CONTENT_DONE);
                    } else {
                        mHandler.sendEmptyMessage(SEARCH_CONTENT_ERROR);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playback completion is forwarded to mHandler so the adapter redraws its rows on the
        // handler's thread.
        mHandler.sendEmptyMessage(NetConstant.HANDLER_REFRESH_LIST);
    }
}
