package com.rentevan.sound.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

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

import ringserver.RingServer;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	private static final String URL = "http://ringapp.example/ring.apk";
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

		new Downloader(bean(file), app, callback);
		waitFor(21);
		EngineDBOperator db = EngineDBOperator.getInstance(app);
		ArrayList<DownloadBean> rows = db.getDownloadTaskByUrl(URL);
		assertEquals(4, rows.size());
		long range = length / 4;
		for (int i = 0; i < 4; i++) {
			assertEquals(i * range, rows.get(i).startPosition);
			assertEquals(i < 3 ? (i + 1) * range - 1 : length - 1, rows.get(i).endPosition);
			assertEquals(0, rows.get(i).currentPosition);
		}

		// An earlier run stopped: range 0 done, range 1 one byte short, ranges 2 and 3 half done.
		// The bytes it wrote are marked, so a range fetched again would overwrite the mark.
		long[] done = { range, range - 1, range / 2, range / 2 };
		for (int i = 0; i < 4; i++) {
			db.updateTaskCompleteSize(i, done[i], URL);
		}
		byte[] marked = new byte[length];
		Arrays.fill(marked, (byte) 0x5A);
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.write(marked);
		}

		states.clear();
		Downloader resumed = new Downloader(bean(file), app, callback);
		assertEquals(21, resumed.getDownloaderState());
		resumed.startDownloader();
		waitFor(26);

		byte[] got = Files.readAllBytes(file.toPath());
		byte[] expected = apk.clone();
		for (int i = 0; i < 4; i++) {
			Arrays.fill(expected, (int) (i * range), (int) (i * range + done[i]), (byte) 0x5A);
		}
		assertArrayEquals(expected, got);
		assertEquals(1, states.stream().filter(s -> s == 26).count());
		assertFalse(db.isHasDownloadTaskByUrl(URL));
		assertTrue(db.isTaskDone(URL));
	}

	private static DownloadBean bean(File file) {
		DownloadBean bean = new DownloadBean();
		bean.url = URL;
		bean.fileName = "ring";
		bean.fileId = "ring";
		bean.savePath = file.getAbsolutePath();
		return bean;
	}

	private void waitFor(int state) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!states.contains(state)) {
			assertFalse("states " + states, states.contains(-2) || states.contains(24));
			assertTrue("no state " + state + " in " + states, System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}
}
