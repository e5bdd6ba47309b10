/*
 * Tests the main screen against the ring server: the home tab's three lists and the back-key exit,
 * paging of the hottest list, and a category list that is pushed into the type tab and popped with
 * back. Each test opens the app with OldDoor.start and waits for the lists that worker threads
 * fill. The expected titles and counts are those the server answers with.
 */
package com.rentevan.sound.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.rentevan.sound.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ringserver.RingServer;

@RunWith(RobolectricTestRunner.class)
public class RingMainActivityTest {

	@Before
	public void server() {
		RingServer.ensureStarted();
	}

	@Test
	public void homeTabShowsHottestNewestSharedAndBackAsksToExit() {
		RingMainActivity main = OldDoor.start();
		assertEquals(MyConfirmDialog.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		ListView[] lists = new ListView[3];
		for (int i = 0; i < 3; i++) {
			lists[i] = OldDoor.homeList(main, i);
		}
		// The three pages load on their own, so the wait lasts until every adapter is set.
		OldDoor.waitFor(() -> lists[0].getAdapter() != null && lists[1].getAdapter() != null
				&& lists[2].getAdapter() != null);
		// hottest by play count, newest by id, shared rings by grade
		assertEquals(Arrays.asList("短信提示音 叮咚", "DJ 最炫民族风", "晴天"), OldDoor.titles(lists[0]).subList(0, 3));
		assertEquals(Arrays.asList("童谣 40", "童谣 39", "童谣 38"), OldDoor.titles(lists[1]).subList(0, 3));
		assertEquals(Arrays.asList("情侣 我们的爱", "小星星", "月亮代表我的心"), OldDoor.titles(lists[2]).subList(0, 3));
		View shared = lists[2].getAdapter().getView(0, null, lists[2]);
		// Rows of the shared list carry the 分享榜 label.
		assertEquals("分享榜", ((TextView) shared.findViewById(R.id.tv_type_name)).getText().toString());

		// Back on the home tab asks for confirmation instead of finishing; the positive button
		// then finishes the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出吗？", shadowOf(exit).getMessage().toString());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());
	}

	@Test
	public void hottestListLoadsItsSecondPageAtTheEndThenSaysThereIsNoMore() {
		ListView hottest = OldDoor.homeList(OldDoor.start(), 0);
		OldDoor.waitFor(() -> hottest.getAdapter() != null);
		// The first page holds 50 rows. Selecting the last item loads the second page, which
		// brings the total to 60.
		assertEquals(50, hottest.getCount() - hottest.getFooterViewsCount());

		hottest.setSelection(hottest.getCount() - 1);
		OldDoor.waitFor(() -> hottest.getCount() - hottest.getFooterViewsCount() == 60);
		assertEquals("三生三世十里桃花 凉凉", OldDoor.titles(hottest).get(59));
		hottest.setSelection(hottest.getCount() - 1);
		// Scrolling to the end once more finds nothing new: the footer is removed and 已经到最底 is
		// toasted.
		OldDoor.waitFor(() -> hottest.getFooterViewsCount() == 0);
		assertEquals("已经到最底", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void categoryPushesItsListAndBackPopsIt() {
		RingMainActivity main = OldDoor.start();
		TabHost tabHost = (TabHost) main.findViewById(R.id.ring_main_tabhost);
		// Robolectric's TabHost keeps the indicators out of its TabWidget: select the tab as a tap on
		// its indicator does.
		tabHost.setCurrentTab(1);
		View type = main.findViewById(R.id.ring_main_type_f);

		// The baby category pushes a list fragment into the type tab's child fragment manager.
		type.findViewById(R.id.main_type_baby).performClick();
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) type.findViewById(R.id.list_fragment_list);
		OldDoor.waitFor(() -> list.getAdapter() != null);
		assertEquals("儿童音乐", ((TextView) type.findViewById(R.id.list_fragment_title)).getText());
		// This category answers with 38 rows, the first being 童谣 40.
		assertEquals(38, OldDoor.titles(list).size());
		assertEquals("童谣 40", OldDoor.titles(list).get(0));

		// a refresh sets a new adapter and keeps one footer
		ListAdapter first = list.getAdapter();
		type.findViewById(R.id.list_fragment_refreshBtn).performClick();
		OldDoor.waitFor(() -> list.getAdapter() != first);
		// A refresh leaves exactly one footer, not a second one on top of the first.
		assertEquals(1, list.getFooterViewsCount());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		FragmentManager child = main.getSupportFragmentManager().findFragmentById(R.id.ring_main_type_f)
				.getChildFragmentManager();
		// Back pops the child back stack and removes the list, and no exit dialog appears as it
		// does on the home tab.
		assertEquals(0, child.getBackStackEntryCount());
		assertNull(type.findViewById(R.id.list_fragment_list));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
