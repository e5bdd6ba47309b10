/*
 * Backs a ringtone list view. Each row shows a title and an author. A tap on the row starts,
 * pauses or resumes streaming through the shared MusicPlayer, and a tap on the row's setting text
 * stops any playback and hands the ringtone to DownloadAsyncTask. Each row's look is read from the
 * player whenever getView runs, by matching the row's ring name against the player's mUrl. A
 * prefix filter narrows the shown list by searching a snapshot, and notifyDataSetChanged keeps
 * that snapshot in step only while the notiyfyByFilter flag is down.
 */
package com.rentevan.sound.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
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

import com.rentevan.sound.R;
import com.rentevan.sound.bean.RingInfo;
import com.rentevan.sound.constant.NetConstant;
import com.rentevan.sound.db.DownloadDBOperator;
import com.rentevan.sound.listener.MusicPlayerCallback;
import com.rentevan.sound.util.DownloadAsyncTask;
import com.rentevan.sound.util.MusicPlayer;
import com.rentevan.sound.util.Tools;
import com.rentevan.sound.view.widget.AlwaysMarqueeTextView;

import java.util.ArrayList;
import java.util.List;

public class RingtoneAdapter extends BaseAdapter implements MusicPlayerCallback {
    private final static int SET_SUCCESS = 0x0065;
    private final static String TAG = "RingtoneAdapter";
    /**
     * The list on screen, held by reference. It is the list given to the constructor or to
     * setList, and publishResults clears and refills that same object.
     */
    private List<RingInfo> mRingList = new ArrayList<RingInfo>();
    private MediaPlayer.OnCompletionListener mListener;
    /**
     * Static, like isPlayer, so the value is shared by every instance of this adapter; each row
     * tap sets both.
     */
    private static int isPlayingPostion = -1;
    private LayoutInflater mInflater;
    /**
     * Play icon and progress bar of the last tapped row, put back to idle when a different
     * ringtone is tapped, so only one row shows busy state.
     */
    private ImageView lastIcon = null;
    private ProgressBar lastPB = null;
    protected ProgressBar par = null;
    private static boolean isPlayer;
    private MusicPlayer mPlayer;
    private Handler mHanlder;

    // 滤镜
    private MyFilter mMyFilter;
    /**
     * Raised while filtered rows are on screen, so notifyDataSetChanged leaves the snapshot alone.
     */
    private boolean notiyfyByFilter;
    /**
     * Unfiltered snapshot that the filter searches; after construction it is only cleared and
     * refilled in place, because MyFilter holds this same object.
     */
    private List<RingInfo> copyRingInfo = new ArrayList<RingInfo>();

    private int pstionSetting = -1;

    private DownloadDBOperator mDownloadDBOperator;

    /**
     * Passed unchanged to each DownloadAsyncTask started from a row's setting text.
     */
    private int mRingSettingType;
    private Context mContext;

    public RingtoneAdapter(Context context, List<RingInfo> ringtList,
                           Handler handler, final MediaPlayer.OnCompletionListener listener,int ringSettingType) {
        mContext = context;
        mRingList = ringtList;
        mHanlder = handler;
        mListener = listener;
        mPlayer = MusicPlayer.getInstance(null);
        mInflater = LayoutInflater.from(context);
        // The snapshot starts as its own copy of the items, so clearing mRingList later does not
        // empty it.
        copyRingInfo = new ArrayList<RingInfo>();
        copyRingInfo.addAll(ringtList);
        mRingSettingType = ringSettingType;
        mDownloadDBOperator = DownloadDBOperator.getInstance(context);
        Log.d(TAG,"mRingSettingType="+mRingSettingType);
    }

