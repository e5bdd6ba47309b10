/*
 * Builds the search screen: a list of past search terms read from a local database, and a grid of
 * eight randomly chosen hot keywords read from a cached download. Both loads run on background
 * threads and report back through mHandler with one of four message codes. The handler then builds
 * the matching adapter or shows a toast. Tapping a term in either view opens a SearchDataFragment
 * for that key in the child back stack. The two buttons reshuffle the hot keywords or wipe the
 * history.
 */
package com.rentevan.sound.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.adapter.SearchGridItemAdapter;
import com.rentevan.sound.adapter.SearchListAdapter;
import com.rentevan.sound.constant.NetConstant;
import com.rentevan.sound.dao.SearchHistoryDao;
import com.rentevan.sound.util.NetUtils;
import com.rentevan.sound.util.Tools;
import com.rentevan.sound.util.Utils;
import com.rentevan.sound.view.widget.SearchHistoryGrideView;
import com.rentevan.sound.view.widget.SearchHistoryListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 搜索模块
 */
public class SearchFragment extends BaseFragment implements View.OnClickListener{

    private SearchHistoryGrideView mGridView;// 热门搜索 grideview
    private SearchHistoryListView mListView;// 搜索历史 listview
    private SearchListAdapter mListAdapter;
    private SearchGridItemAdapter mGrideAdapter;
    /**
     * Message codes sent from the loader threads to mHandler; each pair is the success and the
     * failure-or-empty case for one loader.
     */
    private static final int HISTOTY_LOAD_DONE = 100;// 历史数据加载完成
    private static final int HISTOTY_LOAD_ERROR = 101;// 历史数据为空
    private static final int SEARCH_LOAD_DONE = 200;// 搜索数据加载完成
    private static final int SEARCH_LOAD_ERROR = 201;// 搜索数据加载失败
    private List<String> mHostoryList;// 搜索历史列表
    /**
     * Every hot keyword from the last load; getRoadomDataList reorders this array in place each
     * time it picks.
     */
    private String[] mKeys;// 在线搜索总List
    private SearchHistoryDao mHistoryDao;// 搜索历史数据库操作类

    @Override
    public View getChildViewLayout(LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.fragment_search,null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initWidget must run first because it creates mHistoryDao, which the history loader
        // thread started by initData uses.
        initWidget();
        initData();
    }

    // 初始化控件
    private void initWidget() {
        // Relies on getView() already returning the inflated layout, which holds once
        // onViewCreated is running.
        mHistoryDao = new SearchHistoryDao(context);

        mGridView = (SearchHistoryGrideView) getView().findViewById(R.id.grid_view);
        mListView = (SearchHistoryListView) getView().findViewById(R.id.lv_search_history);

        TextView text_change = (TextView)getView().findViewById(R.id.text_change);
        TextView clean_all = (TextView)getView().findViewById(R.id.clean_all);
        clean_all.setOnClickListener(this);
        text_change.setOnClickListener(this);

        listViewSetEmpty();
    }

    // 初始化数据
    private void initData() {
        loadHistSearchData();//加载搜索历史的数据
        loadSearchData();//加载搜索的数据
    }

    // 搜索历史列表的 adapter 设置和监听
    private void setSearchHistoryDataAdapter() {
        mListAdapter = new SearchListAdapter(context, mHostoryList);
        mListView.setAdapter(mListAdapter);
        mListAdapter.setOnCleanClickListener(onCleanClickListener);
        mListView.setOnItemClickListener(historyListClickListener);
    }

    // 搜索网络的 adapter 设置和监听
    private void setSearchNetDataAdapter() {
        mGrideAdapter = new SearchGridItemAdapter(context, getRoadomDataList());
        mGridView.setAdapter(mGrideAdapter);
        mGridView.setHaveScrollbar(false);
        mGrideAdapter.setOnGridItemClickListener(onGrideItemClickListener);
    }

    // 异步获得数据库中的历史搜索记录
    private void loadHistSearchData() {
        new Thread() {
            public void run() {
                super.run();
                // Runs off the main thread; the list only reaches an adapter once the handler
                // receives HISTOTY_LOAD_DONE.
                mHostoryList = mHistoryDao.queryAll();
                if (mHostoryList != null && mHostoryList.size() > 0) {
                    mHandler.sendEmptyMessage(HISTOTY_LOAD_DONE);
                } else {
                    mHandler.sendEmptyMessage(HISTOTY_LOAD_ERROR);
                }
            };
        }.start();
    }

