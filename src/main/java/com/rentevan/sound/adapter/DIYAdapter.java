/*
 * List adapter for user-made ringtones. Each row shows a title, a duration, a type label, a play
 * button, and an operate panel with share and set-as-ringtone actions. Two separate row states are
 * kept: isPlayingItem decides which row's button shows pause, and isPlayingPostion with isOpenItem
 * decides which row's panel is open. getView works both out again on every bind, and
 * notifyDataSetChanged redraws the list. Playback goes through the player from
 * MusicPlayer.getInstance: play starts on a background thread and registers this adapter for
 * callbacks, and callbackByPlayDone resets the play state.
 */
package com.rentevan.sound.adapter;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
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
import com.rentevan.sound.R;
import com.rentevan.sound.bean.DIYRingInfo;
import com.rentevan.sound.dialog.DialogProgress;
import com.rentevan.sound.dialog.RingSettingDialog;
import com.rentevan.sound.dialog.ShareDialog;
import com.rentevan.sound.listener.MusicPlayerCallback;
import com.rentevan.sound.util.MusicPlayer;
import com.rentevan.sound.util.Tools;
import com.rentevan.sound.util.Utils;

import java.util.List;

/**
 * DIY铃声适配器
 */
public class DIYAdapter extends BaseAdapter implements MusicPlayerCallback{
	private static final int DOWNLOAD_SUCCESSFUL = 100;
	private List<DIYRingInfo> mDiyRingInfos;
	private final LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Set true on the worker thread only after playUrl returns; cleared when playback is stopped
	 * here or finishes.
	 */
	private boolean isPlaying;
	/**
	 * Marks the row whose operate panel is toggled by tapping the row, and is separate from
	 * isPlayingItem; it stays -1 until the first row tap.
	 */
	private int isPlayingPostion = -1;
	private ImageView play = null;
	private MusicPlayer mPlayer;
	private int isPlayingItem = -1;
	private DialogProgress mMProgress;
	private RingSettingDialog mDialog;
	private boolean isOpenItem;
	private static final int SETTING_RING_CALL = 0x00;
	private static final int SETTING_RING_NOTIFICATION = 0x01;
	private static final int SETTING_RING_ALARMCLOCKL = 0x02;
	
	private static final int SET_SUCCESS = 101;
	
	public DIYAdapter(Context context,List<DIYRingInfo> diyRingInfos, MediaPlayer.OnCompletionListener oncompletionListener){
		this.mContext = context;
		this.mDiyRingInfos = diyRingInfos;
		this.mInflater = LayoutInflater.from(context);
		// The player is fetched once with a null argument and shared by every row.
		mPlayer = MusicPlayer.getInstance(null);
	}
	
