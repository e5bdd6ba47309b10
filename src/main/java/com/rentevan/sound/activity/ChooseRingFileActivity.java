/*
 * Lists the device's songs so the user can pick one to cut. Once external storage is mounted, a
 * background thread loads the songs through AudioUtils and hands the list to mHandler on the main
 * thread, which hides the loading view and builds the adapter. From then on, the letter index bar
 * scrolls to the first song whose pinyin starts with the chosen letter, and the search box filters
 * the adapter. Tapping a song opens SoundClipActivity for that song. If storage is not usable, a
 * non-cancelable alert is shown instead and closes the screen.
 */
package com.rentevan.sound.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.adapter.MusicChooseRingAdapter;
import com.rentevan.sound.bean.Song;
import com.rentevan.sound.util.AudioUtils;
import com.rentevan.sound.util.BitmapUtils;
import com.rentevan.sound.util.Utils;
import com.rentevan.sound.view.widget.QuickIndexBar;

import java.util.ArrayList;

/**
 * 第一步 选择铃声列表 界面
 */
public class ChooseRingFileActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "ChooseRingFileActivity";
	/**
	 * What value of the message that carries the loaded song list to mHandler.
	 */
	private final static int SUCCEED = 0;

	private static final int REQUEST_CODE_EDIT = 1;
	private ListView mMusicListView;
	private RelativeLayout mRe_Content;

	private TextView mFloatingHeader;
	private ImageView mSrarchClean;
	private ArrayList<Song> mSongArrayList;
	private EditText mEditText;

	private MusicChooseRingAdapter mChooseRingAdapter;

	private LinearLayout mMLoading;

	/**
	 * Runs on the main thread. The adapter and the item click listener are only set here, after
	 * loading finishes.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SUCCEED:
				mMLoading.setVisibility(View.GONE);
				mRe_Content.setVisibility(View.VISIBLE);
				mSongArrayList = (ArrayList<Song>) msg.obj;
				mChooseRingAdapter = new MusicChooseRingAdapter(getApplicationContext(), R.layout.lv_choose_music_item,
						mSongArrayList, new BitmapUtils(getApplicationContext()));
				mMusicListView.setAdapter(mChooseRingAdapter);

				mMusicListView.setOnItemClickListener(onItemClickLiatener);

				break;

			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_file_ring);
		initWidget();

	}
	private void initWidget() {
		TextView tv_title = (TextView) this.findViewById(R.id.tv_title);
		tv_title.setText(getResources().getString(R.string.tv_make_sound_file));

		// 加载
		mMLoading = (LinearLayout) findViewById(R.id.fullscreen_loading_style);
		mMLoading.setVisibility(View.VISIBLE);

		// 音乐智能索引条
		QuickIndexBar quickBar = (QuickIndexBar) findViewById(R.id.quickIndexBar);
		// 音乐智能索引条浮动头部
		mFloatingHeader = (TextView) findViewById(R.id.floating_header);
		quickBar.setOnLetterChangedListener(onLetterChangeListener);

		mEditText = (EditText) findViewById(R.id.query);
		mEditText.addTextChangedListener(queryWatcher);

		mSrarchClean = (ImageView) findViewById(R.id.search_clear);
		mSrarchClean.setOnClickListener(this);

		mMusicListView = (ListView) findViewById(R.id.music_list);
		mRe_Content = (RelativeLayout) findViewById(R.id.rl_list);

		// The empty view is attached before loading starts, so an empty song list shows the
		// no-song text.
		listViewSetEmpty();
		initData();
	}

	/**
	 *	加载空布局页面
	 * 
	 */
	private void listViewSetEmpty() {
		TextView mTextView = new TextView(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mTextView.setLayoutParams(layoutParams);
		mTextView.setTextSize(20);
		mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		mTextView.setTextColor(getResources().getColor(R.color.app_style));
		mTextView.setText(getResources().getString(R.string.no_song));
		((ViewGroup) mMusicListView.getParent()).addView(mTextView);
		mMusicListView.setEmptyView(mTextView);
	}

	/**
	 * 加载音频库音乐文件
	 */
	private void initData() {
		String status = Environment.getExternalStorageState();
		// Read-only and shared states each get their own message, and any other state that is not
		// mounted gets the generic no-card message; only a fully mounted card starts loading.
		if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			showFinalAlert(getResources().getText(R.string.sdcard_readonly));
		} else if (status.equals(Environment.MEDIA_SHARED)) {
			showFinalAlert(getResources().getText(R.string.sdcard_shared));
		} else if (!status.equals(Environment.MEDIA_MOUNTED)) {
			showFinalAlert(getResources().getText(R.string.no_sdcard));
		} else {
			new Thread() {
				public void run() {
					super.run();

					// AudioUtils is constructed with the app context before the static getAllSongs
					// call, and the instance itself is not kept.
					new AudioUtils(getApplicationContext());
					ArrayList<Song> songArrayList = AudioUtils.getAllSongs();
					Message msg = Message.obtain();
					msg.what = SUCCEED;
					msg.obj = songArrayList;
					// Sending through mHandler moves the list to the main thread, where the views
					// may be changed.
					mHandler.sendMessage(msg);

				};
			}.start();

		}

	}

	private void showFinalAlert(CharSequence message) {
		new AlertDialog.Builder(ChooseRingFileActivity.this).setTitle(getResources().getText(R.string.alert_title_failure))
				.setMessage(message).setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Nothing can be listed, so the only button closes the screen;
						// setCancelable(false) leaves no other way out.
						finish();
					}
				}).setCancelable(false).show();
	}

	/**
	 * 页面返回
	 */
	public void back(View view) {
		onBackPressed();
	}

	/**
	 * 音乐智能索引条 变化监听器
	 */
	private QuickIndexBar.OnLetterChangedListener onLetterChangeListener = new QuickIndexBar.OnLetterChangedListener() {

		@Override
		public void letterChanged(String letter) {
			// 1.显示悬浮框
			mFloatingHeader.setVisibility(View.VISIBLE);
			// 2.设置提示文本
			mFloatingHeader.setText(letter);
			// 3.发送延时2s隐藏任务.
			Utils.getHandler().postDelayed(showLetterTask, 2000);

			// Linear scan that stops at the first song whose pinyin starts with the letter. For
			// example, letter "b" over pinyin "ai", "bei", "bo" selects index 1. No match leaves
			// the position unchanged. The comparison is case-sensitive and reads charAt(0), so
			// each pinyin must be non-empty.
			for (int i = 0; i < mSongArrayList.size(); i++) {
				String pinyin = mSongArrayList.get(i).getPinyin();
				char firstWord = pinyin.charAt(0);
				if ((firstWord + "").equals(letter)) {
					// 让listView滚到指定位置
					mMusicListView.setSelection(i); // 瞬间到达指定位置
					break;
				}
			}
		}
	};

	/**
	 * 音乐智能索引 执行任务隐藏 显示视图
	 * 
	 */
	private Runnable showLetterTask = new Runnable() {

		@Override
		public void run() {
			// 4.延时两秒隐藏
			mFloatingHeader.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * 音乐 Item 点击事件 强制跳入剪切音频
	 */
	private AdapterView.OnItemClickListener onItemClickLiatener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.d(TAG, "onItemClick=" + position);

			// Takes the song from the adapter, the same source the clicked row was drawn from.
			Song song = (Song) mChooseRingAdapter.getItem(position);
			// The song's file URL becomes the intent data, and the whole Song is also passed
			// serialized under "song" inside the "bundle" extra. SoundClipActivity is set
			// explicitly, so the edit action does not choose the target.
			Intent intent = new Intent(android.content.Intent.ACTION_EDIT, Uri.parse(song.getFileUrl()));
			intent.putExtra("was_get_content_intent", true);
			intent.setClass(ChooseRingFileActivity.this, SoundClipActivity.class);
			Bundle b = new Bundle();
			b.putSerializable("song", song);
			intent.putExtra("bundle", b);

			startActivity(intent);

		}
	};

	/**
	 * 音乐搜索 关键字匹配监听器
	 */
	private TextWatcher queryWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Every text change, clearing included, re-runs the adapter's filter.
			mChooseRingAdapter.getFilter().filter(s);

			// The clear icon shows only while the box holds text.
			if (!TextUtils.isEmpty(s) && s.length() > 0) {
				mSrarchClean.setVisibility(View.VISIBLE);
			} else {
				mSrarchClean.setVisibility(View.GONE);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * 触发点击事件
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_clear:
			// Clears only when the trimmed text is non-empty; text made only of spaces is left as
			// it is.
			if (TextUtils.isEmpty(mEditText.getText().toString().trim())) {
			} else {
				// Setting empty text fires queryWatcher, which resets the filter and hides the
				// clear icon.
				mEditText.setText("");
			}
			break;
		default:
			break;
		}
	}

	// 保存成功的返回
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {

		// Only for REQUEST_CODE_EDIT returning RESULT_OK: passes the returned intent on as this
		// screen's result and confirms with a toast.
		if (REQUEST_CODE_EDIT == requestCode && RESULT_OK == resultCode) {
			setResult(RESULT_OK, dataIntent);

			Utils.showToast(this, getResources().getString(R.string.save_setting_successful));
		}

	}
}
