/*
 * Backs a list of favourite rings: each row shows a ring's number, title, author and length, and
 * any row whose ring name matches the player's mUrl opens an action panel for setting, sharing,
 * downloading and uncollecting. A tap on a row starts, pauses or resumes playback through
 * MusicPlayer and then rebinds every row, so getView derives which row is open and which icon
 * shows from the player's state rather than from per-row flags. Setting and downloading both go
 * through DownloadAsyncTask, sharing goes through ShareDialog and ShareAction, and uncollecting is
 * handed to the host's OnUnShareListener. A prefix filter searches copyRingInfo, a snapshot of the
 * full list that notifyDataSetChanged refreshes unless notiyfyByFilter is raised, and writes its
 * result back into the displayed list.
 */
package com.rentevan.sound.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMusic;
import com.rentevan.sound.R;
import com.rentevan.sound.bean.RingInfo;
import com.rentevan.sound.constant.NetConstant;
import com.rentevan.sound.db.DownloadDBOperator;
import com.rentevan.sound.db.FaviterDBOperator;
import com.rentevan.sound.dialog.RingSettingDialog;
import com.rentevan.sound.dialog.ShareDialog;
import com.rentevan.sound.listener.MusicPlayerCallback;
import com.rentevan.sound.util.DownloadAsyncTask;
import com.rentevan.sound.util.MusicPlayer;
import com.rentevan.sound.util.Tools;
import com.rentevan.sound.util.Utils;
import com.rentevan.sound.view.widget.AlwaysMarqueeTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements MusicPlayerCallback so the player can hold it, as the showing callback from getCount
 * and as the playing callback from each row tap.
 */
public class FaviterRingListAdapter extends BaseAdapter implements MusicPlayerCallback {

    public static final String TAG = "RingListAdapter";
    private List<RingInfo> list; // 全部列表数据
    /**
     * These keep the play icon and progress bar of the last tapped row, so that tapping a
     * different ring can reset and hide them.
     */
    private ImageView lastIcon = null;// 上一个显示播放icon的ImageView
    private ProgressBar lastPB = null;// 上一个ProgressBar
    private MusicPlayer mPlayer;
    /**
     * Both fields are static, so every instance of this adapter shares one tapped position and one
     * open state; only RingItemClickListener writes them.
     */
    private static int isPlayingPostion = -1; // 当前正在播放
    private static boolean isOpenItem = false;  // 当前展开没

    private LayoutInflater mLayoutI;
    private Context mContext;
    private final FaviterDBOperator mFaveiterDBOperator;
    private RingSettingDialog mDialog;
    private DownloadDBOperator mDownloadDBOperator;
    private OnUnShareListener mOnUnShareListener;

    public FaviterRingListAdapter(Context context, List<RingInfo> list) {
        this.list = list;
        mContext = context;
        mLayoutI = LayoutInflater.from(context);
        mDownloadDBOperator = DownloadDBOperator.getInstance(context);
        mFaveiterDBOperator = FaviterDBOperator.getInstance(context);
        // The adapter reads and writes the player's public mUrl field, and getView uses it to pick
        // the open row.
        mPlayer = MusicPlayer.getInstance(null);
        // The snapshot starts as a copy of the initial list; with a null list it stays empty and
        // getCount reports 0.
        if (list != null) {
            copyRingInfo.addAll(list);
        }
    }

    public void setOnUnShareListener(OnUnShareListener l) {
        mOnUnShareListener = l;
    }

