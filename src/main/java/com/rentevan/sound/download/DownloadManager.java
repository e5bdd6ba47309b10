/*
 * Schedules downloads keyed by URL across three maps: running tasks capped by
 * EngineVariable.MAX_TASK_COUNT, a waiting map, and a separate map for beans whose fileId starts
 * with "MS-", which start at once outside the cap. Public methods move Downloader objects between
 * the running and waiting maps, and nextTask refills free running slots from waiting tasks whose
 * state is neither 23 nor -2. Each Downloader reports back through
 * callbackWhenDownloadTaskListener, which updates the maps, forwards the event to listeners held
 * by SoftReference, and refills slots. Finished tasks live only in the database reached through
 * EngineDBOperator, so initDownloadManager must run before any call that uses mDBOper.
 */
package com.rentevan.sound.download;

import android.content.Context;
import android.util.Log;

import com.rentevan.sound.download.common.DownloaderErrorException;
import com.rentevan.sound.constant.EngineVariable;
import com.rentevan.sound.constant.NetConstant;
import com.rentevan.sound.download.db.EngineDBOperator;
import com.rentevan.sound.download.entity.DownloadBean;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class DownloadManager implements DownloadEngineCallback{
	private EngineDBOperator mDBOper;
	private boolean initFlag = false;
	
	private static DownloadManager dm;
	/**
	 * SoftReference does not override equals, so this set matches entries by identity:
	 * unregistering needs the very SoftReference object that was registered, and cleared
	 * references stay in the set.
	 */
	private HashSet<SoftReference<DownloadEngineCallback>> mCallbacks = new HashSet<SoftReference<DownloadEngineCallback>>();
	
	/**
	 * Running non-push tasks; its size is kept at or below MAX_TASK_COUNT by the checks made under
	 * lock_forIngTask.
	 */
	private HashMap<String, Downloader> mIngMap = new HashMap<String, Downloader>();
	private HashMap<String, Downloader> mWaitMap = new HashMap<String, Downloader>();
	/**
	 * Tasks whose fileId starts with "MS-"; they are never counted against MAX_TASK_COUNT and are
	 * only removed on callback state 26.
	 */
	private HashMap<String, Downloader> mPushMap = new HashMap<String, Downloader>();
	
	
	public DownloadManager(Context mc){
		// Writes the shared static context, so every construction, including a direct call to this
		// public constructor, replaces the context used by Downloader and the database.
		EngineVariable.mContext = mc;
	}
	public static DownloadManager getInstance(Context mc){
		// Lazy singleton without synchronization; a context passed after the first call is
		// ignored.
		if(dm == null){
			dm = new DownloadManager(mc);
		}
		return dm;
	}
	
	
	/******************************************************************************************************************
	 * 配置信息
	 ******************************************************************************************************************/
	/**
	 * 设置最大同时下载任务数
	 * @param maxCount
	 */
	public void setMaxTaskCount(int maxCount){
		// Clamps the limit into 0..3, for example 5 becomes 3 and -1 becomes 0; with 0, every new
		// non-push task goes straight to the waiting map.
		if(maxCount > 3){
			EngineVariable.MAX_TASK_COUNT = 3;
		}else if(maxCount < 0){
			EngineVariable.MAX_TASK_COUNT = 0;
		}else{
			EngineVariable.MAX_TASK_COUNT = maxCount;
		}
	}
	
	/**
	 * 设置支持的网络类型
	 * @param networkType 网络类型(0 或 1,其他值按 0 处理)
	 */
	public void setDownloadNetwork(int networkType){
		switch (networkType) {
		case NetConstant.DOWNLOAD_NETWORK_ALL:
			EngineVariable.SUPPORT_NETWORK_TYPE=NetConstant.DOWNLOAD_NETWORK_ALL;
			break;
		case NetConstant.DOWNLOAD_NETWORK_ONLYWIFI:
			EngineVariable.SUPPORT_NETWORK_TYPE=NetConstant.DOWNLOAD_NETWORK_ONLYWIFI;
			break;
		// Unknown values fall back to allowing all networks.
		default:
			EngineVariable.SUPPORT_NETWORK_TYPE=NetConstant.DOWNLOAD_NETWORK_ALL;
			break;
		}
	}
	
	/******************************************************************************************************************
	 * 监听器
	 ******************************************************************************************************************/
	/**
	 * 注册监听器
	 * @param sCallback 监听器
	 */
	public void registerCallbackListener(SoftReference<DownloadEngineCallback> sCallback){
		mCallbacks.add(sCallback);
	}
	
	/**
	 * 反注册监听器
	 * @param sCallback 监听器
	 */
	public void unregisterCallbackListener(SoftReference<DownloadEngineCallback> sCallback){
		mCallbacks.remove(sCallback);
	}
	
	/**
	 * 加载历史信息,初始化下载信息
	 * @return 初始化标志
	 */
	public boolean initDownloadManager(){
		// Must run before any method that reads mDBOper, since that field stays null until here.
		mDBOper = EngineDBOperator.getInstance(EngineVariable.mContext);
		HashMap<String, ArrayList<DownloadBean>> historyTaskMap=mDBOper.getAllTasks();
		// The try wraps the whole loop, so one DownloaderErrorException stops restoring the
		// remaining URLs; only the first bean stored for each URL is re-added.
		try {
			for(String url : historyTaskMap.keySet()){
				addDownloadTask(historyTaskMap.get(url).get(0));
			}
		} catch (DownloaderErrorException e) {
			e.printStackTrace();
		}
		
		initFlag = true;
		return initFlag;
	}	
	
	/******************************************************************************************************************
	 * 获取内部任务管理器的任务信息(现在状态等)
	 ******************************************************************************************************************/
	/**
	 * 获取任务信息
	 */
	public ArrayList<Downloader> getAllTask(){	
		// Push tasks in mPushMap are not included.
		ArrayList<Downloader> allTask=new ArrayList<Downloader>();		
		try {
			allTask.addAll(mIngMap.values());
			allTask.addAll(mWaitMap.values());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return allTask;
	}
	
	/**
	 * 获取正在下载任务信息信息
	 */
	public ArrayList<Downloader> getDownloadingTask(){
		// Capacity is only a sizing hint; the running map never holds more than MAX_TASK_COUNT
		// entries when filled through the locked checks.
		ArrayList<Downloader> allTask=new ArrayList<Downloader>(EngineVariable.MAX_TASK_COUNT+1);		
		allTask.addAll(mIngMap.values());
		return allTask;
	}
	
	/**
	 * 获取等待队列中的任务信息
	 */
	public ArrayList<Downloader> getWaittingTask(){
		ArrayList<Downloader> allTask=new ArrayList<Downloader>();		
		allTask.addAll(mWaitMap.values());
		return allTask;
	}
	
	/**
	 * 获取DB内下载完成的任务信息
	 */
	public ArrayList<DownloadBean> getDoneTask(){
		ArrayList<DownloadBean> allTask=mDBOper.getAllComplieteTask();
		return allTask;
	}
	
	/**
	 * 根据URL获取DB内下载完成的任务信息
	 */
	public DownloadBean getDoneInfoByUrl(String url){
		DownloadBean downloadBean=mDBOper.getCompleteTaskInfoByUrl(url);
		return downloadBean;
	}
	
	/**
	 * 根据包名获取DB内下载完成的任务信息
	 */
	public DownloadBean getDoneInfoByPName(String packageName){
		DownloadBean downloadBean=mDBOper.getCompleteTaskInfoByPackageName(packageName);
		return downloadBean;
	}
	
	/**
	 * 根据下载链接获取单个正在下载、等待下载或推送中的任务信息
	 * @param url
	 */
	public Downloader getTaskByUrl(String url){
		// Lookup order is running, then waiting, then push, returning null when the URL is in none
		// of them.
		Downloader downloader = null;
		if(mIngMap.containsKey(url)){
			downloader=mIngMap.get(url);
		}else if(mWaitMap.containsKey(url)){
			downloader=mWaitMap.get(url);
		}else if(mPushMap.containsKey(url)){
			downloader=mPushMap.get(url);
		}else{
			downloader = null;
		}
		return downloader;
	}
	
	
	/******************************************************************************************************************
	 * 操作下载任务
	 ******************************************************************************************************************/
	/**
	 * (添加下载任务)
	 * @param dBean
	 * @throws DownloaderErrorException
	 */
	public void addDownloadTask(DownloadBean dBean) throws DownloaderErrorException{
		// 判断需要添加的任务是否已经存在或者已经下载完成(等待表中状态为 -2 的任务可重新添加)
		if(mDBOper.isTaskDone(dBean.url) || mIngMap.containsKey(dBean.url) || 
				(mWaitMap.containsKey(dBean.url) && mWaitMap.get(dBean.url).getDownloaderState() != -2 )){
			// Already done in the database, already running, or waiting in a state other than -2;
			// a waiting task in state -2 falls through and is rebuilt with a fresh Downloader.
			return;
		}
		
		Downloader downloader=new Downloader(dBean, EngineVariable.mContext, this);
		// Push tasks bypass the slot limit and the pause check entirely.
		if(dBean.fileId.startsWith("MS-")){
			downloader.startDownloader();
			mPushMap.put(dBean.url, downloader);
		}else{
			if(mDBOper.isPauseFile(dBean.url)){
				// A task the database marks as paused is parked in state 23, which nextTask skips
				// until startDownloadTask is called.
				downloader.setDownloaderState(23);	
				mWaitMap.put(dBean.url, downloader);
			}else{
				synchronized (lock_forIngTask) {
					// Size check and insert share the lock so two callers cannot both take the
					// last free slot; for example with a limit of 2 and two running, the task is
					// queued.
					if(mIngMap.size() < EngineVariable.MAX_TASK_COUNT){
						mIngMap.put(dBean.url, downloader);
						downloader.startDownloader();
					}else{
						mWaitMap.put(dBean.url, downloader);
					}
				}
			}
			Log.e("H3c", "加入下载任务成功"+mIngMap.size()+"="+mWaitMap.size());
		}		
	}
	
	/**
	 * 激活下载任务
	 * @param url
	 */
	public void startDownloadTask(String url){
		Log.e("H3c", "点击开始下载"+url);
		if(mWaitMap.containsKey(url)){
			Downloader downloader=mWaitMap.get(url);
			// Only tasks in state 23 are acted on; other waiting tasks are left to nextTask.
			if(downloader!=null && downloader.getDownloaderState()==23) {
				synchronized (lock_forIngTask) {
					if(mIngMap.size()<EngineVariable.MAX_TASK_COUNT){
						downloader.startDownloader();
						mIngMap.put(url, downloader);
						mWaitMap.remove(url);
						Log.e("H3c", "进入下载表");
					}else{
						// With no free slot the task stays in the waiting map but moves to state
						// 21, which nextTask does pick up, and its pause mark is cleared in the
						// database so a later addDownloadTask will not park it again.
						downloader.setDownloaderState(21);
						mDBOper.removePauseFileByUrl(url);
						Log.e("H3c", "进入等待表");
					}
				}
			}else{
				Log.e("H3c", "跳出 3");
			}
		}else{
			Log.e("H3c", "跳出 4");
		}
	}
	
	/**
	 * 删除下载任务
	 * @param url
	 */
	public void deleteDownloadTask(String url){
		if(mIngMap.containsKey(url)){
			Downloader downloader=mIngMap.get(url);
			if(downloader!=null){
				downloader.stopDownloader();
			}
			synchronized (lock_forIngTask) {
				mIngMap.remove(url);
			}
			
			// Fills the slot freed by the removal.
			nextTask();
		}else if(mWaitMap.containsKey(url)){
			if(mWaitMap!=null){
				Downloader downloader=mWaitMap.get(url);
				if(downloader!=null){
					downloader.stopDownloader();
				}
			}
			mWaitMap.remove(url);
		}else{//如果下载完成表中也没有此任务则什么都不会执行
			// A URL in neither queue, including one tracked only in mPushMap, is treated as a
			// finished task and deleted from the database.
			mDBOper.deleteCompleteTaskByUrl(url);
		}
	}
	
	/**
	 * 通过URL删除已经下载完成的任务
	 * @param url
	 */
	public void deleteDoneTaskByUrl(String url){
		mDBOper.deleteCompleteTaskByUrl(url);
	}
	
	/**
	 * 通过packageName删除已经下载完成的任务
	 * @param pName
	 */
	public void deleteDoneTaskByPackageName(String pName){
		mDBOper.deleteCompleteTaskByPackageName(pName);
	}
	
	/**
	 * 暂停下载任务
	 * @param url
	 */
	public void pauseDownloadTask(String url){
		if(mIngMap.containsKey(url)){
			Downloader downloader=mIngMap.get(url);
			if(downloader!=null){
				downloader.pauseDownloader();
			}
			synchronized (lock_forIngTask) {
				mIngMap.remove(url);
			}
			//开始加载下一条任务
			nextTask();
			Log.e("H3c", "等待表是怎么来的额 4");
			mWaitMap.put(url, downloader);
		}else if(mWaitMap.containsKey(url)){
			// A waiting task is paused in place and keeps its map entry.
			Downloader downloader=mWaitMap.get(url);
			if(downloader!=null){
				downloader.pauseDownloader();
			}
		}
	}
	
	/**
	 * 中断下载任务
	 * @param url
	 */
	public void interruptDownloadTask(String url){
		if(mIngMap.containsKey(url)){
			Downloader downloader=mIngMap.get(url);
			if(downloader!=null){
				downloader.interruptDownloader();
			}
			synchronized (lock_forIngTask) {
				mIngMap.remove(url);
			}
			//开始加载下一条任务
			nextTask();
			Log.e("H3c", "等待表是怎么来的额 5");
			// Same ordering as in pauseDownloadTask: the interrupted task rejoins the waiting map
			// only after the refill pass.
			mWaitMap.put(url, downloader);
		}else if(mWaitMap.containsKey(url)){
			Downloader downloader=mWaitMap.get(url);
			if(downloader!=null){
				downloader.interruptDownloader();
			}
		}
	}
	
	/**
	 * 中断所有任务
	 */
	public void interruptAllTask(){		
		for(Downloader downloader:mWaitMap.values()){
			if(downloader!=null){
				downloader.interruptDownloader();				
			}
		}		
		// Running tasks are interrupted and moved to the waiting map; nextTask is not called, so
		// nothing new starts.
		for(Downloader downloader:mIngMap.values()){
			if(downloader!=null){
				downloader.interruptDownloader();
				Log.e("H3c", "等待表是怎么来的额 6");
				mWaitMap.put(downloader.getDownloaderInfo().url, downloader);
			}
		}
		mIngMap.clear();
	}
	
	/**
	 * 开始所有任务
	 */
	public void startAllTask(){
		try {
			for(Downloader downloader:mIngMap.values()){
				if(downloader!=null){
					downloader.startDownloader();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// After pauseAllTask or interruptAllTask the running map is empty, so this call does the
		// real work by refilling slots from the waiting map; exceptions above are caught so it
		// still runs.
		nextTask();
	}
	
	/**
	 * Static, so the lock is shared by every instance; it guards running-map size checks, inserts
	 * and removes.
	 */
	private final static byte[] lock_forIngTask=new byte[1];	
	
	/**
	 * 从下载表中取出一个等待下载任务
	 * 1、如果下载队列中的任务少于MAX_TASK_COUNT
	 * 2、下载等待队列中没有要下载的任务
	 * 3、防止重复下载
	 */
	private void nextTask(){
		Log.e("H3c", "next?"+mIngMap.size()+"="+mWaitMap.size());
		int ingSize;
		// Read under the lock so the early return sees a consistent size.
		synchronized (lock_forIngTask) {
			ingSize = mIngMap.size();
		}
		if((ingSize>=EngineVariable.MAX_TASK_COUNT) ||(mWaitMap.size()<1)){
			return;
		}		
		Downloader nextDownloader = null;
		// HashMap order is unspecified, so which eligible waiting task starts first is not
		// defined.
		Iterator<Downloader> iter = mWaitMap.values().iterator();
		while(iter.hasNext()){
			Downloader downloader=iter.next();
			if(downloader==null){
				continue;
			}
			// 状态为 23 或 -2 的任务留在等待表中(等用户重新开始),不参与调度
			if(downloader.getDownloaderState()==23 || downloader.getDownloaderState()==-2){
				continue;
			}else{
				nextDownloader = downloader;
				break;
			}
		}
		if(nextDownloader!=null){			
			synchronized (lock_forIngTask) {
				// Re-checked under the lock because the map may have changed since the unlocked
				// scan.
				if(mIngMap.size()<EngineVariable.MAX_TASK_COUNT && !mIngMap.containsKey(nextDownloader.getDownloaderInfo().url)){
					mIngMap.put(nextDownloader.getDownloaderInfo().url, nextDownloader);
					nextDownloader.startDownloader();
					mWaitMap.remove(nextDownloader.getDownloaderInfo().url);
				}				
			}			
			// Recursion keeps filling: with a limit of 3, one running and two eligible waiting
			// tasks, two passes start both and the third returns at the size check.
			nextTask();
		}else{
			return;
		}
	}
	
	/**
	 * 暂停所有任务
	 */
	public void pauseAllTask(){		
		for(Downloader downloader:mWaitMap.values()){
			if(downloader!=null){
				downloader.pauseDownloader();				
			}
		}		
		for(Downloader downloader:mIngMap.values()){
			if(downloader!=null){
				downloader.pauseDownloader();
				Log.e("H3c", "等待表是怎么来的额 7");
				// Paused running tasks join the waiting map, and the running map is emptied,
				// mirroring interruptAllTask.
				mWaitMap.put(downloader.getDownloaderInfo().url, downloader);
			}
		}
		mIngMap.clear();
	}
	
	/**
	 * 停止所有任务
	 */
	public void stopAllTask(){
		// Both queues are stopped and emptied; mPushMap is left untouched.
		for(Downloader downloader:mWaitMap.values()){
			if(downloader!=null){
				downloader.stopDownloader();				
			}
		}
		mWaitMap.clear();
		
		for(Downloader downloader:mIngMap.values()){
			if(downloader!=null){
				downloader.stopDownloader();
			}
		}
		mIngMap.clear();
	}
	
	
	/******************************************************************************************************************
	 * 任务数目统计
	 ******************************************************************************************************************/
	/***
	 * 获取下载队列任务总数目
	 */
	public int getTotalTaskNum(){
		return mIngMap.size()+mWaitMap.size();
	}
	
	/***
	 * 获取当前活跃的任务数(下载中、等待中,不含已暂停)
	 */
	public int getActiveTaskNum(){
		// Counts waiting tasks not in state 23; for example 2 running and 3 waiting with one in
		// state 23 gives 4, and state -2 tasks are counted.
		int activeNum=0;
		for(Downloader downloader:mWaitMap.values()){
			if(downloader!=null){
				if(downloader.getDownloaderState()!=23){
					activeNum++;
				}							
			}
		}
		return mIngMap.size()+activeNum;
	}
	
	/***
	 * 获取正在下载的任务数目
	 */
	public int getDownloadingTaskNum(){
		return mIngMap.size();
	}
	
	/***
	 * 获取正在等待下载的任务数目
	 */
	public int getWaittingTaskNum(){
		return mWaitMap.size();
	}
	
	
	
	/***
	 * 判断任务是否已在DB中下载完成
	 */
	public boolean isDoneTask(String url){
		return mDBOper.isTaskDone(url);
	}
	
	
	/******************************************************************************************************************
	 * 实现回调DownloadEngineCallback,接受任务管理器发送过来的消息,根据消息调用不同的方法
	 ******************************************************************************************************************/
	@Override
	public void callbackWhenDownloadTaskListener(int state,DownloadBean dBean, String errorMs) {
		try {

			// Push tasks use their own path: state 26 is forwarded and the entry dropped, -2 or 24
			// re-adds the bean, and any other state is not forwarded at all.
			if (dBean.fileId.startsWith("MS-")) {
				if (state == 26) {
					for (SoftReference<DownloadEngineCallback> sCallback : mCallbacks) {
						DownloadEngineCallback tmpCallback = sCallback.get();
						if (tmpCallback != null) {
							tmpCallback.callbackWhenDownloadTaskListener(
									state, dBean, errorMs);
						}
					}
					mPushMap.remove(dBean.url);
				} else if (state == -2
						|| state == 24) {
					try {
						// The fileId still starts with "MS-", so this builds a new Downloader,
						// starts it at once and replaces the push entry.
						addDownloadTask(dBean);
					} catch (DownloaderErrorException e) {
						e.printStackTrace();
					}
				}
			} else {
				Downloader downloader = null;

				if (state == -2 || state == 26 
						|| state == 24 || mIngMap.containsKey(dBean)) {
					// The running entry is removed before listeners run so a listener sees the
					// freed slot; on states -2 and 24 it is kept in a local for the waiting map.
					downloader = mIngMap.get(dBean.url);
					synchronized (lock_forIngTask) {
						mIngMap.remove(dBean.url);
					}
				}
				
				if (state == -2 || state == 24) {
					Log.e("H3c","等待表是怎么来的额 1");
					// If the URL was not running, the value put here is null, which nextTask and
					// the counters skip.
					mWaitMap.put(dBean.url, downloader);// 加入到等待下载的列表中，等待用户手动重启
				}

				// Every state is forwarded, to each listener whose soft reference has not been
				// cleared.
				for (SoftReference<DownloadEngineCallback> sCallback : mCallbacks) {
					DownloadEngineCallback tmpCallback = sCallback.get();
					if (tmpCallback != null) {
						tmpCallback.callbackWhenDownloadTaskListener(state,dBean, errorMs);
					}
				}
				// 开始下载其他任务
				if (state == -2 || state == 26 
						|| state == 24) {
					// Refill runs after the waiting map update, so the slot freed by this task can
					// go to another waiting task.
					nextTask();
				}
			}
		} catch (Exception e) {
			// All exceptions are swallowed and logged so none propagates back into the reporting
			// Downloader.
			Log.e(getClass().getName(), "CMError:" + e);
		}
		
	}
}
