/*
 * Drives the guide, MainActivity and the ring list screens under Robolectric against RingServer.
 * It checks list counts and titles from the server, load more, refresh, a failed fetch and view
 * recreation. The static helpers are shared: openMain reaches MainActivity, and homeList and
 * classList wait until a list's adapter is wrapped. waitFor alternates main-looper time with real
 * sleeps so worker threads can finish and post to the main thread.
 */
package com.rentevan.sound.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.adapter.HomeTabFragmentAdapter;
import com.rentevan.sound.adapter.RingListAdapter;
import com.rentevan.sound.bean.RingInfo;
import com.rentevan.sound.view.widget.PullToLoadMore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ringserver.RingServer;

/** The new door: GuideActivity, then MainActivity's home and category tabs with rings from the server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		// Every test needs the server running before any screen fetches.
		RingServer.ensureStarted();
	}

	/** Skip on the guide opens MainActivity. */
	public static MainActivity openMain() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		// The skip view is the only way forward this helper uses; the started intent is then
		// passed to MainActivity so it sees any extras.
		guide.findViewById(R.id.tv_tiao).performClick();
		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(guide.isFinishing());
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/** The ring list of a home page (0 newest, 1 hottest, 2 shared), once the server has answered. */
	public static ListView homeList(MainActivity main, int page) throws InterruptedException {
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		// getItem is called on the adapter directly, so this expects it to return the same
		// fragment instance the pager shows; otherwise getView would stay null and waitFor would
		// time out.
		Fragment fragment = ((HomeTabFragmentAdapter) pager.getAdapter()).getItem(page);
		// The list counts as loaded once its adapter is a HeaderViewListAdapter wrapping a
		// RingListAdapter.
		waitFor(() -> fragment.getView() != null && rings((ListView) fragment.getView().findViewById(R.id.lv_ring)) != null);
		return (ListView) fragment.getView().findViewById(R.id.lv_ring);
	}

	static RingListAdapter rings(ListView list) {
		// ListView wraps its adapter this way when it has header or footer views; until then null
		// tells waitFor to keep waiting.
		if (!(list.getAdapter() instanceof HeaderViewListAdapter)) {
			return null;
		}
		return (RingListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static String title(RingListAdapter rings, ListView list, int position) {
		// Builds a fresh row with a null convertView instead of reading a shown child, so rows off
		// screen can be checked too.
		return ((TextView) rings.getView(position, null, list).findViewById(R.id.tv_ring_name)).getText().toString();
	}

	/** Runs the main looper until the condition holds (worker threads ask the ring server). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// A 60 s deadline turns a hang into a "timed out" failure.
		long deadline = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// Advancing looper time runs posted and delayed main-thread work, and the short real
			// sleep gives worker threads time to run.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}

	static void waitForToast(String text) throws InterruptedException {
		// Compares only with the latest toast, so an earlier toast with this text does not count.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static <T extends Activity> T startNext(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails unless the last started activity is cls; the intent is passed on so the new
		// activity sees its extras.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	@Test
	public void homePagesShowTheServerListsAndLoadMoreAtTheEnd() throws Exception {
		MainActivity main = openMain();

		ListView newest = homeList(main, 0);
		// A fresh page 1 holds 50 rings for both newest and hottest, and 10 for shared.
		assertEquals(50, rings(newest).getCount());
		assertEquals(50, rings(homeList(main, 1)).getCount());
		RingListAdapter shared = rings(homeList(main, 2));
		assertEquals(10, shared.getCount());

		// scrolled to its end, the newest list adds page 2: the last 10 of the 60-ring catalogue
		newest.setSelection(newest.getCount() - 1);
		// Idling lets the selection take effect so the last row is laid out before the
		// scroll-state callback.
		ShadowLooper.idleMainLooper();
		((PullToLoadMore) newest).onScrollStateChanged(newest, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The idle scroll state at the end of the list is what triggers load more, called directly
		// instead of through a real scroll.
		waitFor(() -> rings(newest).getCount() == 60);
		assertEquals("晴天", title(rings(newest), newest, 59));

		// a pull to refresh puts page 1 back, and the next load more asks for page 2 again
		Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
		pulled.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) pulled.get(newest.getParent())).onRefresh();
		waitFor(() -> rings(newest).getCount() == 50);
		((PullToLoadMore) newest).onScrollStateChanged(newest, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Reaching 60 again shows the refresh reset the page, so this load more fetched page 2 and
		// not page 3.
		waitFor(() -> rings(newest).getCount() == 60);
	}

	@Test
	public void homePagesTakeALoadedPageOnTheMainThread() throws Exception {
		MainActivity main = openMain();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		// The private list fields of the newest and hottest fragments, indexed by page; the shared
		// page is not covered.
		String[] lists = {"mLatestList", "mHostList"};
		for (int page = 0; page < 2; page++) {
			ListView list = homeList(main, page);
			Fragment fragment = ((HomeTabFragmentAdapter) pager.getAdapter()).getItem(page);
			Field field = fragment.getClass().getDeclaredField(lists[page]);
			field.setAccessible(true);
			List<Thread> adders = new ArrayList<Thread>();
			// The replacement copies the current rows, so counts continue from 50, and records the
			// thread of every addAll call.
			field.set(fragment, new ArrayList<RingInfo>((List<RingInfo>) field.get(fragment)) {
				@Override
				public boolean addAll(Collection<? extends RingInfo> rows) {
					adders.add(Thread.currentThread());
					return super.addAll(rows);
				}
			});
			list.setSelection(list.getCount() - 1);
			ShadowLooper.idleMainLooper();
			((PullToLoadMore) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			// Waiting for 60 ensures the page has arrived before the recorded threads are checked.
			// The singleton comparison then also requires exactly one addAll call.
			waitFor(() -> rings(list).getCount() == 60);
			// the page reaches the shown list on the main thread, not on the worker that fetched it
			assertEquals(Collections.singletonList(Looper.getMainLooper().getThread()), adders);
		}
	}

	@Test
	public void loadMoreAfterAFailedFetchBringsTheNextPage() throws Exception {
		ListView hottest = homeList(openMain(), 1);
		hottest.setSelection(hottest.getCount() - 1);
		ShadowLooper.idleMainLooper();
		// no route to the server: the first load more finds nothing
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		try {
			((PullToLoadMore) hottest).onScrollStateChanged(hottest, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			// The load_have_what toast marks the failed fetch as finished, and waiting for it
			// keeps the proxy in place until then.
			waitForToast(hottest.getContext().getString(R.string.load_have_what));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		((PullToLoadMore) hottest).onScrollStateChanged(hottest, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Reaching 60 shows that the retry after the failure fetched page 2.
		waitFor(() -> rings(hottest).getCount() == 60);
	}

	@Test
	public void homePagesShowTheirListAgainInAViewMadeAgain() throws Exception {
		MainActivity main = openMain();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		for (int page = 0; page < 3; page++) {
			int count = rings(homeList(main, page)).getCount();
			Fragment fragment = ((HomeTabFragmentAdapter) pager.getAdapter()).getItem(page);
			// commitNow runs the detach and the attach at once, so the fragment's view is
			// destroyed and created again before the checks.
			fragment.getFragmentManager().beginTransaction().detach(fragment).commitNow();
			fragment.getFragmentManager().beginTransaction().attach(fragment).commitNow();
			ShadowLooper.idleMainLooper();
			ListView list = (ListView) fragment.getView().findViewById(R.id.lv_ring);
			assertTrue(list.isShown());
			// The rebuilt list must already hold the same number of rings, without any wait.
			assertEquals(count, rings(list).getCount());
		}
	}

	@Test
	public void categoryShortcutAndBannerShowTheirRings() throws Exception {
		MainActivity main = openMain();
		// Waits for page 0 so the home screen has loaded before the shortcut is clicked.
		homeList(main, 0);

		// the call-ring shortcut: class 5
		main.findViewById(R.id.re_phone_call_ring).performClick();
		assertEquals(4, rings(classList(startNext(main, HomeRingDataActivity.class))).getCount());

		// the banner's third image: the search for 小幸运
		ViewPager banner = (ViewPager) ((ViewGroup) main.findViewById(R.id.autoroll)).getChildAt(0);
		// false skips the smooth scroll, so the page is in place after one idle.
		banner.setCurrentItem(2, false);
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < banner.getChildCount(); i++) {
			// ViewPager lays its pages side by side and scrolls to the current one, so the child
			// whose left edge equals scrollX is the page on screen, and only that child is
			// clicked.
			if (banner.getChildAt(i).getLeft() == banner.getScrollX()) {
				banner.getChildAt(i).performClick();
			}
		}
		ListView found = classList(startNext(main, ViewPagerDataActivity.class));
		assertEquals(1, rings(found).getCount());
		assertEquals("小幸运", title(rings(found), found, 0));

		// the category tab's second cell: class 6
		((ViewGroup) main.findViewById(R.id.main_tabs)).getChildAt(1).performClick();
		// Clicking the second child of main_tabs switches to the category tab.
		GridView grid = (GridView) main.findViewById(R.id.gv_main);
		// The grid gets its adapter once the categories have loaded.
		waitFor(() -> grid.getAdapter() != null);
		// performItemClick with position 1 and id 1 calls the grid's item listener as a tap would;
		// the view argument may be null here.
		grid.performItemClick(null, 1, 1);
		HomeRingDataActivity category = startNext(main, HomeRingDataActivity.class);
		assertEquals(main.getString(R.string.tv_move_advertising), ((TextView) category.findViewById(R.id.tv_title)).getText());
		ListView list = classList(category);
		assertEquals(2, rings(list).getCount());
		// The check accepts either row, so the order of the two rings is left open.
		assertTrue(title(rings(list), list, 0).equals("新闻联播片头") || title(rings(list), list, 1).equals("新闻联播片头"));
	}

	/** The list of HomeRingDataActivity / ViewPagerDataActivity once the server has answered. */
	static ListView classList(Activity activity) throws InterruptedException {
		// Both activities use the list id pulll_listview, so one helper serves them.
		waitFor(() -> rings((ListView) activity.findViewById(R.id.pulll_listview)) != null);
		return (ListView) activity.findViewById(R.id.pulll_listview);
	}
}
