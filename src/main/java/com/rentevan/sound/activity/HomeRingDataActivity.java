/*
 * Shows the ringtones of one category, whose id, title and ring setting type come from the
 * starting Intent. initData runs on a worker thread. It downloads page 1 of the category's XML
 * into the cache when the saved time for that category is at least four hours old, then parses the
 * cached file. It reads the address directly when that file is missing or yields nothing. Results
 * reach the screen only through mHandler, which builds the adapter or shows the retry layout.
 * Pulling to the list's end fetches the next page on another thread and posts it to mHandler,
 * which appends it to mRingtList and redraws.
 */
package com.rentevan.sound.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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

/**
 * @Description:首页：铃声数据
 */
public class HomeRingDataActivity extends BaseActivity implements MediaPlayer.OnCompletionListener {

    /**
     * ==============声明变量=================
     * 200:加载成功
     * 404:分类类型无数据
     * 600:刷新成功
     * 604:刷新异常
     */
    private static final String TAG = "HomeRingDataActivity";
    /**
     * Message codes for mHandler: 200 shows the list, 404 shows the retry layout, 604 shows a
     * refresh-failure toast and 600 applies mRefreshList. 800 and 801 are used as literals for
     * load-more success and no more data; NetConstant.HANDLER_REFRESH_LIST redraws on playback
     * completion.
     */
    private static final int LOAD_DONE = 200;
    private PullToLoadMore     mListView;
    private TextView           mTv_load;
    private LinearLayout       mLoad_error;
    private LinearLayout       mLoading;
    /**
     * Category id from the Intent. It keys both the saved update time (TYPE_CLASS_ plus the id)
     * and the cache file name (type_class_ plus the id plus .xml).
     */
    private String             mClassId;
    /**
     * Passed unchanged to RingListAdapter; it is 0 when the Intent carries no ringSettingType
     * extra.
     */
    private int                mRingSettingType;
    /**
     * Page address without the page number, which callers append: mXmlPath + 1 and mXmlPath + "1"
     * both ask for page 1. It is set in initData, so loadMoreData depends on initData having run
     * first.
     */
    private String             mXmlPath;
    private static final int   LOAD_ERROR         = 404;
    @SuppressWarnings("unused")
    private static final int   LOAD_NET_DONE      = 600;
    private static final int   LOAD_NET_ERROR     = 604;
    /**
     * Rows the adapter shows. initData replaces it, message 800 grows it, and regreshData refills
     * it in place.
     */
    private List<RingInfo>     mRingtList;
    private List<RingInfo>     mRefreshList;
    private RingListAdapter    mAdapter;
    /**
     * Latest page fetched by loadMoreData. It is replaced on each fetch and handed to mHandler as
     * the obj of message 800.
     */
    List<RingInfo>             loadMoreList       = new ArrayList<RingInfo>();
    /**
     * Number of the last page appended. It starts at 1 because initData loads page 1, and it is
     * rolled back when a next page comes back empty.
     */
    private int                mCurrentPpage      = 1;
    private boolean            isLoad;

