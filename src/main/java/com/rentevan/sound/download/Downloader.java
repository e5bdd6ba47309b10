/*
 * Downloads one file over HTTP by splitting it into byte ranges, each fetched by its own
 * HamalThread and written at its offset in the same file through RandomAccessFile. Per-range
 * progress is stored through EngineDBOperator, so a later Downloader built for the same URL
 * reloads the ranges and resumes. The constructor loads or creates the ranges, and the file size
 * may be filled in by a background request. startDownloader then launches one thread per
 * unfinished range, and the last thread to finish calls downloaderDone. State codes go to every
 * callback: -1 initial, 21 initialized, 22 downloading, 23 paused, 24 interrupted, 25 stopped, 26
 * done and -2 error. Workers, the size lookup and the control methods all share mState,
 * mBean.currentPosition and mDoneThreadCount.
 */
package com.rentevan.sound.download;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.format.Formatter;
import android.util.Log;

import com.rentevan.sound.download.common.DownloaderErrorException;
import com.rentevan.sound.download.common.EngineUtil;
import com.rentevan.sound.constant.EngineVariable;
import com.rentevan.sound.constant.NetConstant;
import com.rentevan.sound.download.db.EngineDBOperator;
import com.rentevan.sound.download.entity.DownloadBean;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * @Description: 下载控制器，这里是负责对一个下载器的控制，调用控制方法后所有的反馈都是通过外部接口回调给用户的.
 */
public class Downloader {
    private static final String TAG = "Downloader";
    /** 每条下载引擎分的线程数 */
    private int mThreadCount = 4;
    /** 每个线程读取网络的buffer */
    private int bufferSize = (1 << 15);
    /** 该下载引擎的信息 */
    private DownloadBean mBean;
    /** 每个下载线程对应的DownloadBean */
    private ArrayList<DownloadBean> mBeans = new ArrayList<DownloadBean>(
            mThreadCount);
    /** 完成的线程数，下载完成 */
    private int mDoneThreadCount = 0;
    /** 暂停时刻百分比 */
    private int mPausePro = 0;
    /** 该下载器的状态 */
    private int mState = -1;
    /** 数据库操作实例 */
    private EngineDBOperator mDBOper;
    /** 外界设置给下载引擎的事件回调 */
    private DownloadEngineCallback[] mCallback;
    /**
     * Used to get the database operator and to format byte counts in the storage-space error
     * message.
     */
    private Context mContext;

    /** 获取文件大小的锁 */
    private static final byte[] lock_getFileSize = new byte[1];
    /** 刷新进度的锁 */
    private static final byte[] lock_refresh_progress = new byte[1];

    /**
     * @Title 构造,这边完成对DownloadBean的初始化即线程数量等信息
     * @param bean
     * @throws DownloaderErrorException
     */
    public Downloader(final DownloadBean bean, Context context,
            DownloadEngineCallback... callback) throws DownloaderErrorException {
        // Callers see the result only through the callbacks: state 21 is reported either during
        // construction or later from a background size lookup.
        mBean = bean;
        mContext = context;
        // 设置回调参数等
        mCallback = callback;
        // 获取环境属性
        mDBOper = EngineDBOperator.getInstance(mContext);
        if (null == mDBOper) {
            callBackError("Downloader错误,可能是EngineDBOperator为Null.");
            throw new DownloaderErrorException("Downloader错误,可能是EngineDBOperator为Null.");
        }
        // 判断是新任务还是已下载过一部分的任务
        if (mDBOper.isHasDownloadTaskByUrl(bean.url)) {
            // The URL already has stored per-thread rows, so they are reloaded to resume.
            getDownloaderInfoFromDB(bean);
        } else {
            // A new task gets fresh ranges with the initial state -1, which passes the state check
            // in addDownloaderInfoToDB.
            addDownloaderInfoToDB(bean);
        }
    }

