/*
 * Drives SettingActivity and UpdateService with Robolectric against the local RingServer. Tests
 * change the server's version code or file mode for one case and reset it in finally blocks. on
 * reads a ToggleSetting's state from the selected flag of its tg_iv_state image. The update tests
 * follow the check from the settings page through the version dialog and the mobile-network
 * confirm to the started UpdateService. They then build that service by hand and check that it
 * either opens the package installer on the downloaded file or reports a broken download and
 * stops.
 */
package com.rentevan.sound.activity;

import static com.rentevan.sound.activity.MainActivityTest.startNext;
import static com.rentevan.sound.activity.MainActivityTest.waitFor;
import static com.rentevan.sound.activity.MainActivityTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.constant.NetConstant;
import com.rentevan.sound.service.UpdateService;
import com.rentevan.sound.view.widget.ToggleSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import ringserver.RingServer;

/** SettingActivity, opened from the mine tab: the three switches, the cache and the update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@Before
	public void setUp() {
		RingServer.ensureStarted();
		// External storage is reported as mounted before each test, since the cache and update
		// tests write files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static boolean on(SettingActivity setting, int toggle) {
		return setting.findViewById(toggle).findViewById(R.id.tg_iv_state).isSelected();
	}

	@Test
	public void switchesKeepTheirStateCacheClearsAndANewerVersionIsDownloadedForTheInstaller() throws Exception {
		MainActivity main = MainActivityTest.openMain();
		((ViewGroup) main.findViewById(R.id.main_tabs)).getChildAt(4).performClick();
		main.findViewById(R.id.mine_ring_setting).performClick();
		SettingActivity setting = startNext(main, SettingActivity.class);
		// Tapping a switch's image flips it; after these two taps, pushed must read on and update
		// off, while playback stays untouched.
		setting.findViewById(R.id.tg_pushed).findViewById(R.id.tg_iv_state).performClick();
		setting.findViewById(R.id.tg_update).findViewById(R.id.tg_iv_state).performClick();
		setting.finish();
		// A fresh activity must read the switches back from stored settings, not from the finished
		// page's views.
		setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertTrue(on(setting, R.id.tg_pushed));
		assertFalse(on(setting, R.id.tg_playback));
		assertFalse(on(setting, R.id.tg_update));

		// A file placed in the cache folder must be gone once clearing reports done.
		File cached = new File(NetConstant.CACHE_PATH, "cached.mp3");
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		setting.findViewById(R.id.re_updata).performClick();
		waitForToast(setting.getString(R.string.cache_comptle));
		assertFalse(cached.exists());

		// version 2 on the server: the dialog, the mobile-network confirm, then UpdateService
		RingServer.setVersionCode(2);
		try {
			setting.findViewById(R.id.tv_checked_updata).performClick();
			waitFor(() -> ShadowDialog.getLatestDialog() != null);
			Dialog update = ShadowDialog.getLatestDialog();
			assertEquals("版本号:2.0", ((TextView) update.findViewById(R.id.update_version)).getText().toString());
			update.findViewById(R.id.btn_update).performClick();
			// The second dialog is the mobile-network confirm; its submit starts UpdateService.
			ShadowDialog.getLatestDialog().findViewById(R.id.bt_submit).performClick();
		} finally {
			RingServer.resetVersion();
		}
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric only records the service start, so the test builds the service itself from
		// the same intent.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
		// startCommand(0, 1) passes no flags and start id 1.
		Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Reading a package name from the saved file shows that a whole, valid archive was
		// written.
		assertEquals("com.rentevan.sound", app.getPackageManager().getPackageArchiveInfo(install.getData().getPath(), 0).packageName);
	}

	/** The update download's connection drops midway: the user is told, the progress notification goes and the service stops. */
	@Test
	public void updateDownloadThatDropsIsReportedAndStopsTheService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent start = new Intent(app, UpdateService.class).putExtra("url", "http://downloads.example/Apk/sound.apk").putExtra("code", 2);
		// The mode is cleared in finally so that a failed wait cannot leave later downloads
		// broken.
		RingServer.setFileMode("drop:4000");
		try {
			UpdateService service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();
			waitForToast("下载失败，请稍后重试");
			waitFor(() -> shadowOf(service).isStoppedBySelf());
		} finally {
			RingServer.setFileMode(null);
		}
		// The progress notification, looked up by id 0, must have been cancelled.
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
	}

	/** A plain server cuts the update download: the cut file is no package, so it is fetched again whole and installed. */
	@Test
	public void cutUpdateDownloadIsFetchedAgainWholeAndInstalled() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent start = new Intent(app, UpdateService.class).putExtra("url", "http://downloads.example/Apk/sound.apk").putExtra("code", 2);
		File apk = new File(NetConstant.CACHE_PATH, "sound.apk");
		// Any earlier file is deleted so the length check below sees only this download.
		apk.delete();
		RingServer.setFileMode("plain:4000");
		try {
			Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
			// Waits up to 10 s for the cut file to reach exactly 4000 bytes. Only then is plain
			// mode cleared, so the second fetch gets the whole file.
			for (long deadline = System.currentTimeMillis() + 10000; apk.length() != 4000; Thread.sleep(20)) {
				assertTrue("cut download not written", System.currentTimeMillis() < deadline);
			}
		} finally {
			RingServer.setFileMode(null);
		}
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		// The refetched file must be a complete package.
		assertEquals("com.rentevan.sound", app.getPackageManager().getPackageArchiveInfo(install.getData().getPath(), 0).packageName);
	}

	@Test
	public void updateCheckWithNothingNewerOnTheServerSaysSo() throws Exception {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.tv_checked_updata).performClick();
		// With the server's default version nothing is newer, so only the toast appears and no
		// dialog opens.
		waitForToast("已是最新版本");
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aToggleBuiltInCodeFlipsItsImage() {
		// Built in code from just a context, one toggle() call must leave its image selected.
		ToggleSetting toggle = new ToggleSetting(RuntimeEnvironment.getApplication());
		toggle.toggle();
		assertTrue(toggle.findViewById(R.id.tg_iv_state).isSelected());
	}
}
