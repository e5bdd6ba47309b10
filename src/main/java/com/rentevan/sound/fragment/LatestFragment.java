/*
 * Shows the newest ringtone list with a rolling banner header and four shortcut tiles, loading the
 * list on background threads. onViewCreated checks the network: offline it shows a settings
 * prompt, otherwise init runs initData, whose worker thread fills mLatestList from a cached XML
 * file or page 1 of a paged URL and then posts LOAD_DONE or LOAD_ERROR to mHandler.
 * Swipe-to-refresh re-downloads page 1 through refreshNetData, and pulling to the bottom fetches
 * the next page through loadMoreData. Worker threads only write fields and post messages, and
 * every view change happens in mHandler on the main thread. onPause and onResume stop and restart
 * playback and banner rolling.
 */
package com.rentevan.sound.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rentevan.sound.R;
import com.rentevan.sound.activity.ChooseRingFileActivity;
import com.rentevan.sound.activity.HomeRingDataActivity;
import com.rentevan.sound.activity.ViewPagerDataActivity;
import com.rentevan.sound.adapter.RingListAdapter;
import com.rentevan.sound.bean.RingInfo;
import com.rentevan.sound.constant.Cheeses;
import com.rentevan.sound.constant.NetConstant;
import com.rentevan.sound.util.DownloadeManager;
import com.rentevan.sound.util.IntsallaApp;
import com.rentevan.sound.util.NetUtils;
import com.rentevan.sound.util.Tools;
import com.rentevan.sound.util.Utils;
import com.rentevan.sound.view.widget.AutoRollLayout;
import com.rentevan.sound.view.widget.PullToLoadMore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The OnClickListener side serves the four shortcut tiles registered in initWidget; the completion
 * callback only asks mHandler to redraw the list.
 */
public class LatestFragment extends BaseFragment implements View.OnClickListener, MediaPlayer.OnCompletionListener {

    private PullToLoadMore mListView;
    private RingListAdapter mAdapter;
    private LinearLayout mLinLoading;
    private LinearLayout mLoad_error;
    /**
     * Backs the adapter; initData replaces it with a new list from its worker thread, regreshData
     * clears and refills it, and message 800 appends to it, so a non-empty list in onViewCreated
     * means an earlier load outlived the view.
     */
    private List<RingInfo> mLatestList = new ArrayList<RingInfo>();

    private SwipeRefreshLayout mWaveSwipeRefresh;
    /**
     * Codes for the swipe-refresh result, kept apart from LOAD_DONE and LOAD_ERROR so a refresh
     * never rebuilds the widgets.
     */
    private static final int LOAD_NET_DONE = 600;
    private static final int LOAD_NET_ERROR = 604;
    private static final String TAG = "LatestFragment";
    /**
     * Written by the refresh thread and read by regreshData on the main thread once LOAD_NET_DONE
     * arrives.
     */
    private List<RingInfo> mRefreshList;
    private AutoRollLayout mRollLayout;
    private NetUtils mNetUtils;
    private RelativeLayout mNoNet;
    private RelativeLayout mRelatLoad;
    private RelativeLayout mContent;
    private String mClassId;
    private static final int RESULT_OK = 100;
    /**
     * Base URL ending in the page parameter; the page number is appended as text, so page 2
     * becomes the base plus "2". It is assigned in initData's thread, which always runs before
     * refresh or load more can be reached.
     */
    private String mXmlPath;

