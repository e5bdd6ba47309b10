/*
 * Checks Tools against the local RingServer. It covers a ring list page cached to a file, the next
 * page fetched directly, a search sent in GB2312, a ring download cut off midway, and the
 * soft-list SAX handler. The expected counts follow from the catalogue the server reads and from
 * how Catalogue.ringList filters, sorts and pages it.
 */
package com.rentevan.sound.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentevan.sound.SoundApplication;
import com.rentevan.sound.bean.RingInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

import ringserver.RingServer;

/** The app's own list parsing and caching against the ring server. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	/**
	 * a=0 with no filter takes every ring, o=Hits puts the most played first, and there are 50 to
	 * a page. The page number is appended.
	 */
	private static final String HOTTEST = "http://m.5577.com/ring/xml.asp?a=0&o=Hits&PageSize=50&p=";

	@Before
	public void setUp() {
		RingServer.ensureStarted();
	}

	@Test
	public void cachedPageParsesInServerOrderAndTheNextPageFollows() {
		// loadxml writes the page to the named file in the app's files directory, which
		// GetRingInfofromFile then parses.
		Tools.loadxml(HOTTEST + 1, "type_hottest.xml");
		File cache = new File(SoundApplication.getAppContext().getFilesDir(), "type_hottest.xml");
		List<RingInfo> first = Tools.GetRingInfofromFile(cache);
		assertEquals(50, first.size());
		assertEquals("短信提示音 叮咚", first.get(0).getTitleName());
		// 60 is the total the server reports for all matching rings: the 50 here plus the 10 on
		// page two below.
		assertEquals(60, first.get(0).getCount());
		for (int i = 1; i < first.size(); i++) {
			// Hits never rise down the page because the server sorts on negated hits. Equal counts
			// are allowed, since ties are ordered by id.
			assertTrue(Integer.parseInt(first.get(i - 1).getDownloadtTmes()) >= Integer.parseInt(first.get(i).getDownloadtTmes()));
		}
		assertEquals(10, Tools.GetRingInfofromUrl(HOTTEST + 2).size());
	}

	@Test
	public void searchKeySentAsGb2312FindsTheTitles() throws Exception {
		// The key is encoded in GB2312, and the server decodes query values as GBK, which contains
		// GB2312. The server then keeps titles that contain the key.
		List<RingInfo> found = Tools.GetRingInfofromUrl("http://m.5577.com/ring/xml.asp?a=3&f=ResTitle&PageSize=50&c="
				+ URLEncoder.encode("主题曲", "GB2312") + "&p=1");
		assertEquals(2, found.size());
		for (RingInfo ring : found) {
			assertTrue(ring.getTitleName().contains("主题曲"));
		}
	}

	/** A ring whose connection drops midway is not kept in the cache, where it would pass for the whole ring. */
	@Test
	public void cachingARingThatDropsMidwayLeavesNoFile() {
		File cache = new File(SoundApplication.getAppContext().getFilesDir(), "dropped.mp3");
		// drop:4000 makes the server announce the full length, send at most 4000 bytes and reset.
		// saveCacheMusic must then return false and leave no partial file.
		RingServer.setFileMode("drop:4000");
		try {
			assertFalse(Tools.saveCacheMusic("http://m.5577.com/ringfiles/60_chime.mp3", cache.getPath()));
		} finally {
			RingServer.setFileMode(null);
		}
		assertFalse(cache.exists());
	}

	/** The older soft-list handler: the soft id that comes first is not joined onto the title after it. */
	@Test
	public void olderSoftListHandlerKeepsTheSoftIdOutOfTheNextField() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		SAX_XML_list_info handler = new SAX_XML_list_info();
		reader.setContentHandler(handler);
		// up.asp answers with the market soft entry, whose softid element comes just before title.
		reader.parse("http://m.ringsite.example/up.asp");
		assertEquals("手机市场", handler.getProducts().get(0).getTitle());
	}
}
