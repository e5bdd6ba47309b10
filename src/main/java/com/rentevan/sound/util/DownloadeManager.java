package com.rentevan.sound.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.constant.RingConstant;
import com.rentevan.sound.dialog.DownloadProgressDialog;
import com.rentevan.sound.view.widget.DownloadProgressView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载apk，并更新
 */
public class DownloadeManager {
	
    /**
     * Message codes posted by the download workers: DOWN_UPDATE after each written chunk of the
     * visible download, DOWN_OVER once the file counts as complete.
     */
    private  final static int DOWN_UPDATE = 1;
    private final static int DOWN_OVER = 2;
    
    private DownloadProgressView mProgress;
    /**
     * Stays null until showDownloadDialog runs; the handler and installApk test it to tell a
     * visible download from a silent one.
     */
    private DownloadProgressDialog mDownloadProgressDialog;
    private Dialog downloadDialog;
    private String savePath = "";
    /**
     * Full target path, built once in the constructor; both workers overwrite this file and
     * installApk reads it back.
     */
    private String saveFileName = "";
    private String apkNames;
    
    /**
     * Set from getContentLength, which is -1 when the server sends no length; the workers then
     * treat end of stream as completion.
     */
    private int apkLength;//apk总长度
    private int apkCurrentDownload;//当前下载的长度
    
    private TextView updatePercentTextView;
    private TextView updateCurrentTextView;
    private TextView updateTotalTextView;
    
    private String apkUrl;
    
    private Dialog noticeDialog;
    //是否取消下载
    private boolean interceptFlag=false;
    private Context mContext;
    //百分比
    private int progress;
    //下载线程
    private Thread downLoadThread;
	public boolean isdown=false;

    /**Handler对象**/
    private Handler mHandler = new Handler()
    {
    	// Runs on the Looper of the thread that constructed the manager, so the views are updated
    	// there and not on the download thread.
    	@Override
        public void handleMessage(Message msg)
        {
    		
            switch (msg.what)
            {
                case DOWN_UPDATE://接收更新进度信息
                    //显示设置UI
                	mProgress.setProgress(progress);
            		// 更新进度数字
                	updatePercentTextView.setText(progress + "%");
            		try {
						//更新MB数和总MB
            			
						int currentM=apkCurrentDownload/1024/1024;
						// The part after the dot is the leftover whole kilobytes, not a decimal
						// fraction: 3,670,016 bytes gives currentM 3 and currentK 3584 - 3072 =
						// 512, shown as "3.512MB/".
						int currentK=apkCurrentDownload/1024-(currentM*1024);
						
						int totalM=apkLength/1024/1024;
						int totalK=apkLength/1024-(totalM*1024);
            			
						updateCurrentTextView.setText(currentM+"."+currentK+"MB/");
						updateTotalTextView.setText(totalM+"."+totalK+"MB");
					} catch (Exception e) {
						e.printStackTrace();
					}
                    break;
                case DOWN_OVER://下载成功
                	// A silent download has no dialog, so only the installer step runs.
                	if(mDownloadProgressDialog!=null){
                		mDownloadProgressDialog.dismiss();
                	}
                	// Runs on the handler thread; a failed check in installApk starts another
                	// download, whose DOWN_OVER comes back here.
                	installApk();
                    break;
                default:
                    break;
            }
        };
    };
    /**
     * No separator is inserted, so apkNames is appended directly to RingConstant.CachePath.
     * Nothing is downloaded yet.
     */
    public DownloadeManager(Context mContext,String apkNames,String apkUrl){
    	this.mContext=mContext;
    	this.apkNames=apkNames;
    	this.apkUrl=apkUrl;
		
		savePath = RingConstant.CachePath;
		saveFileName=savePath+apkNames;
    }
    
	/**
	 * Only shows the notice; the download starts when the user presses the positive button.
	 */
	public void checkUpdateInfo(String alert_msg) {

		showNoticeDialog(alert_msg);

	}
	