    /**
     * Created together with the activity on the UI thread, so every case below runs there and may
     * touch views even when the message was sent from a worker thread.
     */
    private Handler            mHandler           = new Handler() {

                                                      @Override
                                                      public void handleMessage(
                                                              Message msg) {
                                                          super.handleMessage(msg);
                                                          switch (msg.what) {
                                                          case LOAD_DONE:
                                                              showData();
                                                              break;
                                                          case LOAD_ERROR:
                                                              reloadData();
                                                              break;
                                                          case LOAD_NET_ERROR:
                                                              Utils.showToast(
                                                                      HomeRingDataActivity.this,
                                                                      getResources()
                                                                              .getString(
                                                                                      R.string.tv_refresh_the_anomalies));
                                                              break;
                                                          case LOAD_NET_DONE:
                                                              regreshData();
                                                              break;
                                                          // Load-more's page is appended to mRingtList here
                                                          // on the UI thread; then the list is rebound and
                                                          // redrawn.
                                                          case 800:
                                                              mRingtList.addAll((List<RingInfo>) msg.obj);
                                                              // mAdapter is null before the first showData and
                                                              // after back or onDestroy, so the redraw is skipped
                                                              // then.
                                                              if (mAdapter != null) {
                                                                  mAdapter.setList(mRingtList);
                                                                  mAdapter.notifyDataSetChanged();
                                                              }
                                                              break;
                                                          case 801:
                                                              Utils.showToast(
                                                                      HomeRingDataActivity.this,
                                                                      getResources()
                                                                              .getString(R.string.load_have_what));
                                                              break;
                                                          // Sent by onCompletion when a track finishes, so the
                                                          // rows are redrawn after playback ends.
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
     * Waits 2000 ms on the UI thread before starting the fetch. The footer is hidden right after
     * loadMoreData starts its thread, not when the page arrives.
     */
    private PullToLoadMore.OnLoadMoreListener onLoadMoreListener = new PullToLoadMore.OnLoadMoreListener() {
                                                      @Override
                                                      public void onLoadingMore() {
                                                          mHandler.postDelayed(
                                                                  new Runnable() {

                                                                      @Override
                                                                      public void run() {
                                                                          loadMoreData();
                                                                          mListView.hideFooterView();
                                                                      }
                                                                  }, 2000);
                                                      }
                                                  };


    /**
     * @see Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_ring_data);
        //获取类型ID及铃声设置类型
        Intent intent = getIntent();
        // If the extra is missing this is null, and string concatenation then puts the text null
        // into the preference key, the file name and the address.
        mClassId = intent.getStringExtra("classID");
        mRingSettingType = intent.getIntExtra("ringSettingType", 0);
        String title = intent.getStringExtra("title");
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(title);
        Log.d(TAG, "mClassId=" + mClassId + "mRingSettingType="
                + mRingSettingType);
        // initWidget ends by calling initData, so loading starts as soon as the activity is
        // created.
        initWidget();
    }


    /**
     * 
     * @Title: initWidget
     * @Description: 初始化界面组件
     * @return void
     */
    private void initWidget() {
        mLoading = (LinearLayout) findViewById(R.id.fullscreen_loading_style);
        // The loading layout stays visible until mHandler delivers LOAD_DONE or LOAD_ERROR.
        mLoading.setVisibility(View.VISIBLE);
        mListView = (PullToLoadMore) findViewById(R.id.pulll_listview);
        mTv_load = (TextView) findViewById(R.id.text_load);
        //列表无数据时显示的提示
        TextView mContextView = new TextView(this);
        mContextView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mContextView.setTextSize(30);
        mContextView.setGravity(Gravity.CENTER_HORIZONTAL);
        mContextView.setTextColor(getResources().getColor(R.color.app_style));
        mContextView.setText(getResources().getString(R.string.no_song));
        mContextView.setVisibility(View.GONE);
        mListView.setEmptyView(mContextView);
        // This listener is the only path that calls loadMoreData, so without it only page 1 is
        // ever shown.
        mListView.setOnLoadMoreListener(onLoadMoreListener);
        initData();

    }


    /**
     * @Title: initData
     * @Description: 初始化数据
     * @return void
     */
    private void initData() {
        // Runs off the UI thread because it reads files and the network. It hands its result back
        // only by sending a message to mHandler.
        Utils.runInThread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                //取出上次保存的时间
                long lastUpdateTime = Tools.sharedP.getLong("TYPE_CLASS_"
                        + mClassId, 0);
                //拼接XML地址
                mXmlPath = "http://m.5577.com/ring/xml.asp?a=0&f=ClassId&PageSize=50&i="
                        + mClassId + "&p=";
                //判断数据是否超过设定的更新时间(4小时)
                if (14400000L + lastUpdateTime <= System
                        .currentTimeMillis()) {
                    //保存当前更新时间
                    lastUpdateTime = System.currentTimeMillis();
                    //保存最后更新时间
                    SharedPreferences.Editor editor = Tools.sharedP.edit();
                    // This block runs once the saved time plus 14,400,000 ms has passed. For
                    // example, a time saved at 1,000,000 ms allows a refresh from 15,400,000 ms
                    // on. A category with no saved time reads the default 0 and always gets here.
                    editor.putLong("TYPE_CLASS_" + mClassId,
                            lastUpdateTime);
                    editor.commit();
                    // The file name given here matches the one the check below looks for under
                    // NetConstant.CACHE_DATA_PATH.
                    Tools.loadxml(
                            mXmlPath + "1",
                            "type_class_" + mClassId
                                    + ".xml");
                }

                File tmpf = new File(NetConstant.CACHE_DATA_PATH + "/type_class_"
                        + mClassId + ".xml");
                // A cached file is used before the network. The address is read directly only when
                // the file is missing or parses to null or an empty list, and in those cases the
                // file is fetched again so a later visit can use it.
                if (tmpf.exists()) {
                    mRingtList = Tools.GetRingInfofromFile(tmpf);
                    if (mRingtList == null || mRingtList.size() == 0) {
                        mRingtList = Tools.GetRingInfofromUrl(mXmlPath + 1);
                        Tools.loadxml(
                                mXmlPath + "1",
                                "type_class_" + mClassId
                                        + ".xml");
                    }
                } else {
                    mRingtList = Tools.GetRingInfofromUrl(mXmlPath + 1);
                    Tools.loadxml(
                            mXmlPath + "1",
                            "type_class_" + mClassId
                                    + ".xml");
                }
                // A null list and an empty list are treated alike and lead to the retry layout.
                if (mRingtList != null && mRingtList.size() > 0) {
                    mHandler.sendEmptyMessageDelayed(LOAD_DONE,
                            700L);
                } else {
                    mHandler.sendEmptyMessageDelayed(LOAD_ERROR,
                            500L);
                }
            }
        });

    }