    /** 获取这个下载器的信息 */
    public DownloadBean getDownloaderInfo() {
        return mBean;
    }

    /** 获取下载器状态 */
    public int getDownloaderState() {
        Log.e("H3c", "Downloader 获得状态 :" + mState);
        return mState;
    }

    /** 设置状态(上层app会用到) */
    protected void setDownloaderState(int state) {
        mState = state;

        // Only the aggregate position is reset here; the per-thread beans in mBeans keep their
        // stored positions.
        if (-1 == mState) {
            // 初始状态,已下载位置归零
            mBean.currentPosition = 0;
        }

        // 回调上层状态
        for (DownloadEngineCallback de : mCallback) {
            // Every registered callback receives the same state and bean.
            de.callbackWhenDownloadTaskListener(mState, mBean,
                    "外部设置下载器状态为：" + mState);
        }

    }

    //--------------------------------------------------------------------------
    /** 支持断点续传,从数据库获取此前的配置信息,加载至 mBean */
    private void getDownloaderInfoFromDB(DownloadBean bean)
            throws DownloaderErrorException {
        if (null == mDBOper) {
            callBackError("getDownloaderInfoFromDB Error,May be EngineDBOperator is Null.");
            throw new DownloaderErrorException("getDownloaderInfoFromDB Error,May be EngineDBOperator is Null.");
        }

        // mBeans is replaced by the stored rows, and the thread count follows their number, so a
        // task split into 4 ranges resumes with 4.
        mBeans.clear();
        mBeans = mDBOper.getDownloadTaskByUrl(bean.url);
        // The aggregate is rebuilt from the rows: positions are summed and the largest stored size
        // wins. For example, rows at 100, 250, 0 and 50 bytes give currentPosition 400.
        mBean.currentPosition = 0;
        mBean.fileSize = 0;
        mThreadCount = mBeans.size(); // 下载线程跟随上次配置
        for (DownloadBean tbean : mBeans) {
            mBean.currentPosition += tbean.currentPosition;
            if (tbean.fileSize > mBean.fileSize) {
                mBean.fileSize = tbean.fileSize;
            }
        }
        // 如果没有文件大小,这里在线程中重新从服务器上获取一次
        if (mBean.fileSize < 1) {
            // The network lookup runs off the constructing thread, so the constructor returns
            // before state 21 is reported.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isGet = false;
                    // The lock is static, so size lookups of all Downloader instances run one at a
                    // time, including the one in startDownloader.
                    synchronized (lock_getFileSize) {
                        isGet = getFileSizeByNetwork(mBean);
                    }
                    if (isGet) {
                        // 初始化完成
                        mState = 21;
                        for (DownloadEngineCallback de : mCallback) {
                            de.callbackWhenDownloadTaskListener(mState, mBean,
                                    mBean.fileName + "初始化完成 code:03");
                        }
                    } else {
                        // Every false result of getFileSizeByNetwork has already been reported
                        // through callBackError, so only a log is added here.
                        Log.e(TAG, "从网络中获取文件大小失败 2");
                    }
                }
            }).start();
        } else {
            // 初始化完成
            mState = 21;
            for (DownloadEngineCallback de : mCallback) {
                de.callbackWhenDownloadTaskListener(mState, mBean,
                        mBean.fileName + "初始化完成 code:04");
            }
        }
    }

    //--------------------------------------------------------------------------
    /** 添加一个下载器信息到数据库 */
    private void addDownloaderInfoToDB(DownloadBean bean)
            throws DownloaderErrorException {
        // 状态判断,是否可以进行这个任务
        if (-1 != mState && 25 != mState
                && -2 != mState) {
            // 这里走了逻辑错误,比如已经初始化,或者下载中,无需进行如下操作
            callBackError("这个任务已经加入到数据库中了");
            // Reached when the state is not -1 (initial), 25 (stopped) or -2 (error), so the task
            // is already initialized or running.
            throw new DownloaderErrorException("这个任务已经加入到数据库中了");
        } else if (null == mDBOper) {
            callBackError("addDownloaderInfoToDB错误，可能是EngineDBOperator为Null.");
            throw new DownloaderErrorException("addDownloaderInfoToDB错误，可能是EngineDBOperator为Null.");
        }

        // A size already carried by the bean lets the ranges be computed without a network
        // request.
        long length = bean.fileSize;

        if (0 < mBeans.size()) {
            mBeans.clear();
        }
        // 新任务从头下载,各线程的Bean由它克隆,已下载位置归零
        bean.currentPosition = 0;
        // The catch below covers clone(); on failure mBeans may hold only part of the ranges.
        try {
            // 该任务包含了大小,直接获取
            if (0 < length) {
                // 这是文件剩余空间是否满足
                if (!hasSpaceInSDCard()) {
                    // hasSpaceInSDCard has already reported the error and cleared the task. mBeans
                    // stays empty, which startDownloader checks for.
                    return;
                }

                // Example: length 10 with 4 threads gives range 2 and the ranges [0,1], [2,3],
                // [4,5] and [6,9]. The last range takes the remainder of the division.
                long range = length / mThreadCount;// 平均
                for (int i = 0; i < mThreadCount - 1; i++) {
                    // 一共启动了几个Bean，就会启动几个线程，这里除了最后一个Bean不同外，其余虽然起始点，结束点不同，其余的参数都是相同
                    DownloadBean tBean = bean.clone();
                    tBean.threadId = i;
                    tBean.startPosition = i * range;
                    tBean.endPosition = (i + 1) * range - 1;
                    mBeans.add(tBean);
                }
                // 最后一个
                DownloadBean tBean = bean.clone();
                tBean.threadId = mThreadCount - 1;
                tBean.startPosition = (mThreadCount - 1) * range;
                tBean.endPosition = length - 1;
                mBeans.add(tBean);
                // 该任务不包含大小
            } else {
                // The clones get no ranges yet. getFileSizeByNetwork fills them by index later, so
                // exactly mThreadCount entries must exist.
                for (int i = 0; i < mThreadCount - 1; i++) {
                    DownloadBean tBean = bean.clone();
                    tBean.threadId = i;
                    mBeans.add(tBean);
                }
                DownloadBean tBean = bean.clone();
                tBean.threadId = mThreadCount - 1;
                mBeans.add(tBean);
            }

            // 将该下载任务加入数据库
            mDBOper.addDownloadTask(mBeans);

            // 这里是新文件,非续传,已知初始化完成
            if (bean.fileSize > 0) {
                // 初始化完成
                mState = 21;
                for (DownloadEngineCallback de : mCallback) {
                    de.callbackWhenDownloadTaskListener(mState, mBean,
                            mBean.fileName + "初始化完成 code:01");
                }
            } else {
                /**
                 * 处理文件大小未知的情况 这是第一次下载！从网络获取文件大小，该操作比较耗时,需放在独立线程
                 */
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean isGet = false;
                        synchronized (lock_getFileSize) {
                            // The lookup is skipped if another holder of the lock has already
                            // filled in the size, or if an error state was set in the meantime.
                            if (mBean.fileSize < 1
                                    && mState != -2) {
                                isGet = getFileSizeByNetwork(mBean);
                            }
                        }
                        // 状态判断 检查初始化流程中用户是否已开始下载
                        if (mState != 22) {
                            // If startDownloader already moved the state to 22, state 21 is not
                            // reported, so a running download is not reported as merely
                            // initialized.
                            if (isGet) {
                                // 初始化完成
                                mState = 21;
                                for (DownloadEngineCallback de : mCallback) {
                                    de.callbackWhenDownloadTaskListener(
                                            mState,
                                            mBean,
                                            mBean.fileName + "初始化完成 code:02");
                                }
                            } else {
                                Log.e(TAG, "从网络中获取文件大小失败 1 5577");
                            }
                        }
                    }
                }).start();
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从网络获取文件大小，同时重新计算每个下载线程的起止位置并入库
     * @return 是否返回成功
     */
    private boolean getFileSizeByNetwork(DownloadBean bean) {
        // Only the URL and size of the argument are read. The result goes into mBean and the
        // existing mBeans entries, which must already number mThreadCount.
        HttpURLConnection conn = null;
        // A known size returns true without any request.
        if (bean.fileSize <= 0) {
            try {
                URL url = new URL(bean.url);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10 * 1000);
                conn.setReadTimeout(15 * 1000);
                // HEAD fetches headers only. On API level GINGERBREAD_MR1 and below, the default
                // GET is used, and only its headers are read before disconnecting.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    conn.setRequestMethod("HEAD");
                }

                // Both a full (200) and a partial (206) response are accepted as proof that the
                // resource exists.
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK
                        || code == HttpURLConnection.HTTP_PARTIAL) {
                    Log.i(TAG, "code:" + code);
                } else {
                    callBackError("http返回码不正确:" + code);
                    return false;
                }
                // getContentLength returns -1 when the server sends no Content-Length header.
                long length = conn.getContentLength();
                // The size is stored before it is checked, so a failed lookup leaves a value below
                // 1 and startDownloader retries later.
                mBean.fileSize = length;
                if (length <= 0) {
                    callBackError("无法从服务器上获得文件大小" + length);
                    return false;
                }

                // 这是文件剩余空间是否满足
                if (!hasSpaceInSDCard()) {
                    return false;
                }

                // Uses the same split as addDownloaderInfoToDB, but updates the existing beans in
                // place and also writes the size into each of them.
                long range = length / mThreadCount;// 平均
                for (int i = 0; i < mThreadCount - 1; i++) {
                    DownloadBean tBean = mBeans.get(i);
                    tBean.fileSize = length;
                    tBean.startPosition = i * range;
                    tBean.endPosition = (i + 1) * range - 1;
                }
                // 最后一个
                DownloadBean tBean = mBeans.get(mThreadCount - 1);
                tBean.fileSize = length;
                tBean.startPosition = (mThreadCount - 1) * range;
                tBean.endPosition = length - 1;

                // 最终入库
                if (null == mDBOper) {
                    callBackError("getFileSizeByNetwork错误，可能是EngineDBOperator is Null.");
                    // This exception is caught by the handler below like any other failure, which
                    // reports it and returns false.
                    throw new DownloaderErrorException("getFileSizeByNetwork错误，可能是EngineDBOperator is Null.");
                }
                // Writes the new ranges so that a later resume reloads them.
                mDBOper.updateTaskCompleteSize(mBeans, mBean.url);

                return true;
            } catch (Exception e) {
                callBackError("从服务器获取文件大小超时");
                e.printStackTrace();
            } finally {
                if (null != conn) {
                    conn.disconnect();
                }
            }
            return false;
        } else {
            return true;
        }
    }

    //--------------------------------------------------------------------------
    /** 开始下载 */
    public void startDownloader() {
        /** 如果正在下载中则不处理 */
        if (22 == mState) {
            // A repeated start while downloading is ignored, so no second set of threads writes
            // the same ranges.
            return;
        }

        if (null == mBean) {
            callBackError("下载器没有初始化");
            return;
        }

        // The parent directories and the file are created first so each worker can open it and
        // seek to its own offset.
        final File file = new File(mBean.savePath);
        // 获取目录
        File filePath = file.getParentFile();
        if (!filePath.exists()) {
            filePath.mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 如果没有子任务信息,去重新计算下
        if (mBeans.size() < 1) {
            try {
                // mBeans is empty after stopDownloader, an error or a failed space check. The
                // state is then 25 or -2, which the state check accepts.
                addDownloaderInfoToDB(mBean);
            } catch (DownloaderErrorException e) {
                e.printStackTrace();
                // 出问题进行后续操作没啥子意义
                return;
            }
            // 没有生成子任务(存储卡空间不够,错误已回调),无法继续
            if (mBeans.size() < 1) {
                return;
            }
        }

        // 这里文件大小还没补上的话，那么再从网络中去获取(上次获取失败留下的错误状态也要重新获取)
        synchronized (lock_getFileSize) {
            // Runs on the caller's thread, so it can block for up to the connect and read
            // timeouts. Holding the shared lock means that if the background lookup wins, this one
            // sees the size and skips.
            if (mBean.fileSize < 1) {
                boolean isGet = getFileSizeByNetwork(mBean);
                if (!isGet) {
                    // 这个也意味着无法继续咯
                    callBackError("获取文件大小失败");
                    return;
                }
            }
        }

        // 状态归为正在下载
        mState = 22;
        // State 22 is reported before any worker starts.
        for (DownloadEngineCallback de : mCallback) {
            de.callbackWhenDownloadTaskListener(mState, mBean,
                    mBean.fileName + "开始下载");
        }
        // 移除暂停文件
        mDBOper.removePauseFileByUrl(mBean.url);

        // 启动多个线程(加锁，启动的线程完成时要等这里计数完毕才能计入)
        boolean isAllDone;
        // The lock is held while launching. A fast worker that finishes cannot count itself until
        // the counter is reset and all finished ranges are counted here.
        synchronized (lock_refresh_progress) {
            mDoneThreadCount = 0;
            for (DownloadBean bean : mBeans) {
                // 如果该线程下载未完成,就启动线程去下载
                if (bean.currentPosition <= (bean.endPosition - bean.startPosition)) {
                    HamalThread mThreads = new HamalThread(bean);
                    mThreads.start();
                } else {
                    // 对于不需要下载的Thread，就将下载完成数量加1
                    mDoneThreadCount++;
                }
            }
            isAllDone = mDoneThreadCount == mThreadCount;
        }

        // 如果mDoneThreadCount的值 等于 mThreadCount ，表明该上次就下载完成了，那么直接回调成功
        if (isAllDone) {
            // All ranges were already complete, so the download is finished without any network
            // access.
            downloaderDone();
        }
    }

    /** 获取百分比进度 */
    public int getProgress() {
        // An unknown size reports 0 instead of dividing by it.
        if (mBean.fileSize < 1) {
            return 0;
        } else {
            // The multiplication happens in long before the division. Example: 250 of 1000 bytes
            // gives 25.
            return (int) (mBean.currentPosition * 100 / mBean.fileSize);
        }
    }

    /** 暂停下载器,实际上就是会被打断 */
    public void pauseDownloader() {
        // Workers check the state only after each buffer write, so each one stops after at most
        // one more chunk. Positions are already stored for resuming.
        mState = 23;
        // 记录到暂停文件
        mDBOper.addPauseFile(mBean.url, mBean.packageName, mBean.fileId);

        // 回调给上层应用
        for (DownloadEngineCallback de : mCallback) {
            de.callbackWhenDownloadTaskListener(mState, mBean,
                    mBean.fileName + "被暂停");
        }
    }

    /** 非人为的中断 */
    public void interruptDownloader() {
        // Called by workers when Wi-Fi is lost or a request fails. It sets the state for the whole
        // downloader, so every other worker stops at its next check.
        mState = 24;
        Log.e("H3c", "x:非人为的暂停");
        // 回调给上层应用
        for (DownloadEngineCallback de : mCallback) {
            de.callbackWhenDownloadTaskListener(mState, mBean,
                    mBean.fileName + "被中断");
        }
    }

    /** 停止下载器 */
    public void stopDownloader() {
        // Deleting the stored rows and clearing mBeans makes the next startDownloader build new
        // ranges from byte 0. Running workers stop on seeing 25.
        mState = 25;
        mBean.currentPosition = 0;
        removeDownloaderInfo(mBean.url);
        // 回调给上层应用
        for (DownloadEngineCallback de : mCallback) {
            de.callbackWhenDownloadTaskListener(mState, mBean,
                    mBean.fileName + "被结束");
        }
    }

    /** 移除这个下载任务信息 */
    private void removeDownloaderInfo(String url) {
        // Deletes the stored per-thread rows and the pause record, and clears the in-memory
        // ranges, for both stop and error.
        mDBOper.deleteDownloadTaskByUrl(url);
        mDBOper.removePauseFileByUrl(url);
        mBeans.clear();
    }

    //--------------------------------------------------------------------------
    /** 继承自线程类的内部类，用来多线程下载使用 */
    private class HamalThread extends Thread {
        /**
         * This is the same object held in mBeans, so progress written here lets a later
         * startDownloader on this instance skip finished bytes.
         */
        private DownloadBean threadBean;
        private String urlstr;
        private int threadId;
        private long startPos;
        private long endPos;
        /**
         * Bytes already done within this range, counted from startPos.
         */
        private long compeleteSize;

        /**
         * Snapshots the range when the thread is created, so later changes to the bean's bounds do
         * not affect a running thread.
         */
        public HamalThread(DownloadBean bean) {
            threadId = bean.threadId;
            startPos = bean.startPosition;
            endPos = bean.endPosition;
            compeleteSize = bean.currentPosition;
            urlstr = bean.url;
            threadBean = bean;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            RandomAccessFile randOut = null;
            InputStream is = null;
            boolean isLastThread = false;
            try {
                URL url = new URL(urlstr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10 * 1000);
                conn.setReadTimeout(15 * 1000);
                // With several threads, the Range header asks only for the unfinished part.
                // Example: start 0, 300 bytes done and end 999 gives "bytes=300-999".
                conn.setRequestMethod("GET");
                // 当下载线程的数量大于1时，按区间下载
                if (mThreadCount > 1) {
                    // 设置请求参数，从断点处下载
                    conn.setRequestProperty("Range", "bytes="
                            + (startPos + compeleteSize) + "-" + endPos);
                }

                // 设置输出到文件的位置，断点处
                randOut = new RandomAccessFile(mBean.savePath, "rwd");
                // 移动到断点处开始写入
                randOut.seek(startPos + compeleteSize);

                // 获得输入流
                is = conn.getInputStream();
                // 按区间请求时服务器须返回206，返回整个文件(200)时不能写到本区间的位置
                if (mThreadCount > 1 && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    // A 200 reply would carry the whole file from byte 0, which must not be
                    // written at this range's offset. The throw leads to the catch and
                    // interruptDownloader.
                    throw new IOException("服务器不支持分段下载 code:" + conn.getResponseCode());
                }

                // buffer
                byte[] buf = new byte[bufferSize];
                int len = -1;
                EngineUtil eUtil = EngineUtil.getInstance();

                // 网络验证,可能已经断网
                if (EngineVariable.SUPPORT_NETWORK_TYPE == NetConstant.DOWNLOAD_NETWORK_ONLYWIFI
                        && eUtil.getNetworkType() != NetConstant.NETWORK_STATE_WIFI) {
                    // Under the Wi-Fi-only policy, a missing Wi-Fi connection interrupts the whole
                    // downloader before any byte is read.
                    interruptDownloader();
                    return;
                }

                // read returns up to bufferSize (32 KiB) bytes, or -1 at the end of the response.
                while ((len = is.read(buf)) != -1) {
                    // 网络验证
                    if (EngineVariable.SUPPORT_NETWORK_TYPE == NetConstant.DOWNLOAD_NETWORK_ONLYWIFI
                            && eUtil.getNetworkType() != NetConstant.NETWORK_STATE_WIFI) {
                        interruptDownloader();
                        return;
                    }
                    // 写入文件
                    randOut.write(buf, 0, len);

                    // The thread's own position and its database row are updated after every
                    // write, so a crash loses at most the chunk in progress.
                    compeleteSize += len;
                    threadBean.currentPosition = compeleteSize;

                    // 更新数据库中的下载位置
                    mDBOper.updateTaskCompleteSize(threadId, compeleteSize,
                            urlstr);

                    // 同步操作
                    synchronized (lock_refresh_progress) {
                        // The same lock guards the completion counter, so the aggregate progress
                        // and the counting in startDownloader do not interleave.
                        mBean.currentPosition += len;
                    }

                    // 下载状态暂停、中断、结束或出错
                    if (mState == 23
                            || mState == 24
                            || mState == 25
                            || mState == -2) {
                        // The bytes of this chunk are already written and recorded, so a resume
                        // continues right after them.
                        Log.e("H3c", "断掉.." + mState);
                        return;
                    }
                }

                // 当前线程下载结束，将完成下载的线程个数加1(加锁，各线程的计数不会丢失，只有最后一个线程会回调成功)
                synchronized (lock_refresh_progress) {
                    // Counting under the lock means exactly one worker sees the count reach
                    // mThreadCount and reports completion.
                    mDoneThreadCount++;
                    isLastThread = mDoneThreadCount == mThreadCount;
                }
            } catch (Exception e) {
                Log.e(TAG, "下载途中断掉了连接..." + e);
                // The failure of one range moves the whole downloader to state 24.
                interruptDownloader();

                e.printStackTrace();
            } finally {
                // The stream, file and connection are released whichever way the loop ended.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (randOut != null) {
                        randOut.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // 当下载完成的线程数和下载线程数相等时，回调成功
            if (isLastThread) {
                // 状态归为下载完成
                downloaderDone();
            }
        }
    }

    //--------------------------------------------------------------------------
    /** 成功完成 */
    private void downloaderDone() {
        // The callbacks run before the task rows are deleted and the completed record, with its
        // completion time, is stored.
        mState = 26;
        mBean.doneTime = System.currentTimeMillis();
        // 1).回调给上层应用
        for (DownloadEngineCallback de : mCallback) {
            de.callbackWhenDownloadTaskListener(mState, mBean, mBean.fileName
                    + "下载完成");
        }

        // 2).从数据库移除下载任务，添加已完成任务
        removeDownloaderInfo(mBean.url);
        mDBOper.addCompleteTask(mBean);
    }

    //--------------------------------------------------------------------------
    /** 向上层反馈错误信息 */
    private void callBackError(String err_msg) {
        // State -2 makes running workers stop at their next check. Deleting the stored rows means
        // a later start rebuilds the ranges from scratch.
        Log.e("H3c", "下载底层错误回调:" + err_msg);
        mState = -2;
        for (DownloadEngineCallback de : mCallback) {
            de.callbackWhenDownloadTaskListener(mState, mBean, err_msg);
        }
        // 错误清除下载任务信息
        removeDownloaderInfo(mBean.url);
    }

    /** 检查SD卡空间 */
    private boolean hasSpaceInSDCard() {
        // The full file size, not the remaining bytes, is compared with the free space at the
        // external storage root.
        long length = mBean.fileSize;
        EngineUtil eUtil = EngineUtil.getInstance();
        long sapce = eUtil.getFreeSpaceAtDirectory(Environment
                .getExternalStorageDirectory().getAbsolutePath());
        if (length > sapce) {
            String needFormatLengthStr = Formatter.formatFileSize(mContext,
                    length);
            String spaceFormatLengthStr = Formatter.formatFileSize(mContext,
                    sapce);
            // Reporting through callBackError also sets state -2 and removes the task's stored
            // information.
            callBackError("存储卡空间不够, 文件大小为:" + needFormatLengthStr
                    + ", 剩余空间为:" + spaceFormatLengthStr);
            return false;
        } else {
            return true;
        }
    }
}