	/**  
     * 显示更新提示框
     * @param alertInfo 提示msg
     */  
    private void showNoticeDialog(String alertInfo){  
        AlertDialog.Builder builder=new AlertDialog.Builder(mContext);  
        builder.setTitle("软件版本更新");  
        builder.setMessage(alertInfo);  
        //点击了下载
        builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {  
              
            @Override  
            public void onClick(DialogInterface dialog, int which) {  
            	
                // The notice is closed before the progress dialog opens, so the two are never
                // shown together.
                dialog.dismiss();  
                //显示下载框
                showDownloadDialog();     
            }  
        });  
        //点击了取消
        builder.setNegativeButton("以后再说",new android.content.DialogInterface.OnClickListener() {  
            @Override  
            public void onClick(DialogInterface dialog, int which) {  
                dialog.dismiss();  
            }  
        });  
        noticeDialog=builder.create();  
        noticeDialog.show();  
    }  
    
    
    /** 
     *  
     * 显示 downloaddialog 
     */  
    public void showDownloadDialog(){  
    	
    	mDownloadProgressDialog = new DownloadProgressDialog(mContext);
		// setContentView must come before the findViewById calls, or they find no views.
		mDownloadProgressDialog.setContentView(R.layout.dialog_download);
		
		mProgress = (DownloadProgressView)mDownloadProgressDialog.findViewById(R.id.progress);
		
		updatePercentTextView=(TextView)mDownloadProgressDialog.findViewById(R.id.updatePercentTextView);
		updateCurrentTextView=(TextView)mDownloadProgressDialog.findViewById(R.id.updateCurrentTextView);
		updateTotalTextView=(TextView)mDownloadProgressDialog.findViewById(R.id.updateTotalTextView);
		
		// Cancel closes the dialog and raises interceptFlag; the worker checks it after writing
		// each chunk and deletes the partial file.
		TextView cancel = (TextView)mDownloadProgressDialog.findViewById(R.id.download_tv_clean);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDownloadProgressDialog.dismiss();
				interceptFlag = true;
			}
			
		});
		mDownloadProgressDialog.show();
    	// The view fields are assigned above before the worker starts, so the first DOWN_UPDATE
    	// finds them set.
    	downloadApk();
    }
    /**
     * Silent download: the same loop without DOWN_UPDATE messages, so no view fields are needed.
     */
    public void toDownload(){
    	new Thread(noProgressBarmdownApkRunnable).start();//没有界面的Runnable，在下载
    }
      
       
    /** 
     *  
     * 下载apk 
     */  
    public void downloadApk(){        
        // Each call starts a new thread and replaces the reference held in downLoadThread.
        downLoadThread=new Thread(mdownApkRunnable);//下载进度的Runnable
        downLoadThread.start();
    }  
    //下载，并且显示百分比
    /** 
     * 下载文件线程 
     */  
    private Runnable mdownApkRunnable = new Runnable(){
            
		@Override
		public void run() {
			try {
				//判断SD卡上是否有文件夹
				File file = new File(savePath);
				if(!file.exists()){
					file.mkdirs();
				}
				String apkFile=saveFileName;
				//不存在就创建该文件
				File ApkFile = new File(apkFile);
				// Opening the stream creates the file, or truncates an existing one, before any
				// network call.
				FileOutputStream fos = new FileOutputStream(ApkFile);
				URL url = new URL(apkUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				
				//从连接里获取length就是当前文件的总长度
				apkLength=conn.getContentLength();
				System.out.println();
				InputStream is = conn.getInputStream();
				
				// Reset for each run so a retry from installApk counts from zero.
				apkCurrentDownload = 0;//当前下载长度
				byte buf[] = new byte[1024];
				int length=0;
				do{
					//开始读下载流
					length = is.read(buf);
					// read returns -1 at end of stream; DOWN_OVER is sent here only when no length
					// was declared, otherwise completion is caught by the equality check below.
					if(length == -1){
						//服务器没有给出长度(-1)时，读到流末尾即下载成功
						if(apkLength < 0){
							mHandler.sendEmptyMessage(DOWN_OVER);
						}
						break;
					}
					apkCurrentDownload += length;
					
					// Float division keeps the fraction: 512,000 of 1,024,000 bytes gives 0.5 *
					// 100 = 50.
					progress=(int)(((float)apkCurrentDownload/apkLength)*100);
					//发送信息给UIhandler
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					//写入文件
					fos.write(buf, 0, length);
					// Completion is checked before the cancel flag, so a cancel that arrives
					// during the final chunk still finishes the download.
					if(apkCurrentDownload == apkLength){
						//下载成功
						mHandler.sendEmptyMessage(DOWN_OVER);
						//下载完成
						break;
					}
					//假如点击取消就停止下载
					if(interceptFlag){
						//删除文件
						ApkFile.delete();
						break;
					}
				}while(true);
				 
				fos.close();
				is.close();
				
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
    };
    
    /** 
     * 下载文件线程 
     */  
    private Runnable noProgressBarmdownApkRunnable = new Runnable(){  
        
        // Same steps as mdownApkRunnable but posts only DOWN_OVER; progress is still computed, but
        // nothing displays it.
        @Override  
        public void run() {  
            try {
            	//判断SD卡上是否有文件夹
            	File file = new File(savePath);  
	            if(!file.exists()){  
	                file.mkdirs();
	            }  
	            String apkFile=saveFileName;  
	            //不存在就创建该文件
	            File ApkFile = new File(apkFile);  
	            FileOutputStream fos = new FileOutputStream(ApkFile);  
	            URL url = new URL(apkUrl);  
	            HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
	            conn.connect();  
	            
	            //从连接里获取length就是当前文件的总长度
	            apkLength=conn.getContentLength(); 
	            System.out.println();  
	            InputStream is = conn.getInputStream();  
	       
	            apkCurrentDownload = 0;//当前下载长度
	            byte buf[] = new byte[1024];  
	            int length=0;
	            do{  
	            	//开始读下载流
	            	length = is.read(buf);
	                if(length == -1){  
	                    //服务器没有给出长度(-1)时，读到流末尾即下载完成
	                    if(apkLength < 0){
	                        mHandler.sendEmptyMessage(DOWN_OVER);
	                    }
	                    break;  
	                }  
	                
	                apkCurrentDownload += length;  
	                progress=(int)(((float)apkCurrentDownload/apkLength)*100);  
	                //写入文件
	                fos.write(buf, 0, length);  
	                if(apkCurrentDownload == apkLength){  
	                    //下载完成
	                    mHandler.sendEmptyMessage(DOWN_OVER);
	                    break;  
	                }  
	                if(interceptFlag){
	                	// 删除文件
	                	ApkFile.delete();
	                    break;  
	                }  
	            }while(true);   
	             fos.close();  
	            is.close();  
            }catch (IOException e) {  
                e.printStackTrace();  
            }  
        }  
    };  
    /** 
     * 安装apk 
     */  
    private void installApk()
    {  
        // The installer is opened only when the path is a regular file, ZipUtil.isArchiveFile
        // accepts it and Utils.getAPKPathVerstion returns non-zero; a file failing those checks is
        // deleted and downloaded again, an existing non-file path is downloaded again, and a
        // missing path leads to no action.
        File apkfile = new File(saveFileName);
        if(apkfile.exists())
        	if (apkfile.exists()&apkfile.isFile()) {
    		boolean isRAR = ZipUtil.isArchiveFile(apkfile);
    			if (Utils.getAPKPathVerstion(mContext, apkfile) != 0&isRAR) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
					mContext.startActivity(intent);
					 if (downloadDialog != null) {
				            if (downloadDialog.isShowing()) {
				                downloadDialog.dismiss();
				            }
				        }
				} else {
					//删除文件，重新下载(后台下载时仍在后台，没有进度框)
					Utils.deleteFile(apkfile.getAbsolutePath());
					// A non-null progress dialog means the visible path was used, so the retry
					// keeps the same mode.
					if(mDownloadProgressDialog != null){
						downloadApk();
					}else{
						toDownload();
					}
				}
			}else{
				//重新下载
				if(mDownloadProgressDialog != null){
					downloadApk();
				}else{
					toDownload();
				}
			
			}
    }
}
