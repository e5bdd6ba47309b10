/*
 * Exercises the more tab of RingMainActivity: the update check against a server whose version is
 * raised or left alone, and the clear-cache row both while the tab is shown and after its fragment
 * has been removed. tapRow switches to tab 4 and clicks a list row, using a view built by the
 * adapter as the tapped row. Results arrive from worker threads, so the tests wait with
 * OldDoor.waitFor. The server version one test raises is reset after every test.
 */
package com.rentevan.sound.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.rentevan.sound.R;
import com.rentevan.sound.constant.NetConstant;
import com.rentevan.sound.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import ringserver.RingServer;

@RunWith(RobolectricTestRunner.class)
public class MainMoreFragmentTest {

	@Before
	public void server() {
		RingServer.ensureStarted();
	}

	@After
	public void serverVersion() {
		RingServer.resetVersion();
	}

	/** Taps a row of the more tab: 0 check for update, 1 clear cache, 2 recommend. */
	private static void tapRow(RingMainActivity main, int position) {
		((TabHost) main.findViewById(R.id.ring_main_tabhost)).setCurrentTab(4);
		ListView rows = (ListView) main.findViewById(R.id.ring_main_more_f).findViewById(R.id.main_more_list);
		// performItemClick needs a row view; getView with no convertView builds a fresh one from
		// the adapter.
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, 0);
	}

	private static NotificationManager notifications(RingMainActivity main) {
		return (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void updateCheckPostsTheNotificationWhenTheServerIsNewer() {
		// Version 2 on the server is newer than the installed app, so the check must post
		// notification 124.
		RingServer.setVersionCode(2);
		RingMainActivity main = OldDoor.start();
		tapRow(main, 0);
		assertEquals("已启动后台检测版本", ShadowToast.getTextOfLatestToast());
		// The toast appears at once, the notification only after the background check answers,
		// hence the wait.
		OldDoor.waitFor(() -> shadowOf(notifications(main)).getNotification(124) != null);
		assertEquals(AppDownloadDialog.class.getName(), shadowOf(shadowOf(notifications(main)).getNotification(124)
				.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void updateCheckSaysLatestWhenTheServerIsNotNewer() {
		RingMainActivity main = OldDoor.start();
		tapRow(main, 0);
		OldDoor.waitFor(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		// When the server is not newer, no notification at all may be posted.
		assertEquals(0, shadowOf(notifications(main)).size());
	}

	@Test
	public void clearCacheEmptiesThePreviewCache() {
		String url = "http://m.5577.com/ringfiles/60_chime.mp3";
		// Registers the ring's url with ShadowMediaPlayer, with a 3000 ms duration, so preparing
		// the preview succeeds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
		RingMainActivity main = OldDoor.start();
		// a preview (the first newest ring, 60) caches the ring
		ListView newest = OldDoor.homeList(main, 1);
		OldDoor.waitFor(() -> newest.getAdapter() != null);
		View ring = newest.getAdapter().getView(0, null, newest);
		ring.findViewById(R.id.item).performClick();
		File cached = new File(NetConstant.CACHE_PATH, Utils.getFileName(url));
		// The preview writes the cache file in the background; the wait ends once it has bytes.
		OldDoor.waitFor(() -> cached.length() > 0);

		tapRow(main, 1);
		OldDoor.waitFor(() -> "缓存清空完毕".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(cached.exists());
		// The whole cache directory must be empty, not only the previewed ring.
		assertEquals(0, new File(NetConstant.CACHE_PATH).list().length);
	}

	@Test
	public void clearCacheDoneAfterTheTabLeftShowsNoToast() throws Exception {
		RingMainActivity main = OldDoor.start();
		ShadowToast.reset();
		tapRow(main, 1);
		FragmentManager fm = main.getSupportFragmentManager();
		Fragment more = fm.findFragmentById(R.id.ring_main_more_f);
		// commitNow removes the fragment synchronously, before the worker's result can arrive.
		fm.beginTransaction().remove(more).commitNow();
		Thread.sleep(500); // the worker clears the cache and posts its result meanwhile
		ShadowLooper.idleMainLooper();
		// Null means no toast at all since the reset: a result that reaches a removed fragment
		// must stay silent.
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
