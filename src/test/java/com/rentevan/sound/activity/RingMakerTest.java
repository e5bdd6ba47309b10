/*
 * Tests the way from a media store song to a saved DIY ring: the song list of
 * ChooseRingFileActivity with its filter and index bar, the clip editor SoundClipActivity, and the
 * DIY table the editor fills. setUp copies four stub MP3 files into the card's Music folder,
 * points SongProvider at them, registers it for the media authority and records every MediaPlayer
 * created in player, so the editor's preview can be checked. The first test walks the whole path
 * from the ring maker tab to the mine tab's DIY list; the others build a single activity directly.
 */
package com.rentevan.sound.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.bean.DIYRingInfo;
import com.rentevan.sound.bean.Song;
import com.rentevan.sound.db.DIYDBOperator;
import com.rentevan.sound.view.widget.QuickIndexBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ringserver.RingServer;

/**
 * Making a ring from a local song (the new door's ringtone-maker tab): the song list (pinyin order,
 * index bar, filter), the editor and the DIY table it fills.
 */
@RunWith(RobolectricTestRunner.class)
public class RingMakerTest {

	/** Host set-up: the media store's songs, unsorted, with real MP3 files (32 kbps, 4000 bytes a second). */
	public static class SongProvider extends RingRowsTest.MediaStoreProvider {
		/**
		 * Set by setUp before any activity queries the provider, with a trailing slash so file
		 * names can be appended.
		 */
		static String dir;

		/**
		 * Ignores uri, projection, selection and sort and always returns the same 28 rows: 12
		 * Alarm and 12 Zoo songs interleaved, then four more out of order, so any order the list
		 * shows is its own. Each row has four values, and MatrixCursor.addRow throws when the
		 * projection names a different number of columns.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int i = 1; i <= 12; i++) {
				cursor.addRow(new Object[] { "Alarm " + i, "Band", 3056, dir + "chime.mp3" });
				cursor.addRow(new Object[] { "Zoo " + i, "Band", 3056, dir + "chime.mp3" });
			}
			cursor.addRow(new Object[] { "舞曲", "乐队", 5068, dir + "dance.mp3" });
			cursor.addRow(new Object[] { "Melody", "Band", 4075, dir + "melody.mp3" });
			cursor.addRow(new Object[] { "摇篮曲", "乐队", 6060, dir + "lullaby.mp3" });
			cursor.addRow(new Object[] { "Chime", "Band", 3056, dir + "chime.mp3" });
			return cursor;
		}
	}

	/**
	 * The latest MediaPlayer created, kept by the create listener registered in setUp.
	 */
	private MediaPlayer player;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		SongProvider.dir = music.getAbsolutePath() + "/";
		for (String name : new String[] { "chime", "melody", "dance", "lullaby" }) {
			File file = new File(music, name + ".mp3");
			Files.copy(new File("stubs/files/" + name + ".mp3").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// Every copied file gets the same 6060 ms media info, whatever duration the provider
			// lists for it.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(6060, 0));
		}
		Robolectric.setupContentProvider(SongProvider.class, "media");
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
	}

