/*
 * Settings screen that ties three on/off toggles to stored boolean preferences, empties a cache
 * folder on a background thread, and starts an update check. At startup each toggle is set from
 * SPFUtils, and its listener writes the same key back on open or close. Cache clearing runs on a
 * worker thread, then posts CLEAR_DONE to the handler so the toast is shown on the main thread.
 * The handler also shows toasts for message codes 550 and 551.
 */
package com.rentevan.sound.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.constant.NetConstant;
import com.rentevan.sound.util.SPFUtils;
import com.rentevan.sound.util.UpdateTask;
import com.rentevan.sound.util.Utils;
import com.rentevan.sound.view.widget.ToggleSetting;

import java.io.File;

public class SettingActivity extends BaseActivity{

	/**
	 * True while a cache-clearing worker runs, so repeated taps do not start a second thread.
	 */
	private boolean isCleanIng = false;
	private final int CLEAR_DONE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		((TextView)findViewById(R.id.tv_title)).setText(getResources().getString(R.string.tv_settings));
		initWidget();
	}

	private void initWidget() {
		ToggleSetting tg_pushed = (ToggleSetting) findViewById(R.id.tg_pushed);
		ToggleSetting tg_playback = (ToggleSetting) findViewById(R.id.tg_playback);
		ToggleSetting tg_update = (ToggleSetting) findViewById(R.id.tg_update);
		
		tg_pushed.setOnToggleClickListener(tg_pushedOnToggleListener);
		tg_playback.setOnToggleClickListener(tg_playbackOnToggleListener);
		tg_update.setOnToggleClickListener(tg_updateOnToggleListener);
		
		// Each toggle starts from the same preference key that its listener writes, so the key
		// strings here and in the listeners below must stay identical.
		tg_pushed.setTogleOn(SPFUtils.getBoolean(this, "smsManage"));
		tg_playback.setTogleOn(SPFUtils.getBoolean(this, "is_loop_for"));
		tg_update.setTogleOn(SPFUtils.getBoolean(this, "isUpDowload"));
	}
	
	public void back(View view){
		onBackPressed();
	}
	
	/**
	 * Dispatches by the clicked view's id; any id other than the two cases does nothing.
	 */
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.re_updata:
			removeCache();
			break;
		case R.id.tv_checked_updata:
			checkedUpData();
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Both outcomes of the update task show the listener's string as a toast: the package URL on
	 * success, the error message on failure.
	 */
	private void checkedUpData() {
		UpdateTask  updateTask = new UpdateTask(this);		
		updateTask.setOnUpdataListener(new UpdateTask.OnUpdataListener() {
			@Override
			public void onSuccesd(String pkgUrl) {
				Utils.showToast(SettingActivity.this, pkgUrl);
			}			
			@Override
			public void onError(String error_msg) {
				Utils.showToast(SettingActivity.this, error_msg);
			}
		});
		updateTask.update();
	}

	private void removeCache() {
		// A tap while a clean is still running is ignored, not queued.
		if(!isCleanIng){
			isCleanIng = true;
			new Thread(new Runnable() {  
				@Override  
				public void run() {
					File file = new File(NetConstant.CACHE_PATH);
					if(file.exists()){
						// listFiles returns null when the path is not a directory or cannot be
						// read, which the null check covers.
						File files[] = file.listFiles();
						if(files != null){
							// Only direct children are deleted; File.delete fails on a non-empty
							// subfolder, and failed deletes are not reported.
							for (File tempfile : files) {
								tempfile.delete();
							}
						}
					}
					// The flag is reset before the message is posted, so a tap made after the
					// toast can start a new clean.
					isCleanIng = false;
					mHandler.sendEmptyMessage(CLEAR_DONE);
				}  
			}).start(); 
		}
	}
	/**
	 * Runs on the thread that created the activity, which lets the worker thread show toasts by
	 * sending a message code.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CLEAR_DONE:
				Utils.showToast(SettingActivity.this, getResources().getString((R.string.cache_comptle)));
				break;

			case 550:
				Utils.showToast(SettingActivity.this, getResources().getString((R.string.tv_latest_verstion)));
				break;
				
			case 551:
				Utils.showToast(SettingActivity.this, getResources().getString((R.string.upagta_failure)));
				break;
			}
		}
	};
	
	/**
	 * Each pair of callbacks stores true on open and false on close under one preference key; the
	 * other two listeners follow the same pattern.
	 */
	private ToggleSetting.OnToggleClickListener tg_pushedOnToggleListener = new ToggleSetting.OnToggleClickListener() {
		@Override
		public void onOpen() {
			SPFUtils.put(SettingActivity.this, "smsManage", true);
		}
		@Override
		public void onClose() {
			SPFUtils.put(SettingActivity.this, "smsManage", false);
		}
	};
	private ToggleSetting.OnToggleClickListener tg_playbackOnToggleListener = new ToggleSetting.OnToggleClickListener() {
		@Override
		public void onOpen() {
			SPFUtils.put(SettingActivity.this, "is_loop_for", true);
		}
		@Override
		public void onClose() {
			SPFUtils.put(SettingActivity.this, "is_loop_for", false);
		}
	};
	private ToggleSetting.OnToggleClickListener tg_updateOnToggleListener = new ToggleSetting.OnToggleClickListener() {
		@Override
		public void onOpen() {
			SPFUtils.put(SettingActivity.this, "isUpDowload", true);
		}
		@Override
		public void onClose() {
			SPFUtils.put(SettingActivity.this, "isUpDowload", false);
		}
	};
	
	
}
