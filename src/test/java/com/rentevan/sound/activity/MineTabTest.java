/*
 * Drives the mine tab under Robolectric: each test opens MainActivity through the guide's skip
 * button, switches to the tab, taps one of its entries and checks the screen that startNext
 * returns. setUp starts the ring server, mounts external storage, empties the download directory
 * and registers TitledMediaStore for the media authority, so no test starts with downloaded files
 * or media rows. All list checks go through list(), which waits for the adapter, and row(), which
 * skips header views, so positions in the tests count rings only. pause().resume() on the kept
 * controller makes the tab read its counts and ring names again.
 */
package com.rentevan.sound.activity;

import static com.rentevan.sound.activity.MainActivityTest.startNext;
import static com.rentevan.sound.activity.MainActivityTest.waitFor;
import static com.rentevan.sound.activity.MainActivityTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.adapter.FaviterRingListAdapter;
import com.rentevan.sound.bean.DIYRingInfo;
import com.rentevan.sound.bean.RingInfo;
import com.rentevan.sound.constant.NetConstant;
import com.rentevan.sound.db.DIYDBOperator;
import com.rentevan.sound.db.DownloadDBOperator;
import com.rentevan.sound.db.FaviterDBOperator;
import com.rentevan.sound.util.MusicPlayer;
import com.rentevan.sound.util.Tools;
import com.rentevan.sound.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import ringserver.RingServer;

/**
 * The mine tab of the new door (GuideActivity, MainActivity's fifth tab) and the screens it opens:
 * the DIY, favourite and download lists and the call / message / alarm ring setting. The tables
 * are kept for the whole process, so a test removes the rows it adds.
 */
@RunWith(RobolectricTestRunner.class)
public class MineTabTest {
	/**
	 * Controller of the MainActivity built by openMain; kept so a test can run pause().resume()
	 * and make the tab refresh.
	 */
	private ActivityController<MainActivity> main;

	/** RingRowsTest's media store, which also gives the title of a row, as Ringtone.getTitle asks. */
	public static class TitledMediaStore extends RingRowsTest.MediaStoreProvider {
		/**
		 * Answers a one-row cursor for an item uri whose last segment is a 1-based row number: a
		 * uri ending in 1 reads rows.get(0), the first inserted row. The _ID column echoes that
		 * segment and every other requested column comes from the stored ContentValues, null when
		 * absent. A last segment that is not a number makes parseInt throw, and a number past the
		 * stored rows throws IndexOutOfBoundsException.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			ContentValues row = rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = MediaStore.MediaColumns._ID.equals(projection[i]) ? uri.getLastPathSegment() : row.get(projection[i]);
			}
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(values);
			return cursor;
		}
	}

	@Before
	public void setUp() {
		// The server must be up before any activity asks it for ring lists or files, so it is
		// started before each test.
		RingServer.ensureStarted();
		// a mounted card with no downloaded rings yet, and a media store that takes ring rows
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// listFiles returns null when the directory is missing, which the loop condition guards;
		// with the directory empty the first test can take listFiles()[0] as the one file it
		// downloads.
		File[] downloaded = new File(NetConstant.DOWNLOAD_PATH).listFiles();
		for (int i = 0; downloaded != null && i < downloaded.length; i++) {
			downloaded[i].delete();
		}
		// rows is static and shared with RingRowsTest, so it is cleared before the provider is
		// registered; the alarm test relies on its insert coming back as row 1.
		RingRowsTest.MediaStoreProvider.rows.clear();
		Robolectric.setupContentProvider(TitledMediaStore.class, "media");
	}

	/** Skip on the guide opens MainActivity; its fifth tab is the mine tab. */
	private MainActivity openMain() {
		// The skip click starts MainActivity by intent, which Robolectric records rather than
		// launches, so that recorded intent is used to build MainActivity.
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		guide.findViewById(R.id.tv_tiao).performClick();
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(guide).getNextStartedActivity()).setup();
		return main.get();
	}

	private void showMineTab() {
		((ViewGroup) main.get().findViewById(R.id.main_tabs)).getChildAt(4).performClick();
	}

	private String text(int id) {
		return ((TextView) main.get().findViewById(id)).getText().toString();
	}

