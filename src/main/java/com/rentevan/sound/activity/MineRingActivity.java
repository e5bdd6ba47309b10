/*
 * Lists the user's DIY, favourite or downloaded ringtones, chosen by the TypeID extra (0, 1 or 2).
 * initWidget opens only the database operator for that type. loadData then reads the matching
 * table on a new thread through LoadRingDBRunnable, which posts the type code itself to mHandler.
 * On the UI thread mHandler hides the loading view and binds or refreshes that type's adapter.
 * Unfavouriting, a confirmed delete, removing a record and a finished redownload call loadData
 * again when they succeed, so the list is reread after each change.
 */
package com.rentevan.sound.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.adapter.DIYAdapter;
import com.rentevan.sound.adapter.FaviterRingListAdapter;
import com.rentevan.sound.adapter.MineRingListAdapter;
import com.rentevan.sound.bean.DIYRingInfo;
import com.rentevan.sound.bean.RingInfo;
import com.rentevan.sound.constant.NetConstant;
import com.rentevan.sound.db.DIYDBOperator;
import com.rentevan.sound.db.DownloadDBOperator;
import com.rentevan.sound.db.FaviterDBOperator;
import com.rentevan.sound.dialog.NotificationDialog;
import com.rentevan.sound.util.DownloadAsyncTask;
import com.rentevan.sound.util.Utils;

import java.util.List;

/**
 * @Description: 我的--下载，收藏，diy
 */
