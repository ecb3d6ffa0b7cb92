/*
 * Checks that PlayLog and ScreenshotReport deliver their reports to a local PlayerHarness.Server.
 * The test logs entries or captures the screen, then waits on the main looper until the upload
 * file exists on the server and parses or decodes what arrived. Entries that could not be sent are
 * written under the cache path, and a later PlayLog on that path sends them. GraphicsMode NATIVE
 * makes Robolectric draw views for real, which the screenshot pixel check needs.
 */
package com.syvolio.oxygenapp.player.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import com.sysara.framework.util.ScreenshotUtil;
import com.syvolio.oxygenapp.player.PlayerHarness;
import com.syvolio.oxygenapp.player.model.smil.log.PlayLog;
import com.syvolio.oxygenapp.player.model.smil.log.ScreenshotReport;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The play log and screenshot reports, as the stand-in server receives them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportTest
{
	/**
	 * Fixed local time, so the expected start and end strings do not depend on when the test runs.
	 */
	private static final long START = new LocalDateTime(2026, 12, 14, 10, 0, 0).toDateTime().getMillis();

	private PlayerHarness.Server _server;
	private String _cachePath;

	@Before
	public void setUp() throws Exception
	{
		PlayerHarness.boot();
		_server = new PlayerHarness.Server();
		_cachePath = Files.createTempDirectory("cache").toString();
	}

	@After
	public void tearDown()
	{
		_server.close();
	}

	@Test
	public void playLogReportReachesTheServerAndItsEntriesLeaveTheLog() throws Exception
	{
		// Two entries: one lasting 5 s, and one starting 5 s after START and lasting 60 s. Their
		// times appear in the report as local time without a zone.
		PlayLog log = new PlayLog(_server.url("reports/playlog.xml"), "player-1", _cachePath);
		log.log("first", START, START + 5000);
		log.log("second", START + 5000, START + 65_000);
		log.submit();
		// The report arrives by upload, so the server file's existence marks the end of submit.
		PlayerHarness.idleUntil(() -> _server.file("reports/playlog.xml").exists(), 5000);

		Document report = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(_server.file("reports/playlog.xml"));
		assertEquals("report", report.getDocumentElement().getTagName());
		assertEquals("1.0", report.getElementsByTagName("version").item(0).getTextContent());
		assertEquals("player-1", ((Element) report.getElementsByTagName("player").item(0)).getAttribute("id"));
		assertEquals(2, report.getElementsByTagName("contentPlayed").getLength());
		Element second = (Element) report.getElementsByTagName("contentPlayed").item(1);
		assertEquals("second", second.getElementsByTagName("contentId").item(0).getTextContent());
		assertEquals("2026-12-14T10:00:05", second.getElementsByTagName("startTime").item(0).getTextContent());
		assertEquals("2026-12-14T10:01:05", second.getElementsByTagName("endTime").item(0).getTextContent());

		// Gives the submit a moment to drop the sent entries before the log is saved, so the saved
		// file is empty.
		PlayerHarness.idleFor(100);
		log.writeUnsentLogsToLocalStorage();
		assertEquals(0, new File(_cachePath, "playlog.txt").length());
	}

	@Test
	public void unsentEntriesAreSavedAndSentByTheNextPlayLog() throws Exception
	{
		// Port 1 refuses the connection, so submit fails and the entry stays in the log;
		// writeUnsentLogsToLocalStorage stores it and sets the save timestamp.
		PlayLog offline = new PlayLog("http://127.0.0.1:1/reports/playlog.xml", "player-1", _cachePath);
		offline.log("kept", START, START + 1000);
		offline.submit();
		PlayerHarness.idleFor(500);
		offline.writeUnsentLogsToLocalStorage();
		assertTrue(offline.getTimestampLastLocalSave() > 0);

		// A new PlayLog on the same cache path sends the stored entry, although nothing was logged
		// through it.
		PlayLog online = new PlayLog(_server.url("reports/playlog.xml"), "player-1", _cachePath);
		online.submit();
		PlayerHarness.idleUntil(() -> _server.file("reports/playlog.xml").exists(), 5000);
		assertTrue(_server.read("reports/playlog.xml").contains("<contentId>kept</contentId>"));
	}

	@Test
	public void screenshotIsCapturedAndUploaded() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View content = new View(activity);
		content.setBackgroundColor(Color.RED);
		activity.setContentView(content);
		PlayerHarness.idleFor(50);
		// A red view fills the window, and setupActivity registers that window with ScreenshotUtil
		// before the capture.
		ScreenshotUtil.setupActivity(activity.getWindow());
		ScreenshotReport report = new ScreenshotReport(_server.url("reports/screen.jpg"), "player-1", _cachePath, 60);

		report.capture();
		// Capture ends with an upload, so a non-empty server file means both steps are done.
		PlayerHarness.idleUntil(() -> _server.file("reports/screen.jpg").length() > 0, 5000);

		assertTrue(report.getTimestampLastCapture() > 0);
		Bitmap screen = BitmapFactory.decodeFile(_server.file("reports/screen.jpg").getPath());
		// The image is scaled to at most 480 pixels on its longest side, and its centre is still
		// red, showing it is the view drawn above.
		assertTrue(Math.max(screen.getWidth(), screen.getHeight()) <= 480);
		int pixel = screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);
	}
}
