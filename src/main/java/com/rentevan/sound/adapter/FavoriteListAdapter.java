/*
 * List adapter for favorite ringtones: each row shows title, author, size and an mm:ss length, and
 * offers play/pause, WeChat share, delete and set-as-ringtone actions. Playback goes through the
 * shared MusicPlayer instance, whose mUrl marks the selected row. Tapping a row switches or
 * toggles playback on a background thread and then calls notifyDataSetChanged, so getView redraws
 * every row from the player's state. The adapter registers as the player's callback and answers
 * loading and completion by sending HANDLER_REFRESH_LIST to the owner's Handler, which also
 * receives the RingConstants result messages sent by the actions.
 */
package com.rentevan.sound.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.rentevan.sound.R;
import com.rentevan.sound.bean.RingInfo;
import com.rentevan.sound.db.FaviterDBOperator;
import com.rentevan.sound.listener.MusicPlayerCallback;
import com.rentevan.sound.util.MusicPlayer;
import com.rentevan.sound.util.RingConstants;
import com.rentevan.sound.util.Tools;
import com.rentevan.sound.view.widget.AlwaysMarqueeTextView;

import java.io.File;
import java.util.List;

public class FavoriteListAdapter extends BaseAdapter implements MusicPlayerCallback {
    private Context mContext;
    /**
     * Receives every result of this adapter as a RingConstants message code, from the main thread
     * and from worker threads alike.
     */
    private Handler mHandler;
    private LayoutInflater mLayoutI;
    private List<RingInfo> list;
    private FaviterDBOperator favDBOper;

    /**
     * The order matches the selected indices in ToSetIt: index 0 goes to setRingToCall, 1 to
     * setRingToNotification and 2 to setRingToAlarm.
     */
    private static final String[] langs = { "来电铃声", "短信铃声", "闹钟铃声" };

    private MusicPlayer mPlayer;
    /**
     * Icon and spinner of the row tapped last; a later tap on another row puts them back to the
     * idle icon.
     */
    private ImageView lastIcon = null;
    private ProgressBar lastPB = null;
    private IWXAPI wechat_api;

    public FavoriteListAdapter(List<RingInfo> m_listKeys, Context context,
            Handler handler) {
        this.list = m_listKeys;
        this.mContext = context;
        this.mHandler = handler;
        this.mLayoutI = LayoutInflater.from(context);
        this.favDBOper = FaviterDBOperator.getInstance(context);
        this.mPlayer = MusicPlayer.getInstance(null);
        regToWx();
    }

    private void regToWx(){
        wechat_api = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID", true);
        wechat_api.registerApp("YOUR_WECHAT_APP_ID");
    }

    @Override public int getCount() {
        if (list == null) {
            return 0;
        } else {
            // Every getCount on a non-null list registers this adapter again as the player's
            // display callback, so loading and completion events come here while the list is in
            // use.
            mPlayer.setMusicPlayerCallbackByShowing(this);
            return list.size();
        }
    }

    @Override public Object getItem(int index) {
        return null;
    }

    @Override public long getItemId(int index) {
        return 0;
    }

    @Override public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        // Inflates and looks up the row views once, then keeps them in the tag so recycled rows
        // skip findViewById.
        if (convertView == null) {
            convertView = mLayoutI.inflate(R.layout.favorite_cell, null);
            holder = new ViewHolder();
            holder.vhaLL = (LinearLayout) convertView.findViewById(R.id.favorite_all);
            holder.vhLL = (LinearLayout) convertView.findViewById(R.id.favorite_ll);
            holder.vhPro = (ProgressBar) convertView.findViewById(R.id.favorite_pro);
            holder.vhIcon = (ImageView) convertView.findViewById(R.id.favorite_icon);
            holder.vhTitle = (AlwaysMarqueeTextView) convertView.findViewById(R.id.favorite_title);
            holder.vhAuthor = (TextView) convertView.findViewById(R.id.favorite_author);
            holder.vhSize = (TextView) convertView.findViewById(R.id.favorite_size);
            holder.vhTime = (TextView) convertView.findViewById(R.id.favorite_time);
            holder.vhSubCell = (LinearLayout) convertView.findViewById(R.id.favorite_ll2);
            holder.favBtn = (Button) convertView.findViewById(R.id.favorite_delBtn);
            holder.setBtn = (Button) convertView.findViewById(R.id.favorite_setBtn);
            holder.shareBtn = (Button) convertView.findViewById(R.id.favorite_shareBtn);
            convertView.setTag(holder);
        } else { holder = (ViewHolder) convertView.getTag(); }

        final RingInfo info = list.get(position);
        // A recycled row may still show another song's state, so every row starts out idle and
        // only the playing row is changed below.
        holder.vhPro.setVisibility(View.GONE);
        holder.vhIcon.setVisibility(View.VISIBLE);
        holder.vhSubCell.setVisibility(View.GONE);

