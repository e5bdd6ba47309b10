/*
 * Shows the user's own page: counts of favorite, downloaded and DIY rings from three database
 * operators, the titles of the current default call, notification and alarm sounds, and play
 * buttons that preview those defaults. On every resume a worker thread reads the three lists and
 * posts LOAD_SUCCESS to mHandler, which writes their sizes into the count views, while the default
 * titles are read directly on the calling thread. Row clicks open MineRingActivity with a TypeID,
 * or RingSettingActivity with a content type and setting type. One MediaPlayer field is shared by
 * the preview toggle, startNextActivity and onPause, and currenIndex records which play icon is
 * selected.
 */
package com.rentevan.sound.fragment;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.activity.MineRingActivity;
import com.rentevan.sound.activity.RingSettingActivity;
import com.rentevan.sound.activity.SettingActivity;
import com.rentevan.sound.bean.DIYRingInfo;
import com.rentevan.sound.bean.RingInfo;
import com.rentevan.sound.db.DIYDBOperator;
import com.rentevan.sound.db.DownloadDBOperator;
import com.rentevan.sound.db.FaviterDBOperator;
import com.rentevan.sound.util.Utils;
import com.rentevan.sound.view.widget.AlwaysMarqueeTextView;

import java.io.IOException;
import java.util.List;

/*
 *我的
 */