    @Override
    public int getCount() {
        // A null list shows no rows, and the player callback below is then not set.
        if (mRingList == null)
            return 0;

        // Hands this adapter to the player as its showing callback each time the list asks for the
        // count.
        mPlayer.setMusicPlayerCallbackByShowing(this);

        return mRingList.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View view, ViewGroup arg2) {
        RingViewHolder viewHolder = null;
        // A new row is inflated and its child views are looked up once; a recycled row reuses the
        // holder stored in its tag.
        if (view == null) {
            view = mInflater.inflate(R.layout.lv_ring_setting_item, null);
            viewHolder = new RingViewHolder();
            viewHolder.item = (LinearLayout) view.findViewById(R.id.item);
            viewHolder.load_progressBar = (ProgressBar) view.findViewById(R.id.load_progress);
            viewHolder.tv_ring_name = (AlwaysMarqueeTextView) view.findViewById(R.id.tv_ring_name);
            viewHolder.tv_ring_abouth = (TextView) view.findViewById(R.id.tv_ring_abouth);
            viewHolder.iv_play = (ImageView) view.findViewById(R.id.iv_play);
            viewHolder.tv_ring_set = (TextView)view.findViewById(R.id.tv_ring_set);
            view.setTag(viewHolder);
        } else {
            viewHolder = (RingViewHolder) view.getTag();
        }
        final RingInfo info = mRingList.get(position);
        // Reset to the idle look first, because a recycled view may still show another row's pause
        // icon or spinner.
        viewHolder.load_progressBar.setVisibility(View.GONE);
        viewHolder.iv_play.setVisibility(View.VISIBLE);
        viewHolder.iv_play.setImageResource(R.drawable.play);
        // A new listener on every bind, so it acts on this position's RingInfo and not on the row
        // the view last showed.
        viewHolder.tv_ring_set.setOnClickListener(new RingSettingClickListener(info,position,viewHolder.iv_play));
        // The ring name doubles as the play URL, and only the row whose ring name equals the
        // player's mUrl takes its state from the player. Example: if isPlaying is false and
        // isLoading is true, that row shows the spinner and hides the icon.
        if (info.getRingName().equals(mPlayer.mUrl) && mPlayer != null) {
            if (mPlayer.isPlaying() == true) {
                viewHolder.load_progressBar.setVisibility(View.GONE);
                viewHolder.iv_play.setImageResource(R.drawable.puase);
            } else if (mPlayer.isLoading() == true) {
                viewHolder.load_progressBar.setVisibility(View.VISIBLE);
                viewHolder.iv_play.setVisibility(View.GONE);
            } else {
                viewHolder.load_progressBar.setVisibility(View.GONE);
                viewHolder.iv_play.setImageResource(R.drawable.play);
            }
        }
        viewHolder.tv_ring_name.setText(info.getTitleName());
        viewHolder.tv_ring_abouth.setText(info.getAuthor());

        viewHolder.item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The listener sits on the item layout, so these lookups search that row's own
                // views.
                final String url = info.getRingName();
                final int musicId = info.getId();
                final ProgressBar pb = (ProgressBar) view
                        .findViewById(R.id.load_progress);
                final ImageView iv = (ImageView) view
                        .findViewById(R.id.iv_play);

                mPlayer.setMusicPlayerCallbackByPlaying(RingtoneAdapter.this);

                // A different ring name starts a new stream, and the same one toggles pause and
                // resume. Example: tap A, then B; A's remembered icon goes back to play, B shows
                // the spinner, and mUrl becomes B.
                if (!url.equals(mPlayer.mUrl)) {
                    Tools.requestStatistics(musicId);
                    // mUrl is set here on the UI thread, not in the worker, so the refresh at the
                    // end of this method already matches this row to the player.
                    mPlayer.mUrl = url;
                    if (lastIcon != null) {
                        lastIcon.setImageResource(R.drawable.play);
                        lastIcon.setVisibility(View.VISIBLE);
                    }
                    if (lastPB != null) {
                        lastPB.setVisibility(View.GONE);
                    }
                    pb.setVisibility(View.VISIBLE);
                    iv.setVisibility(View.GONE);
                    iv.setImageResource(R.drawable.puase);
                    // Player calls run on new threads, off the UI thread; the icons change at once
                    // and do not wait for the call to finish.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mPlayer.playUrl(url);
                        }
                    }).start();
                } else {
                    if (mPlayer.isPlaying() == true) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mPlayer.pause();
                            }
                        }).start();
                        iv.setImageResource(R.drawable.play);
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mPlayer.play();
                            }
                        }).start();
                        iv.setImageResource(R.drawable.puase);
                    }
                }
                lastPB = pb;
                lastIcon = iv;
                isPlayer = true;
                isPlayingPostion = position;
                // Rebinds every row from the player's state at this moment, which the worker
                // threads may not have changed yet. The override below also recopies the snapshot
                // when no filter is active.
                notifyDataSetChanged();
            }
        });

        return view;
    }

    /**
     * Follow with notifyDataSetChanged so the unfiltered snapshot, which the filter searches,
     * picks up the new list.
     */
    public void setList(List<RingInfo> m_listKeys) {
        // Only the reference changes, so publishResults no longer clears the old list object.
        // Lowering the flag lets the next notifyDataSetChanged copy this list into the snapshot,
        // even if a prefix was active.
        this.mRingList = m_listKeys;
        notiyfyByFilter = false;
    }

    // 进入滤镜
    public Filter getFilter() {
        // Built on first use and reused after that.
        if (mMyFilter == null) {
            // The filter searches the unfiltered snapshot, not mRingList, which publishResults
            // narrows to the last result.
            mMyFilter = new MyFilter((ArrayList<RingInfo>) copyRingInfo);
        }

        return mMyFilter;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // The snapshot follows the data only while no prefix narrows it, so filtered rows never
        // replace the full list kept for an empty prefix, not even on a refresh by a row tap.
        if (!notiyfyByFilter) {
            // clear and addAll refill the same object that MyFilter holds; assigning a new list
            // would leave the filter searching the old one.
            copyRingInfo.clear();
            copyRingInfo.addAll(mRingList);
        }
    }

    private class MyFilter extends Filter {

        List<RingInfo> mOriginaSongs = null;

        public MyFilter(ArrayList<RingInfo> myList) {
            // The same object as copyRingInfo, so refills of the snapshot are seen here.
            mOriginaSongs = myList;
        }

        @Override
        protected synchronized FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // When the filter is built by getFilter this list is not null; a null list yields an
            // empty result.
            if (mOriginaSongs == null) {
                mOriginaSongs = new ArrayList<RingInfo>();
            }

            Log.d(TAG, "contacts original size: " + mOriginaSongs.size());
            Log.d(TAG, "contacts copy size: " + copyRingInfo.size());

            // An empty prefix returns the snapshot object itself, so publishResults copies the
            // full list back onto the screen.
            if (prefix == null || prefix.length() == 0) {
                results.values = copyRingInfo;
                results.count = copyRingInfo.size();
            } else {
                String prefixString = prefix.toString();

                final int count = mOriginaSongs.size();

                final ArrayList<RingInfo> newValues = new ArrayList<RingInfo>();

                for (int i = 0; i < count; i++) {
                    final RingInfo song = mOriginaSongs.get(i);
                    final String songTitle = song.getTitleName();

                    // Matching is case-sensitive. A title matches if it, or any space-separated
                    // word in it, starts with the prefix. Example: prefix Lo matches Silent Love
                    // through the word Love, but it does not match silent love.
                    if (songTitle.startsWith(prefixString)) {
                        newValues.add(song);
                    } else {
                        final String[] words = songTitle.split(" ");
                        final int wordCount = words.length;

                        for (int k = 0; k < wordCount; k++) {
                            if (words[k].startsWith(prefixString)) {
                                newValues.add(song);
                                // Stops at the first matching word, so a song is added at most
                                // once.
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

        @SuppressWarnings("unchecked")
        @Override
        protected synchronized void publishResults(CharSequence constraint,FilterResults results) {
            // Clears and refills the caller's own list object, so the list passed in changes too.
            mRingList.clear();
            mRingList.addAll((ArrayList<RingInfo>) results.values);

            Log.d(TAG, "publish contacts filter results size: " + results.count);

            // If there are rows, the flag is raised during the refresh so filtered rows are not
            // copied into the snapshot. If there are none, notifyDataSetInvalidated is used; it
            // does not go through the override above, so the snapshot is untouched.
            if (results.count > 0) {
                notiyfyByFilter = true;
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
            // It stays raised while a prefix narrows the rows, so later refreshes keep the snapshot.
            notiyfyByFilter = constraint != null && constraint.length() > 0;
        }
    }

    /**
     * Caches a row's child views in the row's tag, so rebinding skips findViewById.
     */
    private class RingViewHolder {
        LinearLayout item;
        ProgressBar load_progressBar;
        AlwaysMarqueeTextView tv_ring_name;
        TextView tv_ring_abouth;
        ImageView iv_play;
        TextView tv_ring_set;
    }

    // 暂停
    public void pauseMusic() {
        // Unlike row taps, this and stopMusic call the player on the caller's thread.
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    // 停止
    public void stopMusic() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    @Override
    public void callbackByLoadingSuccess() {
        // Both callbacks send the same refresh message to the handler given to the constructor,
        // and that handler's owner does the redraw.
        mHanlder.sendEmptyMessage(NetConstant.HANDLER_REFRESH_LIST);
    }

    @Override
    public void callbackByPlayDone() {
        mHanlder.sendEmptyMessage(NetConstant.HANDLER_REFRESH_LIST);
    }

    /**
     * @description 铃声 设置
     */
    private class RingSettingClickListener implements View.OnClickListener {

        private RingInfo info;
        private int postion;
        private ImageView iv_play;
        public RingSettingClickListener(RingInfo info,int position,ImageView iv_play) {
            this.info= info;
            this.postion = position;
            this.iv_play = iv_play;
        }

        @Override
        public void onClick(View v) {

            // 停止播放
            if(mPlayer != null){
                // Only a playing track is stopped and its icon reset; a paused track is left as it
                // is. The download starts in either case, with the ring name as its source.
                if (mPlayer.isPlaying() == true) {
                    mPlayer.stop();
                    if(iv_play != null){
                        iv_play.setImageResource(R.drawable.play);
                    }
                    notifyDataSetChanged();
                }
            }
            // The setting type from the constructor goes with the download, along with the shared
            // database operator and the download path.
            DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask(mContext,
                    info, NetConstant.DOWNLOAD_PATH,mDownloadDBOperator,mRingSettingType);
            downloadAsyncTask.onDownload(info.getRingName());
        }
    }
}
