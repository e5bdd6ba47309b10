/*
 * Shows a full-screen splash layout and then moves on to RingMainActivity. Before leaving, it
 * looks in the asset folder "app": if that folder has an entry whose copy does not yet exist under
 * RingConstants.APP_PATH, a background thread copies it out and passes it to Tools.installApk, and
 * only after that is the move queued; otherwise the move is queued at once. The move travels as a
 * LOGIN_SUCCESS message handled by mHandler half a second later, and that handler may also start a
 * ring update that runs at most once per 24 hours.
 */
package com.rentevan.sound;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;
import com.rentevan.sound.ui.RingMainActivity;
import com.rentevan.sound.util.RingConstants;
import com.rentevan.sound.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LogoActivity extends Activity {

	private static final String TAG = "LogoActivity=";
    private final int LOGIN_SUCCESS = 1;
    private boolean isSpecial = false;
    
    @Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the platform throws; together
		// with FLAG_FULLSCREEN it hides both the title bar and the status bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.logo);

        doSpecial();
	}

    private void doSpecial() {
        try {
            // Only the first entry of the "app" asset folder is used; an empty folder goes
            // straight to the delayed navigation.
            String[] apks = getAssets().list("app");
            if (apks.length < 1) {
                isSpecial = false;
                mHandler.sendEmptyMessageDelayed(LOGIN_SUCCESS, 500);
                return;
            } else {
                final String fileName = apks[0];
                // The target name is the asset name plus ".apk", e.g. asset "x" becomes APP_PATH +
                // "x.apk". Because of the existence check, the copy and install happen only while
                // that file is absent.
                final File tmpFile = new File(RingConstants.APP_PATH + fileName + ".apk");
                if (!tmpFile.exists()) {
                    isSpecial = true;
                    File parentFile = tmpFile.getParentFile();
                    if (!parentFile.exists()) {
                        // The parent directories must exist before FileOutputStream can create the
                        // file.
                        parentFile.mkdirs();
                    }
                    // The copy runs on its own thread so the main thread keeps drawing the splash
                    // while assets are read and the file is written.
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            InputStream ips = null;
                            OutputStream fileOut = null;
                            try {
                                ips = LogoActivity.this.getAssets().open("app/" + fileName);
                                fileOut = new FileOutputStream(tmpFile);
                                byte[] buffer = new byte[1024];
                                int i=0;
                                // Copies in 1024-byte chunks and stops once read returns -1 at the
                                // end of the asset.
                                while ((i = ips.read(buffer)) > 0) {
                                    fileOut.write(buffer, 0, i);     //将缓存区内容写入到文件中
                                }

                                if (tmpFile.exists()) {
                                    Tools.installApk(LogoActivity.this, tmpFile.getAbsolutePath());
                                }
                            } catch (Exception e) {
                                Log.e("LogoActivity", "error:" + e);
                            } finally {
                                try {
                                    if (ips != null) {
                                        ips.close();
                                    }
                                    if (fileOut != null) {
                                        fileOut.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Queued in finally, so the splash moves on even when the copy or
                                // the install throws.
                                mHandler.sendEmptyMessageDelayed(LOGIN_SUCCESS, 500);
                            }
                        }
                    }).start();
                } else {
                    isSpecial = false;
                    mHandler.sendEmptyMessageDelayed(LOGIN_SUCCESS, 500);
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

	@Override protected void onResume() {
		super.onResume();
		// Umeng session tracking relies on onResume and onPause being called as a pair.
		MobclickAgent.onResume(getApplicationContext());
	}

	@Override protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(getApplicationContext());
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * main looper and may start activities.
	 */
	private Handler mHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOGIN_SUCCESS:
                long lastCheckUpdate = Tools.sharedP.getLong("LAST_CHECK_UPDATE", 0);
                long currT = System.currentTimeMillis();
                // 24*60*60*1000 = 86,400,000 ms. With no stored value the default 0 makes the
                // difference huge, so the first launch always checks.
                if(currT - lastCheckUpdate > 24*60*60*1000){
                    new Thread(new Runnable() {
                        @Override public void run() {
                            Tools.updateRing();
                        }
                    }).start();
                    // The timestamp is saved at once, before updateRing has finished, so a failed
                    // update is not tried again until a day has passed.
                    Tools.sharedP.edit().putLong("LAST_CHECK_UPDATE", currT).commit();
                }
				Intent intent = new Intent(LogoActivity.this, RingMainActivity.class);
				startActivity(intent);
				// Finishing removes the splash from the back stack, so Back from the main screen
				// does not return to it.
				LogoActivity.this.finish();
				break;
			}
		}
	};
}