	@Override
	public int getCount() {
		// Each count query with a non-null list registers this adapter again as the player's
		// display callback; with a null list the count is 0.
		int count = 0;
		if(mDiyRingInfos != null){
			//设置MusicPlayer回调
			mPlayer.setMusicPlayerCallbackByShowing(this);
			count =  mDiyRingInfos == null ? 0 : mDiyRingInfos.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return mDiyRingInfos == null ? null : mDiyRingInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView,ViewGroup parent) {
		final ViewHolder viewHolder;
		// The view-holder pattern: a row is inflated once and its child lookups are cached in the
		// tag, so a recycled view reuses its holder and every field must be set again on each
		// bind.
		if(null == convertView){
			convertView = mInflater.inflate(R.layout.lv_diy_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			viewHolder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
			viewHolder.iv_play = (ImageView) convertView.findViewById(R.id.iv_play);
			viewHolder.li_operate = (LinearLayout) convertView.findViewById(R.id.li_operate);
			viewHolder.tv_share = (TextView) convertView.findViewById(R.id.tv_share);
			viewHolder.tv_setting = (TextView) convertView.findViewById(R.id.tv_setting);
			viewHolder.li_item = (LinearLayout) convertView.findViewById(R.id.li_item);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.li_operate.setVisibility(View.GONE);
		final DIYRingInfo info = mDiyRingInfos.get(position);
		viewHolder.tv_title.setText(info.getTitle());
		viewHolder.tv_time.setText(Utils.formatDurationForHMSTextInt(info.getDuration()));
		// Type codes 0 to 3 each set a label and a background; any other value leaves the label
		// that the recycled view last showed.
		switch (info.getType()) {
		case 0:
			viewHolder.tv_type.setText(mContext.getResources().getString(R.string.type_music));
			viewHolder.tv_type.setBackgroundResource(R.drawable.text_ring_title_type_background);
			break;
		case 1:
			viewHolder.tv_type.setText(mContext.getResources().getString(R.string.type_alarm));
			viewHolder.tv_type.setBackgroundResource(R.drawable.text_ring_title_type_background_blue);
			break;
		case 2:
			viewHolder.tv_type.setText(mContext.getResources().getString(R.string.type_notification));
			viewHolder.tv_type.setBackgroundResource(R.drawable.text_ring_title_type_background_organ);
			
			break;
			
		case 3:
			viewHolder.tv_type.setText(mContext.getResources().getString(R.string.type_ringtone));
			viewHolder.tv_type.setBackgroundResource(R.drawable.text_ring_title_type_background_green);
			break;
		default:
			break;
		}
		
		// The panel is visible only on the row equal to isPlayingPostion and only while isOpenItem
		// is true, so at most one row is open.
		if(isPlayingPostion == position && isOpenItem){
			viewHolder.li_operate.setVisibility(View.VISIBLE);
		}else{
			viewHolder.li_operate.setVisibility(View.GONE);
		}
		
		
		// isPlayingItem is the row that plays; -1 once playback ends or is stopped.
		if(isPlayingItem == position){
			viewHolder.iv_play.setImageResource(R.drawable.puase);
			
		}else{
			viewHolder.iv_play.setImageResource(R.drawable.play);
		}
		//播放铃声
		viewHolder.iv_play.setOnClickListener(new OnClickPlayerListener(position, info));
		viewHolder.li_item.setOnClickListener(new RingItemClickListener(position));
		viewHolder.tv_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//分享
				onShare(info);
			}
		});
		viewHolder.tv_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//设置铃声
				toSettingRing(info);	
				
			}
		});
		return convertView;
	}
	
	//设置铃声
	private void toSettingRing(DIYRingInfo ringInfo) {
		// A new dialog is created on each tap; mDialog keeps the latest one so the callbacks below
		// can dismiss it.
		mDialog = new RingSettingDialog(mContext);
		mDialog.show();
		mDialog.setOnRingSettingClickListener(new OnRingSettingTone(ringInfo));
	}
	
	
	private class OnRingSettingTone implements RingSettingDialog.OnRingSettingClickListener{
		private final DIYRingInfo ringInfo;
		
		public OnRingSettingTone(DIYRingInfo ringInfo) {
			this.ringInfo = ringInfo;
		}

		@Override
		public void onSetting(int postion) {
			if(mDialog != null){
				mDialog.dismiss();
			}
			Tools.setRingSound(mContext,ringInfo.getTitle(), ringInfo.getUrl(),postion);
		}

		@Override
		public void onCancel() {
			if(mDialog != null){
				mDialog.dismiss();
			}
			Utils.showToast(mContext, mContext.getResources().getString(R.string.setting_failure));
		}
		
	}
	
	
	//分享
	private void onShare(DIYRingInfo info) {
		 ShareDialog shareDialog = new ShareDialog(mContext);
		 shareDialog.show();
		 shareDialog.setOnShareClickListener(new OnShareListener(info));
	 }
	
	private class OnShareListener implements ShareDialog.OnShareClickListener{

		int type = 1;
		private final DIYRingInfo ringInfo;
		
		public OnShareListener(DIYRingInfo info) {
			this.ringInfo = info;
		}

		/**
		 * Choices 0 to 3 each map to one share platform; any other index does nothing.
		 */
		@Override
		public void onClickView(int postion) {
			switch (postion) {
			case 0:
				toShare(SHARE_MEDIA.WEIXIN);
				break;
				
			case 1:
				toShare(SHARE_MEDIA.QQ);
				break;
			
			case 2:
				toShare(SHARE_MEDIA.WEIXIN_CIRCLE);
				break;
				
			case 3:
				toShare(SHARE_MEDIA.QZONE);
				break;

			default:
				break;
			}
		}
		
	}
	
	 /**
	  * Success and cancel each show a toast; an error shows nothing.
	  */
	 private UMShareListener umShareListener = new UMShareListener() {
		@Override
		public void onResult(SHARE_MEDIA shareMedia) {
			Utils.showToast(mContext, "分享成功");
		}
		
		@Override
		public void onError(SHARE_MEDIA shareMedia, Throwable throwable) {
		}
		
		@Override
		public void onCancel(SHARE_MEDIA shareMedia) {
			Utils.showToast(mContext, "分享已取消");
			
		}
	};
	
	 private void toShare(SHARE_MEDIA type) {
		 // The context passed to the constructor must be an Activity, or this cast throws
		 // ClassCastException. The text, title and target link are the same for every row.
		 new ShareAction((Activity) mContext)
		 	.setPlatform(type)
	        .withText("我用铃声朵朵剪辑了一首铃声，这个软件很好用，随意剪辑、下载、设置铃声..快来下载试试吧")
	        .withTitle("铃声朵朵")
	        .withTargetUrl("http://a.app.qq.com/o/simple.jsp?pkgname=com.rentevan.sound")
	        .setCallback(umShareListener)
	        .share();
	}
	
	private class OnClickPlayerListener implements View.OnClickListener{
		private final int position;
		private final DIYRingInfo info;
		
		public OnClickPlayerListener(int position,DIYRingInfo info) {
			this.position = position;
			this.info = info;
		}
		
		@Override
		public void onClick(View v) {
			// v is the play ImageView itself; View.findViewById returns the view itself when its
			// own id matches.
			final ImageView iv = (ImageView) v
					.findViewById(R.id.iv_play);
			// Stop only on a second tap on the row that is already playing. For example, with row
			// 2 playing, tapping row 2 stops it and resets isPlayingItem to -1, while tapping row
			// 5 plays row 5 instead. A tap made before playUrl has returned still takes the play
			// branch, because isPlaying is not yet true.
			if (mPlayer != null && isPlaying && isPlayingItem != -1
					&& isPlayingItem == position) {
				mPlayer.stop();
				isPlaying = false;
				isPlayingItem = -1;

				iv.setImageResource(R.drawable.play);
			} else {
				// Set before the thread starts, so the redraw below shows pause on this row and
				// play on the row that was playing before.
				isPlayingItem = position;
				new Thread() {
					@Override
					public void run() {
						super.run();
						// playUrl runs off the main thread, and the adapter registers itself as
						// the playing callback only after playUrl returns.
						mPlayer.playUrl(info.getUrl());
						isPlaying = true;
						mPlayer.setMusicPlayerCallbackByPlaying(DIYAdapter.this);
					};
				}.start();
				iv.setImageResource(R.drawable.puase);
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public void callbackByPlayDone() {
		isPlaying = false;
		isPlayingItem = -1;
		notifyDataSetChanged();
	}

	@Override
	public void callbackByLoadingSuccess() {
		
	}
	
	/**
	 * pauseMusic and stopMusic only call the shared player and leave isPlaying and isPlayingItem
	 * unchanged.
	 */
	public void pauseMusic() {
		if(mPlayer != null){
			mPlayer.pause();
		}
	}
	
	public void stopMusic() {
		if(mPlayer != null){
			mPlayer.stop();
		}
	}
	
	private class RingItemClickListener implements View.OnClickListener{
		private final int postion;
		
		public RingItemClickListener(int position) {
			this.postion = position;
		}

		@Override
		public void onClick(View v) {
			// Tapping the open row closes its panel and tapping it again reopens it. Tapping
			// another row opens that row, which closes the previous one because only one position
			// is stored. For example: tap 3 opens 3, tap 3 closes it, tap 1 opens 1.
			if(isPlayingPostion != -1 && isPlayingPostion == postion){
				if(isOpenItem){
					isOpenItem = false;
				}else{
					isPlayingPostion = postion;
					isOpenItem = true;
				}
			}else{
				isPlayingPostion = postion;
				isOpenItem = true;
			}
			notifyDataSetChanged();
		}
		
	}
	private class ViewHolder {
		private TextView tv_title;
		private TextView tv_time;
		private TextView tv_type;
		private ImageView iv_play;
		private LinearLayout li_operate;
		private TextView tv_share;
		private TextView tv_setting;
		private LinearLayout li_item;
	}
}
