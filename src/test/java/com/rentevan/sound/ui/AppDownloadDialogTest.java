/*
 * Drives the app's download dialogs under Robolectric against the ring server: the market
 * confirm's OK, the update notification, a download already recorded as complete, a failing
 * download, and the dialog package's DownloadAppDialog. Most tests get their dialog from the
 * intent that clicking the confirm's OK starts. They then poll for started activities, idling the
 * main looper between real sleeps so messages from download threads are handled. Install intents
 * are checked by comparing the saved file with the served stub byte for byte. tearDown clears
 * state that outlives a test: the confirm timestamp, the completed-task row and the saved apk.
 */
package com.rentevan.sound.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.rentevan.sound.R;
import com.rentevan.sound.bean.CSoft;
import com.rentevan.sound.constant.NetConstant;
import com.rentevan.sound.dialog.DownloadAppDialog;
import com.rentevan.sound.download.db.EngineDBOperator;
import com.rentevan.sound.download.entity.DownloadBean;
import com.rentevan.sound.util.GloubVariables;
import com.rentevan.sound.util.RingConstants;
import com.rentevan.sound.util.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ringserver.RingServer;

@RunWith(RobolectricTestRunner.class)
public class AppDownloadDialogTest {
	/**
	 * The url the market confirm hands to AppDownloadDialog; marketDialogIntent asserts it and
	 * tearDown deletes its completed-task row, so all three must agree.
	 */
	private static final String MARKET_URL = "http://www.ringsite.example/tn/market_ring.apk";
	/**
	 * The MIME type every install intent must carry; assertInstallerAskedFor checks it.
	 */
	private static final String APK_TYPE = "application/vnd.android.package-archive";
	private Application app;

	/**
	 * Runs before every test so downloads and the update check have a server to answer; app is the
	 * Robolectric application whose shadow records the activities started through it.
	 */
	@Before
	public void setUp() {
		RingServer.ensureStarted();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Tools.sharedP outlives the test: the confirm shown here must not hide the next test's
		Tools.sharedP.edit().remove("SHOW_5577MARKET_CONFIRM_TIME").commit();
		// Removes the finished row for the market url; finishedDownloadOffersInstallAtOnce shows
		// that such a row makes the next dialog offer install instead of downloading.
		EngineDBOperator.getInstance(app).deleteCompleteTaskByUrl(MARKET_URL);
		// The saved apk goes too, because Files.copy without REPLACE_EXISTING throws
		// FileAlreadyExistsException when the target is already there.
		new File(RingConstants.APP_PATH + "5577market.apk").delete();
	}

	/** The market confirm's OK with no market installed: the dialog downloads the market and asks the installer. */
	@Test
	public void marketConfirmDownloadsTheMarketAndAsksTheInstaller() throws Exception {
		// setup() runs create, start and resume; the test only waits for the installer intent that
		// follows.
		AppDownloadDialog dialog = Robolectric.buildActivity(AppDownloadDialog.class, marketDialogIntent()).setup().get();

		Intent install = waitForStartedActivity();
		assertInstallerAskedFor(RingConstants.APP_PATH + "5577market.apk", "app.apk", install);
		// the engine calls the application, which starts the installer, before it calls the dialog
		for (long deadline = System.currentTimeMillis() + 10000; !dialog.isFinishing() && System.currentTimeMillis() < deadline; ) {
			Thread.sleep(20);
		}
		// Fails if the dialog still is not finishing after the 10-second deadline.
		assertTrue(dialog.isFinishing());
	}