	@Test
	public void songFilteredOpensEditorAndSavedPartIsInTheDiyList() throws Exception {
		RingServer.ensureStarted();
		MainActivity main = MainActivityTest.openMain();
		((ViewGroup) main.findViewById(R.id.main_tabs)).getChildAt(3).performClick();
		main.findViewById(R.id.re_make_sound).performClick();
		ChooseRingFileActivity choose = MainActivityTest.startNext(main, ChooseRingFileActivity.class);
		ListView list = (ListView) choose.findViewById(R.id.music_list);
		// Sorted, the 12 Alarm rows take positions 0 to 11, the four named songs 12 to 15 and the
		// Zoo rows 16 to 27.
		MainActivityTest.waitFor(() -> list.getAdapter() != null);
		// pinyin order: CHIME, MELODY, WUQU, YAOLANQU between the ALARM and ZOO rows
		assertEquals(Arrays.asList("Chime", "Melody", "舞曲", "摇篮曲"), Arrays.asList(title(list, 12), title(list, 13), title(list, 14), title(list, 15)));

		((EditText) choose.findViewById(R.id.query)).setText("Zoo");
		// Zoo matches its 12 rows; Mel matches Melody alone, which is then at position 0.
		MainActivityTest.waitFor(() -> list.getAdapter().getCount() == 12);
		((EditText) choose.findViewById(R.id.query)).setText("Mel");
		MainActivityTest.waitFor(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		SoundClipActivity clip = MainActivityTest.startNext(choose, SoundClipActivity.class);
		// Runs what the editor posted while starting, before its buttons are used.
		ShadowLooper.idleMainLooper();

		// keep 00:01 to the end (4075 ms), preview it
		clip.findViewById(R.id.clip_start).findViewById(R.id.tuning_right).performClick();
		// One tap of the start's right tuning button moves the start to 1 s.
		assertEquals("00:01", ((TextView) clip.findViewById(R.id.tv_start_time)).getText().toString());
		clip.findViewById(R.id.bt_play).performClick();
		assertTrue(player.isPlaying());
		// The preview runs from 1000 ms to the song's 4075 ms end, 3075 ms in all, so after idling
		// that long the player must have stopped.
		ShadowLooper.idleMainLooper(3075, TimeUnit.MILLISECONDS);
		assertTrue(!player.isPlaying());

		clip.findViewById(R.id.bt_save).performClick();
		Dialog save = ShadowDialog.getLatestDialog();
		save.findViewById(R.id.tv_call_ring).performClick();
		// Choosing the call kind fills the name with the song title and that kind's suffix.
		assertEquals("Melody-来电铃声", ((EditText) save.findViewById(R.id.ed_file_name)).getText().toString());
		save.findViewById(R.id.bt_confirm).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(clip.isFinishing());

		List<DIYRingInfo> diy = DIYDBOperator.getInstance(clip).getAllDiyRing();
		assertEquals(1, diy.size());
		assertEquals("Melody-来电铃声", diy.get(0).getTitle());
		// Type 3 is the call kind chosen above; the duration counts whole seconds of the kept
		// part, 3075 ms giving 3.
		assertEquals(3, diy.get(0).getType());
		assertEquals(3, diy.get(0).getDuration());
		// the file is the song's frames from about 1 s (4000 bytes) on
		byte[] song = Files.readAllBytes(new File(SongProvider.dir + "melody.mp3").toPath());
		byte[] part = Files.readAllBytes(new File(diy.get(0).getUrl()).toPath());
		// At 4000 bytes a second, cutting 1 s drops about 4000 bytes, so the part must be that
		// much shorter within 105 bytes. Its first two bytes are read big-endian as one value, and
		// the whole part must equal the song's tail byte for byte.
		assertTrue(Math.abs(song.length - part.length - 4000) < 105);
		assertEquals(0xFFF3, (part[0] & 0xFF) << 8 | (part[1] & 0xFF));
		assertArrayEquals(Arrays.copyOfRange(song, song.length - part.length, song.length), part);

		// the mine tab's DIY list shows it
		((ViewGroup) main.findViewById(R.id.main_tabs)).getChildAt(4).performClick();
		// The DIY entry reads the table, so its list shows the one ring saved above.
		main.findViewById(R.id.ll_diy).performClick();
		ListView mine = (ListView) MainActivityTest.startNext(main, MineRingActivity.class).findViewById(R.id.list_data);
		MainActivityTest.waitFor(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 1);
		assertEquals("Melody-来电铃声", ((TextView) mine.getAdapter().getView(0, null, mine).findViewById(R.id.tv_title)).getText());
	}

	@Test
	public void indexBarJumpsToTheFirstSongOfTheLetter() throws Exception {
		ChooseRingFileActivity choose = Robolectric.buildActivity(ChooseRingFileActivity.class).setup().get();
		ListView list = (ListView) choose.findViewById(R.id.music_list);
		MainActivityTest.waitFor(() -> list.getAdapter() != null);
		ShadowLooper.idleMainLooper();

		QuickIndexBar bar = (QuickIndexBar) choose.findViewById(R.id.quickIndexBar);
		// 'W' - 'A' is 22, so y is the middle of the 23rd of 26 equal slots along the bar's
		// height.
		float y = bar.getHeight() * (('W' - 'A') + 0.5f) / 26;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, y, 0));
		ShadowLooper.idleMainLooper();

		TextView header = (TextView) choose.findViewById(R.id.floating_header);
		assertEquals("W", header.getText().toString());
		assertEquals(View.VISIBLE, header.getVisibility());
		// 舞曲 sorts under W after the 12 Alarm rows, Chime and Melody, so the first W song is at
		// position 14 and the list scrolls to it.
		assertEquals(14, list.getFirstVisiblePosition());
	}

	@Test
	public void emptyNameIsRefused() {
		Song song = new Song();
		song.setTitle("Chime");
		song.setDuration(3056);
		song.setFileUrl(SongProvider.dir + "chime.mp3");
		android.os.Bundle bundle = new android.os.Bundle();
		bundle.putSerializable("song", song);
		// The editor reads the song from a Bundle under the key song, itself put in the intent
		// under bundle.
		Intent edit = new Intent(RuntimeEnvironment.getApplication(), SoundClipActivity.class).putExtra("bundle", bundle);
		Activity clip = Robolectric.buildActivity(SoundClipActivity.class, edit).setup().get();

		clip.findViewById(R.id.bt_save).performClick();
		Dialog save = ShadowDialog.getLatestDialog();
		((EditText) save.findViewById(R.id.ed_file_name)).setText(" ");
		save.findViewById(R.id.bt_confirm).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(clip.getString(R.string.file_name_not_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(save.isShowing());
		assertTrue(!clip.isFinishing());
	}

	private static String title(ListView list, int position) {
		// Items of the song list are Song objects; the cast fails on any other item.
		return ((Song) list.getAdapter().getItem(position)).getTitle();
	}
}
