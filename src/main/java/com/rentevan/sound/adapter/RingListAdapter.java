/*
 * Backs a ListView of rings. Each row gets a heading and badge chosen by the content type, and a
 * tap on a row opens it and starts, pauses or resumes playback through the shared MusicPlayer.
 * Share, favorite, set-as-ring and download actions go to dialogs, the database helpers and
 * DownloadAsyncTask. Playback state lives in the player's mUrl and in the static open-row fields,
 * and getView reads them on every bind to show the pause icon, spinner or operations bar on the
 * matching row. Paged loading and player callbacks post messages to the owner's Handler, and a
 * prefix Filter narrows the shown list in place by searching the copyRingInfo snapshot.
 */
package com.rentevan.sound.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.rentevan.sound.dialog.DialogProgress;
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

public class RingListAdapter extends BaseAdapter implements MusicPlayerCallback {
	public static final String TAG = "RingListAdapter";

	/**
	 * Being static, the open flag and the playing position are shared by every instance of this
	 * adapter in the process, not kept per list.
	 */
	private static boolean isOpenItem = false;// 判断点击的条目是否打开的状态值
	private static int isPlayingPostion = -1;// 当前播放位置

	private static final int DOWNLOAD_SUCCESSFUL = 100;
	private static final int DOWNLOAD_ERRORL = 404;
	private static final int SETTING_RING_CALL = 0;
	private static final int SETTING_RING_NOTIFICATION = 1;
	private static final int SETTING_RING_ALARMCLOCKL = 2;
	private static final int SET_SUCCESS = 101;

	private List<RingInfo> list;
	private Context mContext;
	private Handler mHandler;
	private LayoutInflater mLayoutI;
	private MyFilter mMyFilter;
	/**
	 * While true, notifyDataSetChanged leaves copyRingInfo untouched. publishResults sets it, and
	 * setList clears it so the next refresh takes a new snapshot.
	 */
	private boolean notiyfyByFilter;// 区分是否使用过滤器
	/**
	 * These codes are compared with the contentType given to the constructor. Each one picks a
	 * branch of the switch in getView.
	 */
	private final int CONTENT_TYPE_NEWEST = 203;// 最新的铃声
	private final int CONTENT_TYPE_HOTTEST = 204;// 最热
	private final int CONTENT_TYPE_SHARE = 206;// 分享
	private final int CONTENT_TYPE_SHARE_ENTRY = 207;// 分享头部
	private final int CONTENT_TYPE_ITEMIZE = 201;// 分类
	private final int CONTENT_TYPE_MINE = 1000;// 我收藏的铃声
	/**
	 * A value of -1 skips the per-type switch in getView entirely. Any other unmatched value takes
	 * the default branch, which hides the heading and the badge.
	 */
	private int contentType = 0;

	/**
	 * These hold the icon and spinner of the row tapped last. When a different ring is chosen they
	 * are hidden, so only the new row shows playback controls.
	 */
	private ImageView lastIcon = null;
	private ProgressBar lastPB = null;

	private final DownloadDBOperator mDownloadDBOperator;
	private final FaviterDBOperator mFaveiterDBOperator;

	private List<RingInfo> copyRingInfo = new ArrayList<RingInfo>();
	private DialogProgress mProgress;
	private OnUNShareListener mOnUNShareListener;
	/**
	 * 铃声设置对话框
	 */
	private RingSettingDialog mDialog;
	/**
	 * This is the reordered list the constructor builds, and list points at this same object until
	 * setList replaces it. Because of that, publishResults clears and refills it in place.
	 */
	private List<RingInfo> copyInfo = new ArrayList<RingInfo>();
	private DialogProgress mMProgress;
	private int shoucangPostion = -1;
	private int currenPostion = -1;
	private int downloadPostion = -1;

	private MusicPlayer mPlayer;

	/**
	 * The page number is appended directly. mCurrentPpage starts at 1 and is pre-incremented, so
	 * the first load-more asks for path + "2".
	 */
	private String mXmlPath;// 分页地址,以"&p="结尾
	private int mCurrentPpage = 1;// 当前加载页
	/**
	 * This guards onScroll so only one page load runs at a time. It is cleared before a load
	 * starts and set back by the owner through setUnScrolling.
	 */
	private boolean isUnScrolling = true;// 没有正在加载的页