	/** The server's version is newer than the installed one: the update notification's dialog downloads it on 下载 and asks the installer. */
	@Test
	public void updateNotificationDownloadsTheNewVersion() throws Exception {
		// installed version 0 (the server's is 1); set here rather than on the server, which may be another process's
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		// With the installed version at 0, updateRing must answer UPDATE_NEED; that outcome posts
		// notification 124, which the dialog is then built from.
		assertEquals(Tools.UPDATE_NEED, Tools.updateRing());
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(124);
		// getSavedIntent recovers the intent wrapped in the PendingIntent, so the activity starts
		// exactly as a tap on the notification would start it.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		AppDownloadDialog dialog = Robolectric.buildActivity(AppDownloadDialog.class, intent).setup().get();

		// btnupdate is the 下载 button here; the download runs in the background and
		// waitForStartedActivity catches the installer start.
		dialog.findViewById(R.id.btnupdate).performClick();
		assertInstallerAskedFor(RingConstants.APP_PATH + "wjRing.apk", "sound.apk", waitForStartedActivity());
	}

	/** A download of the url that finished before: the dialog offers 安装 at once, without downloading. */
	@Test
	public void finishedDownloadOffersInstallAtOnce() throws Exception {
		// Prepares a finished download: the stub apk at the path the market download saves to, and
		// a completed-task row for MARKET_URL pointing at it.
		File apk = new File(RingConstants.APP_PATH + "5577market.apk");
		apk.getParentFile().mkdirs();
		Files.copy(Paths.get("stubs/files/app.apk"), apk.toPath());
		DownloadBean done = new DownloadBean();
		done.url = MARKET_URL;
		done.savePath = apk.getAbsolutePath();
		EngineDBOperator.getInstance(app).addCompleteTask(done);

		AppDownloadDialog dialog = Robolectric.buildActivity(AppDownloadDialog.class, marketDialogIntent()).setup().get();
		Button button = (Button) dialog.findViewById(R.id.btnupdate);
		// A finished entry turns the button into 安装 and hides both cancel and the progress bar.
		assertEquals("安装", button.getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.btncancle).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.update_progress).getVisibility());

		button.performClick();
		// The click starts the installer right away, so the intent is read without waiting and the
		// dialog is already finishing.
		assertInstallerAskedFor(apk.getAbsolutePath(), "app.apk", shadowOf(dialog).getNextStartedActivity());
		assertTrue(dialog.isFinishing());
	}

	/** A download that fails closes the dialog, and its progress thread ends with it. */
	@Test
	public void failedDownloadEndsTheProgressThreadWithTheDialog() throws Exception {
		Intent intent = marketDialogIntent();
		// Replaces the market url with one whose download fails, so the dialog is already
		// finishing when setup returns.
		intent.putExtra("url", "http://www.ringsite.example/tn/gone.apk");
		ActivityController<AppDownloadDialog> dialog = Robolectric.buildActivity(AppDownloadDialog.class, intent).setup();
		assertTrue(dialog.get().isFinishing());
		// Taking the dialog to destroy is what must end its progress thread; the loop then allows
		// up to 3 seconds for that.
		dialog.pause().stop().destroy();
		long deadline = System.currentTimeMillis() + 3000;
		while (progressThreadRuns()) {
			assertTrue("progress thread still runs", System.currentTimeMillis() < deadline);
			Thread.sleep(100);
		}
	}

	/**
	 * Scans the stack of every live thread for a frame whose class name starts with
	 * AppDownloadDialog's name plus $, that is a nested or anonymous class of it. Any such frame,
	 * in any thread, counts as the progress thread still running.
	 */
	private static boolean progressThreadRuns() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(AppDownloadDialog.class.getName() + "$")) {
					return true;
				}
			}
		}
		return false;
	}

	/** The confirm's typing text asks for frames until drawn; closed undrawn, its thread ends with it. */
	@Test
	public void confirmTextStopsAskingForFramesWhenClosed() throws Exception {
		// Threads that were alive before the dialog opened are remembered, so only threads it
		// started are waited on.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		ActivityController<MyConfirmDialog> confirm = Robolectric.buildActivity(MyConfirmDialog.class).setup();
		confirm.get().findViewById(R.id.confirm_cancelBtn).performClick();
		confirm.pause().stop().destroy();
		long deadline = System.currentTimeMillis() + 2000;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// A new thread whose stack mentions H3cTextView counts as the typing thread; the
			// threads are waited on one after another against one shared 2-second deadline.
			while (!before.contains(thread) && Arrays.toString(thread.getStackTrace()).contains("H3cTextView")) {
				assertTrue("typing thread still runs", System.currentTimeMillis() < deadline);
				Thread.sleep(20);
			}
		}
	}

	/** dialog.DownloadAppDialog on an entry downloaded before: it reports the file (200) once, and 安装 reports it again instead of downloading. */
	@Test
	public void downloadAppDialogReportsAFinishedFileOnceAndAgainOnInstall() throws Exception {
		CSoft soft = new CSoft();
		// The url matches the completed-task row added below, so the dialog finds this entry
		// already downloaded.
		soft.setURL("http://www.ringsite.example/tn/dialog/app.apk");
		soft.setSoftID("dialogapp");
		soft.setVerCode("2");
		soft.setContent("海量应用免费下载||一键安装");
		// The apk is saved under NetConstant.APP_PATH and named after the soft id; the test
		// expects this File back as the message object.
		File apk = new File(NetConstant.APP_PATH + "dialogapp.apk");
		apk.getParentFile().mkdirs();
		Files.copy(Paths.get("stubs/files/app.apk"), apk.toPath());
		DownloadBean done = new DownloadBean();
		done.url = soft.getURL();
		done.savePath = apk.getAbsolutePath();
		EngineDBOperator.getInstance(app).addCompleteTask(done);
		List<Message> sent = new ArrayList<Message>();
		// Records every message the dialog sends to its caller. Message.obtain copies each one,
		// because the looper recycles the original after handleMessage returns.
		Handler caller = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				sent.add(Message.obtain(msg));
			}
		};
		try {
			MyConfirmDialog activity = Robolectric.buildActivity(MyConfirmDialog.class).setup().get();
			DownloadAppDialog dialog = new DownloadAppDialog(activity, Collections.singletonList(soft), caller);
			// Idling delivers the dialog's first report: exactly one message for the finished
			// file.
			ShadowLooper.idleMainLooper();
			assertEquals(1, sent.size());
			// btn_update sends a second message, with what 200 and the apk File as obj, in place
			// of a new download.
			dialog.findViewById(R.id.btn_update).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(2, sent.size());
			assertEquals(200, sent.get(1).what);
			assertEquals(apk, sent.get(1).obj);
		} finally {
			// The downloader map is static and the apk stays on disk, so both are cleared even
			// when an assertion fails.
			GloubVariables.g_downloaderMap.remove(soft.getURL());
			apk.delete();
		}
	}

	/** The intent Tools.wjMarket() starts from the market confirm's OK when the market is not installed. */
	private Intent marketDialogIntent() throws InterruptedException {
		// With no market installed, OK makes the app start AppDownloadDialog; the intent's class
		// and url are checked before the tests reuse it.
		MyConfirmDialog confirm = Robolectric.buildActivity(MyConfirmDialog.class).setup().get();
		confirm.findViewById(R.id.confirm_OKBtn).performClick();
		Intent intent = waitForStartedActivity();
		assertEquals(AppDownloadDialog.class.getName(), intent.getComponent().getClassName());
		assertEquals(MARKET_URL, intent.getStringExtra("url"));
		return intent;
	}

	/**
	 * Alternates idling the main looper with 20 ms sleeps for up to 10 seconds, so activities
	 * started by worker threads' posted messages get recorded. It takes the intent off the
	 * application's queue and fails the test on timeout.
	 */
	private Intent waitForStartedActivity() throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			assertTrue("no activity started", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	/** The installer is asked for path, which holds the file of stubs/files the server sent. */
	private static void assertInstallerAskedFor(String path, String served, Intent install) throws Exception {
		assertNotNull(install);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(APK_TYPE, install.getType());
		assertEquals(path, install.getData().getPath());
		// Compares whole files, so a partial or wrong download fails even when the path matches.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files", served)), Files.readAllBytes(Paths.get(path)));
	}
}
