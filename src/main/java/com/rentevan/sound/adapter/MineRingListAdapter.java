/*
 * Shows the user's saved rings in a list and lets each row play its cached audio, share it, set it
 * as a ringtone or delete it. getView binds each RingInfo and draws one row as expanded, with the
 * pause icon and operation bar: the ring whose cache path equals the player's current mUrl.
 * RingItemClickListener changes that url and the playback, then redraws the list through
 * notifyDataSetChanged so the expanded state moves to the new row. The open position and open flag
 * are static, so every instance of the adapter shares them, and lastIcon keeps the play icon of
 * the last started row. Delete clicks and taps on rings whose file is missing go to the
 * OnDeleteClickListener, while share and setting clicks open dialogs whose listeners finish the
 * action.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMusic;
import com.rentevan.sound.R;
import com.rentevan.sound.bean.RingInfo;
import com.rentevan.sound.dialog.RingSettingDialog;
import com.rentevan.sound.dialog.ShareDialog;
import com.rentevan.sound.listener.MusicPlayerCallback;
import com.rentevan.sound.util.MusicPlayer;
import com.rentevan.sound.util.Tools;
import com.rentevan.sound.util.Utils;
import com.rentevan.sound.view.widget.AlwaysMarqueeTextView;

import java.io.File;
import java.util.List;

public class MineRingListAdapter extends BaseAdapter implements MusicPlayerCallback {
    public static final String TAG = "RingListAdapter";
    
    private static final int SETTING_RING_CALL = 0;
    private static final int SETTING_RING_NOTIFICATION = 1;
    private static final int SETTING_RING_ALARMCLOCKL = 2;
 
    private LayoutInflater mLayoutI;
    private List<RingInfo> list;
    private Context mContext;
    private MusicPlayer mPlayer;
    /**
     * Static, so shared by all instances: true while the row at isPlayingPostion is expanded, and
     * a second tap on that row collapses it.
     */
    private static boolean isOpenItem;
    /**
     * Position of the last row tapped to play; -1 before any tap.
     */
    private static int isPlayingPostion = -1;
    
    /**
     * Latest ring-setting dialog, kept so OnRingSettingTone can dismiss it.
     */
    private RingSettingDialog mDialog ;
    
    /**
     * Receives delete requests and re-download requests for rings whose cached file is missing;
     * while null, those clicks do nothing.
     */
    private OnDeleteClickListener mOnDeleteClickListener ;
    
    public void setOnDeleteClickListener ( OnDeleteClickListener on ){
        this.mOnDeleteClickListener = on ; 
    }
    
    public MineRingListAdapter(Context context, List<RingInfo> list) {
        this.list = list;
        mContext = context;
        mLayoutI = LayoutInflater.from(context);
        // The adapter drives the player from MusicPlayer.getInstance, and that player's mUrl
        // decides which row getView draws as active.
        mPlayer = MusicPlayer.getInstance(null);
    }

    /**
     * Callbacks for the hosting screen; onReplesDownload is called when a tapped ring has no
     * cached file on disk.
     */
    public interface OnDeleteClickListener {
        public void onDeleteRing(RingInfo ring);

        public void onReplesDownload(RingInfo ringInfo);
    }

    @Override
    public int getCount() {
        if (list == null) {
            return 0;
        } else {
            // Each count query registers this adapter as the player's showing callback, so the
            // registration is renewed whenever the list is laid out.
            mPlayer.setMusicPlayerCallbackByShowing(this);
            return list.size();
        }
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
    public View getView(int position, View convertView, ViewGroup parent) {
        RingViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutI.inflate(R.layout.lv_mine_ring_item, null);
            viewHolder = new RingViewHolder();
            viewHolder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_item);

            viewHolder.tv_ring_id = (TextView) convertView.findViewById(R.id.tv_ring_id);
            viewHolder.tv_ring_name = (AlwaysMarqueeTextView) convertView.findViewById(R.id.tv_ring_name);
            viewHolder.tv_ring_abouth = (TextView) convertView.findViewById(R.id.tv_ring_abouth);
            viewHolder.tv_ring_time = (TextView) convertView.findViewById(R.id.tv_ring_time);

            viewHolder.li_operate = (LinearLayout) convertView.findViewById(R.id.li_operate);
            viewHolder.tv_setting = (TextView) convertView.findViewById(R.id.tv_setting);
            viewHolder.tv_share = (TextView) convertView.findViewById(R.id.tv_share);
            viewHolder.iv_play = (ImageView) convertView.findViewById(R.id.iv_play);
            viewHolder.tv_delete = (TextView) convertView.findViewById(R.id.tv_delete);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RingViewHolder) convertView.getTag();
        }

        final RingInfo info = list.get(position);
        // Recycled rows keep the previous ring's visibility, so the collapsed state is set first
        // and then overridden below when this row is active.
        viewHolder.iv_play.setVisibility(View.GONE);
        viewHolder.tv_ring_id.setVisibility(View.VISIBLE);
        viewHolder.li_operate.setVisibility(View.GONE);

        viewHolder.tv_ring_id.setText(String.valueOf(position + 1));
        // getSongTime is a string of seconds converted to milliseconds: "30" becomes 30000; a
        // non-numeric value throws NumberFormatException.
        viewHolder.tv_ring_time.setText(Utils.getTimeFromInt(Integer.valueOf(info.getSongTime()) * 1000));
        // The row whose cache path matches the player's current url is drawn expanded with the
        // pause icon, which is how a redraw after a click moves the active state.
        if (info.getCachePath().equals(mPlayer.mUrl)) {
            viewHolder.li_operate.setVisibility(View.VISIBLE);
            viewHolder.tv_ring_id.setVisibility(View.GONE);
            viewHolder.iv_play.setVisibility(View.VISIBLE);
            viewHolder.iv_play.setImageResource(R.drawable.puase);
        } else {
            viewHolder.li_operate.setVisibility(View.GONE);
            viewHolder.tv_ring_id.setVisibility(View.VISIBLE);
            viewHolder.iv_play.setVisibility(View.GONE);
            viewHolder.iv_play.setImageResource(R.drawable.play);
        }
        viewHolder.tv_ring_name.setText(info.getTitleName());
        viewHolder.tv_ring_name.setMaxEms(15);
        viewHolder.tv_ring_abouth.setText(info.getAuthor());

        // A new listener is bound on every bind, so it carries this row's position, views and ring
        // rather than those of the recycled row.
        viewHolder.ll_item.setOnClickListener(new RingItemClickListener(position, viewHolder.li_operate, viewHolder.iv_play, viewHolder.tv_ring_id, info,convertView));
        
        viewHolder.tv_share.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        onShare(info);
                    }
                });
        viewHolder.tv_delete.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if ( mOnDeleteClickListener != null ) {
                            mOnDeleteClickListener.onDeleteRing(info);
                        }
                    }
                
            });
        viewHolder.tv_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toSettingRing(info);
            }
        });
        return convertView;
    }
    /**
     * Handles a tap on a row. It collapses the row when it is already open, starts or toggles
     * playback otherwise, or asks for a re-download when the cached file is gone.
     */
    private class RingItemClickListener implements View.OnClickListener {
        private final int position;
        private final LinearLayout li_operate;
        private final ImageView iv_play;
        private final TextView tv_ring_id;
        private final RingInfo info;
        private final View view;

        public RingItemClickListener(int position, LinearLayout li_operate, ImageView iv_play, TextView tv_ring_id, RingInfo info,
                View view) {
            this.position = position;
            this.li_operate = li_operate;
            this.iv_play = iv_play;
            this.tv_ring_id = tv_ring_id;
            this.info = info;
            this.view = view;
        }

        public void onClick(View v) {
            final String url = info.getCachePath();
            File file = new File(url);
            // Only an existing regular file is played; any other path goes to onReplesDownload.
            if (file.exists() && file.isFile()) {
                // Second tap on the open row: playback stops and the row collapses in place
                // without redrawing the list.
                if (isPlayingPostion == position && isOpenItem == true) {
                    if (mPlayer.isPlaying()) {
                        mPlayer.stop();
                    }
                    tv_ring_id.setVisibility(View.VISIBLE);
                    tv_ring_id.setText(String.valueOf(position + 1));
                    li_operate.setVisibility(View.GONE);
                    iv_play.setVisibility(View.GONE);
                    isOpenItem = false;
                    Log.d(TAG, "isOpenItem=onClick" + isOpenItem);
                    Log.d(TAG, "isPlayingPostion=onClick" + isPlayingPostion);
                } else {
                    final int musicId = info.getId();
                    // Looks the icon up from the row view captured at bind time, shadowing the
                    // field of the same name.
                    final ImageView iv_play = (ImageView) view.findViewById(R.id.iv_play);
                    // Registers the adapter for playing callbacks before any playback starts.
                    mPlayer.setMusicPlayerCallbackByPlaying(MineRingListAdapter.this);
                    // A different url starts a new track; the same url toggles pause and play on
                    // the current one.
                    if (!url.equals(mPlayer.mUrl)) {

                        // Statistics are requested only when switching to a new track, not on
                        // pause or resume.
                        Tools.requestStatistics(musicId);
                        mPlayer.mUrl = url;
                        // Resets the previous row's icon so only one row shows the pause image.
                        if (lastIcon != null) {
                            lastIcon.setImageResource(R.drawable.play);
                            lastIcon.setVisibility(View.GONE);
                        }
                        iv_play.setVisibility(View.VISIBLE);
                        iv_play.setImageResource(R.drawable.puase);
                        // The icon itself toggles pause and play on the player, separately from
                        // the row tap.
                        iv_play.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mPlayer != null && mPlayer.isPlaying()) {
                                    mPlayer.pause();
                                    iv_play.setImageResource(R.drawable.play);
                                } else if (mPlayer != null && !mPlayer.isPlaying()) {
                                    mPlayer.play();
                                    iv_play.setImageResource(R.drawable.puase);
                                }
                            }
                        });
                        // playMusicCache runs on a new thread so the click handler returns without
                        // waiting for the file to load.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (!TextUtils.isEmpty(url)) {
                                    mPlayer.playMusicCache(url);
                                } else {
                                    Utils.showToast(mContext, "播放错误");
                                }
                            }
                        }).start();
                    } else {
                        if (mPlayer.isPlaying()) {
                            // Pause and resume also run on new threads, while the icon changes at
                            // once on the UI thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    mPlayer.pause();
                                }
                            }).start();
                            iv_play.setImageResource(R.drawable.play);
                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    mPlayer.play();
                                }
                            }).start();
                            iv_play.setImageResource(R.drawable.puase);
                        }
                    }
                    // Records the open row and its icon, then redraws so getView expands the row
                    // whose path matches mPlayer.mUrl and collapses the rest.
                    isPlayingPostion = position;
                    lastIcon = iv_play;
                    isOpenItem = true;
                    Log.d(TAG, "isOpenItem=" + isOpenItem);
                    Log.d(TAG, "isPlayingPostion=" + isPlayingPostion);
                    notifyDataSetChanged();
                }
            } else {
                if (mOnDeleteClickListener != null) {
                    mOnDeleteClickListener.onReplesDownload(info);
                }
            }
        }
    }
    /**
     * Play icon of the most recently started row, reset when another track starts; null until the
     * first play.
     */
    private ImageView lastIcon = null;

    /**
     * Shows a toast on success and on cancel; errors produce no message.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Utils.showToast(mContext, "分享成功");
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Utils.showToast(mContext, "分享已取消");
        }
    };

    /**
     * 分享
     */
    private void onShare(final RingInfo info) {
        // Each share tap opens a new dialog whose OnShareListener is bound to this ring.
        ShareDialog shareDialog = new ShareDialog(mContext);
        shareDialog.show();
        shareDialog.setOnShareClickListener(new OnShareListener(info));
    }

    /**
     * 设置铃声产生的对话框
     */
    private void toSettingRing(final RingInfo ringInfo) {
        // A new dialog replaces mDialog on every tap, so the dismissal in OnRingSettingTone
        // targets the latest one.
        mDialog = new RingSettingDialog(mContext);
        mDialog.show();
        mDialog.setOnRingSettingClickListener(new OnRingSettingTone(ringInfo));
    }

    /**
     * 设置铃声
     */
    private class OnRingSettingTone implements RingSettingDialog.OnRingSettingClickListener {

        private final RingInfo ringInfo;

        public OnRingSettingTone(RingInfo ringInfo) {
            this.ringInfo = ringInfo;
        }

        @Override
        public void onSetting(int postion) {
            // postion is the option chosen in the dialog and is passed unchanged to
            // Tools.setRingSound with the title and cache path; an empty path shows a failure
            // toast instead, and the dialog is dismissed in either case.
            if (!TextUtils.isEmpty(ringInfo.getCachePath())) {
                Tools.setRingSound(mContext, ringInfo.getTitleName(), ringInfo.getCachePath(), postion);
            } else {
                Utils.showToast(mContext, "设置失败，音频路径不存在!");
            }
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }

        @Override
        public void onCancel() {
            // Cancelling also dismisses the dialog and reports the setting as failed.
            if (mDialog != null) {
                mDialog.dismiss();
            }
            Utils.showToast(mContext, mContext.getResources().getString(R.string.setting_failure));
        }
    }

    private class OnShareListener implements ShareDialog.OnShareClickListener {
        int type = 1;
        private final RingInfo ringInfo;

        public OnShareListener(RingInfo info) {
            this.ringInfo = info;
        }

        /**
         * Maps dialog positions 0 to 3 to WEIXIN, QQ, WEIXIN_CIRCLE and QZONE; any other position
         * does nothing.
         */
        @Override
        public void onClickView(int postion) {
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

    private void toShare(RingInfo ringInfo, SHARE_MEDIA type) {
        // The ring name is used as the music url of the shared UMusic item, with the title name as
        // its title.
        String weburl = ringInfo.getRingName();
        UMusic umusic = new UMusic(weburl);
        umusic.setTitle(ringInfo.getTitleName());// 音乐标题
        umusic.setDescription("朵朵铃声"); // 描述
        // mContext is cast to Activity, so the adapter must be built with an Activity context or
        // sharing throws ClassCastException; umShareListener reports the outcome.
        new ShareAction((Activity) mContext).setPlatform(type).withTitle("铃声朵朵分享").withText("铃声朵朵，只有你想不到的铃声，没有你找不到的铃声")
                .withTargetUrl("http://downloads.example/Apk/sound.apk").setCallback(umShareListener).withMedia(umusic).share();
    }

    /**
     * Holds the row's views on the convertView tag so recycled rows skip findViewById.
     */
    private class RingViewHolder {
        LinearLayout ll_item;
        LinearLayout li_operate;
        TextView tv_ring_id;
        AlwaysMarqueeTextView tv_ring_name;
        TextView tv_setting;
        TextView tv_ring_abouth;
        TextView tv_ring_time;
        TextView tv_share;
        ImageView iv_play;
        TextView tv_delete;
    }

    /**
     * Replaces the list reference without notifying; callers call notifyDataSetChanged to redraw.
     */
    public void setList(List<RingInfo> list) {
        this.list = list;
    }

    /**
     * Pause and stop act on the player no matter which row started it.
     */
    public void pauseMusic() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    public void stopMusic() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    @Override
    public void callbackByLoadingSuccess() {
    }

    @Override
    public void callbackByPlayDone() {
    }

}
