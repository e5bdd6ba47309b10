/*
 * Lists the favourite rings from the database and lets the user pick a new system ringtone,
 * notification or alarm sound. refresh starts a thread that loads the favourites into the shared
 * list field and posts LOAD_DONE or LOAD_ERROR to mHandler. The handler swaps the loading, empty
 * and list views and builds the adapter. The adapter receives the same handler, so its delete,
 * share and ring-setting results come back as further message codes. The system button opens a
 * choice dialog whose positive button launches the platform ringtone picker, and onActivityResult
 * writes the picked URI as the new default.
 */
package com.rentevan.sound.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.rentevan.sound.fragment.BaseFragment;
import com.rentevan.sound.R;
import com.rentevan.sound.adapter.FavoriteListAdapter;
import com.rentevan.sound.bean.RingInfo;
import com.rentevan.sound.db.FaviterDBOperator;
import com.rentevan.sound.util.RingConstants;
import com.rentevan.sound.util.Tools;

import java.util.List;

/**
 * Shows the favourite rings stored by FaviterDBOperator and opens the system picker to change the
 * default ringtone, notification or alarm sound.
 */
public class MainMyFragment extends BaseFragment {
private AQuery aQuery;
private FaviterDBOperator dbOper;
private List<RingInfo> list;
private FavoriteListAdapter mAdapter;

/**
 * Load-result codes. They share mHandler's what space with the RingConstants codes the adapter
 * posts.
 */
private final int LOAD_DONE = 200;
private final int LOAD_ERROR = 404;
/**
 * These serve both as dialog positions and as picker request codes. Position 1 (ButtonAlarm)
 * starts the notification picker with request code ButtonNotification, and onActivityResult
 * chooses what to write by request code alone.
 */
private final int ButtonRingtone = 0, ButtonAlarm = 1, ButtonNotification = 2;
/**
 * Last checked dialog position, written by the single-choice listener and read by the positive
 * button.
 */
private int settingIndex = 0;

private boolean initFlag = true;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_my, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		aQuery = new AQuery(getView());
		dbOper = FaviterDBOperator.getInstance(getActivity());
		aQuery.id(R.id.main_my_refreshBtn).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		aQuery.id(R.id.main_my_sysBtn).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				settingIndex = 0;// 对话框每次从勾选的第一项开始
				// Item 0 is pre-checked to match the reset above, so pressing the positive button
				// without a tap opens the ringtone picker.
				new AlertDialog.Builder(getActivity()).
				setTitle("打开系统设置")
				.setSingleChoiceItems(new String[] { "来电铃声", "短信铃声", "闹钟铃声" }, 0, 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						settingIndex = which;
					}
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (settingIndex) {
						case ButtonRingtone:
							// The current default is read and written back unchanged, then passed
							// to the picker as the existing URI so it is shown as the current
							// choice.
							Uri uri1 = RingtoneManager
									.getActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE);
							// 将默认的铃声值存储在ActualUri中
							RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE, uri1);
							Intent rintoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
							rintoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
									RingtoneManager.TYPE_RINGTONE);
							if (uri1 != null) {
								rintoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
										uri1);
							} else {
								rintoneIntent.putExtra(
										RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
							}
							rintoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,"设置来电铃声");
							// Request code 0 sends the result to the ButtonRingtone case of
							// onActivityResult.
							startActivityForResult(rintoneIntent, ButtonRingtone);
							break;
						case ButtonAlarm:
							
							Uri uri2 = RingtoneManager
									.getActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_NOTIFICATION);
							RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_NOTIFICATION, uri2);
							
							Intent notificationIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
							notificationIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
									RingtoneManager.TYPE_NOTIFICATION);
							if (uri2 != null) {
								notificationIntent.putExtra(
										RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri2);
							} else {
								notificationIntent.putExtra(
										RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
							}
							notificationIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,"设置通知铃声");
							// This picker returns under ButtonNotification, whose result case
							// writes TYPE_NOTIFICATION.
							startActivityForResult(notificationIntent, ButtonNotification);
							break;
						case ButtonNotification:
							Uri uri3 = RingtoneManager.getActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_ALARM);
							RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_ALARM, uri3);
							Intent alarmIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
							alarmIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
									RingtoneManager.TYPE_ALARM);
							if (uri3 != null) {
								alarmIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
										uri3);
							} else {
								alarmIntent.putExtra(
										RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
							}
							alarmIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,"设置闹钟铃声");
							// This picker returns under ButtonAlarm, whose result case writes
							// TYPE_ALARM.
							startActivityForResult(alarmIntent, ButtonAlarm);
							break;
						default:
							break;
						}
							
					}
				}).setNegativeButton("取消", null).show();
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Activity activity = getActivity();
		// A cancelled picker shows no toast, nor does a failed save. With RESULT_OK the toast shows
		// even when no URI was picked.
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			case ButtonRingtone:
				try {
					// A null data intent or a failing settings write ends here without "设置成功".
					Uri uri = data
							.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if (uri != null) {
						RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE, uri);
					}
				} catch (Exception e) {
					return;
				}
				break;
			case ButtonAlarm:
				try {
					Uri uri = data
							.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if (uri != null) {
						RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_ALARM, uri);
					}
				} catch (Exception e) {
					return;
				}
				break;
			case ButtonNotification:
				try {
					Uri uri = data
							.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if (uri != null) {
						RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_NOTIFICATION, uri);
					}
				} catch (Exception e) {
					return;
				}
				break;
			default:
				break;
			}

			// Reached only with RESULT_OK when no branch threw. An unknown request code still gets
			// the toast.
			super.onActivityResult(requestCode, resultCode, data);
			Toast.makeText(activity, "设置成功", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Runs on a worker thread and assigns the shared list field that LOAD_DONE later hands to the
	 * adapter. While dbOper is null it posts nothing, so the loading view stays as it is.
	 */
	Runnable getDataRunnable = new Runnable() {
        @Override
        public void run() {
        	if(dbOper != null){
        		list = dbOper.getAllFavoriteRing();
        		// A null or empty result is handled like a failure and shows the empty layout.
        		if (list != null && list.size() > 0) {
        			mHandler.sendEmptyMessage(LOAD_DONE);
            	}else{
            		mHandler.sendEmptyMessage(LOAD_ERROR);
            	}
        	}
        }
    };
	
    @Override
    public void onResume() {
    	super.onResume();
		// Reloads on each resume while the fragment is visible, so favourites changed elsewhere
		// appear on return.
		if(isVisible()){
			refresh();
		}
    }
    
	public void refresh() {
		// Each call starts a new thread. Overlapping calls each reassign list and post their own
		// result.
		new Thread(getDataRunnable).start();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case LOAD_DONE:
				aQuery.id(R.id.farovite_fragment_loading).visibility(View.GONE);
				aQuery.id(R.id.main_my_null_rl).visibility(View.GONE);
				aQuery.id(R.id.main_my_list).visibility(View.VISIBLE);
				
				// A fresh adapter is built for each load over the list just read. It gets mHandler
				// so its actions report back here.
				mAdapter =new FavoriteListAdapter(list,getActivity(),mHandler);
				aQuery.id(R.id.main_my_list).adapter(mAdapter);
				break;
			case LOAD_ERROR:
				aQuery.id(R.id.farovite_fragment_loading).visibility(View.GONE);
				aQuery.id(R.id.main_my_null_rl).visibility(View.VISIBLE);
				aQuery.id(R.id.main_my_list).visibility(View.GONE);
				break;
			case RingConstants.FAOVRITE_CANCEL_SUCCESS:
				Toast.makeText(getActivity(), "删除收藏成功", Toast.LENGTH_SHORT).show();
				// After a removal the whole list is read again instead of being edited in place.
				refresh();
				break; 
			case RingConstants.WECHAT_SHARE_ERROR:
				Toast.makeText(getActivity(), "微信分享失败", Toast.LENGTH_SHORT).show();
				break;
			case RingConstants.WECHAT_NOT_INSTALL:
				Toast.makeText(getActivity(), "您还没有安装微信，建议您先使用我机市场下载微信", Toast.LENGTH_SHORT).show();
				Tools.wjMarket();
				break;
			case RingConstants.SETTING_RING_SUCCESS:
				Toast.makeText(getActivity(), "设置成功", Toast.LENGTH_SHORT).show();
				break;
			// Redraws the current adapter without reloading. Before the first LOAD_DONE there is
			// no adapter, and nothing happens.
			case RingConstants.HANDLER_REFRESH_LIST:
				if(mAdapter != null){
					mAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	};
	
}