    @Override
    public View getChildViewLayout(LayoutInflater inflater) {
        // With a null parent the root's layout params from XML are not applied by the inflater.
        return inflater.inflate(R.layout.fragment_latest, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mNetUtils = NetUtils.getInstance(context);
        if (!mNetUtils.isCheckNetwork()) {
            showNETSetting(view);
        } else {
            mClassId = "5";
            // A null or empty list means nothing has been fetched yet, so a full load starts.
            boolean isNeedInit = mLatestList == null || mLatestList.size() == 0;
            if (isNeedInit) {
                init();
            } else {
                // A view made again for the list already loaded is bound to it as after a load.
                mLinLoading = (LinearLayout) view.findViewById(R.id.load_list);
                mRelatLoad = (RelativeLayout) view.findViewById(R.id.relat_load);
                mContent = (RelativeLayout) view.findViewById(R.id.content);
                // Sending LOAD_DONE directly reuses the normal binding path, with no fetch.
                mHandler.sendEmptyMessage(LOAD_DONE);
            }
        }
    }

    /**
     * Uses getView(), so it is valid only once the view exists; called from onViewCreated and
     * after the settings screen returns.
     */
    private void init() {
        mLinLoading = (LinearLayout) getView().findViewById(R.id.load_list);
        mLinLoading.setVisibility(View.VISIBLE);
        mRelatLoad = (RelativeLayout) getView().findViewById(R.id.relat_load);
        mContent = (RelativeLayout) getView().findViewById(R.id.content);
        initData();
    }

    private void showNETSetting(View view) {
        LinearLayout mLoadList = (LinearLayout) view.findViewById(R.id.load_list);
        mLoadList.setVisibility(View.GONE);
        mNoNet = (RelativeLayout) view.findViewById(R.id.re_no_net);
        mNoNet.setVisibility(View.VISIBLE);
        mNoNet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system airplane mode settings; request code 200 is matched in
                // onActivityResult.
                Intent intent = new Intent("android.settings.AIRPLANE_MODE_SETTINGS");
                startActivityForResult(intent, 200);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from settings the load starts only if the network is now up; otherwise a toast
        // is shown and the prompt stays.
        if (requestCode == 200) {
            if (mNetUtils.isCheckNetwork()) {
                mNoNet.setVisibility(View.GONE);
                init();
            } else {
                Utils.showToast(context, getResources().getString(R.string.no_net));
            }
        }
    }

    /**
     * Runs on the main thread for LOAD_NET_DONE. The adapter takes mRefreshList, then mLatestList
     * is refilled from it and the page resets to 1, so the next load more asks for page 2.
     */
    private void regreshData() {
        mWaveSwipeRefresh.setRefreshing(false);
        Log.d("LatestFragment", "刷新成功");
        mAdapter.setList(mRefreshList);
        mAdapter.notifyDataSetChanged();
        Log.d("LatestFragment", "适配器已刷新");
        Utils.showToast(context, getResources().getString(R.string.tv_Refresh_to_complete));
        if (mLatestList != null) {
            mLatestList.clear();
            mLatestList.addAll(mRefreshList);
            mCurrentPpage = 1;
        }
    }

    private final int LOAD_DONE = 200;
    private final int LOAD_ERROR = 404;
    /**
     * Number of the last page held in mLatestList; loadMoreData raises it and lowers it again on
     * failure.
     */
    private int mCurrentPpage = 1;
    /**
     * Created with the fragment on the main thread, so every case below runs on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Delayed messages, up to 1500 ms later, can arrive after the fragment has left its
            // activity, when view and resource calls would fail.
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case NetConstant.HANDLER_REFRESH_LIST:
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case LOAD_DONE:
                    mLinLoading.setVisibility(View.GONE);
                    // The error view is only looked up in LOAD_ERROR, so it is still null if no
                    // load has failed.
                    if (mLoad_error != null) {
                        mLoad_error.setVisibility(View.GONE);
                    }
                    mRelatLoad.setVisibility(View.GONE);
                    mContent.setVisibility(View.VISIBLE);
                    // Widgets are bound only once data exists, so the list, banner and tiles stay
                    // unset while loading or after an error.
                    initWidget(getView());
                    mAdapter = new RingListAdapter(context, mLatestList, mHandler, LatestFragment.this, 203);
                    mListView.setAdapter(mAdapter);
                    Log.d("LatestFragment", "获取列表成功");
                    break;
                case LOAD_ERROR:
                    mLinLoading.setVisibility(View.GONE);
                    // The retry button hides the error view and reruns initData, which shows the
                    // loading view again.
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
                    Log.e("LatestFragment", "获取列表失败");
                    break;
                case LOAD_NET_DONE:
                    regreshData();
                    break;
                case LOAD_NET_ERROR:
                    if (mWaveSwipeRefresh != null) {
                        mWaveSwipeRefresh.setRefreshing(false);
                    }
                    break;
                case 800:
                    // msg.obj carries the next page from loadMoreData; it is appended, and the
                    // adapter is pointed at the grown list.
                    mLatestList.addAll((List<RingInfo>) msg.obj);
                    if (mAdapter != null) {
                        mAdapter.setList(mLatestList);
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case 801:
                    // Sent when the next page is empty or its fetch failed.
                    Utils.showToast(context, getResources().getString(R.string.load_have_what));
                    break;
            }
        }
    };

    /**
     * The fetch runs on a plain thread; its result reaches the UI only through the delayed
     * messages at the end.
     */
    private void initData() {
        initLoading();
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The saved time of the last download defaults to 0, so the first run always
                // downloads.
                long lasttime = Tools.sharedP.getLong("TYPE_NEWEST", 0);
                mXmlPath = "http://m.ringlist.example/ring/xml.asp?a=0&o=id&PageSize=50&p=";
                // the cached list is re-downloaded at most every four hours
                if (lasttime + 4 * 60 * 60 * 1000 <= System.currentTimeMillis()) {
                    // The time is saved before the download, so a failed download still waits out
                    // the four hours; the file check below then falls back to a direct fetch.
                    lasttime = System.currentTimeMillis();
                    SharedPreferences.Editor edit = Tools.sharedP.edit();
                    edit.putLong("TYPE_NEWEST", lasttime);
                    edit.commit();
                    Tools.loadxml(mXmlPath + "1", "type_newest.xml");
                }

                // A missing cache file, or one that parses to an empty list, leads to a direct
                // fetch of page 1 and a rewrite of the cache.
                File tmpf = new File(NetConstant.CACHE_DATA_PATH + "/" + "type_newest.xml");
                if (tmpf.exists()) {
                    mLatestList = Tools.GetRingInfofromFile(tmpf);
                    if (mLatestList == null || mLatestList.size() == 0) {
                        mLatestList = Tools.GetRingInfofromUrl(mXmlPath + 1);
                        Tools.loadxml(mXmlPath + "1", "type_newest.xml");
                    }
                } else {
                    mLatestList = Tools.GetRingInfofromUrl(mXmlPath + 1);
                    Tools.loadxml(mXmlPath + "1", "type_newest.xml");
                }

                if (mLatestList != null && mLatestList.size() > 0) {
                    // LOAD_DONE is sent after 700 ms and LOAD_ERROR after 500 ms.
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

    /**
     * Binds the swipe layout, the list with its header, the banner and the four tiles, and sets
     * both listeners.
     */
    private void initWidget(View view) {
        RelativeLayout re_phone_ring;
        RelativeLayout re_phone_message;
        RelativeLayout re_phone_alarmalock;
        RelativeLayout re_phone_app;

        mWaveSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.sw_refresh);
        mWaveSwipeRefresh.setVisibility(View.VISIBLE);

        mListView = (PullToLoadMore) getView().findViewById(R.id.lv_ring);
        mListView.setVisibility(View.VISIBLE);

        View viewheader = View.inflate(context, R.layout.last_list_heade_layout, null);
        mListView.addHeaderView(viewheader);

        mRollLayout = (AutoRollLayout) view.findViewById(R.id.autoroll);
        // The banner shows Cheeses.IMAGES; the item index is what onAutoItemClickListener switches
        // on.
        mRollLayout.setItems(Cheeses.IMAGES);
        mRollLayout.setAutoRoll(true);
        mRollLayout.setOnAutoItemClickListener(onAutoItemClickListener);

        re_phone_ring = (RelativeLayout) view.findViewById(R.id.re_phone_call_ring);
        re_phone_message = (RelativeLayout) view.findViewById(R.id.re_phone_message);
        re_phone_alarmalock = (RelativeLayout) view.findViewById(R.id.re_phone_alarmalock);
        re_phone_app = (RelativeLayout) view.findViewById(R.id.re_phone_app);

        re_phone_ring.setOnClickListener(this);
        re_phone_message.setOnClickListener(this);
        re_phone_alarmalock.setOnClickListener(this);
        re_phone_app.setOnClickListener(this);

        mListView.setOnLoadMoreListener(onRefreshListener);

        // Looks up the same sw_refresh view again through getView(), so both references are the
        // same layout.
        mWaveSwipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.sw_refresh);
        mWaveSwipeRefresh.setColorSchemeResources(android.R.color.holo_red_dark);
        mWaveSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshNetData();
            }
        });
    }

    /**
     * Always fetches page 1 and rewrites the cache, skipping the four-hour rule, and leaves the
     * saved download time unchanged.
     */
    private void refreshNetData() {

        Log.d(TAG, "刷新中");
        Utils.runInThread(new Runnable() {
            @Override
            public void run() {

                mRefreshList = Tools.GetRingInfofromUrl(mXmlPath + 1);
                Tools.loadxml(mXmlPath + "1", "type_newest.xml");
                if (mRefreshList != null && mRefreshList.size() > 0) {
                    mHandler.sendEmptyMessageDelayed(LOAD_NET_DONE, 700);
                } else {
                    mHandler.sendEmptyMessageDelayed(LOAD_NET_ERROR, 500);
                }
            }
        });
    }

    private PullToLoadMore.OnLoadMoreListener onRefreshListener = new PullToLoadMore.OnLoadMoreListener() {
        @Override
        public void onLoadingMore() {
            // Waits 1500 ms on the main thread, then starts the fetch thread and hides the footer
            // at once, before that thread has returned.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    loadMoreData();
                    mListView.hideFooterView();
                }
            }, 1500);
        }
    };

    private AutoRollLayout.OnAutoItemClickListener onAutoItemClickListener = new AutoRollLayout.OnAutoItemClickListener() {

        @Override
        public void onItemClick(View view, int postion) {
            String item = null;
            // Positions 0 to 4 map to fixed titles; any other position leaves item null, and the
            // null is still passed as the "item" extra.
            switch (postion) {
                case 0:
                    item = "三生三世十里桃花";
                    break;
                case 1:
                    item = "蓝瘦香菇";
                    break;
                case 2:
                    item = "小幸运";
                    break;
                case 3:
                    item = "中国新歌声";
                    break;
                case 4:
                    item = "庄心妍";
                    break;
            }
            Intent intent = new Intent();
            intent.setClass(context, ViewPagerDataActivity.class);
            intent.putExtra("item", item);
            startActivity(intent);
        }
    };

    /**
     * Sums the measured height of every adapter item and adds one divider between each pair: three
     * items of 80 px with 2 px dividers give 240 + 2 × 2 = 244 px.
     */
    private void setListViewHight() {
        if (mAdapter != null) {
            int singleItemHight = 0;
            int adapterLens = mAdapter.getCount();
            for (int i = 0; i < adapterLens; i++) {
                View listItem = mAdapter.getView(i, null, mListView);
                // A spec of 0 is UNSPECIFIED mode, so each item reports its natural height.
                listItem.measure(0, 0);
                singleItemHight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams layoutParams = mListView.getLayoutParams();
            layoutParams.height = singleItemHight + mListView.getDividerHeight() * (mAdapter.getCount() - 1);
            mListView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent_one;
        Intent intent_san;
        Intent intent_two;
        // The first three tiles open HomeRingDataActivity with a class id and a ringSettingType of
        // 0, 1 or 2, which tell it which category and setting to show; the fourth goes to
        // startNextActivity.
        switch (v.getId()) {
        // 来话铃声设置
            case R.id.re_phone_call_ring:
                intent_one = new Intent();
                intent_one.setClass(context, HomeRingDataActivity.class);
                intent_one.putExtra("classID", "5");
                intent_one.putExtra("title", context.getResources().getString(R.string.tv_call_ring));
                intent_one.putExtra("ringSettingType", 0);
                startActivity(intent_one);
                break;
            // 短信设置
            case R.id.re_phone_message:
                intent_san = new Intent();
                intent_san.setClass(context, HomeRingDataActivity.class);
                intent_san.putExtra("classID", "8");
                intent_san.putExtra("title", context.getResources().getString(R.string.tv_message));
                intent_san.putExtra("ringSettingType", 1);
                startActivity(intent_san);
                break;
            // 闹钟设置
            case R.id.re_phone_alarmalock:
                intent_two = new Intent();
                intent_two.setClass(context, HomeRingDataActivity.class);
                intent_two.putExtra("classID", "11");
                intent_two.putExtra("title", context.getResources().getString(R.string.tv_the_alarm));
                intent_two.putExtra("ringSettingType", 2);
                startActivity(intent_two);
                break;
            // 铃声app
            case R.id.re_phone_app:
                startNextActivity();
                break;
            default:
                break;
        }
    }

    private void startNextActivity() {
        if (IntsallaApp.isAvilible(context, "com.feiyou.account")) {
            Utils.startActivity(context, ChooseRingFileActivity.class);
        } else {
            toDownload();
        }
    }

    private void toDownload() {
        // Launches the package if it is installed; otherwise the APK is queued in DownloadeManager
        // and a toast says the download has started.
        if (IntsallaApp.isAvilible(context, "com.feiyou.account")) {
            PackageManager packageManager = context.getPackageManager();
            Intent LaunchIntent = packageManager.getLaunchIntentForPackage("com.feiyou.account");
            startActivity(LaunchIntent);
        } else {
            DownloadeManager downloadeManager = new DownloadeManager(context, "VIP账号神器", "http://vip.apkhost.example/Apk/vipzhsq.apk");
            Utils.showToast(context, "加入下载队列，下载完成将自动提示安装");
            downloadeManager.toDownload();
        }
    }

    @Override
    public void onDestroy() {
        // Stops playback and drops the adapter; messages that arrive later are stopped by the
        // getActivity check in mHandler.
        super.onDestroy();
        if (mAdapter != null) {
            mAdapter.stopMusic();
            mAdapter = null;
        }
    }

    /**
     * Reassigned on every load more; its list is handed to mHandler in message 800.
     */
    List<RingInfo> loadMoreList = new ArrayList<RingInfo>();

    /**
     * The page number rises before the fetch and falls back on failure, so a retry asks for the
     * same page: from page 1 it asks for 2, and if that comes back empty the page returns to 1 and
     * message 801 is sent.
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
                    mCurrentPpage++;
                    loadMoreList = Tools.GetRingInfofromUrl(mXmlPath + mCurrentPpage);
                } catch (Exception e) {
                }
                if (mHandler != null && loadMoreList != null && loadMoreList.size() > 0) {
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

    private boolean isLoad;

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Asks mHandler to notify the adapter so the list redraws after playback ends.
        mHandler.sendEmptyMessage(NetConstant.HANDLER_REFRESH_LIST);
    }

    @Override
    public void onResume() {
        // Restarts banner rolling stopped in onPause and redraws the list.
        super.onResume();
        if (mRollLayout != null) {
            mRollLayout.setAutoRoll(true);
        }
        mHandler.sendEmptyMessage(NetConstant.HANDLER_REFRESH_LIST);
    }

    @Override
    public void onPause() {
        // Pauses adapter playback and stops the banner while the fragment is not visible.
        super.onPause();
        if (mAdapter != null) {
            mAdapter.pauseMusic();
        }
        if (mRollLayout != null) {
            mRollLayout.setAutoRoll(false);
        }
    }
}