	public void setOnUNShareListener(OnUNShareListener onUNShareListener) {
		this.mOnUNShareListener = onUNShareListener;
	}

	/**
	 * This is called with the row's ring when its uncollect button is tapped. The adapter itself
	 * changes nothing in that case.
	 */
	public interface OnUNShareListener {
		public void onUNShare(RingInfo info);
	}

	/**
	 * Builds the display list with rings whose download count is above zero moved to the front,
	 * each group in the order given. Example: A(2), B(0), C(5) becomes A, C, B.
	 */
	public RingListAdapter(Context context, List<RingInfo> list,
			Handler handler, MediaPlayer.OnCompletionListener listener, int contentType) {
		// 下载过的铃声排在前面
		if (list != null && list.size() > 0) {
			// downloaded marks the end of the downloaded group. Each downloaded ring is inserted
			// there and the index advances, which keeps that group in arrival order while the
			// others append. A count that is not a decimal integer makes Integer.valueOf throw
			// NumberFormatException.
			int downloaded = 0;
			for (RingInfo ringInfo : list) {
				if (Integer.valueOf(ringInfo.getDownloadtTmes()) > 0) {
					this.copyInfo.add(downloaded++, ringInfo);
				}else{
					this.copyInfo.add(ringInfo);
				}
			}
		}
		this.list = copyInfo;
		mContext = context;
		mHandler = handler;
		mLayoutI = LayoutInflater.from(context);

		mDownloadDBOperator = DownloadDBOperator.getInstance(context);
		mFaveiterDBOperator = FaviterDBOperator.getInstance(context);

		mPlayer = MusicPlayer.getInstance(null);

		this.contentType = contentType;

		// copyRingInfo is the snapshot, in display order, that the filter searches and returns for
		// an empty prefix. It is refreshed on every notifyDataSetChanged while no prefix narrows
		// the list.
		copyRingInfo = new ArrayList<RingInfo>();
		copyRingInfo.addAll(copyInfo);
	}