public class MineRingActivity extends BaseActivity implements
        MediaPlayer.OnCompletionListener {

    /**
     * ================声明变量==================
     */
    private final static String TAG            = "MineRingActivity";
    /**
     * The type codes double as mHandler message codes. The runnable sends the value of mTypeID,
     * and the handler's switch picks the matching show method.
     */
    private final static int    TYPE_DIY       = 0;
    private final static int    TYPE_COLLECTION  = 1;
    private final static int    TYPE_DOWNLOAD  = 2;
    /**
     * Read once in onCreate and never changed afterwards. initWidget, the runnable, the handler
     * and the empty-view text all switch on it.
     */
    private int                 mTypeID;
    private ListView            mListView;
    private String              mTitle;
    private LinearLayout        mLoading_View;
    //DIY
    private DIYDBOperator       mDIYDBOperator;
    /**
     * DIY rows. The runnable replaces this on each load, and showDIY reads it on the UI thread.
     */
    private List<DIYRingInfo>   mAllDiyRing;
    private DIYAdapter          mDiyAdapter;
    //收藏
    private FaviterRingListAdapter      mFaviterAdapter;
    /**
     * Used by the unshare listener to delete a favourite; it is created only when mTypeID is
     * TYPE_COLLECTION.
     */
    private FaviterDBOperator   mFaviterDBOperator;
    /**
     * Favourite rows, reassigned by the runnable and swapped into the adapter by showFavorateList.
     */
    private List<RingInfo>      mAllFavoriteRing;
    //下载
    private MineRingListAdapter mAdapter;
    /**
     * Shared by deleteRing, the remove-record choice and DownloadAsyncTask; it is created only for
     * TYPE_DOWNLOAD.
     */
    private DownloadDBOperator  mDownloadDBOperator;
    /**
     * Downloaded rows, reassigned by the runnable and swapped into mAdapter by showDownloaList.
     */
    private List<RingInfo>      mAllDownloadRing;
    private DIYDBOperator       mDiydbOperator;


    /**
     * Created together with the activity, so it is bound to the UI thread. The show methods
     * therefore touch views there, even though LoadRingDBRunnable sends its messages from a worker
     * thread.
     */
    private Handler             mHandler       = new Handler() {

                                                   @Override
                                                   public void handleMessage(
                                                           Message msg) {
                                                       super.handleMessage(msg);
                                                       Log.d(TAG,
                                                               "handleMessage==mTypeID"
                                                                       + msg.what);
                                                       switch (msg.what) {
                                                       // Each case hides the loading view before binding,
                                                       // so it goes away once the first result arrives,
                                                       // even when the list is empty.
                                                       case TYPE_DIY:
                                                           if (mLoading_View != null) {
                                                               mLoading_View
                                                                       .setVisibility(View.GONE);
                                                           }
                                                           showDIY();
                                                           break;
                                                       case TYPE_COLLECTION:
                                                           if (mLoading_View != null) {
                                                               mLoading_View
                                                                       .setVisibility(View.GONE);
                                                           }
                                                           showFavorateList();
                                                           break;
                                                       case TYPE_DOWNLOAD:
                                                           if (mLoading_View != null) {
                                                               mLoading_View
                                                                       .setVisibility(View.GONE);
                                                           }
                                                           showDownloaList();

                                                           break;
                                                       default:
                                                           break;
                                                       }

                                                   }


                                               };
    //加载数据的Runnable
    private Runnable            LoadRingDBRunnable = new Runnable() {

                                                       @Override
                                                       public void run() {
                                                           Log.d(TAG,
                                                                   "LoadRingDBRunnable===mTypeID="
                                                                           + mTypeID);
                                                           // Runs on the thread started by loadData, so
                                                           // database reads stay off the UI thread. The message
                                                           // carries no data, and the show methods read the
                                                           // list field this thread has just assigned.
                                                           switch (mTypeID) {
                                                           case TYPE_DIY:
                                                               if (mAllDiyRing != null) {
                                                                   mAllDiyRing = null;
                                                               }
                                                               mAllDiyRing = mDIYDBOperator
                                                                       .getAllDiyRing();
                                                               mHandler.sendEmptyMessage(TYPE_DIY);
                                                               break;
                                                           case TYPE_COLLECTION:
                                                               if (mAllFavoriteRing != null) {
                                                                   mAllFavoriteRing = null;
                                                               }
                                                               mAllFavoriteRing = mFaviterDBOperator
                                                                       .getAllFavoriteRing();
                                                               mHandler.sendEmptyMessage(TYPE_COLLECTION);

                                                               break;
                                                           case TYPE_DOWNLOAD:

                                                               if (mAllDownloadRing != null) {
                                                                   mAllDownloadRing = null;
                                                               }
                                                               mAllDownloadRing = mDownloadDBOperator
                                                                       .getAllDownloadRing();
                                                               mHandler.sendEmptyMessage(TYPE_DOWNLOAD);
                                                               break;
                                                           default:
                                                               break;
                                                           }

                                                       }
                                                   };
    /**
     * 取消收藏
     */
    private FaviterRingListAdapter.OnUnShareListener   onUnShareListener  = new FaviterRingListAdapter.OnUnShareListener() {

        @Override
        public void onUnShare(RingInfo ringInfo) {
            // Playback stops before the row disappears. The favourite is deleted and the list
            // reread, and because the adapter already exists the new rows go through the refresh
            // branch of showFavorateList.
            if (mFaviterAdapter != null) {
                mFaviterAdapter.stopMusic();
            }
            mFaviterDBOperator.deleteRing(ringInfo);
            Utils.showToast(MineRingActivity.this, "已取消收藏！");
            loadData();
        }
    };


    /**
     * 下载
     * 删除:提示删除后相应的铃声设置将会失效
     * 重新下载:本地文件已被删除时，可取消并删除记录或重新下载
     */
    private MineRingListAdapter.OnDeleteClickListener onDeleteClickListener     = new MineRingListAdapter.OnDeleteClickListener() {

                                                                @Override
                                                                public void onDeleteRing(
                                                                        final RingInfo ringInfo) {
                                                                    // Deleting goes through the confirmation dialog in
                                                                    // deleteRing and does not happen immediately.
                                                                    deleteRing(ringInfo);

                                                                }

                                                                @Override
                                                                public void onReplesDownload(
                                                                        final RingInfo ringInfo) {
                                                                    // Offered when a downloaded file is no longer
                                                                    // present. onSubmit downloads the ring again, and
                                                                    // onCancel removes only its database record.
                                                                    final NotificationDialog notificationDialog = new NotificationDialog(
                                                                            MineRingActivity.this,
                                                                            "播放错误",
                                                                            "本地文件已被删除，需要重新下载吗？",
                                                                            "取消并删除记录",
                                                                            "下载");
                                                                    notificationDialog
                                                                            .show();
                                                                    notificationDialog
                                                                            .setOnNotifDialogClickListener(new NotificationDialog.OnNotifDialogClickListener() {

                                                                                @Override
                                                                                public void onSubmit() {
                                                                                    // Downloads into NetConstant.DOWNLOAD_PATH through
                                                                                    // mDownloadDBOperator. When the download finishes,
                                                                                    // onDownloadFinlshListener rereads the list.
                                                                                    DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask(
                                                                                            MineRingActivity.this,
                                                                                            ringInfo,
                                                                                            NetConstant.DOWNLOAD_PATH,
                                                                                            mDownloadDBOperator,
                                                                                            -1);
                                                                                    downloadAsyncTask.setOnDownloadFinlshListener(onDownloadFinlshListener);
                                                                                    downloadAsyncTask
                                                                                            .onDownload(ringInfo
                                                                                                    .getRingName());

                                                                                }

                                                                                @Override
                                                                                public void onCancel() {
                                                                                    // Only the database record is removed here. The
                                                                                    // toast and the reload happen only when the operator
                                                                                    // reports success.
                                                                                    boolean delfalge = mDownloadDBOperator
                                                                                            .deleteRing(ringInfo);
                                                                                    if (delfalge) {
                                                                                        Utils.showToast(
                                                                                                MineRingActivity.this,
                                                                                                "已删除！");
                                                                                        loadData();
                                                                                    }

                                                                                }
                                                                            });

                                                                }
                                                            };
    /**
     * 下载完成
     */
    private DownloadAsyncTask.OnDownloadFinlshListener onDownloadFinlshListener = new DownloadAsyncTask.OnDownloadFinlshListener() {

                                                                  @Override
                                                                  public void onFinlsh() {
                                                                      // Rereads the current type's table so the list
                                                                      // reflects the finished download.
                                                                      loadData();

                                                                  }
                                                              };


    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_ring);
        Intent intent = getIntent();
        // A missing TypeID falls back to 0, which is the DIY list.
        mTypeID = intent.getIntExtra("TypeID", 0);
        mTitle = intent.getStringExtra("title");
        initWidget();
        // initWidget must run first, because it creates the database operator and mLoading_View
        // that the load path uses.
        loadData();
    }


    /**
     * 
     * @Title: loadData
     * @Description: 加载数据
     * @return void
     */
    private void loadData() {
        // Each call starts a fresh thread running the shared runnable; no rows are kept between
        // calls.
        new Thread(LoadRingDBRunnable).start();
    }


    /**
     * 
     * @Title: initWidget
     * @Description: 初始化组件
     * @return void
     */
    private void initWidget() {
        Log.d(TAG, "initWidget===mTypeID=" + mTypeID);
        // For a type code other than 0, 1 or 2 no operator is created and the runnable does
        // nothing, so the loading view stays shown.
        switch (mTypeID) {
        case TYPE_DIY:
            mDIYDBOperator = DIYDBOperator.getInstance(MineRingActivity.this);
            break;
        case TYPE_COLLECTION:
            mFaviterDBOperator = FaviterDBOperator
                    .getInstance(MineRingActivity.this);
            break;
        case TYPE_DOWNLOAD:
            mDownloadDBOperator = DownloadDBOperator
                    .getInstance(MineRingActivity.this);
            break;
        default:
            break;
        }
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(mTitle);
        mLoading_View = (LinearLayout) findViewById(R.id.fullscreen_loading_style);
        mLoading_View.setVisibility(View.VISIBLE);
        mListView = (ListView) findViewById(R.id.list_data);

    }


    /**
     * 
     * @Title: listViewSetEmpty
     * @Description: ListView为空时,加载空布局
     * @return void
     */
    private void listViewSetEmpty() {
        // Builds a centred message for the current type and makes it the list's empty view, so it
        // shows when the adapter has no rows. Every show method calls this after binding or
        // refreshing.
        TextView mContextView = new TextView(this);
        mContextView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mContextView.setTextSize(20);
        mContextView.setGravity(Gravity.CENTER);
        mContextView.setTextColor(getResources().getColor(R.color.app_style));
        switch (mTypeID) {
        case TYPE_DIY:
            mContextView.setText(getResources().getString(R.string.no_diy));
            break;
        case TYPE_COLLECTION:
            mContextView.setText(getResources().getString(R.string.no_collection));
            break;
        case TYPE_DOWNLOAD:
            mContextView.setText(getResources().getString(R.string.no_download));
            break;
        default:
            break;
        }
        ((ViewGroup) mListView.getParent()).addView(mContextView);
        mListView.setEmptyView(mContextView);
    }


    /**
     * 
     * @Title: showDIY
     * @Description: 显示DIY铃声数据
     * @return void
     */
    private void showDIY() {
        mLoading_View.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        // Unlike the other two lists, DIY builds a new adapter on every load. The adapter also
        // receives the activity, which implements MediaPlayer.OnCompletionListener.
        mDiyAdapter = new DIYAdapter(this, mAllDiyRing, this);
        mListView.setAdapter(mDiyAdapter);
        listViewSetEmpty();
    }


    /**
     * 
     * @Title: showFavorateList
     * @Description: 显示收藏铃声数据
     * @return void
     */
    private void showFavorateList() {
        // The first load creates and binds the adapter. Later reloads swap the new list into the
        // same adapter and redraw. The unshare listener is set again each time with the same
        // object.
        if (mFaviterAdapter == null) {
            mFaviterAdapter = new FaviterRingListAdapter(this, mAllFavoriteRing);
            mListView.setAdapter(mFaviterAdapter);
        } else {
            mFaviterAdapter.setList(mAllFavoriteRing);
            mFaviterAdapter.notifyDataSetChanged();
        }
        mFaviterAdapter.setOnUnShareListener(onUnShareListener);
        listViewSetEmpty();
    }


    /**
     * 
     * @Title: showDownloaList
     * @Description: 显示下载铃声数据
     * @return void
     */
    private void showDownloaList() {
        // Follows the same pattern as favourites: create and bind once, then swap and redraw. The
        // delete and redownload listener is attached after each bind.
        if (mAdapter == null) {
            mAdapter = new MineRingListAdapter(this, mAllDownloadRing);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.setList(mAllDownloadRing);
            mAdapter.notifyDataSetChanged();
        }
        mAdapter.setOnDeleteClickListener(onDeleteClickListener);

        listViewSetEmpty();
    }


    /**
     * 
     * @Title: deleteRing
     * @Description: 删除铃声
     * @return void
     */
    private void deleteRing(final RingInfo ringInfo) {
        // The dialog's title and message include the ring's title name, so the user sees which
        // ring will be removed.
        final NotificationDialog notificationDialog = new NotificationDialog(
                MineRingActivity.this, "删除文件" + ringInfo.getTitleName(), "删除"
                        + ringInfo.getTitleName() + "后相应的铃声设置将会失效，确定要删除吗？",
                "取消", "删除");

        notificationDialog.show();
        notificationDialog
                .setOnNotifDialogClickListener(new NotificationDialog.OnNotifDialogClickListener() {

                    @Override
                    public void onSubmit() {
                        // Playback is stopped before the file is deleted.
                        if (mAdapter != null) {
                            mAdapter.stopMusic();
                        }
                        // The file is deleted first, and the database record only if that worked.
                        // The toast and the reload happen only when both succeed. A null or empty
                        // cache path skips both and shows a failure toast instead.
                        if (!TextUtils.isEmpty(ringInfo.getCachePath())) {
                            boolean delfalge = Utils.deleteFile(ringInfo
                                    .getCachePath());
                            if (delfalge) {
                                delfalge = mDownloadDBOperator
                                        .deleteRing(ringInfo);
                                if (delfalge) {
                                    Utils.showToast(MineRingActivity.this,
                                            "已删除！");
                                    loadData();
                                }
                            }

                        } else {
                            Utils.showToast(MineRingActivity.this,
                                    "删除失败!");
                            Log.d(TAG,
                                    "ringInfo.getCachePath()="
                                            + ringInfo.getCachePath());
                        }

                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        mHandler.sendEmptyMessage(NetConstant.HANDLER_REFRESH_LIST);

    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // All three adapters are checked because any of them may be null. Each one that exists has
        // its playback stopped and is cleared.
        super.onDestroy();
        if (mAdapter != null) {
            mAdapter.stopMusic();
            mAdapter = null;
        }
        if (mDiyAdapter != null) {
            mDiyAdapter.stopMusic();
            mDiyAdapter = null;
        }

        if (mFaviterAdapter != null) {
            mFaviterAdapter.stopMusic();
            mFaviterAdapter = null;
        }

    }
    
    public void back(View v) {
        // Only the download adapter is stopped here. onDestroy stops the DIY and favourite
        // adapters if the activity is then destroyed.
        if (mAdapter != null) {
            mAdapter.stopMusic();
            mAdapter = null;
        }
        onBackPressed();
        
    }

}
