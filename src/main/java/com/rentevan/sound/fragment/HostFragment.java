/*
 * Shows the "hottest" ringtone list: on first view creation a worker thread reads a cached XML
 * file, downloading page 1 when the cache is older than four hours, missing or empty, then posts
 * LOAD_DONE or LOAD_ERROR to mHandler, which swaps the loading view for the list or for an error
 * view with a retry button. Pull-to-refresh fetches page 1 again and replaces the list; reaching
 * the end fetches the next page and appends it. Worker threads fill fields and post message codes,
 * and mHandler applies the results to the views on the main thread. Playback lives in
 * RingListAdapter, paused on pause and stopped on destroy.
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

public class HostFragment extends BaseFragment implements MediaPlayer.OnCompletionListener {

    private static final String TAG = "HostFragment";

    private PullToLoadMore mListView;

    private RingListAdapter mAdapter;

    /**
     * Starts empty; the first load replaces it with the parsed list and each load-more page is
     * appended, and its emptiness decides whether onViewCreated fetches.
     */
    private List<RingInfo> mHostList = new ArrayList<>();

    private LinearLayout mContent;

    private LinearLayout mLoad_error;

    private LinearLayout mLinLoading;

    private RelativeLayout mRelatLoad;

    private SwipeRefreshLayout mWaveSwipeRefresh;

    /**
     * Page 1 from a pull-to-refresh, set on a worker thread and read by regreshData after
     * LOAD_NET_DONE.
     */
    private List<RingInfo> mRefreshList;

    /**
     * Codes for the first load (200, 404) and pull-to-refresh (600, 604); they share one switch
     * with 800, 801 and NetConstant.HANDLER_REFRESH_LIST, so all must stay distinct.
     */
    private final int LOAD_DONE = 200;

    private final int LOAD_ERROR = 404;

    private static final int LOAD_NET_DONE = 600;

    private static final int LOAD_NET_ERROR = 604;

    private String mClassId;

    private String mXmlPath;

    /**
     * Last page fetched: 1 after the first load or a refresh, raised before each load-more and
     * lowered again when that page comes back empty.
     */
    private int mCurrentPpage = 1;

    private boolean isLoad;

    List<RingInfo> loadMoreList = new ArrayList<>();

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Delayed messages (500 or 700 ms) can arrive after the fragment is detached, when
            // getView() and getResources() can no longer be used.
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case LOAD_DONE:
                    mLinLoading.setVisibility(View.GONE);
                    if (mLoad_error != null) {
                        mLoad_error.setVisibility(View.GONE);
                    }
                    mRelatLoad.setVisibility(View.GONE);
                    mContent.setVisibility(View.VISIBLE);
                    // Widgets and a new adapter are bound on each LOAD_DONE, so a recreated view
                    // gets its own binding to the kept list; 204 is passed to the adapter as is.
                    initWidget(getView());
                    mAdapter = new RingListAdapter(getActivity(), mHostList, mHandler,
                            HostFragment.this, 204);
                    mListView.setAdapter(mAdapter);
                    Log.d(TAG, "获取列表成功");
                    break;
                case LOAD_ERROR:
                    mLinLoading.setVisibility(View.GONE);
                    // The retry button hides the error view and reruns the whole first load, cache
                    // check included.
                    mLoad_error = (LinearLayout) getView().findViewById(R.id.load_error);
                    mLoad_error.setVisibility(View.VISIBLE);
                    Button bt_refresh = (Button) getView().findViewById(R.id.bt_refresh);
                    bt_refresh.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mLoad_error.setVisibility(View.GONE);
                            initData();
                        }
                    });
                    Log.e(TAG, "获取列表失败");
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
                    Utils.showToast(context, getResources().getString(R.string.tv_refresh_the_anomalies));
                    break;
                // 800 carries a fetched page to append, 801 is sent when a page load brought
                // nothing, and 802 to redraw after playback ends or on resume.
                case 800:
                    mHostList.addAll((List<RingInfo>) msg.obj);
                    if (mAdapter != null) {
                        // setList is needed, not just a notify, because after a refresh the
                        // adapter holds mRefreshList rather than mHostList.
                        mAdapter.setList(mHostList);
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case 801:
                    Utils.showToast(context, getResources().getString(R.string.load_have_what));
                    break;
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

    private PullToLoadMore.OnLoadMoreListener onRefreshListener = new PullToLoadMore.OnLoadMoreListener() {
        @Override
        public void onLoadingMore() {
            // Waits 2000 ms on the main thread; hideFooterView runs as soon as the fetch thread
            // starts, not when it ends.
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
    public View getChildViewLayout(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_host, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLinLoading = (LinearLayout) getView().findViewById(R.id.load_list);
        mRelatLoad = (RelativeLayout) getView().findViewById(R.id.relat_load);
        mContent = (LinearLayout) getView().findViewById(R.id.content);
        mClassId = "6";
        // The list survives view recreation on the same instance, so data is fetched only while it
        // is empty; otherwise the new view is bound to it as after a load.
        if (mHostList == null || mHostList.size() == 0) {
            initData();
        } else {
            mHandler.sendEmptyMessage(LOAD_DONE);
        }
    }

    private void regreshData() {
        Log.d(TAG, "刷新成功");
        // The adapter switches to mRefreshList while mHostList gets a copy of its items; the
        // counter resets to 1 so the next load-more asks for page 2.
        mAdapter.setList(mRefreshList);
        mAdapter.notifyDataSetChanged();
        Log.d(TAG, "适配器已刷新");
        Utils.showToast(context, getResources().getString(R.string.tv_Refresh_to_complete));
        if (mHostList != null) {
            mHostList.clear();
            mHostList.addAll(mRefreshList);
            mCurrentPpage = 1;
        }
    }

    /**
     * 请求数据
     */
    private void initData() {
        initLoading();
        new Thread() {
            @Override
            public void run() {
                super.run();
                mXmlPath = "http://m.5577.com/ring/xml.asp?a=0&o=Hits&PageSize=50&p=";

                // Time of the last download under "TYPE_HOTTEST"; 0 when absent, which forces a
                // download.
                long lastUpdateTime = Tools.sharedP.getLong("TYPE_HOTTEST", 0);

                // 4 * 60 * 60 * 1000 is 14,400,000 ms, four hours. The time is stored before
                // downloading, so the next four hours read the cache file whatever the download's
                // outcome.
                if (lastUpdateTime + 4 * 60 * 60 * 1000 <= System.currentTimeMillis()) {
                    lastUpdateTime = System.currentTimeMillis();
                    SharedPreferences.Editor editor = Tools.sharedP.edit();
                    editor.putLong("TYPE_HOTTEST", lastUpdateTime);
                    editor.commit();
                    Tools.loadxml(mXmlPath + 1, "type_hottest.xml");
                }
                File tmpf = new File(NetConstant.CACHE_DATA_PATH + "/type_hottest.xml");
                if (tmpf.exists()) {
                    mHostList = Tools.GetRingInfofromFile(tmpf);
                    // An empty or unreadable cache falls back to parsing the URL directly and
                    // downloads the file again for next time.
                    if (mHostList == null || mHostList.size() == 0) {
                        mHostList = Tools.GetRingInfofromUrl(mXmlPath + 1);
                        Tools.loadxml(mXmlPath + 1, "type_hottest.xml");
                    }
                } else {
                    mHostList = Tools.GetRingInfofromUrl(mXmlPath + 1);
                    Tools.loadxml(mXmlPath + 1, "type_hottest.xml");
                }

                // Success is shown after 700 ms and failure after 500 ms, both on the main thread
                // through mHandler.
                if ((mHostList != null) && (mHostList.size() > 0)) {
                    mHandler.sendEmptyMessageDelayed(LOAD_DONE, 700);
                } else {
                    mHandler.sendEmptyMessageDelayed(LOAD_ERROR, 500);
                }
            }
        }.start();
    }

    private void initLoading() {
        mLinLoading.setVisibility(View.VISIBLE);
    }

    private void initWidget(View view) {
        mListView = (PullToLoadMore) getView().findViewById(R.id.lv_ring);
        mListView.setVisibility(View.VISIBLE);
        mWaveSwipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.sw_refresh);
        mWaveSwipeRefresh.setColorSchemeResources(android.R.color.holo_red_dark);

        mWaveSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshNetData();
            }
        });
        mListView.setOnLoadMoreListener(onRefreshListener);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mHandler.sendEmptyMessage(NetConstant.HANDLER_REFRESH_LIST);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also reached from HomeFragment on tab selection; a redraw lets the adapter show the
        // current play state.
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
            // With the adapter null, the handler's null checks skip adapter updates from messages
            // still queued.
            mAdapter = null;
        }
    }

    /**
     * Pages are fetched on a worker thread and handed to the handler through 800/801, which
     * appends them to mHostList.
     */
    private void loadMoreData() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    if (loadMoreList != null) {
                        loadMoreList.clear();
                    }
                    // After the first load the counter goes from 1 to 2 and page 2 is requested;
                    // an empty result or an exception sets it back to 1, so the same page is tried
                    // next time.
                    mCurrentPpage += 1;
                    loadMoreList = Tools.GetRingInfofromUrl(mXmlPath + mCurrentPpage);
                } catch (Exception e) {
                }

                // If the fetch throws, loadMoreList is still the list cleared above, so its size 0
                // leads to the 801 branch.
                if (mHandler != null && loadMoreList != null && loadMoreList.size() > 0) {
                    isLoad = true;
                    // The handler appends the page to mHostList and rebinds the adapter to it.
                    mHandler.obtainMessage(800, loadMoreList).sendToTarget();
                } else {
                    isLoad = false;
                    mCurrentPpage -= 1;
                    mHandler.sendEmptyMessage(801);
                }
            }
        }.start();
    }

    private void refresh() {
        // The Handler is bound to the calling thread's looper; after 2000 ms it stops the spinner
        // and starts a refetch.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mWaveSwipeRefresh.setRefreshing(false);
                refreshNetData();
            }
        }, 2000);

    }

    private void refreshNetData() {
        Log.d(TAG, "刷新中");

        Utils.runInThread(new Runnable() {
            @Override
            public void run() {
                // Uses the mXmlPath set by initData and always asks for page 1.
                mRefreshList = Tools.GetRingInfofromUrl(mXmlPath + 1);

                // Also rewrites the cache file, so the next first load reads the refreshed list.
                Tools.loadxml(mXmlPath + 1, "type_hottest.xml");

                if ((mRefreshList != null) && (mRefreshList.size() > 0)) {
                    mHandler.sendEmptyMessageDelayed(LOAD_NET_DONE, 700);
                } else {
                    mHandler.sendEmptyMessageDelayed(LOAD_NET_ERROR, 500);
                }
            }
        });
    }
}
