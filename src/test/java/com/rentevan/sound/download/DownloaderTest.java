/*
 * Tests the range downloader and DownloadManager against the local RingServer, which serves
 * stubs/files/app.apk under ringapp.example urls. Every Downloader reports to the shared callback,
 * which appends each state code to a list. waitFor polls that list for one code and fails early on
 * -2 or 24; waitUntil polls any condition. Tests check the task rows saved by EngineDBOperator,
 * the bytes on disk and the reported states, and they reset server modes and manager settings in
 * finally blocks.
 */
package com.rentevan.sound.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.rentevan.sound.download.db.EngineDBOperator;
import com.rentevan.sound.download.entity.DownloadBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import ringserver.RingServer;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	private static final String URL = "http://ringapp.example/ring.apk";
	/**
	 * Copy-on-write so the test thread can scan the list while download threads add to it.
	 */
	private final List<Integer> states = new CopyOnWriteArrayList<Integer>();
	private final DownloadEngineCallback callback = new DownloadEngineCallback() {
		@Override
		public void callbackWhenDownloadTaskListener(int state, DownloadBean dBean, String errorMs) {
			states.add(state);
		}
	};

	/**
	 * A new task learns the size and saves four inclusive ranges; a later Downloader for the same
	 * url resumes each range from its saved row: a finished range is not fetched again, a range
	 * with one byte missing fetches that byte.
	 */
	@Test
	public void splitsIntoFourRangesAndResumesFromSavedRows() throws Exception {
		RingServer.ensureStarted();
		Application app = RuntimeEnvironment.getApplication();
		byte[] apk = Files.readAllBytes(Paths.get("stubs/files/app.apk"));
		int length = apk.length;
		File file = new File(app.getFilesDir(), "ring.apk");

		// Constructing the Downloader alone starts the size lookup and saves the rows; the test
		// waits for state 21 before reading them.
		new Downloader(bean(file), app, callback);
		waitFor(21);
		EngineDBOperator db = EngineDBOperator.getInstance(app);
		ArrayList<DownloadBean> rows = db.getDownloadTaskByUrl(URL);
		assertEquals(4, rows.size());
		// Integer division. With a length of 10, range is 2 and the rows are 0-1, 2-3, 4-5 and
		// 6-9, so the last range takes the remainder.
		long range = length / 4;
		for (int i = 0; i < 4; i++) {
			assertEquals(i * range, rows.get(i).startPosition);
			assertEquals(i < 3 ? (i + 1) * range - 1 : length - 1, rows.get(i).endPosition);
			assertEquals(0, rows.get(i).currentPosition);
		}

		// An earlier run stopped: range 0 done, range 1 one byte short, ranges 2 and 3 half done.
		// The bytes it wrote are marked, so a range fetched again would overwrite the mark.
		long[] done = { range, range - 1, range / 2, range / 2 };
		// Rows are addressed by index 0 to 3 plus the url, in the same order they were read back
		// above.
		for (int i = 0; i < 4; i++) {
			db.updateTaskCompleteSize(i, done[i], URL);
		}
		// The whole file is filled with the mark, so any byte the resumed run writes replaces the
		// mark and shows up in the comparison.
		byte[] marked = new byte[length];
		Arrays.fill(marked, (byte) 0x5A);
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.write(marked);
		}

		states.clear();
		Downloader resumed = new Downloader(bean(file), app, callback);
		// A Downloader for a url that has saved rows reports 21 at once, before startDownloader is
		// called.
		assertEquals(21, resumed.getDownloaderState());
		resumed.startDownloader();
		waitFor(26);

		byte[] got = Files.readAllBytes(file.toPath());
		// Expected bytes are the real file except the first done[i] bytes of each range, which
		// keep the mark. For range 1 that is all but its last byte, which must be fetched.
		byte[] expected = apk.clone();
		for (int i = 0; i < 4; i++) {
			Arrays.fill(expected, (int) (i * range), (int) (i * range + done[i]), (byte) 0x5A);
		}
		assertArrayEquals(expected, got);
		// State 26 must arrive exactly once, not once per range.
		assertEquals(1, states.stream().filter(s -> s == 26).count());
		// After finishing, the url has no task rows left and is recorded as done.
		assertFalse(db.isHasDownloadTaskByUrl(URL));
		assertTrue(db.isTaskDone(URL));
	}

	/**
	 * A start after a failed set-up reports the error and does not claim to download: the size
	 * lookup is made again after it failed (404), and a file larger than the free space stops it.
	 */
	@Test
	public void startAfterAFailedSetUpReportsTheErrorInsteadOfDownloading() throws Exception {
		RingServer.ensureStarted();
		Application app = RuntimeEnvironment.getApplication();
		// The missing url gets a 404 during the size lookup, so the constructor reports -2.
		Downloader missing = new Downloader(bean(new File(app.getFilesDir(), "missing.apk"), "http://ringapp.example/missing.apk"), app, callback);
		waitUntil(() -> states.contains(-2));
		DownloadBean big = bean(new File(app.getFilesDir(), "big.apk"), "http://ringapp.example/big/app.apk");
		// fileSize is set in advance to one byte more than the usable space on external storage.
		big.fileSize = Environment.getExternalStorageDirectory().getUsableSpace() + 1;
		Downloader tooBig = new Downloader(big, app, callback);
		// Each of the two downloaders must report -2 on start and never 22.
		for (Downloader downloader : new Downloader[] { missing, tooBig }) {
			states.clear();
			downloader.startDownloader();
			assertTrue("states " + states, states.contains(-2) && !states.contains(22));
		}
	}

	/** A server that answers a range with the whole file (200): the download is interrupted, nothing is written at the ranges' offsets. */
	@Test
	public void rangesAnsweredWithTheWholeFileInterruptTheDownload() throws Exception {
		RingServer.ensureStarted();
		Application app = RuntimeEnvironment.getApplication();
		long length = new File("stubs/files/app.apk").length();
		File file = new File(app.getFilesDir(), "whole.apk");
		DownloadBean bean = bean(file, "http://ringapp.example/whole/app.apk");
		bean.fileSize = length;
		// In plain mode the server ignores the range and answers with the whole file and status
		// 200.
		RingServer.setFileMode("plain");
		try {
			new Downloader(bean, app, callback).startDownloader();
			// each of the four range threads is answered before the server sends ranges again
			waitUntil(() -> states.stream().filter(s -> s == 24).count() == 4);
		} finally {
			RingServer.setFileMode(null);
			// The task row is deleted so that no saved ranges for this url are left behind.
			EngineDBOperator.getInstance(app).deleteDownloadTaskByUrl(bean.url);
		}
		assertFalse(states.contains(26));
		// length() is also 0 for a file that was never created, so this holds whether or not the
		// file was opened.
		assertEquals(0, file.length());
	}

	/** A paused task waits while another task finishes; it is still there to be started afterwards. */
	@Test
	public void pausedTaskWaitsWhileAnotherFinishesAndStartsLater() throws Exception {
		RingServer.ensureStarted();
		Application app = RuntimeEnvironment.getApplication();
		DownloadManager manager = DownloadManager.getInstance(app);
		manager.initDownloadManager();
		// With one task slot, the other task can only finish while the paused one holds no slot;
		// the limit is set back to 3 in finally.
		manager.setMaxTaskCount(1);
		try {
			DownloadBean paused = bean(new File(app.getFilesDir(), "paused.apk"), "http://ringapp.example/paused/app.apk");
			paused.fileSize = new File("stubs/files/app.apk").length();
			// The pause row is saved before the task is added; the test relies on it to have the
			// task added as paused.
			EngineDBOperator.getInstance(app).addPauseFile(paused.url, null, paused.fileId);
			manager.addDownloadTask(paused);
			DownloadBean other = bean(new File(app.getFilesDir(), "other.apk"), "http://ringapp.example/other/app.apk");
			manager.addDownloadTask(other);
			waitUntil(() -> manager.isDoneTask(other.url));

			// The paused task is started by hand only after the other has finished, and it must
			// then complete too.
			manager.startDownloadTask(paused.url);
			waitUntil(() -> manager.isDoneTask(paused.url));
		} finally {
			manager.setMaxTaskCount(3);
		}
	}

	private static DownloadBean bean(File file) {
		return bean(file, URL);
	}

	/**
	 * fileName and fileId are the same in every test; tasks are told apart only by url.
	 */
	private static DownloadBean bean(File file, String url) {
		DownloadBean bean = new DownloadBean();
		bean.url = url;
		bean.fileName = "ring";
		bean.fileId = "ring";
		bean.savePath = file.getAbsolutePath();
		return bean;
	}

	/**
	 * Fails at once on -2 or 24 instead of waiting out the 10 s, and the message lists all states
	 * seen so far.
	 */
	private void waitFor(int state) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!states.contains(state)) {
			assertFalse("states " + states, states.contains(-2) || states.contains(24));
			assertTrue("no state " + state + " in " + states, System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	private void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (long deadline = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("states " + states, System.currentTimeMillis() < deadline);
		}
	}
}