    @Override
    public int getCount() {
        if (list == null) {
            return 0;
        }
        // Registration happens on every count request but only after the null check, so an adapter
        // with no list never registers.
        mPlayer.setMusicPlayerCallbackByShowing(this);
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final RingViewHolder viewHolder;
        // A new row is inflated without a parent, so the list's layout params are not applied, and
        // its holder is stored as the view's tag for later reuse.
        if (convertView == null) {
            convertView = mLayoutI.inflate(R.layout.lv_faviter_ring_item, null);
            viewHolder = new RingViewHolder();
            viewHolder.item = (LinearLayout) convertView.findViewById(R.id.item);
            viewHolder.load_progressBar = (ProgressBar) convertView.findViewById(R.id.load_progress);
            viewHolder.tv_ring_id = (TextView) convertView.findViewById(R.id.tv_ring_id);
            viewHolder.tv_ring_name = (AlwaysMarqueeTextView) convertView
                    .findViewById(R.id.tv_ring_name);
            viewHolder.tv_ring_abouth = (TextView) convertView.findViewById(R.id.tv_ring_abouth);
            viewHolder.tv_ring_time = (TextView) convertView.findViewById(R.id.tv_ring_time);
            viewHolder.li_operate = (LinearLayout) convertView.findViewById(R.id.li_operate);
            viewHolder.tv_setting = (TextView) convertView.findViewById(R.id.tv_setting);
            viewHolder.tv_share = (TextView) convertView.findViewById(R.id.tv_share);
            viewHolder.tv_download = (TextView) convertView.findViewById(R.id.tv_download);
            viewHolder.iv_type_icon = (ImageView) convertView.findViewById(R.id.iv_type_icon);
            viewHolder.iv_play = (ImageView) convertView.findViewById(R.id.iv_play);
            viewHolder.tv_uncollect = (TextView) convertView.findViewById(R.id.tv_uncollect);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RingViewHolder) convertView.getTag();
        }

        final RingInfo info = list.get(position);

        // Rows are recycled, so each bind first resets the row to its closed state; otherwise a
        // reused view would keep the icon, progress bar or panel of the position it showed before.
        viewHolder.load_progressBar.setVisibility(View.GONE);
        viewHolder.iv_play.setVisibility(View.GONE);
        viewHolder.tv_ring_id.setVisibility(View.VISIBLE);
        viewHolder.li_operate.setVisibility(View.GONE);

        // Row numbers are 1-based: position 0 shows 1.
        viewHolder.tv_ring_id.setText(String.valueOf(position + 1));
        // The song time is multiplied by 1000 before formatting, so a song time of 30 is passed on
        // as 30000.
        viewHolder.tv_ring_time.setText(Utils.getTimeFromInt(Integer.valueOf(info.getSongTime())
                * 1000));

        // The ring name doubles as the play address (the tap handler passes it to playUrl). A
        // matching row shows the panel, then a pause icon while playing or a progress bar while
        // loading; otherwise its number stays and the play image is set on the still hidden icon.
        if (info.getRingName().equals(mPlayer.mUrl)) {
            viewHolder.li_operate.setVisibility(View.VISIBLE);
            if (null != mPlayer) {
                if (mPlayer.isPlaying()) {
                    viewHolder.tv_ring_id.setVisibility(View.GONE);
                    viewHolder.iv_play.setVisibility(View.VISIBLE);
                    viewHolder.iv_play.setImageResource(R.drawable.puase);

                } else if (mPlayer.isLoading()) {
                    viewHolder.tv_ring_id.setVisibility(View.GONE);
                    viewHolder.iv_play.setVisibility(View.GONE);
                    viewHolder.load_progressBar.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.iv_play.setImageResource(R.drawable.play);
                }
            }
        }

        viewHolder.tv_ring_name.setText(info.getTitleName());
        viewHolder.tv_ring_name.setMaxEms(15);
        viewHolder.tv_ring_abouth.setText(info.getAuthor());

        // New listeners are attached on every bind so that each one captures this position's
        // RingInfo, replacing the ones from the view's previous position.
        viewHolder.item.setOnClickListener(new RingItemClickListener(position, viewHolder.li_operate,
                viewHolder.iv_play, viewHolder.tv_ring_id, info, viewHolder.load_progressBar,
                convertView));

