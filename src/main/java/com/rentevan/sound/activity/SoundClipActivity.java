/*
 * Cuts a span out of a local song and saves it as a new ring. The user sets a start and an end
 * time by dragging two markers or nudging them one second at a time. setTime keeps 0 ≤ start ≤ end
 * ≤ duration, and showTime then refreshes the labels and moves the markers. Preview plays the span
 * through one reused MediaPlayer. Save opens a naming dialog, which replies through mHandler;
 * saveRingFile then copies the matching bytes with cut and findFrame and records the result in the
 * DIY table.
 */
package com.rentevan.sound.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.bean.DIYRingInfo;
import com.rentevan.sound.bean.Song;
import com.rentevan.sound.db.DIYDBOperator;
import com.rentevan.sound.dialog.SaveRingFileDialog;
import com.rentevan.sound.util.Utils;
import com.rentevan.sound.view.widget.TuningLayout;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 第二步 剪切音频：拖动或微调开始、结束两个标记选出要保留的部分，试听，保存为新的铃声文件
 */
public class SoundClipActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The message code that the save dialog sends back to mHandler.
	 */
	private static final int SAVE = 1;
	/** 微调一次移动的毫秒数 */
	private static final int TUNING_STEP = 1000;
	/** 剪切出的铃声保存目录 */
	private static final String DIY_PATH = Environment.getExternalStorageDirectory() + "/media/diy/";

	/**
	 * Comes from the intent. Its duration in milliseconds is the divisor when converting positions
	 * to times and back, so it must be above zero.
	 */
	private Song mSong;
	/**
	 * Both times are in milliseconds, and setTime is the only place after onCreate that changes
	 * them.
	 */
	private long mStartTime;
	private long mEndTime;

	private FrameLayout mTrack;
	private TuningLayout mStartTuning;
	private TuningLayout mEndTuning;
	private TextView mTvStartTime;
	private TextView mTvEndTime;
	/**
	 * Reused for every preview and released in onDestroy.
	 */
	private MediaPlayer mPlayer = new MediaPlayer();

	/**
	 * SaveRingFileDialog的回复：obj 文件名，arg1 类型
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Any other message code is ignored.
			if (msg.what == SAVE) {
				saveRingFile((String) msg.obj, msg.arg1);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sound_clip);
		// The intent must carry a bundle extra named "bundle" holding a Song under "song";
		// otherwise this line throws.
		mSong = (Song) getIntent().getBundleExtra("bundle").getSerializable("song");
		// The start stays 0, so at first the whole song is selected.
		mEndTime = mSong.getDuration();

		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(mSong.getTitle());
		mTvStartTime = (TextView) findViewById(R.id.tv_start_time);
		mTvEndTime = (TextView) findViewById(R.id.tv_end_time);
		mTrack = (FrameLayout) findViewById(R.id.clip_track);
		mStartTuning = (TuningLayout) findViewById(R.id.clip_start);
		mEndTuning = (TuningLayout) findViewById(R.id.clip_end);
		initTuning(mStartTuning, true);
		initTuning(mEndTuning, false);
		// 布局重排会把标记放回原处，重排后按时间放回
		mTrack.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				// Marker positions are recomputed from the times whenever the track's bounds
				// change.
				placeTuning();
			}
		});
		findViewById(R.id.bt_play).setOnClickListener(this);
		findViewById(R.id.bt_save).setOnClickListener(this);
		showTime();
	}

	/**
	 * 左右按钮微调一步；拖动松手时按标记的位置取时间
	 */
	private void initTuning(final TuningLayout tuning, final boolean isStart) {
		tuning.setOnTuningClickListener(new TuningLayout.OnTuningClickListener() {
			@Override
			public void onTuningLeft() {
				// Nudging starts from the current time and lets setTime clamp it; a start of 500
				// ms minus 1000 becomes 0.
				setTime(isStart, (isStart ? mStartTime : mEndTime) - TUNING_STEP);
			}

			@Override
			public void onTuningRight() {
				setTime(isStart, (isStart ? mStartTime : mEndTime) + TUNING_STEP);
			}
		});
		tuning.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Converts the marker's left edge in pixels to a time. With left 150, a range
					// of 300 and a duration of 60000 ms, the time is 30000 ms. Returning false
					// leaves the touch to TuningLayout so dragging still works.
					setTime(isStart, v.getLeft() * mSong.getDuration() / getTrackRange());
				}
				return false;
			}
		});
	}

	/** 标记左边可移动的宽度 */
	private int getTrackRange() {
		// Uses the start marker's width for both markers, so both must be the same width.
		return mTrack.getWidth() - mStartTuning.getWidth();
	}

	/** 开始不超过结束，结束不超过歌曲长度 */
	private void setTime(boolean isStart, long time) {
		if (isStart) {
			// The start is clamped to the range 0 to mEndTime; 70000 with the end at 50000 becomes
			// 50000.
			mStartTime = Math.max(0, Math.min(time, mEndTime));
		} else {
			// The end is clamped between the start and the song length, so the markers can never
			// cross.
			mEndTime = Math.max(mStartTime, Math.min(time, mSong.getDuration()));
		}
		showTime();
	}

	private void showTime() {
		mTvStartTime.setText(Utils.formatDurationForHMS(mStartTime));
		mTvEndTime.setText(Utils.formatDurationForHMS(mEndTime));
		placeTuning();
	}

	private void placeTuning() {
		// Before the first layout the width is 0 and the range is not positive, so the markers are
		// left alone until onLayoutChange runs.
		if (getTrackRange() > 0) {
			// Position is 10 plus the time's share of the range; 30000 ms of 60000 with a range of
			// 300 gives 160.
			mStartTuning.setDragLocation(10 + mStartTime * getTrackRange() / mSong.getDuration());
			mEndTuning.setDragLocation(10 + mEndTime * getTrackRange() / mSong.getDuration());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_play:
			preview();
			break;
		case R.id.bt_save:
			// The message is bound to mHandler, so the dialog's reply arrives in handleMessage as
			// a SAVE.
			new SaveRingFileDialog(this, getResources(), mSong.getTitle(), Message.obtain(mHandler, SAVE)).show();
			break;
		}
	}

	/**
	 * 试听：从开始播放到结束
	 */
	private void preview() {
		// Cancels the stop left over from an earlier preview, so it cannot cut this one short.
		mHandler.removeCallbacks(mStopTask);
		try {
			// The player must be reset before a new data source can be set on a player that has
			// already been used.
			mPlayer.reset();
			mPlayer.setDataSource(mSong.getFileUrl());
			mPlayer.prepare();
			mPlayer.seekTo((int) mStartTime);
			mPlayer.start();
			// Stops after the length of the span; from 10000 to 25000 ms, that is 15000 ms after
			// the start.
			mHandler.postDelayed(mStopTask, mEndTime - mStartTime);
		} catch (IOException e) {
			// A failed open or prepare only logs the error, and nothing plays.
			e.printStackTrace();
		}
	}

	private Runnable mStopTask = new Runnable() {
		@Override
		public void run() {
			mPlayer.stop();
		}
	};

	/**
	 * 把选中的部分存为新文件，记入DIY表
	 */
	private void saveRingFile(String name, int kind) {
		String path = mSong.getFileUrl();
		// The new file keeps the source's extension: source "a.mp3" and name "x" give DIY_PATH +
		// "x.mp3".
		File file = new File(DIY_PATH, name + path.substring(path.lastIndexOf('.')));
		try {
			cut(new File(path), file);
		} catch (IOException e) {
			e.printStackTrace();
			Utils.showToast(this, getResources().getString(R.string.alert_title_failure));
			return;
		}
		DIYRingInfo info = new DIYRingInfo();
		info.setTitle(name);
		info.setType(kind);
		// Stored in whole seconds, truncated: 12500 ms is saved as 12.
		info.setDuration((int) ((mEndTime - mStartTime) / 1000));
		info.setUrl(file.getAbsolutePath());
		// The row is written only when cut succeeded, because a failure returns earlier.
		DIYDBOperator.getInstance(this).addDownloadRing(info);
		Utils.showToast(this, getResources().getString(R.string.save_setting_successful));
		finish();
	}

	/**
	 * 固定码率的MP3：按时间比例算出字节位置，从其后的第一个帧头复制到结束位置后的第一个帧头
	 */
	private void cut(File in, File out) throws IOException {
		// The whole file is read into memory, and the length is cast to int to size the array.
		byte[] data = new byte[(int) in.length()];
		DataInputStream input = new DataInputStream(new FileInputStream(in));
		input.readFully(data);
		input.close();
		// 跳过开头的ID3v2标签
		int first = 0;
		if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
			// An ID3v2 size is four bytes of 7 bits each, plus 10 for the header. Size bytes 00 00
			// 02 01 give 2<<7 | 1 = 257, so the audio starts at 267.
			first = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
		}
		long audio = data.length - first;
		// The byte position is proportional to time. With 1,000,000 audio bytes and a start at
		// 15000 of 60000 ms, the search starts at first + 250000 and moves forward to the next
		// frame header.
		int from = findFrame(data, first, first + (int) (audio * mStartTime / mSong.getDuration()));
		int to = findFrame(data, first, first + (int) (audio * mEndTime / mSong.getDuration()));
		// Creates the DIY directory on first use.
		out.getParentFile().mkdirs();
		FileOutputStream output = new FileOutputStream(out);
		// If no header is found after the end time, 'to' is the file length and the copy runs to
		// the end of the file. If 'from' is also the file length, the file is empty.
		output.write(data, from, to - from);
		output.close();
	}

	/**
	 * offset处或其后第一个与首帧帧头相同(填充位除外)的位置
	 */
	private static int findFrame(byte[] data, int first, int offset) {
		// The bytes at 'first' are taken as the first frame's header. A match needs the first two
		// bytes equal, and the third equal once bit 0x02, the MPEG padding bit, is ignored,
		// because padding changes from frame to frame.
		for (; offset < data.length - 2; offset++) {
			if (data[offset] == data[first] && data[offset + 1] == data[first + 1]
					&& (data[offset + 2] | 2) == (data[first + 2] | 2)) {
				return offset;
			}
		}
		// Returns the file length when no later header matches, so callers copy to the end.
		return data.length;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The pending stop is removed before the player is released, so it cannot call stop on a
		// released player.
		mHandler.removeCallbacks(mStopTask);
		mPlayer.release();
	}
}
