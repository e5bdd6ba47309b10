package com.rentevan.sound.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.rentevan.sound.R;
import com.rentevan.sound.dao.SearchHistoryDao;
import com.rentevan.sound.view.widget.LabelFlowLayout;
import com.rentevan.sound.view.widget.PullToLoadMore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ringserver.RingServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	/** The intent the home tab's search box builds. */
	private static ActivityController<SearchActivity> open(String key) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("key", key);
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
		// On a device the search box has the focus; Robolectric reports the focus a test sets.
		shadowOf(controller.get()).setCurrentFocus(controller.get().findViewById(R.id.ed_search));
		return controller;
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	private static int rows(ListView list) {
		if (list.getAdapter() == null) {
			return 0;
		}
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		return rows == null ? 0 : rows.getCount();
	}

	@Test
	public void searchShowsServerRingsAndBackReturnsToHistory() throws Exception {
		RingServer.ensureStarted();
		ActivityController<SearchActivity> controller = open("周");
		final SearchActivity activity = controller.get();
		assertEquals("周", ((EditText) activity.findViewById(R.id.ed_search)).getText().toString());
		final LabelFlowLayout labels = (LabelFlowLayout) activity.findViewById(R.id.label_flowLayput);
		waitFor(() -> labels.getChildCount() == 8);

		final PullToLoadMore results = (PullToLoadMore) activity.findViewById(R.id.lv_content);
		activity.findViewById(R.id.tv_clean).performClick();
		waitFor(() -> rows(results) == 4);
		assertEquals(View.VISIBLE, results.getVisibility());
		assertTrue(new SearchHistoryDao(activity).queryAll().contains("周"));

		// At the end of the list the next page is asked for; the server has no more.
		results.onScrollStateChanged(results, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		waitFor(() -> activity.getString(R.string.load_have_what).equals(ShadowToast.getTextOfLatestToast()));

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		final ListView history = (ListView) activity.findViewById(R.id.lv_search_history);
		assertEquals(View.VISIBLE, history.getVisibility());
		assertEquals(View.INVISIBLE, results.getVisibility());
		assertEquals("周", history.getAdapter().getItem(1));

		history.performItemClick(null, 1, 0);
		waitFor(() -> rows(results) == 4);
		controller.pause().stop().destroy();
	}

	@Test
	public void emptySearchBoxToasts() throws Exception {
		RingServer.ensureStarted();
		// A search box left with text keeps the button in search mode for the next page opened.
		ActivityController<SearchActivity> first = open("周");
		first.pause().stop().destroy();
		ActivityController<SearchActivity> controller = open("");
		SearchActivity activity = controller.get();
		activity.findViewById(R.id.tv_clean).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.search_text_not_empty), ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
	}
}
