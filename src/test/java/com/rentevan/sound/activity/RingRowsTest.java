/*
 * Tests what the buttons of a home list row do: preview playback and caching, favourite, download,
 * setting as a default ring and share. setUp opens MainActivity, takes the newest list and looks
 * up the second row's ring in the server listing by its shown title, so ring carries the server's
 * url, size and play count. It gives both the stream url and the cache file a media info and
 * deletes any downloaded or cached copy, so each test starts with neither. MediaStoreProvider
 * records the rows inserted when a ring becomes a default and is extended by the other two test
 * classes.
 */
package com.rentevan.sound.activity;

import static com.rentevan.sound.activity.MainActivityTest.waitFor;
import static com.rentevan.sound.activity.MainActivityTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.bean.RingInfo;
import com.rentevan.sound.constant.NetConstant;
import com.rentevan.sound.db.DownloadDBOperator;
import com.rentevan.sound.db.FaviterDBOperator;
import com.rentevan.sound.util.DownloadAsyncTask;
import com.rentevan.sound.util.MusicPlayer;
import com.rentevan.sound.util.Tools;
import com.rentevan.sound.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ringserver.RingServer;

/**
 * The row actions of a ring list, on the newest page of the new door (GuideActivity, MainActivity,
 * home tab). The second row is used: the row and the ring a preview leaves open are kept by the
 * player and the adapter for the whole process, as are the favourite and download tables, so a test
 * removes the rows it adds.
 */
@RunWith(RobolectricTestRunner.class)
public class RingRowsTest {
	private MainActivity main;
	private ListView newest;
	private RingInfo ring;
	/**
	 * Where a download of ring lands; deleted in setUp and checked by the download and setting
	 * tests.
	 */
	private File downloaded;

