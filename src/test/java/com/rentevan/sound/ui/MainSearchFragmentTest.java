/*
 * Checks the search tab of RingMainActivity: a hot keyword or a typed word starts
 * SeachListActivity, whose rows must match, and an empty search only toasts. searchTab first drops
 * the confirm dialog's start, so the next started activity that results reads is the one the
 * search started. results builds that activity from the intent and waits for its list to load.
 */
package com.rentevan.sound.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.rentevan.sound.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ringserver.RingServer;

@RunWith(RobolectricTestRunner.class)
public class MainSearchFragmentTest {

	@Before
	public void server() {
		RingServer.ensureStarted();
	}

	/** The search tab of a started RingMainActivity, the confirm dialog's start taken off. */
	private static View searchTab(RingMainActivity main) {
		// The main activity starts the confirm dialog on launch; taking it off here is why the
		// later reads see only what the search started.
		shadowOf(main).getNextStartedActivity();
		((TabHost) main.findViewById(R.id.ring_main_tabhost)).setCurrentTab(2);
		return main.findViewById(R.id.ring_main_search_f);
	}

	/** The SeachListActivity the search tab started, once its list is loaded. */
	private static ListView results(RingMainActivity main) {
		Intent next = shadowOf(main).getNextStartedActivity();
		// Fails unless the search opened SeachListActivity.
		assertEquals(SeachListActivity.class.getName(), next.getComponent().getClassName());
		SeachListActivity found = Robolectric.buildActivity(SeachListActivity.class, next).setup().get();
		ListView list = (ListView) found.findViewById(R.id.list_fragment_list);
		OldDoor.waitFor(() -> list.getAdapter() != null);
		return list;
	}

	@Test
	public void hotKeywordAndTypedWordShowMatchingRings() {
		RingMainActivity main = OldDoor.start();
		View tab = searchTab(main);
		GridView hotKeys = (GridView) tab.findViewById(R.id.main_search_hotkey_gv);
		OldDoor.waitFor(() -> hotKeys.getAdapter().getCount() > 0);
		View first = hotKeys.getAdapter().getView(0, null, hotKeys);
		// The tile's title has three characters before the keyword, and substring(3) keeps the
		// keyword alone.
		String key = ((TextView) first.findViewById(R.id.content_icon_title)).getText().toString().substring(3);
		hotKeys.performItemClick(first, 0, 0);
		ListView list = results(main);
		// Footer views are not ring rows, so they are left out of the count.
		int rows = list.getAdapter().getCount() - list.getFooterViewsCount();
		assertTrue(rows > 0);
		for (int i = 0; i < rows; i++) {
			View row = list.getAdapter().getView(i, null, list);
			String shown = ((TextView) row.findViewById(R.id.tv_ring_name)).getText() + " "
					+ ((TextView) row.findViewById(R.id.tv_ring_abouth)).getText();
			// A row matches when the keyword appears in its name or its second text line; the
			// joined text is the failure message.
			assertTrue(shown, shown.contains(key));
		}

		((EditText) tab.findViewById(R.id.main_search_auto_tv)).setText("情侣");
		tab.findViewById(R.id.main_search_Btn).performClick();
		List<String> titles = OldDoor.titles(results(main));
		// The typed 情侣 must yield exactly two rings; the titles show up in the message when it
		// does not.
		assertEquals(titles.toString(), 2, titles.size());
	}

	@Test
	public void emptySearchOnlyToasts() {
		RingMainActivity main = OldDoor.start();
		searchTab(main).findViewById(R.id.main_search_Btn).performClick();
		assertEquals("关键字不能为空", ShadowToast.getTextOfLatestToast());
		// Null: the empty search started no activity.
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
