/*
 * Parses SMIL text served by the harness server through SmilResource and checks the layout, the
 * choice of main playlist, the refresh interval and the subscription settings. load puts the text
 * as index.smil, downloads it into a new temporary cache and waits until loading ends, so each
 * call stands alone even when one test loads several texts. A text the parser rejects leaves the
 * resource in FAILED status with an error message rather than throwing.
 */
package com.syvolio.oxygenapp.player.model;

import static com.syvolio.oxygenapp.player.PlayerHarness.smil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvolio.oxygenapp.player.PlayerHarness;
import com.syvolio.oxygenapp.player.model.cache.FileCache;
import com.syvolio.oxygenapp.player.model.resource.DownloadableResource;
import com.syvolio.oxygenapp.player.model.resource.Resource;
import com.syvolio.oxygenapp.player.model.resource.SmilResource;
import com.syvolio.oxygenapp.player.model.smil.item.ContentPlaylistItem;
import com.syvolio.oxygenapp.player.model.smil.item.PlaylistItem;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SMIL parsing, of a SMIL file downloaded from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SmilResourceTest
{
	/**
	 * Worked example of the conversion to fractions of the root layout 1920 by 1080: top has left
	 * 480 of 1920 = 0.25, top 25% = 0.25, width 50% = 0.5 and height 540px of 1080 = 0.5. Region a
	 * has z-index 1 and comes first; top and b share z-index 2 and keep their document order.
	 */
	private static final String LAYOUT = "<layout><root-layout width=\"1920\" height=\"1080\" backgroundColor=\"#112233\"/>"
		+ "<region xml:id=\"top\" left=\"480\" top=\"25%\" width=\"50%\" height=\"540px\" z-index=\"2\"/>"
		+ "<region regionName=\"a\" left=\"0\" top=\"0\" width=\"100%\" height=\"100%\" z-index=\"1\"/>"
		+ "<region regionName=\"b\" left=\"0\" top=\"0\" width=\"10%\" height=\"10%\" z-index=\"2\" background-color=\"red\"/>"
		+ "</layout>";
	/**
	 * The image URL is only parsed here; no test serves it.
	 */
	private static final String SEQ = "<seq><img src=\"http://127.0.0.1:1/a.png\" dur=\"5s\"/></seq>";

	private PlayerHarness.Server _server;

	@Before
	public void setUp() throws Exception
	{
		PlayerHarness.boot();
		_server = new PlayerHarness.Server();
	}

	@After
	public void tearDown()
	{
		_server.close();
	}

	/**
	 * Setting LOAD_FROM_URL before load makes the resource fetch from the server instead of
	 * another source; the wait gives up after 5000 ms.
	 */
	private SmilResource load(String smilText) throws Exception
	{
		_server.put("index.smil", smilText);
		FileCache cache = new FileCache(Files.createTempDirectory("cache").toString(), 0);
		SmilResource smil = new SmilResource(_server.url("index.smil"), "player-1", cache);
		smil.setLoadBehavior(DownloadableResource.LoadBehavior.LOAD_FROM_URL);
		smil.load();
		PlayerHarness.idleUntil(() -> !smil.loadingInProgress(), 5000);
		return smil;
	}

	@Test
	public void layoutRegionsInPixelsAndPercentSortedByZIndex() throws Exception
	{
		SmilResource smil = load(smil(LAYOUT, SEQ));

		SmilResource.LayoutConfig layout = smil.getLayoutConfig();
		// The root layout's background colour is kept as the raw attribute text.
		assertEquals("#112233", layout.backgroundColor);
		assertEquals(3, layout.regions.size());
		assertEquals("a", layout.regions.get(0).regionName);
		SmilResource.LayoutRegion top = layout.regions.get(1);
		assertEquals("top", top.id);
		assertEquals(0.25f, top.left, 1e-6);
		assertEquals(0.25f, top.top, 1e-6);
		assertEquals(0.5f, top.width, 1e-6);
		assertEquals(0.5f, top.height, 1e-6);
		assertEquals("b", layout.regions.get(2).regionName);
		// A region's own background-color attribute is read as given, here a colour name.
		assertEquals("red", layout.regions.get(2).backgroundColor);
	}

	@Test
	public void withoutLayoutOneFullScreenRegion() throws Exception
	{
		// Without a layout element the parser makes one region covering the whole screen, with
		// width and height 1.0 and an empty id.
		SmilResource.LayoutRegion region = load(smil("", SEQ)).getLayoutConfig().regions.get(0);

		assertEquals(1.0f, region.width, 0);
		assertEquals(1.0f, region.height, 0);
		assertEquals("", region.id);
	}

	@Test
	public void regionsNeedTheRootLayoutSize() throws Exception
	{
		// The root layout has no size, so a region cannot be converted to fractions and the load
		// fails with a message naming width and height.
		SmilResource smil = load(smil("<layout><root-layout/><region regionName=\"a\" width=\"10\"/></layout>", SEQ));

		assertEquals(Resource.LoadStatus.FAILED, smil.getLoadStatus());
		assertTrue(smil.getLoadError().contains("'width' and 'height'"));
	}

	@Test
	public void mainPlaylistIsTheBodySeqOrTheCurrentPlaylistOfAPar() throws Exception
	{
		// A body holding a seq makes that seq the main playlist.
		PlaylistItem seq = load(smil("", SEQ)).getPlaylist();
		assertEquals("http://127.0.0.1:1/a.png", ((ContentPlaylistItem) seq.getChild(0)).getSrc());

		// Inside a par, the seq with id current-playlist is chosen, whatever its position.
		PlaylistItem current = load(smil("", "<par><seq id=\"other\"><img src=\"http://127.0.0.1:1/x.png\" dur=\"1s\"/></seq>"
			+ "<seq id=\"current-playlist\"><img src=\"http://127.0.0.1:1/b.png\" dur=\"1s\"/></seq></par>")).getPlaylist();
		assertEquals("current-playlist", current.getId());

		// A par without a seq named current-playlist has no main playlist, and the load fails.
		SmilResource noCurrent = load(smil("", "<par><seq id=\"other\"><img src=\"http://127.0.0.1:1/x.png\" dur=\"1s\"/></seq></par>"));
		assertEquals(Resource.LoadStatus.FAILED, noCurrent.getLoadStatus());
	}

	@Test
	public void refreshIntervalAndSubscriptions() throws Exception
	{
		// Template filled with type, action URL and refresh interval; the retry interval is the
		// same for both entries.
		String subscription = "<subscription><type>%s</type><action>%s</action><refreshInterval>%d</refreshInterval>"
			+ "<retryInterval>90</retryInterval></subscription>";
		SmilResource smil = load(smil("<meta http-equiv=\"Refresh\" content=\"30\"/><metadata><x-server><subscriptionList>"
			+ String.format(subscription, "PlaylogCollection", "http://127.0.0.1:1/log", 60)
			+ String.format(subscription, "ScreenshotReport", "http://127.0.0.1:1/shot", 120)
			+ "</subscriptionList></x-server></metadata>", SEQ));

		// The meta Refresh content is returned as the refresh interval; PlaylogCollection feeds
		// the play log config and ScreenshotReport the screenshot config.
		assertEquals(30, smil.getRefreshInterval());
		assertEquals("http://127.0.0.1:1/log", smil.getPlayLogConfig().url);
		assertEquals(60, smil.getPlayLogConfig().refreshInterval);
		assertEquals("http://127.0.0.1:1/shot", smil.getScreenshotReportConfig().url);
		assertEquals(120, smil.getScreenshotReportConfig().refreshInterval);

		// Without meta and metadata the refresh interval is 0 and there is no play log config.
		SmilResource plain = load(smil("", SEQ));
		assertEquals(0, plain.getRefreshInterval());
		assertNull(plain.getPlayLogConfig());
	}
}