        holder.vhIcon.setImageResource(R.drawable.icon_music_nor1);
        // getSongTime holds whole seconds as text; Integer.valueOf throws NumberFormatException if
        // it is not a number. E.g. 7 gives "00:07", 45 gives "00:45", 75 gives min 1, sen 15 and
        // "01:15", and 600 gives "10:00".
        int time = Integer.valueOf(info.getSongTime());
        if (time < 60) {
            if (time < 10) {
                holder.vhTime.setText("00:0" + time);
            } else {
                holder.vhTime.setText("00:" + time);
            }
        } else {
            int min = time/60;
            int sen = time%60;
            String mm = min < 10 ? "0" + min : "" + min;
            if (sen < 10) {
                holder.vhTime.setText(mm + ":0" + sen);
            } else {
                holder.vhTime.setText(mm + ":" + sen);
            }
        }

        // Only the row whose ring name equals mPlayer.mUrl opens its button bar; its icon shows
        // pause while playing, a spinner while loading and play otherwise.
        if (info.getRingName().equals(mPlayer.mUrl)) {
            holder.vhSubCell.setVisibility(View.VISIBLE);
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    holder.vhIcon.setImageResource(R.drawable.btn_download_pause_pressed);
                } else if (mPlayer.isLoading()) {
                    holder.vhPro.setVisibility(View.VISIBLE);
                    holder.vhIcon.setVisibility(View.GONE);
                } else {
                    holder.vhIcon.setImageResource(R.drawable.btn_playing_bar_play_default);
                }
            }
        }

        holder.vhTitle.setText(info.getTitleName());
        holder.vhAuthor.setText(info.getAuthor());
        holder.vhSize.setText(Formatter.formatFileSize(mContext, info.getRingSize()));
        holder.vhaLL.setOnClickListener(new OnClickListener(){
            @Override public void onClick(View v) {
                final String url = info.getRingName();
                final int musicId = info.getId();
                // The spinner and icon are looked up inside the tapped row's root view.
                ProgressBar vhPro = (ProgressBar) v.findViewById(R.id.favorite_pro);
                final ImageView vhIcon = (ImageView) v.findViewById(R.id.favorite_icon);
                mPlayer.setMusicPlayerCallbackByPlaying(FavoriteListAdapter.this);
                // A new url counts a play through requestStatistics, becomes mPlayer.mUrl, sets
                // the previous row back to idle and shows a spinner here until playUrl reports
                // back. Tapping the same url only toggles between pause and play.
                if (!url.equals(mPlayer.mUrl)) {
                    Tools.requestStatistics(musicId);
                    mPlayer.mUrl = url;
                    if (lastIcon != null) {
                        lastIcon.setImageResource(R.drawable.icon_music_nor1);
                        lastIcon.setVisibility(View.VISIBLE);
                    }
                    if (lastPB != null) { lastPB.setVisibility(View.GONE); }
                    vhPro.setVisibility(View.VISIBLE);
                    vhIcon.setVisibility(View.GONE);
                    vhIcon.setImageResource(R.drawable.btn_download_pause_pressed);
                    new Thread(new Runnable() {
                        @Override public void run() {
                            // Runs on its own thread so the click handler returns at once; the
                            // spinner stays until the player's callback leads to a refresh.
                            mPlayer.playUrl(url);
                        }
                    }).start();
                } else {
                    if (mPlayer.isPlaying()) {
                        new Thread(new Runnable() {
                            @Override public void run() {
                                mPlayer.pause();
                            }
                        }).start();
                        vhIcon.setImageResource(R.drawable.btn_playing_bar_play_default);
                    } else {
                        new Thread(new Runnable() {
                            @Override public void run() {
                                mPlayer.play();
                            }
                        }).start();
                        vhIcon.setImageResource(R.drawable.btn_download_pause_pressed);
                    }
                }
                // Kept so the next tap on a different row can put this row back to idle.
                lastPB = vhPro;
                lastIcon = vhIcon;
                // Redraws all rows so the button bar and icons follow the new mUrl.
                notifyDataSetChanged();
            }
        });
        holder.shareBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                shareToWechat(info.getTitleName(), info.getRingName());
            }
        });
        holder.favBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                deleteFavorit(info);
            }
        });
        holder.setBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                ToSetIt(info);
            }
        });
        return convertView;
    }

    /**
     * Looks up the WeChat package through Tools.packageM; if the package is not found,
     * WECHAT_NOT_INSTALL goes to the handler. Otherwise a background thread sends a webpage
     * message with the ring url, the title and the launcher icon as a thumbnail.
     */
    private void shareToWechat(final String title, final String url) {
        StatService.onEvent(mContext, "wechatshare", "click", 1);
        PackageInfo packageInfo = null;
        try {
            packageInfo = Tools.packageM.getPackageInfo("com.tencent.mm", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            mHandler.sendEmptyMessage(RingConstants.WECHAT_NOT_INSTALL);
        } else {
            new Thread(new Runnable() {
                @Override public void run() {
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = url;
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = title;
                    msg.description = "我用【铃声朵朵】下载的" + title + "还不错，你也试试！";
                    Bitmap thumb = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);
                    msg.thumbData = Tools.bmpToByteArray(thumb, true);
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The current time in milliseconds serves as the transaction id, so each
                    // request gets its own id.
                    req.transaction = String.valueOf(System.currentTimeMillis());;
                    req.message = msg;
                    boolean flag = wechat_api.sendReq(req);
                    // The thumbnail bytes are already in thumbData, so the bitmap can be released
                    // after sending.
                    if (thumb != null) { thumb.recycle(); }
                    // sendReq returning false is reported as WECHAT_SHARE_ERROR; a successful send
                    // posts nothing.
                    if (!flag) {
                        mHandler.sendEmptyMessage(RingConstants.WECHAT_SHARE_ERROR);
                    }
                }
            }).start();
        }
    }

    /**
     * Asks for confirmation first; on confirm, a background thread stops the player, removes the
     * favorite by ring name and then sends FAOVRITE_CANCEL_SUCCESS.
     */
    private void deleteFavorit(final RingInfo info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("确认删除分享吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                new Thread(new Runnable() {
                    @Override public void run() {
                        mPlayer.stop();
                        favDBOper.removeFavoriteRing(info.getRingName());
                        mHandler.sendEmptyMessage(RingConstants.FAOVRITE_CANCEL_SUCCESS);
                    }
                }).start();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void ToSetIt(final RingInfo info) {
        // The dialog writes each toggle straight into this array, so the listener below can stay
        // empty; by default only the call ringtone is checked.
        final boolean selected[] = { true, false, false };
        new AlertDialog.Builder(mContext)
                .setTitle("设置为")
                .setMultiChoiceItems(langs, selected,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            }
                        })
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                final String url = info.getRingName();
                                // The cache file name is the MD5 of the ring name, so the same url
                                // always maps to the same file in DOWNLOAD_PATH.
                                final String filePath = RingConstants.DOWNLOAD_PATH+ Tools.MD5(info.getRingName());
                                // Setting a ring also adds it to the favorites if it is not there
                                // yet.
                                if (!favDBOper.isFavoriteRing(url)) {
                                    favDBOper.addFavoriteRing(info);
                                }
                                File file = new File(filePath);
                                // Without a cached file, the download and the setting run on a
                                // worker thread; if saveCacheMusic returns false, nothing is set
                                // and no message is sent.
                                if (!file.exists()) {
                                    new Thread(new Runnable() {
                                        @Override public void run() {
                                            if (!Tools.saveCacheMusic(url, RingConstants.DOWNLOAD_PATH + Tools.MD5(url))) {
                                                return;
                                            }
                                            if (selected[0]) {
                                                Tools.setRingToCall(info, filePath);
                                            }
                                            if (selected[1]) {
                                                Tools.setRingToNotification(info, filePath);
                                            }
                                            if (selected[2]) {
                                                Tools.setRingToAlarm(info, filePath);
                                            }
                                            mHandler.sendEmptyMessage(RingConstants.SETTING_RING_SUCCESS);
                                        }
                                    }).start();
                                } else {
                                    // The file is already cached, so the chosen types are set
                                    // directly on the main thread.
                                    if (selected[0]) {
                                        Tools.setRingToCall(info, filePath);
                                    }
                                    if (selected[1]) {
                                        Tools.setRingToNotification(info, filePath);
                                    }
                                    if (selected[2]) {
                                        Tools.setRingToAlarm(info, filePath);
                                    }
                                    mHandler.sendEmptyMessage(RingConstants.SETTING_RING_SUCCESS);
                                }
                            }
                        })
                .show();
    }

    /**
     * Only swaps the data; the caller must call notifyDataSetChanged for the rows to change.
     */
    public void setList(List<RingInfo> m_listKeys) {
        this.list = m_listKeys;
    }

    public void pauseMusic() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    /**
     * Stops the shared player, which other holders of the same instance see too.
     */
    public void stopMusic() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    /**
     * Loading has finished, so the owner is asked to refresh, and the playing row swaps its
     * spinner for the pause icon.
     */
    @Override public void callbackByLoadingSuccess() {
        mHandler.sendEmptyMessage(RingConstants.HANDLER_REFRESH_LIST);
    }

    @Override public void callbackByPlayDone() {
        mHandler.sendEmptyMessage(RingConstants.HANDLER_REFRESH_LIST);
    }

    private class ViewHolder {
        LinearLayout vhaLL, vhLL, vhSubCell;
        ProgressBar vhPro;
        ImageView vhIcon;
        TextView vhAuthor, vhSize, vhTime;
        AlwaysMarqueeTextView vhTitle;
        Button favBtn, setBtn, shareBtn;
    }
}