    // 异步获取热门搜索的数据
    private void loadSearchData() {
        NetUtils netUtils = NetUtils.getInstance(context);
        // Without a network the method returns before starting the thread, so no SEARCH message is
        // sent and the grid stays empty.
        if (!netUtils.isCheckNetwork()) {
            Utils.showToast(context,getResources().getString(R.string.check_net));
            return;
        }

        new Thread() {
            public void run() {
                super.run();
                long lastT = Tools.sharedP.getLong("SEARCH_HOT_KEY", 0);
                // 缓存超过一天则重新下载
                if (lastT + 86400000L <= System.currentTimeMillis()) {
                    // The new timestamp is saved before the download starts, so any load within
                    // the next day (86400000 ms) reads the cached file whether or not this
                    // download succeeded.
                    lastT = System.currentTimeMillis();
                    SharedPreferences.Editor edt = Tools.sharedP.edit();
                    edt.putLong("SEARCH_HOT_KEY", lastT);
                    edt.commit();
                    Tools.loadxml("http://ring.example/ring/xml.asp?a=2",
                            "search_hot_key.txt");
                }
                File tmpf = new File(NetConstant.CACHE_DATA_PATH + "/search_hot_key.txt");
                String keyStr;
                // If the cache file is missing, the text is fetched directly for this run and a
                // cache download is also started for later runs.
                if (tmpf.exists()) {
                    keyStr = Tools.getContentFromFile(tmpf);
                } else {
                    keyStr = Tools.sendHttpRequest("http://ring.example/ring/xml.asp?a=2");
                    Tools.loadxml("http://ring.example/ring/xml.asp?a=2",
                            "search_hot_key.txt");
                }
                if (keyStr == null) {
                    mHandler.sendEmptyMessage(SEARCH_LOAD_ERROR);
                } else {
                    // Keywords are separated by a double pipe, e.g. "a||b||c" gives three keys.
                    mKeys = keyStr.split("\\|\\|");
                    if (mKeys != null && mKeys.length > 0) {
                        mHandler.sendEmptyMessage(SEARCH_LOAD_DONE);
                    } else {
                        mHandler.sendEmptyMessage(SEARCH_LOAD_ERROR);
                    }
                }
            };
        }.start();
    }

    // listview 为空时的提示
    private void listViewSetEmpty() {
        TextView emptyView = new TextView(context);// 指定空视图
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        emptyView.setTextSize(20);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextColor(getResources().getColor(R.color.app_style));
        emptyView.setText(getResources().getString(R.string.no_collection_of_records));
        ((ViewGroup) mListView.getParent()).addView(emptyView);
        // The empty view is added to the list's parent so it is part of the layout; setEmptyView
        // then shows it whenever the adapter has no rows, including after all history is cleared.
        mListView.setEmptyView(emptyView);
    }