	@Before
	public void setUp() throws Exception {
		RingServer.ensureStarted();
		main = MainActivityTest.openMain();
		newest = MainActivityTest.homeList(main, 0);
		// The ring of row 1 is found by its shown title, so that title must be unique in the
		// listing served() reads.
		ring = served(((TextView) row().findViewById(R.id.tv_ring_name)).getText().toString());
		for (String path : new String[] { ring.getRingName(), NetConstant.CACHE_PATH + Utils.getFileName(ring.getRingName()) }) {
			// A 60 s media info for both the stream url and the cache path lets the shadow player
			// prepare whichever source a preview uses.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		// a mounted card with nothing of this ring on it yet
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		downloaded = new File(NetConstant.DOWNLOAD_PATH, Utils.getFileName(ring.getRingName()));
		// With no cached copy, the first preview has to stream, as the preview test expects.
		downloaded.delete();
		new File(NetConstant.CACHE_PATH, Utils.getFileName(ring.getRingName())).delete();
	}

	private View row() {
		return row(1);
	}

	private View row(int position) {
		// A fresh row from the rings adapter each call, so it shows the adapter's current state.
		return MainActivityTest.rings(newest).getView(position, null, newest);
	}

	/** The ring as the server lists it now; its DownloadTimes count the plays. */
	private static RingInfo served(String title) {
		// Reads the listing again on every call, so a play counted since setUp is seen; a title
		// not in it fails the test with that title.
		for (RingInfo served : Tools.GetRingInfofromUrl("http://m.5577.com/ring/xml.asp?a=0&PageSize=50&p=1")) {
			if (served.getTitleName().equals(title)) {
				return served;
			}
		}
		throw new AssertionError(title);
	}

	@Test
	public void previewStreamsTheRingCountsAPlayAndThenPlaysItFromTheCache() throws Exception {
		MusicPlayer player = MusicPlayer.getInstance(null);
		row().findViewById(R.id.item).performClick();
		waitFor(player::isPlaying);
		assertEquals(DataSource.toDataSource(ring.getRingName()), shadowOf(MusicPlayer.mediaPlayer).getDataSource());
		File cache = new File(NetConstant.CACHE_PATH + Utils.getFileName(ring.getRingName()));
		// The streamed ring is written to the cache; the file reaching ring's size shows the whole
		// ring was cached.
		waitFor(() -> cache.length() == ring.getRingSize());
		// The server's play count must rise above the count read in setUp.
		waitFor(() -> Integer.parseInt(served(ring.getTitleName()).getDownloadtTmes()) > Integer.parseInt(ring.getDownloadtTmes()));

		// a second tap on the open row stops it; the next preview plays the cached file
		row().findViewById(R.id.item).performClick();
		// The tap before stops the open row; this one plays again, now from the cached file rather
		// than the stream.
		row().findViewById(R.id.item).performClick();
		waitFor(player::isPlaying);
		assertEquals(DataSource.toDataSource(cache.getAbsolutePath()), shadowOf(MusicPlayer.mediaPlayer).getDataSource());
		row().findViewById(R.id.item).performClick();
		// The stop takes effect at once, so isPlaying is false without waiting.
		assertFalse(player.isPlaying());
	}

	/** A closed player is made again by the next getInstance, which plays. */
	@Test
	public void closedPlayerIsMadeAgainAndPlays() throws Exception {
		MusicPlayer.getInstance(null).close();
		MusicPlayer player = MusicPlayer.getInstance(null);
		player.playUrl(ring.getRingName());
		waitFor(player::isPlaying);
		// Stopped so the shared player is not left playing into the next test.
		player.stop();
	}

	@Test
	public void favouriteAddsTheRingOnceAndSaysSoTheSecondTime() throws Exception {
		row().findViewById(R.id.tv_collect).performClick();
		waitForToast("已收藏");
		row().findViewById(R.id.tv_collect).performClick();
		// The second tap finds the ring already in the table and shows the already-favourited
		// string instead of adding it.
		waitForToast(main.getString(R.string.set_in_the_favorites));
		FaviterDBOperator favourites = FaviterDBOperator.getInstance(main);
		// Counts the table's rows with this title, which must be exactly one after two taps.
		int rows = 0;
		for (RingInfo favourite : favourites.getAllFavoriteRing()) {
			rows += favourite.getTitleName().equals(ring.getTitleName()) ? 1 : 0;
		}
		assertEquals(1, rows);
		favourites.removeFavoriteRing(ring.getRingName());
	}

	@Test
	public void ringsOfTheSameAudioArePlayedFavouritedAndDownloadedApart() throws Exception {
		// rows 1 and 5 (rings 59 and 55) have the same audio file, each at its own address
		RingInfo other = served(MainActivityTest.title(MainActivityTest.rings(newest), newest, 5));
		File otherFile = new File(NetConstant.DOWNLOAD_PATH, Utils.getFileName(other.getRingName()));
		otherFile.delete();
		row().findViewById(R.id.item).performClick();
		waitFor(MusicPlayer.getInstance(null)::isPlaying);
		// Only the tapped row opens, though row 5 shares its audio, so the open state follows the
		// row, not the file.
		assertEquals(View.VISIBLE, row().findViewById(R.id.li_operate).getVisibility());
		assertEquals(View.GONE, row(5).findViewById(R.id.li_operate).getVisibility());
		// Closes row 1 again before the loop uses both rows.
		row().findViewById(R.id.item).performClick();

		for (int position : new int[] { 1, 5 }) {
			row(position).findViewById(R.id.tv_collect).performClick();
			waitForToast("已收藏");
			row(position).findViewById(R.id.tv_download).performClick();
			waitForToast(MainActivityTest.title(MainActivityTest.rings(newest), newest, position) + "下载完成");
		}
		// Both rings have their own favourite and download rows, each found and removed by its own
		// url.
		for (RingInfo added : new RingInfo[] { ring, other }) {
			FaviterDBOperator.getInstance(main).removeFavoriteRing(added.getRingName());
			DownloadDBOperator.getInstance(main).deleteRing(DownloadDBOperator.getInstance(main).getFavoriteRingInfoByUrl(added.getRingName()));
		}
		otherFile.delete();
	}

	@Test
	public void downloadPutsTheFileOnStorageAndARowInDownloadInfo() throws Exception {
		row().findViewById(R.id.tv_download).performClick();
		waitForToast(ring.getTitleName() + "下载完成");
		// A whole download is exactly ring's size in bytes, and its row records the file's
		// absolute path.
		assertEquals(ring.getRingSize(), downloaded.length());
		DownloadDBOperator downloads = DownloadDBOperator.getInstance(main);
		RingInfo recorded = downloads.getFavoriteRingInfoByUrl(ring.getRingName());
		assertEquals(downloaded.getAbsolutePath(), recorded.getCachePath());
		assertEquals(ring.getTitleName(), recorded.getTitleName());
		downloads.deleteRing(recorded);
	}

	/** A download whose connection drops midway leaves no file, which a later download would take for the whole ring. */
	@Test
	public void downloadThatDropsMidwayLeavesNoFile() throws Exception {
		// onDownload is called directly instead of through the row's button; get waits at most 10
		// s and throws TimeoutException if the task is still running.
		DownloadAsyncTask task = new DownloadAsyncTask(main, ring, NetConstant.DOWNLOAD_PATH, DownloadDBOperator.getInstance(main), -1);
		// The server's file mode cuts the transfer; finally resets it so later tests receive whole
		// files.
		RingServer.setFileMode("drop:4000");
		try {
			task.onDownload(ring.getRingName());
			// A dropped download finishes with a null result.
			assertNull(task.get(10, TimeUnit.SECONDS));
		} finally {
			RingServer.setFileMode(null);
		}
		// No partial file may stay, since a later download would take it for the whole ring.
		assertFalse(downloaded.exists());
	}

	/** The media store, as far as setting a default ring asks it: rows inserted, audio type. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static, so every registration and subclass shares one list; tests clear it before
		 * registering a provider.
		 */
		static final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "audio/mpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The returned id is the row count after the add, 1-based: the third insert comes back
			// as the given uri plus /3, which TitledMediaStore.query maps back to rows.get(2).
			return Uri.withAppendedPath(uri, "" + rows.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Returns no cursor; TitledMediaStore in MineTabTest answers queries for a row's
			// columns.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void setAsCallMessageOrAlarmMakesItThatDefaultRing() throws Exception {
		MediaStoreProvider.rows.clear();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		int[] ids = { R.id.tv_call, R.id.tv_message, R.id.tv_alarm };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
		// Each pass sets the same ring as another kind: pass 0 the call ring, 1 the message ring,
		// 2 the alarm; pass i inserts row i + 1, so the alarm's default uri ends in /3.
		for (int i = 0; i < 3; i++) {
			row().findViewById(R.id.tv_setting).performClick();
			ShadowDialog.getLatestDialog().findViewById(ids[i]).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
			// The lambda below may use only an effectively final local, so the row number is
			// copied out of i.
			int row = i + 1;
			waitFor(() -> MediaStoreProvider.rows.size() == row);
			ContentValues values = MediaStoreProvider.rows.get(i);
			assertEquals(ring.getTitleName(), values.getAsString(MediaStore.MediaColumns.TITLE));
			assertEquals(downloaded.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
			// The kind's flag column must be true in the inserted values.
			assertTrue(values.getAsBoolean(flags[i]));
			assertEquals(MediaStore.Audio.Media.getContentUriForPath(downloaded.getAbsolutePath()) + "/" + row,
					RingtoneManager.getActualDefaultRingtoneUri(main, types[i]).toString());
		}
		// Setting the ring downloaded the whole file to the same path a download uses; its
		// download row is deleted below.
		assertEquals(ring.getRingSize(), downloaded.length());
		DownloadDBOperator.getInstance(main).deleteRing(DownloadDBOperator.getInstance(main).getFavoriteRingInfoByUrl(ring.getRingName()));
	}

	@Test
	public void shareReportsTheAnswerOfTheService() throws Exception {
		// with the QQ client on the host, the service answers that the share was cancelled there
		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.mobileqq";
		// Installing the package makes the share dialog find that client on the host.
		shadowOf(main.getPackageManager()).installPackage(qq);
		row().findViewById(R.id.tv_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_qq).performClick();
		// The toast reports the answer the share service gave.
		waitForToast("分享已取消");
	}
}