	/** The list of a MineRingActivity / RingSettingActivity once its rows are read. */
	private static ListView list(Activity activity, int id) throws Exception {
		ListView list = (ListView) activity.findViewById(id);
		// The adapter is set only once the rows are read; until then getAdapter is null and row()
		// would fail.
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	private static View row(ListView list, int position) {
		// Adapter positions include header views, so with one header ring 0 is position 1. A null
		// convertView makes the adapter build a fresh row from its current state rather than reuse
		// an old view.
		return list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
	}

	private static String name(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The ring rows of a list, without its header and footer. */
	private static int rows(ListView list) {
		// For example, a list with one header, one footer and 20 rings has getCount 22 and gives
		// 20.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void favouriteAndDownloadShowOnTheMineTabAndGoWhenRemoved() throws Exception {
		// The first ring of the newest list is favourited and downloaded, giving the mine tab one
		// entry in each count.
		ListView newest = MainActivityTest.homeList(openMain(), 0);
		View ring = MainActivityTest.rings(newest).getView(0, null, newest);
		String title = name(ring, R.id.tv_ring_name);
		ring.findViewById(R.id.tv_collect).performClick();
		waitForToast("已收藏");
		ring.findViewById(R.id.tv_download).performClick();
		waitForToast(title + "下载完成");
		// setUp emptied the download directory, so the only file in it is the one just downloaded.
		File file = new File(NetConstant.DOWNLOAD_PATH).listFiles()[0];

		showMineTab();
		// Both counts are polled together until each reads 1.
		waitFor(() -> text(R.id.tv_collection_num).equals("1") && text(R.id.tv_download_num).equals("1"));

		// favourites: the ring; un-favourite leaves the list empty
		main.get().findViewById(R.id.ll_collection).performClick();
		// The title check shows the entry opened the list as favourites.
		MineRingActivity favourites = startNext(main.get(), MineRingActivity.class);
		assertEquals(main.get().getString(R.string.mine_collection), ((TextView) favourites.findViewById(R.id.tv_title)).getText());
		ListView list = list(favourites, R.id.list_data);
		assertEquals(1, list.getCount());
		// Un-favouriting from this list removes the row added above, so nothing of it is left for
		// later tests.
		row(list, 0).findViewById(R.id.tv_uncollect).performClick();
		waitFor(() -> list.getCount() == 0);
		assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
		assertEquals(main.get().getString(R.string.no_collection), ((TextView) list.getEmptyView()).getText());

		// downloads: the ring; delete asks first, then removes the row and the file
		main.get().findViewById(R.id.ll_download).performClick();
		ListView downloads = list(startNext(main.get(), MineRingActivity.class), R.id.list_data);
		assertEquals(title, name(row(downloads, 0), R.id.tv_ring_name));
		row(downloads, 0).findViewById(R.id.tv_delete).performClick();
		// Delete only opens a confirm dialog; the row and the file go after its submit button.
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_submit).performClick();
		waitFor(() -> downloads.getCount() == 0);
		assertFalse(file.exists());

		// back on the tab, the counts follow
		main.pause().resume();
		// onResume makes the tab read both counts again; they return to 0 because the rows added
		// above were removed.
		waitFor(() -> text(R.id.tv_collection_num).equals("0") && text(R.id.tv_download_num).equals("0"));
	}

	@Test
	public void favouritesCollapseStaysAndTheirFilterWidensAndClearsBackToAll() throws Exception {
		// Favourites here are written straight to the table from the server's category listing,
		// not through the UI.
		FaviterDBOperator favourites = FaviterDBOperator.getInstance(RuntimeEnvironment.getApplication());
		List<RingInfo> added = new ArrayList<>();
		for (RingInfo ring : Tools.GetRingInfofromUrl("http://m.5577.com/ring/xml.asp?a=0&f=ClassId&i=12&PageSize=50&p=1")) {
			// Only rings whose titles match the pattern and that addFavoriteRing reports as newly
			// added go into added, so the finally block removes exactly those.
			if (ring.getTitleName().matches("童谣 0[56]|小星星") && favourites.addFavoriteRing(ring)) {
				added.add(ring);
				for (String path : new String[] { ring.getRingName(), NetConstant.CACHE_PATH + Utils.getFileName(ring.getRingName()) }) {
					// Both the stream url and the cache file path get a 60 s media info, so the
					// shadow player can prepare whichever source a preview uses.
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
				}
			}
		}
		try {
			openMain();
			showMineTab();
			main.get().findViewById(R.id.ll_collection).performClick();
			ListView list = list(startNext(main.get(), MineRingActivity.class), R.id.list_data);

			// played, paused and collapsed, the row stays collapsed when drawn again
			MusicPlayer player = MusicPlayer.getInstance(null);
			// Row 2 must be the third ring added, since the wait below compares the player's
			// source with added.get(2).
			View open = row(list, 2);
			open.findViewById(R.id.item).performClick();
			waitFor(() -> player.isPlaying() && DataSource.toDataSource(added.get(2).getRingName()).equals(shadowOf(MusicPlayer.mediaPlayer).getDataSource()));
			// iv_play pauses and a second item tap collapses the row; a freshly built row 2 still
			// has its operations hidden, so the collapsed state is kept by the adapter, not by the
			// old view.
			open.findViewById(R.id.iv_play).performClick();
			open.findViewById(R.id.item).performClick();
			assertEquals(View.GONE, row(list, 2).findViewById(R.id.li_operate).getVisibility());

			// a two-letter prefix, then one letter; a ring played from the narrowed list; no prefix
			Filter filter = ((FaviterRingListAdapter) list.getAdapter()).getFilter();
			// 05 matches one title and 0 matches two, so going from 05 to 0 shows the filter
			// rereads the full list rather than narrowing its last result.
			filter.filter("05");
			waitFor(() -> list.getCount() == 1);
			filter.filter("0");
			waitFor(() -> list.getCount() == 2);
			// A ring is played from the narrowed list; clearing the prefix must still bring back
			// all three rows.
			row(list, 0).findViewById(R.id.item).performClick();
			filter.filter("");
			waitFor(() -> list.getCount() == 3);
		} finally {
			// Runs even when an assertion fails, so these favourites never reach later tests.
			for (RingInfo ring : added) {
				favourites.removeFavoriteRing(ring.getRingName());
			}
		}
	}

	@Test
	public void ringSettingFilterFindsEachPrefixAndClearsBackToAllAfterAPlay() throws Exception {
		openMain();
		showMineTab();
		main.get().findViewById(R.id.mine_ring_call).performClick();
		RingSettingActivity setting = startNext(main.get(), RingSettingActivity.class);
		ListView list = list(setting, R.id.ring_list);
		// rows() leaves out header and footer views, so all is the number of rings before any
		// search.
		int all = rows(list);
		EditText box = (EditText) setting.findViewById(R.id.ed_search);
		// Each change reruns the search from the full list: 小 and 稻 each match one ring, and the
		// second must be the named one, which a search over the first result could not give.
		box.setText("小");
		waitFor(() -> rows(list) == 1);
		box.setText("稻");
		waitFor(() -> rows(list) == 1 && name(row(list, 0), R.id.tv_ring_name).equals("稻香 周杰伦"));
		// After a play from the filtered list, an empty box must restore the first count.
		row(list, 0).findViewById(R.id.item).performClick();
		box.setText("");
		waitFor(() -> rows(list) == all);
	}

	@Test
	public void ringFoundAndSetInRingSettingBecomesTheCallRingAndShowsOnTheMineTab() throws Exception {
		openMain();
		showMineTab();
		main.get().findViewById(R.id.mine_ring_call).performClick();
		RingSettingActivity setting = startNext(main.get(), RingSettingActivity.class);
		ListView list = list(setting, R.id.ring_list);

		// the title search asks the server
		((EditText) setting.findViewById(R.id.ed_search)).setText("晴天");
		// The category adapter and its count are kept to check that the search answer arrives as a
		// new adapter and leaves the old rows untouched meanwhile.
		ListAdapter category = list.getAdapter();
		int shown = category.getCount();
		setting.findViewById(R.id.tv_clean).performClick();
		// the category rows stay until the main thread takes the answer
		SearchActivityTest.waitForPosted(SearchActivityTest.handler(setting), 810);
		assertEquals(shown, category.getCount());
		waitFor(() -> list.getAdapter() != category);
		View ring = row(list, 0);
		assertEquals("晴天", name(ring, R.id.tv_ring_name));

		ring.findViewById(R.id.tv_ring_set).performClick();
		// Setting the ring writes the default ringtone uri, polled until it is no longer null.
		waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(setting, RingtoneManager.TYPE_RINGTONE) != null);
		// the media player the tab's Ringtone opens knows the ring set
		Uri set = RingtoneManager.getActualDefaultRingtoneUri(setting, RingtoneManager.TYPE_RINGTONE);
		// The Ringtone the tab opens to read the title prepares this uri, so it needs a media info
		// of its own.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(setting, set), new ShadowMediaPlayer.MediaInfo(4000, 0));

		// back on the tab, the call ring's title is the one set
		main.pause().resume();
		// onResume rereads the call ring, whose title comes through TitledMediaStore's row for the
		// set uri.
		assertEquals("晴天", text(R.id.tv_ring_call_set_name));
		// its preview button plays the default call ring
		Uri callDefault = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main.get(), callDefault), new ShadowMediaPlayer.MediaInfo(4000, 0));
		MediaPlayer[] preview = new MediaPlayer[1];
		// The create listener keeps the MediaPlayer the preview makes; its source must be the
		// default ringtone uri, not the actual uri set above.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> preview[0] = player);
		main.get().findViewById(R.id.iv_call_iv_play).performClick();
		assertTrue(preview[0].isPlaying());
		assertEquals(DataSource.toDataSource(main.get(), callDefault), shadowOf(preview[0]).getDataSource());
		// Setting the ring also downloaded it, so the download count reaches 1; the loop below
		// deletes that row by title so later tests start at 0.
		waitFor(() -> text(R.id.tv_download_num).equals("1"));
		DownloadDBOperator downloads = DownloadDBOperator.getInstance(setting);
		for (RingInfo downloaded : downloads.getAllDownloadRing()) {
			if (downloaded.getTitleName().equals("晴天")) {
				downloads.deleteRing(downloaded);
			}
		}
	}

	@Test
	public void madeRingIsShownPlayedSetAsAlarmAndShared() throws Exception {
		// a ring made from a local song, as the editor saves it: kind alarm, 6 s
		File song = new File(Environment.getExternalStorageDirectory(), "media/diy/摇篮曲.mp3");
		// The stub file gives the ring a real file at that path on the mounted card, and the 6000
		// ms media info matches the 6 s duration stored below.
		song.getParentFile().mkdirs();
		Files.copy(new File("stubs/files/lullaby.mp3").toPath(), song.toPath(), StandardCopyOption.REPLACE_EXISTING);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(6000, 0));
		DIYRingInfo ring = new DIYRingInfo();
		ring.setTitle("摇篮曲-闹钟");
		// Type 1 is shown as the alarm kind and duration 6 as 00:06, as the row checks below
		// expect.
		ring.setType(1);
		ring.setDuration(6);
		ring.setUrl(song.getAbsolutePath());
		DIYDBOperator diy = DIYDBOperator.getInstance(RuntimeEnvironment.getApplication());
		diy.addDownloadRing(ring);
		try {
			openMain();
			showMineTab();
			main.get().findViewById(R.id.ll_diy).performClick();
			ListView list = list(startNext(main.get(), MineRingActivity.class), R.id.list_data);
			// Other DIY rows may still be in the table, so the ring just added is read from the
			// last position.
			View row = row(list, list.getCount() - 1);
			assertEquals("摇篮曲-闹钟", name(row, R.id.tv_title));
			assertEquals(main.get().getString(R.string.type_alarm), name(row, R.id.tv_type));
			assertEquals("00:06", name(row, R.id.tv_time));

			row.findViewById(R.id.iv_play).performClick();
			waitFor(MusicPlayer.getInstance(null)::isPlaying);
			assertEquals(DataSource.toDataSource(song.getAbsolutePath()), shadowOf(MusicPlayer.mediaPlayer).getDataSource());
			// played to its end, the row drawn again shows the play icon
			waitFor(() -> !MusicPlayer.getInstance(null).isPlaying());
			ImageView icon = (ImageView) row(list, list.getCount() - 1).findViewById(R.id.iv_play);
			assertEquals(R.drawable.play, shadowOf(icon.getDrawable()).getCreatedFromResId());

			row.findViewById(R.id.tv_setting).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.tv_alarm).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
			// The media store rows were cleared in setUp, so this insert is row 1 and the alarm
			// uri ends in /1.
			assertEquals(MediaStore.Audio.Media.getContentUriForPath(song.getAbsolutePath()) + "/1",
					RingtoneManager.getActualDefaultRingtoneUri(main.get(), RingtoneManager.TYPE_ALARM).toString());
			ContentValues values = RingRowsTest.MediaStoreProvider.rows.get(0);
			assertEquals("摇篮曲-闹钟", values.getAsString(MediaStore.MediaColumns.TITLE));
			assertEquals(song.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));

			// no WeChat on this host: the service answers with an error, which the list keeps quiet about
			row.findViewById(R.id.tv_share).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.tv_wechat).performClick();
			// After the share target is tapped, the latest dialog must no longer be showing.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// DIYDBOperator has no delete: the row goes through its helper
			Field helper = DIYDBOperator.class.getDeclaredField("dbHelper");
			helper.setAccessible(true);
			((SQLiteOpenHelper) helper.get(diy)).getWritableDatabase().delete("diy", "path = ?", new String[] { song.getAbsolutePath() });
		}
	}
}
