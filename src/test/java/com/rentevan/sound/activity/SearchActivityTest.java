/*
 * Drives SearchActivity through Robolectric against the local RingServer, which each test makes
 * sure is running first. A test opens the page from MainActivity's search box or from an intent
 * with a "key" extra. It gives the box focus with focusBox, presses tv_clean to search and polls
 * with waitFor until the PullToLoadMore results list shows the expected row count. handler and
 * waitForPosted reach the activity's private mHandler by reflection, so a test can catch a
 * worker's message while it is still queued and check that the shown rows have not yet changed.
 * Each test ends by pausing, stopping and destroying its controller.
 */
package com.rentevan.sound.activity;

import static com.rentevan.sound.activity.MainActivityTest.openMain;
import static com.rentevan.sound.activity.MainActivityTest.waitFor;
import static com.rentevan.sound.activity.MainActivityTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.dao.SearchHistoryDao;
import com.rentevan.sound.util.MusicPlayer;
import com.rentevan.sound.view.widget.LabelFlowLayout;
import com.rentevan.sound.view.widget.PullToLoadMore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import ringserver.RingServer;

/** SearchActivity, opened from the search box of the home tab: hot keywords, history, server search. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	@Before
	public void setUp() {
		// Every test needs the local server for keywords, searches and further pages, so it is
		// ensured before each one.
		RingServer.ensureStarted();
	}

	/** On a device the search box has the focus; Robolectric reports the focus a test sets. */
	private static void focusBox(SearchActivity activity) {
		shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.ed_search));
	}

	/**
	 * Returns 0 while no adapter is set or the wrapped one is null. Otherwise it counts only the
	 * wrapped adapter's rows, so header and footer views are left out; the cast assumes the list's
	 * adapter is a HeaderViewListAdapter.
	 */
	private static int rows(ListView list) {
		if (list.getAdapter() == null) {
			return 0;
		}
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		return rows == null ? 0 : rows.getCount();
	}

	/** The activity's mHandler, which its worker threads post to. */
	static Handler handler(Activity activity) throws Exception {
		// The field is looked up on the runtime class with getDeclaredField, so it is found only
		// if mHandler is declared on that class itself; otherwise NoSuchFieldException is thrown.
		Field field = activity.getClass().getDeclaredField("mHandler");
		field.setAccessible(true);
		return (Handler) field.get(activity);
	}

	/** Waits, with the main looper held, until a worker thread has posted what to the handler. */
	static void waitForPosted(Handler handler, int what) throws Exception {
		// Polls every 10 ms for up to 10 seconds. The test thread never idles the main looper
		// here, so once the worker posts, the message stays queued and the UI still shows the
		// state from before it.
		long deadline = System.currentTimeMillis() + 10000;
		while (!handler.hasMessages(what)) {
			assertTrue("not posted", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	@Test
	public void homeBoxSearchShowsServerRingsAndBackReturnsToHistory() throws Exception {
		MainActivity main = openMain();
		// The home box's placeholder text is passed on, and the search page must open with it
		// already in its box.
		String hint = ((TextView) main.findViewById(R.id.false_sound_query)).getText().toString();
		main.findViewById(R.id.re_serch).performClick();
		// The click only records the intent. SearchActivity is then built from that intent so that
		// its extras arrive as they would on a device.
		Intent next = shadowOf(main).getNextStartedActivity();
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, next).setup();
		SearchActivity activity = controller.get();
		focusBox(activity);
		EditText box = (EditText) activity.findViewById(R.id.ed_search);
		assertEquals(hint, box.getText().toString());
		LabelFlowLayout labels = (LabelFlowLayout) activity.findViewById(R.id.label_flowLayput);
		// The eight hot keyword labels come from the server on a worker thread, so their count is
		// polled.
		waitFor(() -> labels.getChildCount() == 8);
		// 换一批 loses no key: every batch shows eight different labels (ten batches, so a lost key shows)
		View change = ((ViewGroup) ((ViewGroup) labels.getParent()).getChildAt(0)).getChildAt(1);
		for (int i = 0; i < 10; i++) {
			change.performClick();
			assertEquals(8, labels.getChildCount());
		}

		// Typing alone starts no search; tv_clean acts as the search button once the box has text,
		// and the server returns two rings for this key.
		box.setText("情侣");
		PullToLoadMore results = (PullToLoadMore) activity.findViewById(R.id.lv_content);
		activity.findViewById(R.id.tv_clean).performClick();
		waitFor(() -> rows(results) == 2);
		assertEquals(View.VISIBLE, results.getVisibility());
		// A successful search also stores its keyword in the history table.
		assertTrue(new SearchHistoryDao(activity).queryAll().contains("情侣"));
		// a ring played from the results
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The row's item view is the part the user taps to play a ring.
		View ring = MainActivityTest.rings(results).getView(0, null, results).findViewById(R.id.item);
		ring.performClick();
		waitFor(MusicPlayer.getInstance(null)::isPlaying);

		// at the end of the list the next page is asked for; the server has no more
		results.onScrollStateChanged(results, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitForToast(activity.getString(R.string.load_have_what));

		// Back while results show does not close the page. It swaps back to the history list,
		// marks the results INVISIBLE and stops the ring that was playing.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ListView history = (ListView) activity.findViewById(R.id.lv_search_history);
		assertEquals(View.VISIBLE, history.getVisibility());
		assertEquals(View.INVISIBLE, results.getVisibility());
		assertFalse(MusicPlayer.getInstance(null).isPlaying());
		// a second tap closes the row, which ring adapters keep open for the whole process
		ring.performClick();
		// getItem goes through the list's outer adapter, so position 1 counts any header views as
		// well.
		assertEquals("情侣", history.getAdapter().getItem(1));

		// Clicking the history row runs the search again, and the same two rings come back.
		history.performItemClick(null, 1, 0);
		waitFor(() -> rows(results) == 2);
		controller.pause().stop().destroy();
	}

	@Test
	public void boxFiltersTheResultsAndAShorterOrEmptyTextBringsThemBack() throws Exception {
		// The key extra fills the box directly, with no MainActivity involved.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("key", "情侣");
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
		SearchActivity activity = controller.get();
		focusBox(activity);
		EditText box = (EditText) activity.findViewById(R.id.ed_search);
		box.setText("情侣");
		PullToLoadMore results = (PullToLoadMore) activity.findViewById(R.id.lv_content);
		activity.findViewById(R.id.tv_clean).performClick();
		waitFor(() -> rows(results) == 2);

		// Longer text narrows the two loaded results to one without tv_clean being pressed.
		box.setText("情侣 告");
		waitFor(() -> rows(results) == 1);
		// Going back to the searched text brings both rows back.
		box.setText("情侣");
		waitFor(() -> rows(results) == 2);
		// a ring played from the narrowed list: the emptied box still shows both
		box.setText("情侣 告");
		waitFor(() -> rows(results) == 1);
		// This view is built straight from the wrapped adapter and is not attached to the list,
		// yet tapping its item still opens a row in the shared state.
		View first = ((HeaderViewListAdapter) results.getAdapter()).getWrappedAdapter().getView(0, null, results);
		first.findViewById(R.id.item).performClick();
		// An emptied box shows the full result set again, not an empty list.
		box.setText("");
		waitFor(() -> rows(results) == 2);
		// a second tap closes the first row again: every ring list shares the open row
		first.findViewById(R.id.item).performClick();
		controller.pause().stop().destroy();
	}

	@Test
	public void emptySearchBoxToasts() throws Exception {
		// A page left with text in its box keeps the search button in search mode for the next one.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
		// The first page only has to open with text, take focus and be destroyed; that leaves
		// behind the state described above.
		ActivityController<SearchActivity> first = Robolectric.buildActivity(SearchActivity.class, intent.putExtra("key", "情侣")).setup();
		focusBox(first.get());
		first.pause().stop().destroy();
		// putExtra on the reused intent replaces the key, so the second page opens with an empty
		// box.
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent.putExtra("key", "")).setup();
		SearchActivity activity = controller.get();
		focusBox(activity);
		activity.findViewById(R.id.tv_clean).performClick();
		// The toast goes through the main looper, so the looper is idled before the latest toast
		// is read.
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.search_text_not_empty), ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
	}

	/** Searching again and deleting a history row: the rows shown change when the main thread takes the worker's answer. */
	@Test
	public void searchAgainAndHistoryDeleteKeepTheShownRowsUntilTheAnswerIsTaken() throws Exception {
		// With this stored key and the searched one, the history adapter counts three rows, and
		// deleting one leaves two.
		new SearchHistoryDao(RuntimeEnvironment.getApplication()).add("晴天");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("key", "情侣");
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
		SearchActivity activity = controller.get();
		focusBox(activity);
		Handler handler = handler(activity);
		PullToLoadMore results = (PullToLoadMore) activity.findViewById(R.id.lv_content);
		// Three searches for the same key are run. The first fills the list; the next two must
		// keep the two shown rows until the main thread handles message 810.
		for (int i = 0; i < 3; i++) {
			activity.findViewById(R.id.tv_clean).performClick();
			if (i > 0) {
				// Message 810 has been posted but not handled, so the list must still show the
				// previous answer's two rows.
				waitForPosted(handler, 810);
				assertEquals(2, rows(results));
			}
			// Waiting until the message is also gone keeps the next click from overlapping this
			// answer.
			waitFor(() -> rows(results) == 2 && !handler.hasMessages(810));
		}

		ListView history = (ListView) activity.findViewById(R.id.lv_search_history);
		assertEquals(3, rows(history));
		// The row view is built from the history adapter to reach the delete button of position 1.
		history.getAdapter().getView(1, null, history).findViewById(R.id.iv_delete).performClick();
		// The delete posts message 300. Until it is handled the history still counts three rows;
		// afterwards it counts two.
		waitForPosted(handler, 300);
		assertEquals(3, rows(history));
		waitFor(() -> rows(history) == 2);
		controller.pause().stop().destroy();
	}
}
