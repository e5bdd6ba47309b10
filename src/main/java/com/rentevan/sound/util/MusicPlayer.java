/*
 * Plays audio through one shared MediaPlayer, from a local cache file when present and from the
 * URL otherwise, and reports to up to two MusicPlayerCallback listeners. getInstance keeps one
 * instance and swaps in the caller's ProgressBar. A once-a-second Timer posts to handleProgress,
 * which moves the bar while playing, and buffering updates fill the secondary progress. onPrepared
 * clears isLoading, notifies listeners and starts playback. close releases the player and drops
 * the instance so the next getInstance builds a fresh one.
 */
package com.rentevan.sound.util;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;

import com.rentevan.sound.constant.NetConstant;
import com.rentevan.sound.listener.MusicPlayerCallback;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MusicPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener{
	private static final String TAG = "MusicPlayer";
	/**
	 * Static, so it is shared with anything that reads MusicPlayer.mediaPlayer; close sets it to
	 * null.
	 */
	public static MediaPlayer mediaPlayer;   
	private static MusicPlayer instance = null;
	public String mUrl =null;
	private ProgressBar mProgress ;
	private Timer mTimer=new Timer();
	private boolean isLoading=false;
	/**
	 * Slot 0 is filled by setMusicPlayerCallbackByPlaying and slot 1 by
	 * setMusicPlayerCallbackByShowing; empty slots are skipped and filled slots are called in that
	 * order.
	 */
	private MusicPlayerCallback[] mCallback=new MusicPlayerCallback[2];
	
	public MusicPlayer(ProgressBar progressBar){
		mProgress = progressBar;
		mediaPlayer = new MediaPlayer();            
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);  
		mediaPlayer.setOnBufferingUpdateListener(this);  
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		
		// Starts at once with a 1000 ms period; the task runs on the Timer's own thread, so it
		// posts to handleProgress instead of touching the bar.
		mTimer.schedule(mTimerTask, 0, 1000);	
	}
	/**
	 * 获取单例，已存在时更新进度条
	 */
	public static MusicPlayer getInstance(ProgressBar progressBar){
		// A later call keeps the existing player and timer and only replaces the bar, so the last
		// caller's bar receives progress.
		if(instance==null){
			instance = new MusicPlayer(progressBar);
		}else{
			instance.setProgressBar(progressBar);
		}
		return instance;
	}
	/**
	 * 
	 * 设置监听，在播放时的播放时间监听
	 */
	public void setMusicPlayerCallbackByPlaying(MusicPlayerCallback callback) {
		this.mCallback[0] = callback;
	}
	/**
	 * 
	 * 设置监听，在显示时的播放时间监听
	 */
	public void setMusicPlayerCallbackByShowing(MusicPlayerCallback callback) {
		this.mCallback[1] = callback;
	}
	/**
	 * 设置进度条
	 * @param progressBar
	 */
	private void setProgressBar(ProgressBar progressBar) {
		this.mProgress = progressBar;
	}
	/**
	 * 是否正在播放
	 */
	public boolean isPlaying(){
		if(mediaPlayer!=null){
			return mediaPlayer.isPlaying();
		}else{
			return false;
		}
	}
	/**
	 * 是否正在加载
	 */
	public boolean isLoading(){
		return isLoading;
	}
	/**
	 * 播放
	 */
	public void play(){
		mediaPlayer.start();
	}
	/**
	 * 播放指定路径
	 */
	public void playMusicCache(String musicUrl){
		File tempFile = new File(musicUrl);
		// A path that is not an existing file is ignored, with no callback.
		if(tempFile.isFile()&&tempFile.exists()){
			try {              
				mediaPlayer.reset();                
				mediaPlayer.setDataSource(musicUrl);  
				mediaPlayer.prepare();                                            
			} catch (IOException e) {                   
				e.printStackTrace();
			} 
		}
	}
	/**
	 * 播放指定路径
	 */
	public void playUrl(final String videoUrl){
		// Stays true until onPrepared clears it.
		isLoading=true;
		mUrl = videoUrl;
		try { 
			final String fileName = Utils.getFileName(videoUrl);
			File tempFile = new File(NetConstant.CACHE_PATH,fileName);
			// The cache is keyed by the URL's file name under CACHE_PATH; an empty file counts as
			// not cached.
			if(tempFile.exists()&&tempFile.isFile()&&tempFile.length()>0){
				Log.d(TAG, "播放本地");
				mediaPlayer.reset();                
				mediaPlayer.setDataSource(tempFile.getAbsolutePath());  
				mediaPlayer.prepare();                        
			}else{
				// The cache copy is saved in the background while this call still plays from the
				// network, so only a later call for the same URL plays the local file.
				new Thread(new Runnable() {
					@Override
					public void run() {
						boolean saveCacheMusic = Tools.saveCacheMusic(videoUrl, NetConstant.CACHE_PATH + fileName);
						if(saveCacheMusic){
							Log.d(TAG, "缓冲完成");
						}
					}
				}).start();
				Log.d(TAG, "播放网络");
				mediaPlayer.reset();                
				mediaPlayer.setDataSource(videoUrl);  
				mediaPlayer.prepare();                         
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {                   
			e.printStackTrace();
		}
	}
	/**
	 * 暂停
	 */
	public void pause(){
		mediaPlayer.pause();
	}
	/**
	 * 停止
	 */
	public void stop(){
		mUrl = "";
		if(mediaPlayer!=null) 
			mediaPlayer.stop();
	}
	/**
	 * 关闭
	 */
	public void close(){
		mUrl = "";
		if(mediaPlayer != null){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// 播放器已释放：停掉计时器，下次getInstance重新创建
		mTimer.cancel();
		// A cancelled java.util.Timer accepts no new tasks, so this object can no longer update
		// progress and must not be handed out again.
		instance = null;
	}
	/**
	 * 加载成功
	 * onPrepared监听
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		isLoading=false;
		//加载成功回调
		for(MusicPlayerCallback callback:mCallback){
			if(callback!=null)
				callback.callbackByLoadingSuccess();
		}
		//播放
		mp.start();  
	}
	/**
	 * 播放结束
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		for(MusicPlayerCallback callback:mCallback){
			if(callback!=null)
				callback.callbackByPlayDone();
		}
	}
	/**
	 * 根据缓冲百分比设置进度条
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {  
		// percent (0 to 100) goes to the secondary bar unscaled, while handleProgress scales the
		// primary progress by getMax.
		if (mProgress != null) {  
			//设置缓冲进度，辅进度条  
			mProgress.setSecondaryProgress(percent);  
			int duration = mediaPlayer.getDuration();
			if (duration > 0) {
				// currentProgress is only logged; the bar itself is moved by handleProgress.
				int currentProgress = mProgress.getMax() * 
						mediaPlayer.getCurrentPosition()/duration;  
				Log.e(currentProgress+"% play", percent + "% buffer");  
			}
		}  
	} 
	/**
	 * 计时器
	 */
	TimerTask mTimerTask=new TimerTask(){
		public void run() {
			if(mediaPlayer!=null&&mProgress!=null
				&&mediaPlayer.isPlaying()){
				//定时发消息
				handleProgress.sendEmptyMessage(0);  
			}
		}
	};
	/**
	 * 处理handler的信息：设置进度条
	 */
	Handler handleProgress=new Handler(){
		public void handleMessage(Message msg){
			// With max 100, position 30,000 ms and duration 120,000 ms, pos = 100 * 30000 / 120000
			// = 25; a zero duration skips the update so there is no division by zero.
			int position = mediaPlayer.getCurrentPosition();
            int duration = mediaPlayer.getDuration();
            //修改进度
            if (duration > 0) {
                long pos = mProgress.getMax() * position / duration;
                mProgress.setProgress((int) pos);
            }
        }
	};

}