public class MineFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Play icons indexed by the same numbers onClick assigns to index: 0 call, 1 message, 2 alarm;
     * playRingSound selects and deselects entries through currenIndex and index.
     */
    private ImageView[] mImageViews;
    private TextView mTv_diy_num;
    private TextView mTv_collection_num;
    private TextView mTv_download_num;
    private AlwaysMarqueeTextView mCall_title;
    private AlwaysMarqueeTextView mMessage_title;
    private AlwaysMarqueeTextView mAlarm_title;
    /**
     * Count view that setLocalData writes the DIY total into; it is looked up with the same view
     * id as mTv_diy_num.
     */
    private TextView mTv_diy_num1;
    private static final String TAG = "MineFragment";
    private MediaPlayer mMediaPlayer;
    private DIYDBOperator mDiydbOperator;
    private DownloadDBOperator mDownloadDBOperator;
    private FaviterDBOperator mFaviterDBOperator;
    /**
     * These three lists are assigned on the worker thread and read by setLocalData only after
     * LOAD_SUCCESS arrives, which is sent after all three reads.
     */
    private List<DIYRingInfo> mAllDIYRing;
    private List<RingInfo> mAllFavoriteRing;
    private List<RingInfo> mAllDownloadRing;
    private static final int LOAD_SUCCESS = 206;
    /**
     * Icon index of the last preview started, -1 until the first one; index holds the icon just
     * tapped, and comparing the two decides between stopping and switching.
     */
    private int currenIndex = -1;
    private int index = -1;
    /**
     * The no-argument Handler uses the looper of the thread that creates the fragment, so
     * handleMessage, and with it setLocalData, can touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOAD_SUCCESS:
                    setLocalData();
                    break;
                default:
                    break;
            }
        }

    };
    /**
     * Sizes become text by concatenation with an empty string; three favorites, for example, show
     * as "3".
     */
    private void setLocalData(){
        mTv_collection_num.setText("" + mAllFavoriteRing.size());
        mTv_download_num.setText("" + mAllDownloadRing.size());
        mTv_diy_num1.setText("" + mAllDIYRing.size());
    }
    private Runnable LoadRingDBRunnable = new Runnable() {

        @Override
        public void run() {
            // Each run replaces all three lists with fresh reads and then sends exactly one
            // LOAD_SUCCESS.
            mAllFavoriteRing = mFaviterDBOperator.getAllFavoriteRing();
            mAllDownloadRing = mDownloadDBOperator.getAllDownloadRing();
            mAllDIYRing = mDiydbOperator.getAllDiyRing();
            mHandler.sendEmptyMessage(LOAD_SUCCESS);
        }
    };

    @Override
    public View getChildViewLayout(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_mine, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initWidget(view);
        // This first player is released either by the first preview, which always takes the switch
        // branch because currenIndex starts at -1, or by startNextActivity.
        mMediaPlayer = new MediaPlayer();
        // The operators must exist before onResume starts LoadRingDBRunnable, which dereferences
        // all three; onViewCreated runs before onResume, so they are ready.
        mDiydbOperator = DIYDBOperator.getInstance(context);
        mDownloadDBOperator = DownloadDBOperator.getInstance(context);
        mFaviterDBOperator = FaviterDBOperator.getInstance(context);

    }
    @Override
    public void onResume() {
        // Reloading on every resume picks up changes made in the activities opened from this page.
        loadData();
        super.onResume();
    }

    private void loadData(){
        // Each call starts a new thread; counts appear later through mHandler, while the titles
        // below are set immediately.
        new Thread(LoadRingDBRunnable).start();
        setRingTitle();
    }
    private void setRingTitle(){
        try {
            // Titles are written only when at least one type has one; each setText repeats the
            // lookup, so a type without a title gets null text.
            if (getRingTitle(RingtoneManager.TYPE_NOTIFICATION)!=null ||
                    getRingTitle(RingtoneManager.TYPE_ALARM)!=null ||
                    getRingTitle(RingtoneManager.TYPE_RINGTONE)!=null) {
                mMessage_title.setText( getRingTitle(RingtoneManager.TYPE_NOTIFICATION));
                mAlarm_title.setText(getRingTitle(RingtoneManager.TYPE_ALARM));
                mCall_title.setText(getRingTitle(RingtoneManager.TYPE_RINGTONE));
            }
        }catch (IllegalStateException e) {
            e.printStackTrace();
            Log.d(TAG,"铃声标题设置错误");
        }
    }

    private void initWidget(View view) {
        //标题
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_title.setText(context.getResources().getString(R.string.menu_mine));
        //个人信息控件
        ImageView iv_user_icon = (ImageView) view.findViewById(R.id.iv_user_icon);
        TextView tv_user_name = (TextView) view.findViewById(R.id.tv_user_name);
        //DIY制作、收藏、下载
        LinearLayout ll_diy = (LinearLayout) view.findViewById(R.id.ll_diy);
        mTv_diy_num1 = (TextView) view.findViewById(R.id.tv_diy_num);
        LinearLayout ll_collection = (LinearLayout) view.findViewById(R.id.ll_collection);
        LinearLayout ll_download = (LinearLayout) view.findViewById(R.id.ll_download);

        //铃声设置控件
        RelativeLayout mine_ring_call = (RelativeLayout) view.findViewById(R.id.mine_ring_call);
        ImageView  mIv_call_iv_play= (ImageView)view.findViewById(R.id.iv_call_iv_play);
        RelativeLayout mine_ring_alarm = (RelativeLayout) view.findViewById(R.id.mine_ring_alarm);
        ImageView mIv_alarm_iv_play = (ImageView)view.findViewById(R.id.iv_alarm_iv_play);
        RelativeLayout mine_ring_message = (RelativeLayout) view.findViewById(R.id.mine_ring_message);
        ImageView mIv_message_iv_play = (ImageView)view.findViewById(R.id.iv_message_iv_play);
        RelativeLayout mine_ring_setting = (RelativeLayout) view.findViewById(R.id.mine_ring_setting);

        //监听
        iv_user_icon.setOnClickListener(this);
        tv_user_name.setOnClickListener(this);

        ll_diy.setOnClickListener(this);
        ll_collection.setOnClickListener(this);
        ll_download.setOnClickListener(this);

        mine_ring_call.setOnClickListener(this);
        mIv_call_iv_play.setOnClickListener(this);
        mine_ring_alarm.setOnClickListener(this);
        mIv_alarm_iv_play.setOnClickListener(this);
        mine_ring_message.setOnClickListener(this);
        mIv_message_iv_play.setOnClickListener(this);
        mine_ring_setting.setOnClickListener(this);
        //添加到数组
        mImageViews = new ImageView[3];
        mImageViews[0] = mIv_call_iv_play;
        mImageViews[1] = mIv_message_iv_play;
        mImageViews[2] = mIv_alarm_iv_play;
        //DIY制作、收藏、下载
        mTv_diy_num = (TextView) view.findViewById(R.id.tv_diy_num);
        mTv_collection_num = (TextView) view.findViewById(R.id.tv_collection_num);
        mTv_download_num = (TextView) view.findViewById(R.id.tv_download_num);

        //铃声的初始化是当前设置的铃声标题
        tv_user_name.setText(context.getResources().getString(R.string.tv_tourists));
        mCall_title = (AlwaysMarqueeTextView) view.findViewById(R.id.tv_ring_call_set_name);
        mMessage_title = (AlwaysMarqueeTextView) view.findViewById(R.id.tv_ring_message_set_name);
        mAlarm_title = (AlwaysMarqueeTextView) view.findViewById(R.id.tv_ring_alarm_set_name);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_user_icon:
                Utils.showToast(context, "暂未开放，敬请期待！");
                break;
            case R.id.tv_user_name:
                Utils.showToast(context, "暂未开放，敬请期待！");
                break;
            case R.id.ll_diy:
                // TypeID 0, 1 or 2 is passed to MineRingActivity together with the matching label
                // as its title.
                startNextMineRingActivity(MineRingActivity.class, 0, context.getResources().getString(R.string.mine_diy));
                break;
            case R.id.ll_collection:
                startNextMineRingActivity(MineRingActivity.class, 1, context.getResources().getString(R.string.mine_collection));
                break;
            case R.id.ll_download:
                startNextMineRingActivity(MineRingActivity.class, 2, context.getResources().getString(R.string.mine_download));
                break;
            case R.id.mine_ring_call:
                // startNextActivity stops and releases any running preview before opening the
                // setting screen.
                startNextActivity(RingSettingActivity.class, "5", 0);
                break;
            case R.id.iv_call_iv_play:
                // index must be set before playRingSound, which reads it to choose between
                // toggling off and switching.
                index = 0;
                playRingSound(RingtoneManager.TYPE_RINGTONE,AudioManager.STREAM_RING);
                break;
            case R.id.mine_ring_message:
                startNextActivity(RingSettingActivity.class, "8", 1);
                break;
            case R.id.iv_message_iv_play:
                index = 1;
                playRingSound(RingtoneManager.TYPE_NOTIFICATION,AudioManager.STREAM_NOTIFICATION);
                break;
            case R.id.mine_ring_alarm:
                startNextActivity(RingSettingActivity.class, "11", 2);
                break;
            case R.id.iv_alarm_iv_play:
                index = 2;
                playRingSound(RingtoneManager.TYPE_ALARM,AudioManager.STREAM_ALARM);
                break;
            case R.id.mine_ring_setting:
                Utils.startActivity(context, SettingActivity.class);
                break;
            default:
                break;
        }

    }

    private void startNextMineRingActivity(Class clazz, int TypeID, String title) {
        Intent download_intent = new Intent();
        download_intent.setClass(context, clazz);
        download_intent.putExtra("TypeID", TypeID);
        download_intent.putExtra("title", title);
        startActivity(download_intent);
    }
    private void startNextActivity(Class clazz,String contentTypeID,int ringSettingType) {
        // Stopping, releasing and nulling the player makes the next preview build a new one and
        // lets onPause skip it.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        Intent intent = new Intent();
        intent.setClass(context, clazz);
        intent.putExtra("contentTypeID",contentTypeID);
        intent.putExtra("ringSettingType",ringSettingType);
        startActivity(intent);
    }
    /**
     * Returns null when no ringtone is found for the type, it has no title, or the lookup throws
     * IllegalStateException.
     */
    private String getRingTitle(int type) {
        String title = null;
        try {
            // 基于默认铃声属性构建铃声对象
            Ringtone ring = RingtoneManager.getRingtone(context, RingtoneManager.getActualDefaultRingtoneUri(context, type));
            if (ring != null && ring.getTitle(context)!=null) {
                title = ring.getTitle(context);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return title;
    }
    /**
     * Tapping the icon that is playing stops it; anything else starts the tapped type. Example:
     * tap call (index 0) with currenIndex -1: plays, selects icon 0, currenIndex 0. Tap call
     * again: stops, deselects 0, currenIndex stays 0. Tap message (index 1): stops the player,
     * plays the notification sound, deselects 0, selects 1, currenIndex 1.
     */
    private void playRingSound(int typeRingtone, int streamType){
        if (mMediaPlayer != null && index == currenIndex){
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            if (currenIndex != -1){
                mImageViews[currenIndex].setSelected(false);
            }
        }else {
            if (mMediaPlayer != null && index != currenIndex){
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            // getDefaultUri gives the settings URI for the type's default, which the player
            // resolves when the data source is set.
            Uri alert = RingtoneManager.getDefaultUri(typeRingtone);
            if (alert == null) {
                Utils.showToast(context,"获取铃声路径失败");
            } else {
                mMediaPlayer = new MediaPlayer();
                try {
                    // Exceptions here and in prepare are only printed; the method continues to
                    // start.
                    mMediaPlayer.setDataSource(context, alert);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The stream type is set before prepare, as MediaPlayer requires for it to apply.
                mMediaPlayer.setAudioStreamType(streamType);
                try {
                    mMediaPlayer.prepare();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mMediaPlayer.start();
                if (currenIndex != -1){
                    mImageViews[currenIndex].setSelected(false);
                }
                if (index != -1){
                    mImageViews[index].setSelected(true);
                }
                currenIndex = index;
                // When playback ends, the player is released and nulled and the icon deselected,
                // so tapping the same icon afterwards goes to the play branch again.
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (mMediaPlayer != null){
                            mMediaPlayer.release();
                            mMediaPlayer = null;
                        }
                        if (currenIndex != -1){
                            mImageViews[currenIndex].setSelected(false);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        // Only a playing player is released here; a stopped or idle one is left in the field.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()){
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onPause();
    }
}