        viewHolder.tv_share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onShare(info);

            }
        });

        viewHolder.tv_uncollect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uncollecting is left to the host; while no listener is set, the button does
                // nothing.
                if (null != mOnUnShareListener) {
                    mOnUnShareListener.onUnShare(info);
                }

            }
        });

        viewHolder.tv_setting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toSettingRing(info);
            }
        });

        viewHolder.tv_download.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toDownload(info);
            }
        });

        return convertView;
    }

    /**
     * A new dialog is made per tap and kept in mDialog so that OnRingSettingTone can dismiss it
     * once the user picks or cancels.
     */
    private void toSettingRing(RingInfo ringInfo) {
        mDialog = new RingSettingDialog(mContext);
        mDialog.show();
        mDialog.setOnRingSettingClickListener(new OnRingSettingTone(ringInfo));
    }

    private void toFavorit(final RingInfo ringInfo) {
        final String url = ringInfo.getRingName();
        if (mFaveiterDBOperator.isFavoriteRing(url)) {
            Utils.showToast(mContext,
                    mContext.getResources().getString(R.string.set_in_the_favorites));
        } else {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    boolean favoriteRing = mFaveiterDBOperator.addFavoriteRing(ringInfo);
                    if (favoriteRing) {
                        Utils.showToast(mContext, "收藏成功!");
                    }

                }
            }).start();
        }

    }

    /**
     * Each share tap opens a fresh dialog whose listener carries the ring to share.
     */
    private void onShare(RingInfo info) {
        ShareDialog shareDialog = new ShareDialog(mContext);
        shareDialog.show();
        shareDialog.setOnShareClickListener(new OnShareListener(info));
    }

    /**
     * Maps the dialog's positions 0 to 3 to SHARE_MEDIA.WEIXIN, QQ, WEIXIN_CIRCLE and QZONE; any
     * other position is ignored.
     */
    private class OnShareListener implements ShareDialog.OnShareClickListener {
        int type = 1;
        private final RingInfo ringInfo;

        public OnShareListener(RingInfo ringInfo) {
            this.ringInfo = ringInfo;
        }

        @Override
        public void onClickView(int postion) {
            // 请求网进行分享
            switch (postion) {
                case 0:
                    toShare(ringInfo, SHARE_MEDIA.WEIXIN);
                    break;
                case 1:
                    toShare(ringInfo, SHARE_MEDIA.QQ);
                    break;
                case 2:
                    toShare(ringInfo, SHARE_MEDIA.WEIXIN_CIRCLE);
                    break;
                case 3:
                    toShare(ringInfo, SHARE_MEDIA.QZONE);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Shares the ring as a music item whose address is the ring name, with a fixed title, text and
     * target link, and reports through umShareListener. mContext is cast to Activity, so this
     * throws ClassCastException unless the adapter was built with an Activity.
     */
    private void
            toShare(RingInfo ringInfo, SHARE_MEDIA type) {

        UMusic music = new UMusic(ringInfo.getRingName());
        music.setTitle(ringInfo.getTitleName());
        music.setDescription("朵朵铃声");
        ShareAction shareAction = new ShareAction((Activity) mContext);
        shareAction
                .setPlatform(type).withTitle("铃声朵朵分享").withText("铃声朵朵，只有你想不到的铃声，没有你找不到的铃声")
                .withTargetUrl("http://vip.cr173.com/Apk/sound.apk").setCallback(umShareListener)
                .withMedia(music).share();

    }

    /**
     * Shows a toast when a share succeeds or is cancelled.
     */
    private UMShareListener umShareListener = new UMShareListener() {

        @Override
        public void onResult(SHARE_MEDIA arg0) {
            Utils.showToast(mContext, "分享成功");

        }

        @Override
        public void onError(SHARE_MEDIA arg0, Throwable arg1) {

        }

        @Override
        public void onCancel(SHARE_MEDIA arg0) {
            Utils.showToast(mContext, "分享已取消");

        }
    };

    /**
     * The host implements this to remove a ring from favourites; the adapter changes neither its
     * list nor the database when the button is tapped.
     */
    public interface OnUnShareListener {
        public void onUnShare(RingInfo info);
    }

    /**
     * Caches a row's child views so getView looks them up once per inflated view instead of on
     * every bind.
     */
    private class RingViewHolder {
        LinearLayout item;
        ProgressBar load_progressBar;
        TextView tv_ring_id;
        AlwaysMarqueeTextView tv_ring_name;
        TextView tv_ring_abouth;
        TextView tv_ring_time;
        LinearLayout li_operate;
        TextView tv_setting;
        TextView tv_share;
        TextView tv_download;
        ImageView iv_type_icon;
        ImageView iv_play;
        TextView tv_uncollect;
    }

    private class OnRingSettingTone implements RingSettingDialog.OnRingSettingClickListener {
        private final RingInfo ringInfo;

        public OnRingSettingTone(RingInfo ringInfo) {
            this.ringInfo = ringInfo;
        }

        /**
         * The dialog closes first in every case. The chosen position is passed as the last
         * DownloadAsyncTask argument, where a plain download passes -1. A ring with an empty name
         * is not downloaded.
         */
        @Override
        public void onSetting(int postion) {
            if (null != mDialog) {
                mDialog.dismiss();
            }
            if (!TextUtils.isEmpty(ringInfo.getRingName())) {
                DownloadAsyncTask downLoadTask = new DownloadAsyncTask(mContext, ringInfo,
                        NetConstant.DOWNLOAD_PATH, mDownloadDBOperator, postion);
                downLoadTask.onDownload(ringInfo.getRingName());
            }

        }

        /**
         * Cancelling also closes the dialog and shows the setting-failure string.
         */
        @Override
        public void onCancel() {
            if (null != mDialog) {
                mDialog.dismiss();
            }
            Utils.showToast(mContext,
                    mContext.getResources().getString(R.string.setting_failure));

        }

    }

    /**
     * Downloads the ring's address with -1 as the last argument, which sets it apart from the
     * positions a ring setting passes; a null or empty name does nothing.
     */
    private void toDownload(RingInfo info) {

        final String url = info.getRingName();
        if (!TextUtils.isEmpty(url)) {
            DownloadAsyncTask downLoadTask = new DownloadAsyncTask(mContext, info,
                    NetConstant.DOWNLOAD_PATH, mDownloadDBOperator, -1);
            downLoadTask.onDownload(url);
        }

    }

    /**
     * Keeps the tapped row's views and ring from bind time; because every bind replaces this
     * listener, they always belong to the row's current position.
     */
    private class RingItemClickListener implements View.OnClickListener {

        private final int position;
        private final LinearLayout li_operate;
        private final ImageView iv_play;
        private final TextView tv_ring_id;
        private final RingInfo info;
        private final ProgressBar load_progressBar;
        private final View convertView;

        public RingItemClickListener(int position, LinearLayout li_operate, ImageView iv_play,
                TextView tv_ring_id, RingInfo info, ProgressBar load_progressBar, View convertView) {
            this.position = position;
            this.li_operate = li_operate;
            this.iv_play = iv_play;
            this.tv_ring_id = tv_ring_id;
            this.load_progressBar = load_progressBar;
            this.info = info;
            this.convertView = convertView;
        }

        @Override
        public void onClick(View v) {

            // A second click on the open row collapses it and stops the ring, playing or paused,
            // so no rebind finds it by mUrl and opens it again. isPlayingPostion keeps this
            // position.
            if (isPlayingPostion == position && isOpenItem) {
                mPlayer.stop();
                load_progressBar.setVisibility(View.GONE);
                tv_ring_id.setVisibility(View.VISIBLE);
                tv_ring_id.setText(String.valueOf(position + 1));
                li_operate.setVisibility(View.GONE);
                iv_play.setVisibility(View.GONE);
                isOpenItem = false;

                Log.d(TAG,
                        "onClick" + position + "个条目" + isOpenItem + isPlayingPostion);
            } else {
                Log.d(TAG, "RingItemClickListener当前点击了第" + position + "个条目");
                final String url = info.getRingName();
                Log.d(TAG, "url=" + url);
                final int musicId = info.getId();
                ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.load_progress);
                final ImageView iv = (ImageView) convertView.findViewById(R.id.iv_play);
                // Registering before any playback change makes this adapter the player's playing
                // callback for whatever this tap starts or resumes.
                mPlayer.setMusicPlayerCallbackByPlaying(FaviterRingListAdapter.this);
                // For a different ring, mUrl is set at once, before playback starts on the worker
                // thread, so the rebind below already treats this row as current; the previous
                // row's icon and progress bar are reset first.
                if (!url.equals(mPlayer.mUrl)) {
                    // Statistics are requested only when a new ring starts, never on pause or
                    // resume of the same ring.
                    Tools.requestStatistics(musicId);
                    mPlayer.mUrl = url;
                    if (lastIcon != null) {
                        lastIcon.setImageResource(R.drawable.play);
                        lastIcon.setVisibility(View.GONE);
                    }
                    if (lastPB != null) {
                        lastPB.setVisibility(View.GONE);
                    }
                    pb.setVisibility(View.VISIBLE);
                    iv.setVisibility(View.VISIBLE);
                    iv.setImageResource(R.drawable.puase);
                    // The play icon gets its own toggle: it pauses while the player is playing and
                    // otherwise resumes, flipping the image to match.
                    iv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (mPlayer != null && mPlayer.isPlaying()) {
                                mPlayer.pause();
                                iv.setImageResource(R.drawable.play);
                            } else {
                                if (mPlayer != null && !mPlayer.isPlaying()) {
                                    mPlayer.play();
                                    iv.setImageResource(R.drawable.puase);
                                }
                            }
                        }
                    });
                    // playUrl runs off the UI thread. What the row shows after the rebind below
                    // depends on what isPlaying and isLoading return when getView runs.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            mPlayer.playUrl(url);

                        }
                    }).start();
                } else if (mPlayer.isPlaying()) {
                    // The same ring while playing is paused on a worker thread, and the play icon
                    // shows at once without waiting for the player.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            mPlayer.pause();

                        }
                    }).start();

                    iv.setImageResource(R.drawable.play);

                } else {
                    // The same ring while not playing is resumed the same way, with the pause icon
                    // shown at once.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            mPlayer.play();
                        }
                    }).start();

                    iv.setImageResource(R.drawable.puase);

                }

                // Recording the row as open sends a second tap on it to the collapse branch;
                // lastPB and lastIcon let the next new ring reset this row.
                isPlayingPostion = position;
                lastPB = pb;
                lastIcon = iv;
                isOpenItem = true;

                // The rebind collapses any other expanded row, because getView only expands the
                // row that matches mUrl. While a prefix narrows the rows, it leaves copyRingInfo
                // as it is.
                FaviterRingListAdapter.this.notifyDataSetChanged();
            }
        }
    }

    // -------------------filter-------------------------
    public void setList(List<RingInfo> m_listKeys) {
        // Until the next notifyDataSetChanged, the filter still searches the snapshot of the old
        // list.
        this.list = m_listKeys;
        notiyfyByFilter = false;
    }

    /**
     * Created once in getFilter and then reused, so every filtering pass works on the same
     * snapshot reference.
     */
    private MyFilter mMyFilter;

    /**
     * The same object is handed to MyFilter as mOriginaSongs, so refreshing it in place also
     * changes what the filter searches.
     */
    private List<RingInfo> copyRingInfo = new ArrayList<RingInfo>();

    public Filter getFilter() {
        if (mMyFilter == null) {
            // The filter searches the full-list snapshot, not the list the adapter displays,
            // which publishResults narrows to the last result.
            mMyFilter = new MyFilter((ArrayList<RingInfo>) copyRingInfo);
        }
        return mMyFilter;
    }

    // 为true时列表是过滤结果，不更新copyRingInfo
    private boolean notiyfyByFilter;

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // copyRingInfo is the snapshot that an empty prefix restores and the filter searches. The
        // flag stays raised while the list holds a filter result, so neither the filter's changes
        // nor a refresh meanwhile overwrite it; setList lowers it for a new list.
        if (!notiyfyByFilter) {
            // Clearing and refilling in place, rather than assigning a new list, keeps the
            // filter's reference to the snapshot current.
            copyRingInfo.clear();
            copyRingInfo.addAll(list);
        }
    }

    @Override
    public void callbackByLoadingSuccess() {
    }

    @Override
    public void callbackByPlayDone() {
    }

    /**
     * Lets the host pause or stop the player directly; row views change only at the next rebind,
     * which reads the player's new state.
     */
    public void pauseMusic() {
        if (null != mPlayer) {
            mPlayer.pause();
        }
    }

    public void stopMusic() {
        if (null != mPlayer) {
            mPlayer.stop();
        }

    }

    /**
     * Under Filter's contract performFiltering runs on a worker thread and publishResults on the
     * UI thread; both are synchronized on this filter.
     */
    private class MyFilter extends Filter {

        List<RingInfo> mOriginaSongs = null;

        public MyFilter(ArrayList<RingInfo> myList) {

            mOriginaSongs = myList;
        }

        @Override
        protected synchronized FilterResults performFiltering(CharSequence prefix) {

            FilterResults results = new FilterResults();

            // With no snapshot, a non-empty prefix matches nothing.
            if (mOriginaSongs == null) {
                mOriginaSongs = new ArrayList<RingInfo>();
            }

            Log.d(TAG, "contacts original size: " + mOriginaSongs.size());
            Log.d(TAG, "contacts copy size: " + copyRingInfo.size());

            // An empty or null prefix returns the snapshot object itself, not a copy;
            // publishResults copies its items into the displayed list.
            if (prefix == null || prefix.length() == 0) {
                results.values = copyRingInfo;
                results.count = copyRingInfo.size();

            } else {
                String prefixString = prefix.toString();

                // Matching is case-sensitive, and words are split on single spaces. For the title
                // "Happy New Year", "Hap" matches the whole title and "New" matches the second
                // word, while "new" and "ew" match nothing. Each ring is added at most once.
                final int count = mOriginaSongs.size();
                final ArrayList<RingInfo> newValues = new ArrayList<RingInfo>();
                for (int i = 0; i < count; i++) {
                    final RingInfo song = mOriginaSongs.get(i);
                    final String songTitle = song.getTitleName();
                    // 标题或其中任一单词以前缀开头即匹配
                    if (songTitle.startsWith(prefixString)) {
                        newValues.add(song);
                    } else {
                        final String[] words = songTitle.split(" ");
                        final int wordCount = words.length;
                        for (int k = 0; k < wordCount; k++) {
                            if (words[k].startsWith(prefixString)) {
                                newValues.add(song);
                                break;
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();

            }
            Log.d(TAG, "contacts filter results size: " + results.count);
            return results;
        }

        @Override
        protected synchronized void publishResults(CharSequence constraint,
                FilterResults results) {

            // The displayed list is the one passed to the constructor or setList. It is cleared
            // and refilled in place, so the caller's list changes too.
            list.clear();
            list.addAll((ArrayList<RingInfo>) results.values);

            Log.d(TAG, "publish contacts filter results size: " + results.count);

            // The flag is raised around this call and stays raised while a prefix narrows the
            // list, so filtered content never replaces the snapshot. An empty result invalidates
            // the list instead, which also leaves the snapshot as it was.
            if (results.count > 0) {
                notiyfyByFilter = true;
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
            notiyfyByFilter = constraint != null && constraint.length() > 0;
        }
    }

}