	/**
	 * 滑到最后一行时加载下一页: 800 带下一页的列表, 801 表示没有更多. 旧版的分享列表编号 205 即本类的 206.
	 */
	public RingListAdapter(List<RingInfo> list, Context context, String xmlPath,
			ListView listView, View footView, Handler handler,
			MediaPlayer.OnCompletionListener listener, int contentType) {
		this(context, list, handler, listener, contentType == 205 ? 206 : contentType);
		mXmlPath = xmlPath;
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// This fires once the last visible row reaches the end, for example first 12 plus
				// visible 8 >= total 20. The totalItemCount > 0 check keeps an empty list from
				// loading.
				if (isUnScrolling && totalItemCount > 0
						&& firstVisibleItem + visibleItemCount >= totalItemCount) {
					isUnScrolling = false;
					loadMoreData();
				}
			}
		});
	}

	/**
	 * 加载更多
	 */
	private void loadMoreData() {
		new Thread() {
			@Override
			public void run() {
				// The fetch runs on a background thread, and the result reaches the Handler's
				// thread as a message whose obj is the page. A null or empty page sends the other
				// code instead. mCurrentPpage advances either way.
				List<RingInfo> loadMoreList = Tools.GetRingInfofromUrl(mXmlPath
						+ (++mCurrentPpage));
				if (loadMoreList != null && loadMoreList.size() > 0) {
					mHandler.obtainMessage(800, loadMoreList).sendToTarget();
				} else {
					mHandler.sendEmptyMessage(801);
				}
			}
		}.start();
	}

	/**
	 * 上一页已加入列表后调用, 允许加载下一页
	 */
	public void setUnScrolling(boolean unScrolling) {
		isUnScrolling = unScrolling;
	}

	@Override
	public int getCount() {
		if (list == null) {
			return 0;
		} else {
			// Every count re-registers this adapter as the player's display callback.
			mPlayer.setMusicPlayerCallbackByShowing(this);
			return list.size();
		}
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		currenPostion = position;

		RingViewHolder holder;

		if (convertView == null) {
			convertView = mLayoutI.inflate(R.layout.lv_ring_item, null);
			holder = new RingViewHolder();

			holder.item = (LinearLayout) convertView.findViewById(R.id.item);
			holder.host_head = (RelativeLayout) convertView
					.findViewById(R.id.host_head); // 主播头部
			holder.load_progressBar = (ProgressBar) convertView
					.findViewById(R.id.load_progress);
			holder.tv_ring_id = (TextView) convertView
					.findViewById(R.id.tv_ring_id);
			holder.tv_ring_name = (AlwaysMarqueeTextView) convertView
					.findViewById(R.id.tv_ring_name);
			holder.tv_ring_abouth = (TextView) convertView
					.findViewById(R.id.tv_ring_abouth);
			holder.tv_ring_time = (TextView) convertView
					.findViewById(R.id.tv_ring_time);

			holder.li_operate = (LinearLayout) convertView
					.findViewById(R.id.li_operate);
			holder.tv_collect = (TextView) convertView
					.findViewById(R.id.tv_collect);
			holder.tv_setting = (TextView) convertView
					.findViewById(R.id.tv_setting);
			holder.tv_share = (TextView) convertView
					.findViewById(R.id.tv_share);
			holder.tv_download = (TextView) convertView
					.findViewById(R.id.tv_download);
			holder.re_type = (RelativeLayout) convertView
					.findViewById(R.id.re_type);
			holder.iv_type_icon = (ImageView) convertView
					.findViewById(R.id.iv_type_icon);
			holder.tv_type_name = (TextView) convertView
					.findViewById(R.id.tv_type_name);
			holder.tv_ring_type = (TextView) convertView
					.findViewById(R.id.tv_ring_type);
			holder.iv_play = (ImageView) convertView.findViewById(R.id.iv_play);
			holder.tv_uncollect = (TextView) convertView
					.findViewById(R.id.tv_uncollect);
			// The holder is cached in the view tag, so a recycled row skips all the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (RingViewHolder) convertView.getTag();
		}

		final RingInfo info = list.get(position);

		// Every bind first resets the row to its collapsed look, because a recycled view still
		// carries the state of the row it last showed.
		holder.load_progressBar.setVisibility(View.GONE);
		holder.iv_play.setVisibility(View.GONE);
		holder.tv_ring_id.setVisibility(View.VISIBLE);
		holder.host_head.setVisibility(View.GONE);
		holder.li_operate.setVisibility(View.GONE);

		if (contentType != -1) {
			switch (contentType) {
			case CONTENT_TYPE_NEWEST:// 最新的铃声
				if (position == 0) {
					holder.re_type.setVisibility(View.VISIBLE);
					holder.tv_type_name.setText(mContext.getResources()
							.getString(R.string.tv_tuijian));
					holder.iv_type_icon.setImageResource(R.drawable.recommend);
				} else {
					holder.re_type.setVisibility(View.GONE);
				}
				// The badge appears only on the first 40 rows, and it is hidden when the title is
				// longer than 15 characters. For example, a 16-character title at position 3 gets
				// no badge.
				if (position < 40) {
					holder.tv_ring_type.setVisibility(View.VISIBLE);
					if (info.getTitleName().length() > 15) {
						holder.tv_ring_type.setVisibility(View.GONE);
					} else {
						holder.tv_ring_type.setText(mContext.getResources()
								.getString(R.string.tv_new));
						holder.tv_ring_type.setTextColor(Color.GREEN);
						holder.tv_ring_type
								.setBackgroundResource(R.drawable.text_ring_title_type_green_background);
					}
				} else {
					holder.tv_ring_type.setVisibility(View.GONE);
				}
				break;
			case CONTENT_TYPE_HOTTEST:// 最热
				if (position == 0) {
					// Only row 0 shows the host header and the section heading. Every other row
					// hides both.
					holder.host_head.setVisibility(View.VISIBLE);
					holder.re_type.setVisibility(View.VISIBLE);
					holder.tv_type_name.setText(mContext.getResources()
							.getString(R.string.tv_host));
					holder.iv_type_icon.setImageResource(R.drawable.host_text);

				} else {
					holder.re_type.setVisibility(View.GONE);
					holder.host_head.setVisibility(View.GONE);
				}
				if (position < 40) {
					holder.tv_ring_type.setVisibility(View.VISIBLE);
					if (info.getTitleName().length() > 15) {
						holder.tv_ring_type.setVisibility(View.GONE);
					} else {
						holder.tv_ring_type.setText(mContext.getResources()
								.getString(R.string.tv_item_host));
						holder.tv_ring_type.setTextColor(Color.RED);
						holder.tv_ring_type
								.setBackgroundResource(R.drawable.text_ring_title_type_red_background);
					}
				} else {
					holder.tv_ring_type.setVisibility(View.GONE);
				}

				break;
			case CONTENT_TYPE_SHARE: // 分享
				if (position == 0) {
					holder.re_type.setVisibility(View.VISIBLE);
					holder.tv_type_name.setText(mContext.getResources()
							.getString(R.string.tv_host_share));
					holder.iv_type_icon.setImageResource(R.drawable.host_image);
				} else {
					holder.re_type.setVisibility(View.GONE);
				}
				holder.tv_ring_type.setVisibility(View.GONE);
				break;
			case CONTENT_TYPE_SHARE_ENTRY:
				holder.re_type.setVisibility(View.GONE);

				holder.tv_ring_type.setVisibility(View.GONE);
				break;
			case CONTENT_TYPE_ITEMIZE:// 类别
				if (position == 0) {
					holder.host_head.setVisibility(View.VISIBLE);
					holder.re_type.setVisibility(View.VISIBLE);
					holder.tv_type_name.setText(mContext.getResources()
							.getString(R.string.tv_host));
					holder.iv_type_icon.setImageResource(R.drawable.recommend);
				} else {
					holder.re_type.setVisibility(View.GONE);
					holder.host_head.setVisibility(View.GONE);
				}
				holder.tv_ring_type.setVisibility(View.GONE);
				break;
			case CONTENT_TYPE_MINE:// 我收藏的
				// The favorites list swaps the collect and download buttons for the uncollect
				// button, which calls mOnUNShareListener.
				holder.tv_collect.setVisibility(View.GONE);
				holder.tv_download.setVisibility(View.GONE);

				holder.tv_uncollect.setVisibility(View.VISIBLE);

				holder.re_type.setVisibility(View.GONE);
				holder.tv_ring_type.setVisibility(View.GONE);
				break;
			default:
				holder.re_type.setVisibility(View.GONE);
				holder.tv_ring_type.setVisibility(View.GONE);
				break;
			}

		}

		// Row numbers are 1-based, so position 0 shows "1".
		holder.tv_ring_id.setText(String.valueOf(position + 1));
		// The song time string is parsed and scaled by 1000 before formatting. For example, "30"
		// becomes 30000. A non-numeric value throws NumberFormatException.
		holder.tv_ring_time.setText(Utils.getTimeFromInt(Integer.valueOf(info
				.getSongTime()) * 1000));

		// A row counts as current when its ring name equals the player's mUrl. That row shows the
		// operations bar plus a pause icon while playing, a spinner while loading, or the play
		// image otherwise.
		if (info.getRingName().equals(mPlayer.mUrl)) {
			holder.li_operate.setVisibility(View.VISIBLE);
			if (mPlayer != null) {
				if (mPlayer.isPlaying()) {
					holder.tv_ring_id.setVisibility(View.GONE);
					holder.iv_play.setVisibility(View.VISIBLE);
					holder.iv_play.setImageResource(R.drawable.puase);
				} else if (mPlayer.isLoading()) {
					holder.tv_ring_id.setVisibility(View.GONE);
					holder.iv_play.setVisibility(View.GONE);
					holder.load_progressBar.setVisibility(View.VISIBLE);
				} else {
					holder.iv_play.setImageResource(R.drawable.play);
				}
			}
		}

		holder.tv_ring_name.setText(info.getTitleName());
		// The title width is capped at 15 ems.
		holder.tv_ring_name.setMaxEms(15);
		holder.tv_ring_abouth.setText(info.getAuthor());

		// New listeners are attached on every bind because they capture this position, this ring
		// and this row's views. A recycled view therefore never keeps the listeners of its old
		// row.
		holder.item.setOnClickListener(new RingItemClickListener(position,
				holder.li_operate, holder.iv_play, holder.tv_ring_id, info,
				holder.load_progressBar, convertView));

		holder.tv_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onShare(info);
			}
		});
		holder.tv_collect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toFavorit(info);
			}
		});
		holder.tv_uncollect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mOnUNShareListener != null) {
					mOnUNShareListener.onUNShare(info);
				}
			}
		});
		holder.tv_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toSettingRing(info);
			}
		});
		holder.tv_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toDownload(info);
			}
		});
		return convertView;
	}

	/**
	 * Maps the share dialog's index 0 to 3 onto a share platform. Any other index does nothing.
	 */
	private class OnShareListener implements ShareDialog.OnShareClickListener {
		int type = 1;
		private final RingInfo ringInfo;

		public OnShareListener(RingInfo ringInfo) {
			this.ringInfo = ringInfo;
		}

		@Override
		public void onClickView(int postion) {
			switch (postion) {
			case 0:
				// 分享到微信
				toShare(ringInfo, SHARE_MEDIA.WEIXIN);
				break;
			case 1:
				// 分享到QQ
				toShare(ringInfo, SHARE_MEDIA.QQ);
				break;
			case 2:
				// 分享到朋友圈
				toShare(ringInfo, SHARE_MEDIA.WEIXIN_CIRCLE);
				break;
			case 3:
				// 分享到QQ空间
				toShare(ringInfo, SHARE_MEDIA.QZONE);
				break;
			default:
				break;
			}
		}

	}

	private void toShare(RingInfo ringInfo, SHARE_MEDIA type) {
		// The ring name serves as the music address. mContext is cast to Activity, so the adapter
		// must be built with an Activity context or this throws ClassCastException.
		UMusic uMusic = new UMusic(ringInfo.getRingName());
		uMusic.setTitle(ringInfo.getTitleName());
		uMusic.setDescription("朵朵铃声");
		new ShareAction((Activity) mContext)
				.setPlatform(type)
				.withTitle("铃声朵朵分享")
				.withText("铃声朵朵，只有你想不到的铃声，没有你找不到的铃声")
				.withTargetUrl(
						"http://a.app.qq.com/o/simple.jsp?pkgname=com.rentevan.sound")
				.setCallback(umShareListener).withMedia(uMusic).share();
	}

	/**
	 * Result and cancel each show a toast, while an error shows nothing.
	 */
	private UMShareListener umShareListener = new UMShareListener() {

		@Override
		public void onResult(SHARE_MEDIA share_media) {
			Utils.showToast(mContext, "分享成功");
		}

		@Override
		public void onError(SHARE_MEDIA share_media, Throwable throwable) {

		}

		@Override
		public void onCancel(SHARE_MEDIA share_media) {
			Utils.showToast(mContext, "分享已取消");
		}
	};

	private void onShare(RingInfo info) {
		ShareDialog mShareDialog = new ShareDialog(
				this.mContext);
		// The click listener is attached right after show. It is read when an entry is clicked,
		// not when the dialog is shown.
		mShareDialog.show();
		mShareDialog
				.setOnShareClickListener(new OnShareListener(info));
	}

	private class OnRingSettingTone implements RingSettingDialog.OnRingSettingClickListener {
		private final RingInfo ringInfo;

		public OnRingSettingTone(RingInfo ringInfo) {
			this.ringInfo = ringInfo;
		}

		@Override
		public void onSetting(final int postion) {
			if (mDialog != null) {
				mDialog.dismiss();
			}

			// A null or empty ring name skips the download. The dialog has already been dismissed
			// by then.
			String url = ringInfo.getRingName();

			if (!TextUtils.isEmpty(url)) {
				DownloadAsyncTask task = new DownloadAsyncTask(mContext,
						ringInfo, NetConstant.DOWNLOAD_PATH, mDownloadDBOperator, postion);
				task.onDownload(ringInfo.getRingName());
			}
		}

		@Override
		public void onCancel() {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			Utils.showToast(mContext, mContext.getResources().getString(
					R.string.setting_failure));
		}

	}

	private void toSettingRing(final RingInfo ringInfo) {
		// The dialog is kept in a field so OnRingSettingTone can dismiss it. Each tap replaces the
		// previous one.
		mDialog = new RingSettingDialog(mContext);
		mDialog.show();
		mDialog.setOnRingSettingClickListener(new OnRingSettingTone(ringInfo));
	}

	private void toDownload(RingInfo info) {

		String url = info.getRingName();

		if (!TextUtils.isEmpty(url)) {
			DownloadAsyncTask task = new DownloadAsyncTask(mContext,
					info, NetConstant.DOWNLOAD_PATH, mDownloadDBOperator, -1);
			task.onDownload(url);
		}
	}

	private void toFavorit(final RingInfo ringInfo) {
		// The database insert runs off the calling thread. A true result shows the saved toast,
		// and false shows the set_in_the_favorites message.
		new Thread(new Runnable() {
			@Override
			public void run() {

				boolean isTrue = mFaveiterDBOperator
						.addFavoriteRing(ringInfo);

				if (isTrue) {
					Utils.showToast(mContext, "已收藏");
				} else {
					Utils.showToast(mContext, mContext.getResources()
							.getString(R.string.set_in_the_favorites));
				}
			}
		}).start();
	}

	private class RingViewHolder {
		LinearLayout item;
		TextView tv_ring_id, tv_ring_abouth, tv_ring_time, tv_type_name,
				tv_ring_type;
		AlwaysMarqueeTextView tv_ring_name;

		TextView tv_collect, tv_setting, tv_share, tv_download;

		LinearLayout li_operate;

		RelativeLayout re_type, host_head;

		ImageView iv_type_icon, iv_play;

		ProgressBar load_progressBar;

		TextView tv_uncollect;

	}

	/**
	 * Holds the views of the row it was bound to, so a click can change that row directly without
	 * waiting for a rebind.
	 */
	private class RingItemClickListener implements View.OnClickListener {
		private final int position;
		private final LinearLayout li_operate;
		private final ImageView iv_play;
		private final TextView tv_ring_id;
		private final RingInfo info;
		private final ProgressBar load_progressBar;
		private final View view;

		public RingItemClickListener(int position, LinearLayout li_operate,
				ImageView iv_play, TextView tv_ring_id, RingInfo info,
				ProgressBar load_progressBar, View view) {

			this.position = position;
			this.li_operate = li_operate;
			this.iv_play = iv_play;
			this.tv_ring_id = tv_ring_id;
			this.load_progressBar = load_progressBar;
			this.info = info;
			this.view = view;
		}

		@Override
		public void onClick(View arg0) {

			// A second click on the open row collapses it and stops the ring, playing or paused, so
			// no rebind finds it by mUrl and opens it again.
			if (isPlayingPostion == position && isOpenItem) {
				mPlayer.stop();

				load_progressBar.setVisibility(View.GONE);
				tv_ring_id.setVisibility(View.VISIBLE);
				tv_ring_id.setText(String.valueOf(position + 1));
				li_operate.setVisibility(View.GONE);
				iv_play.setVisibility(View.GONE);

				isOpenItem = false;

				Log.d(TAG, "onClick" + position + "个条目" + isOpenItem
						+ isPlayingPostion);
			} else {
				Log.d(TAG, "RingItemClickListener当前点击了第" + position + "个条目");
				// 铃声url
				final String url = info.getRingName();
				Log.d(TAG, "url=" + url);
				int musicId = info.getId();
				// 进度条
				ProgressBar pb = (ProgressBar) view
						.findViewById(R.id.load_progress);
				// 图标播放
				final ImageView iv = (ImageView) view
						.findViewById(R.id.iv_play);
				// Registers this adapter as the playing callback, so loading and completion events
				// from this ring reach this adapter's Handler.
				mPlayer.setMusicPlayerCallbackByPlaying(RingListAdapter.this);
				// For a new ring, mUrl is set before playback starts so the next bind finds this
				// row, and the previous row's controls are reset. The same ring instead toggles
				// between pause and play. Either way, the player call runs on a new thread.
				if (!url.equals(mPlayer.mUrl)) {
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
					// The icon has its own toggle, so pause and resume work without collapsing the
					// row.
					iv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {

							if (mPlayer != null && mPlayer.isPlaying()) {
								mPlayer.pause();
								iv.setImageResource(R.drawable.play);
							} else if (mPlayer != null && !mPlayer.isPlaying()) {
								mPlayer.play();
								iv.setImageResource(R.drawable.puase);
							}
						}
					});
					new Thread(new Runnable() {

						@Override
						public void run() {
							mPlayer.playUrl(url);
						}
					}).start();

				} else if (mPlayer.isPlaying()) {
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
				// This state must be recorded before notifyDataSetChanged. While no prefix narrows
				// the list, that call also copies it into copyRingInfo.
				isPlayingPostion = position;
				lastPB = pb;
				lastIcon = iv;
				isOpenItem = true;
				// Rebinds every row, so only the row whose ring matches mUrl keeps its operations
				// bar.
				notifyDataSetChanged();
			}
		}
	}

	public void setList(List<RingInfo> m_listKeys) {
		// Once list is replaced, copyInfo is no longer shown. Clearing the flag makes the next
		// notifyDataSetChanged snapshot the new list.
		this.list = m_listKeys;
		notiyfyByFilter = false;
	}

	public Filter getFilter() {
		if (mMyFilter == null) {
			// The filter searches the full-list snapshot, not the list publishResults narrows, so a
			// wider or different prefix finds every matching ring again.
			mMyFilter = new MyFilter((ArrayList<RingInfo>) copyRingInfo);
		}
		return mMyFilter;
	}

	/**
	 * 过滤器
	 * 
	 */
	private class MyFilter extends Filter {

		/**
		 * This is the same object as copyRingInfo. notifyDataSetChanged refills that object in
		 * place, so the filter always searches the latest snapshot.
		 */
		List<RingInfo> mOriginaSongs = null;

		public MyFilter(ArrayList<RingInfo> myList) {
			this.mOriginaSongs = myList;
		}

		@Override
		protected synchronized FilterResults performFiltering(
				CharSequence prefix) {
			// 用于返回结果
			FilterResults results = new FilterResults();

			if (mOriginaSongs == null) {
				mOriginaSongs = new ArrayList<RingInfo>();
			}
			Log.d(TAG, "contacts original size: " + mOriginaSongs.size());
			Log.d(TAG, "contacts copy size: " + copyRingInfo.size());

			if (prefix == null || prefix.length() == 0) {
				results.values = copyRingInfo;
				results.count = copyRingInfo.size();
			} else {
				String prefixString = prefix.toString();

				final int count = mOriginaSongs.size();

				final ArrayList<RingInfo> newValues = new ArrayList<RingInfo>();

				for (int i = 0; i < count; i++) {
					final RingInfo song = mOriginaSongs.get(i);
					final String songTitile = song.getTitleName();

					// 首先判断开头是否匹配
					if (songTitile.startsWith(prefixString)) {
						newValues.add(song);
						// 其次判断每个空格后的内容是否匹配
					} else {
						// Runs of spaces produce empty words here. An empty word can only match an
						// empty prefix, and that case never reaches this loop.
						final String[] words = songTitile.split(" ");
						final int wordCount = words.length;

						// Start at index 0, in case valueText starts with
						// space(s)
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

			// list is cleared and refilled in place rather than replaced, so outside references
			// keep seeing the same object.
			list.clear();
			// The results are copied into list, so the rows show either the full snapshot or the
			// matching subset.
			list.addAll((ArrayList<RingInfo>) results.values);
			Log.d(TAG, "publish contacts filter results size: " + results.count);
			// The flag is raised around notifyDataSetChanged, and stays raised while a prefix
			// narrows the list, so neither this call nor a refresh meanwhile (a row tap, a ring
			// loaded) copies the filtered rows into copyRingInfo. That keeps the full snapshot for
			// clearing the filter.
			if (results.count > 0) {
				notiyfyByFilter = true;
				notifyDataSetChanged();
			} else {
				// With zero matches the list is left empty, and the view is told its data is
				// invalid instead of changed.
				notifyDataSetInvalidated();
			}
			notiyfyByFilter = constraint != null && constraint.length() > 0;
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// The super call is made first, then the snapshot is taken while no prefix is active, so
		// copyRingInfo always mirrors what was last shown unfiltered.
		super.notifyDataSetChanged();
		// Any change while no prefix narrows the list makes it the new baseline for later
		// filtering.
		if (notiyfyByFilter == false) {
			copyRingInfo.clear();
			copyRingInfo.addAll(list);
		}
	}

	/**
	 * Pauses the shared player, whichever row started it.
	 */
	public void pauseMusic() {
		if (mPlayer != null) {
			mPlayer.pause();
		}
	}

	public void stopMusic() {
		if (mPlayer != null)
			mPlayer.stop();
	}

	@Override
	public void callbackByLoadingSuccess() {
		// Both player callbacks only post HANDLER_REFRESH_LIST, which leaves the refresh to the
		// Handler's thread.
		mHandler.sendEmptyMessage(NetConstant.HANDLER_REFRESH_LIST);
	}

	@Override
	public void callbackByPlayDone() {
		mHandler.sendEmptyMessage(NetConstant.HANDLER_REFRESH_LIST);
	}
}
