package com.rentevan.sound.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.rentevan.sound.R;
import com.rentevan.sound.activity.MainActivity;
import com.rentevan.sound.activity.MainActivityTest;
import com.rentevan.sound.activity.RecommendedAppActivity;
import com.rentevan.sound.constant.RingConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import ringserver.RingServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadeManagerTest {
	@Before
	public void setUp() {
		// ensureStarted binds the port only on the first call in a process and returns at once on
		// later calls, so calling it before every test is cheap.
		RingServer.ensureStarted();
	}

	/** The newest page's app shortcut (GuideActivity, MainActivity): the APK downloads in the background and the installer is asked for it. */
	@Test
	public void shortcutDownloadsTheApkAndAsksTheInstaller() throws Exception {
		MainActivity main = MainActivityTest.openMain();
		// homeList is a MainActivityTest helper; the click on re_phone_app is what starts the
		// download.
		MainActivityTest.homeList(main, 0);
		main.findViewById(R.id.re_phone_app).performClick();

		Intent install = null;
		// The deadline assert comes first, so a download that never ends fails with a message
		// instead of looping forever. idleMainLooper lets work posted to the main looper run
		// before each look for the intent.
		for (long deadline = System.currentTimeMillis() + 10000; install == null; Thread.sleep(20)) {
			assertTrue("installer not asked", System.currentTimeMillis() < deadline);
			ShadowLooper.idleMainLooper();
			install = shadowOf(main).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file is saved under the app's title with no .apk suffix, and the intent must name
		// that exact path.
		String path = RingConstant.CachePath + "VIP账号神器";
		assertEquals(path, install.getData().getPath());
		// The cached copy must equal, byte for byte, the file the local server sends for this app.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/app.apk")), Files.readAllBytes(Paths.get(path)));
	}

	/** A downloaded file that is not an APK is not handed to the installer: it is deleted and fetched again. */
	@Test
	public void refusesAFileThatIsNotAnApk() throws Exception {
		RecommendedAppActivity activity = Robolectric.buildActivity(RecommendedAppActivity.class).setup().get();
		// The address is an mp3 ring saved under an .apk name, so only the content, not the name,
		// shows it is no APK.
		new DownloadeManager(activity, "chime.apk", "http://m.5577.com/ringfiles/60_chime.mp3").showDownloadDialog();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The same poll loop, here ending when the dialog closes.
		for (long deadline = System.currentTimeMillis() + 10000; dialog.isShowing(); Thread.sleep(20)) {
			assertTrue("download not finished", System.currentTimeMillis() < deadline);
			ShadowLooper.idleMainLooper();
		}
		// the finished download was checked: no installer, and the file is being fetched again
		assertNull(shadowOf(activity).getNextStartedActivity());

		// cancel stops the new download, which deletes its file
		dialog.findViewById(R.id.download_tv_clean).performClick();
		// After the cancel, the file must disappear. Because that is not immediate, it is polled
		// the same way.
		File file = new File(RingConstant.CachePath + "chime.apk");
		for (long deadline = System.currentTimeMillis() + 10000; file.exists(); Thread.sleep(20)) {
			assertTrue("file kept", System.currentTimeMillis() < deadline);
			ShadowLooper.idleMainLooper();
		}
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** A server that sends no length: the background download ends with the stream and the installer is asked. */
	@Test
	public void apkSentWithoutALengthIsHandedToTheInstaller() throws Exception {
		RecommendedAppActivity activity = Robolectric.buildActivity(RecommendedAppActivity.class).setup().get();
		Intent install = null;
		// Plain mode answers as HTTP/1.0 with no Content-Length, so the end of the file is known
		// only when the connection closes. The mode is a system property read by every later
		// request, so finally clears it for later tests in the same JVM.
		RingServer.setFileMode("plain");
		try {
			new DownloadeManager(activity, "plain.apk", "http://vip.apkhost.example/Apk/vipzhsq.apk").toDownload();
			for (long deadline = System.currentTimeMillis() + 10000; install == null; Thread.sleep(20)) {
				assertTrue("installer not asked", System.currentTimeMillis() < deadline);
				ShadowLooper.idleMainLooper();
				install = shadowOf(activity).getNextStartedActivity();
			}
		} finally {
			RingServer.setFileMode(null);
		}
		assertEquals(RingConstant.CachePath + "plain.apk", install.getData().getPath());
	}

	/** The background download of a file that is not an APK is fetched again in the background, with no progress views to update. */
	@Test
	public void backgroundDownloadOfAFileThatIsNotAnApkIsFetchedAgainInTheBackground() throws Exception {
		RecommendedAppActivity activity = Robolectric.buildActivity(RecommendedAppActivity.class).setup().get();
		new DownloadeManager(activity, "chime.apk", "http://m.5577.com/ringfiles/60_chime.mp3").toDownload();
		// Nothing ends this loop early because the expected result is that nothing happens. It
		// idles for a fixed 2 seconds, so the assert below only covers that window.
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
		}
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
