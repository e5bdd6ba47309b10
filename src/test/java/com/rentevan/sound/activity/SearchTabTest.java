/*
 * Exercises the search tab of MainActivity with Robolectric and the local RingServer. searchTab
 * clicks the third tab, runs the main looper so the fragment switch takes effect, and finds the
 * SearchFragment among the activity's fragments. That fragment's child fragment manager holds the
 * result pages pushed over the hot keyword grid. Tests poll with waitFor from MainActivityTest and
 * idle the main looper after clicks, so that posted work runs before anything is asserted.
 */
package com.rentevan.sound.activity;

import static com.rentevan.sound.activity.MainActivityTest.openMain;
import static com.rentevan.sound.activity.MainActivityTest.rings;
import static com.rentevan.sound.activity.MainActivityTest.title;
import static com.rentevan.sound.activity.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.adapter.RingListAdapter;
import com.rentevan.sound.dao.SearchHistoryDao;
import com.rentevan.sound.fragment.SearchFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ringserver.RingServer;

/** The search tab of MainActivity: hot keyword grid, its results on the tab's back stack, history. */
@RunWith(RobolectricTestRunner.class)
public class SearchTabTest {

	@Before
	public void setUp() {
		RingServer.ensureStarted();
	}

	private static SearchFragment searchTab(MainActivity main) {
		((ViewGroup) main.findViewById(R.id.main_tabs)).getChildAt(2).performClick();
		ShadowLooper.idleMainLooper();
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof SearchFragment) {
				return (SearchFragment) fragment;
			}
		}
		throw new AssertionError("no search tab");
	}

	@Test
	public void hotKeywordShowsItsRingsAndBackReturnsToTheGrid() throws Exception {
		MainActivity main = openMain();
		FragmentManager results = searchTab(main).getChildFragmentManager();
		GridView grid = (GridView) main.findViewById(R.id.grid_view);
		// The grid is filled with eight keywords from the server on another thread.
		waitFor(() -> grid.getChildCount() == 8);

		// the hot keywords are authors and titles, drawn at random: a title finds its ring
		boolean found = false;
		// The loop stops at the first keyword that returns rings. A keyword with no match shows a
		// toast instead, which is why toasts are reset before each click.
		for (int i = 0; i < 8 && !found; i++) {
			String keyword = ((TextView) grid.getChildAt(i)).getText().toString();
			ShadowToast.reset();
			grid.getChildAt(i).performClick();
			ShadowLooper.idleMainLooper();
			// The result page is the first fragment in the tab's child manager.
			ListView list = (ListView) results.getFragments().get(0).getView().findViewById(R.id.lv_content);
			waitFor(() -> rings(list) != null || ShadowToast.shownToastCount() > 0);
			RingListAdapter rings = rings(list);
			if (rings != null) {
				found = true;
				for (int r = 0; r < rings.getCount(); r++) {
					// Every ring returned must carry the keyword in its title.
					assertTrue(title(rings, list, r).contains(keyword));
				}
			}
			// Back pops the result page off the child back stack rather than leaving the activity,
			// whether or not rings were found.
			main.onBackPressed();
			ShadowLooper.idleMainLooper();
			assertEquals(0, results.getBackStackEntryCount());
			assertTrue(grid.isShown());
		}
		// At least one of the eight keywords must have been a title that matched.
		assertTrue(found);
	}

	@Test
	public void historyRowDeletesOneAndTheLastRowClearsAll() throws Exception {
		SearchHistoryDao dao = new SearchHistoryDao(RuntimeEnvironment.getApplication());
		dao.add("DJ");
		dao.add("情侣");
		MainActivity main = openMain();
		searchTab(main);
		ListView history = (ListView) main.findViewById(R.id.lv_search_history);
		// Two stored keys give three rows: the keys plus a last row holding tv_clean_all.
		waitFor(() -> history.getChildCount() == 3);

		// Row 0 holds the first key added, "DJ"; its delete removes it from both the table and the
		// list.
		history.getChildAt(0).findViewById(R.id.iv_delete).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("情侣"), dao.queryAll());
		assertEquals(2, history.getChildCount());
		assertEquals("情侣", ((TextView) history.getChildAt(0).findViewById(R.id.tv_history)).getText());

		// the 清除历史记录 row clears the rest
		history.getChildAt(1).findViewById(R.id.tv_clean_all).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(dao.queryAll().isEmpty());
		// After clearing, no rows remain, not even the clear row.
		assertEquals(0, history.getChildCount());
	}
}