    /**
     * Created without an explicit Looper, so messages from the loader threads are handled on the
     * thread that constructed this fragment, where views and adapters may be touched.
     */
    private Handler mHandler = new Handler() {// 处理异步加载的结果

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HISTOTY_LOAD_DONE:// 历史数据加载完
                    setSearchHistoryDataAdapter();
                    break;
                case HISTOTY_LOAD_ERROR:
                    Utils.showToast(context,getResources().getString(R.string.search_empty));
                    break;
                case SEARCH_LOAD_DONE:// 搜索数据加载完
                    setSearchNetDataAdapter();
                    break;
                case SEARCH_LOAD_ERROR:
                    Utils.showToast(context,getResources().getString(R.string.search_error));
                    break;
                default:
                    break;
            }
        }
    };

    // 热门搜索数据item被点击的动作 adperer接口实现
    private SearchGridItemAdapter.OnGridItemClickListener onGrideItemClickListener = new SearchGridItemAdapter.OnGridItemClickListener() {

        @Override
        public void onItemClick(String text) {
            // Opens results only when the child back stack is empty, so at most one
            // SearchDataFragment is stacked and taps made while results are shown are ignored.
            if (getChildFragmentManager().getBackStackEntryCount() <= 0) {
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                SearchDataFragment searchDataFragment = new SearchDataFragment();
                searchDataFragment.setKey(text);
                fragmentTransaction.replace(R.id.framelayout, searchDataFragment).addToBackStack(null);
                fragmentTransaction.commit();
            }
        }
    };

    // 删除一个历史记录的item onclick 事件 adperer接口实现
    private SearchListAdapter.OnCleanClickListener onCleanClickListener = new SearchListAdapter.OnCleanClickListener() {
        @Override
        public void onCleanClick(int postion) {
            // Deletes by the term's text, then re-reads the whole table rather than removing one
            // entry, and hands the new list object to the adapter.
            String text = mHostoryList.get(postion);
            mHistoryDao.deleteA(text);
            mHostoryList.clear();
            mHostoryList = mHistoryDao.queryAll();
            mListAdapter.setList(mHostoryList);
            mListAdapter.notifyDataSetChanged();
        }

        // 清除历史记录 row: the same as the tab's clean_all button
        @Override
        public void onCleanAllClick() {
            // Passes the clean_all view so onClick takes its clear-everything branch.
            onClick(getView().findViewById(R.id.clean_all));
        }
    };

    // 点击历史数据item的动作 listview 实现
    private AdapterView.OnItemClickListener historyListClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String strings = (String) mListAdapter.getItem(position);
            // Skips empty entries and, like the grid listener, opens results only when the child
            // back stack is empty.
            if (!TextUtils.isEmpty(strings) && getChildFragmentManager().getBackStackEntryCount() <= 0) {
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                SearchDataFragment searchDataFragment = new SearchDataFragment();
                searchDataFragment.setKey(strings);
                fragmentTransaction.replace(R.id.framelayout, searchDataFragment).addToBackStack(null);
                fragmentTransaction.commit();
            }
        }
    };

    // 随机获取热门搜索的key 不重复
    private List<String> getRoadomDataList() {
        // Stays null unless there are at least eight keys; with zero or one to seven keys only a
        // toast is shown.
        List<String> returnList = null;
        if (mKeys.length == 0) {
            Utils.showToast(context,getResources().getString(R.string.no_data_little));
        } else {
            if (mKeys.length < 8) {
                Utils.showToast(context,getResources().getString(R.string.data_little));
            } else {
                List<String> bufList = new ArrayList<String>();
                for (int i = 0; i < 8; i++) {
                    // Partial shuffle. With 10 keys, i=0 picks j in 0..9 and swaps it to index 9;
                    // i=1 picks in 0..8 and swaps it to index 8, and so on. Each pick therefore
                    // comes from a distinct position, and after eight rounds the picked keys sit
                    // at indices 2..9.
                    int j = (int) (Math.random() * (mKeys.length - i));
                    bufList.add(mKeys[j]);
                    // 交换到末尾，保留全部key
                    String tmp = mKeys[j];
                    mKeys[j] = mKeys[mKeys.length - i - 1];
                    mKeys[mKeys.length - i - 1] = tmp;
                }
                // Because picked positions are always distinct, this pass only drops keys whose
                // text appears more than once in mKeys, so the result can hold fewer than eight
                // entries.
                returnList = new ArrayList<String>();
                for (String s : bufList) {
                    if (!returnList.contains(s)) {
                        returnList.add(s);
                    }
                }
            }
        }

        return returnList;
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.text_change){//更换热门搜索key
            // mGrideAdapter is only set after the first SEARCH_LOAD_DONE, so the button does
            // nothing until the hot keys have loaded.
            if (mKeys != null && mGrideAdapter != null) {
                List<String> dataList = getRoadomDataList();
                mGrideAdapter.setData(dataList);
                mGrideAdapter.notifyDataSetChanged();
            }
        }else if(v.getId() == R.id.clean_all){//清除所有历史搜索记录
            if (mHostoryList != null && mHostoryList.size() > 0) {
                // Clears the same list object the adapter holds, then resends HISTOTY_LOAD_DONE,
                // which rebuilds the adapter over an empty list so the empty view appears. Nothing
                // happens when the history is already empty.
                mHostoryList.clear();
                mHistoryDao.delete();
                mHandler.sendEmptyMessage(HISTOTY_LOAD_DONE);
            }
        }
    }
}