    /**
     * 
     * @Title: regreshData
     * @Description: 刷新成功
     * @return void
     */
    private void regreshData() {
        Log.d(TAG, "刷新成功");
        // Needs mAdapter and mRefreshList to be set. The adapter takes mRefreshList itself, and
        // mRingtList is then refilled with the same rows so a later load-more appends to the
        // refreshed rows.
        mAdapter.setList(mRefreshList);
        mAdapter.notifyDataSetChanged();
        Log.d(TAG, "适配器已刷新");
        Utils.showToast(this, getResources().getString(R.string.tv_Refresh_to_complete));
        if (mRingtList != null) {
            mRingtList.clear();
            mRingtList.addAll(mRefreshList);
        }
    }


    /**
     * 
     * @Title: reloadData
     * @Description: 加载失败时点击重新加载
     * @return void
     */
    private void reloadData() {
        mLoading.setVisibility(View.GONE);
        // Looked up each time the message arrives. Each call sets a new click listener, which
        // replaces the previous one on the button.
        mLoad_error = (LinearLayout) findViewById(R.id.load_error);
        mLoad_error.setVisibility(View.VISIBLE);
        Button bt_refresh = (Button) findViewById(R.id.bt_refresh);
        bt_refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mLoad_error.setVisibility(View.GONE);
                mLoading.setVisibility(View.VISIBLE);
                mTv_load.setText(getResources().getString(
                        R.string.tv_please_wait));
                // Runs the whole first-page load again from the loading screen, including the
                // four-hour check.
                initData();
            }
        });
    }


    /**
     * 
     * @Title: showData
     * @Description: 显示数据
     * @return void
     */
    private void showData() {
        mLoading.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        // A new adapter is built on each LOAD_DONE, so after a retry the list is bound to the
        // newly loaded mRingtList. The adapter receives mHandler and the activity, which
        // implements MediaPlayer.OnCompletionListener.
        mAdapter = new RingListAdapter(this, mRingtList, mHandler, this,
                mRingSettingType);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Passes playback completion to mHandler, whose HANDLER_REFRESH_LIST case redraws the rows
        // when an adapter exists.
        mHandler.sendEmptyMessage(NetConstant.HANDLER_REFRESH_LIST);

    }


    /**
     * 
     * @Title: loadMoreData
     * @Description: 加载更多
     * @return void
     */
    private void loadMoreData() {
        new Thread() {
            public void run() {
                super.run();
                try {
                    if (loadMoreList != null) {
                        loadMoreList.clear();
                    }
                    // The page number advances before the fetch: from page 1 this requests
                    // mXmlPath + 2.
                    mCurrentPpage++;
                    // If this throws, loadMoreList stays the list that was just cleared, so the
                    // empty branch below runs.
                    loadMoreList = Tools.GetRingInfofromUrl(mXmlPath
                            + mCurrentPpage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (mHandler != null && loadMoreList != null
                        && loadMoreList.size() > 0) {
                    // Message 800 appends the page to the list the adapter shows and redraws it
                    // on the UI thread.
                    isLoad = true;
                    mHandler.obtainMessage(800, loadMoreList).sendToTarget();
                } else {
                    isLoad = false;
                    // Rolls the page back so the next pull asks for the same page again. For
                    // example, an empty page 2 leaves mCurrentPpage at 1.
                    mCurrentPpage--;
                    mHandler.sendEmptyMessage(801);
                }

            };
        }.start();
    }


    public void back(View v) {
        // Stopping playback and clearing the field here makes onDestroy skip the same cleanup.
        if (mAdapter != null) {
            mAdapter.stopMusic();
            mAdapter = null;
        }
        onBackPressed();
    }

    /**
     * ==========================onDestroy==============================
     **/
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any playing track when the activity is destroyed, unless back has already done it.
        if (mAdapter != null) {
            mAdapter.stopMusic();
            mAdapter = null;
        }
        if (mClassId != null) {
            mClassId = null;
        }
    }

}
