/*
 * Drives the SMIL player the way the stage does, setting the shared master time to the wall clock
 * and calling update on each poll, against the harness server. start registers a listener that
 * appends every event and its details to two lists, so the same index in both belongs to one
 * event. Tests cover a first start, a missing SMIL file, disposal during initialisation, a newer
 * SMIL replacing the running one and a rejected update that keeps the running presentation. The
 * server is closed after each test.
 */
package com.syvolio.oxygenapp.player.model;

import static com.syvolio.oxygenapp.player.PlayerHarness.smil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvolio.oxygenapp.player.PlayerHarness;
import com.syvolio.oxygenapp.player.model.cache.FileCache;
import com.syvolio.oxygenapp.player.model.smil.item.ContentPlaylistItem;
import com.syvolio.oxygenapp.player.model.smil.player.SmilPlayer;
import com.syvolio.oxygenapp.player.model.smil.time.SmilTime;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SMIL player driven tick by tick as the stage drives it, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SmilPlayerTest
{
	private PlayerHarness.Server _server;
	private String _cacheDir;
	/**
	 * Filled only by the listener in start, in the order the player fires events.
	 */
	private final List<SmilPlayer.PlayerEvent> _events = new ArrayList<>();
	private final List<Object> _details = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		PlayerHarness.boot();
		_server = new PlayerHarness.Server();
		_cacheDir = Files.createTempDirectory("cache").toString();
	}

	@After
	public void tearDown()
	{
		_server.close();
	}

	/**
	 * A one-item seq repeated indefinitely, so playback never runs out, with a refresh interval of
	 * 1 in the meta element so the update tests see a server change soon.
	 */
	private String playlist(String image)
	{
		return smil("<meta http-equiv=\"Refresh\" content=\"1\"/>",
			"<seq repeatCount=\"indefinite\"><img src=\"" + _server.url(image) + "\" dur=\"5s\"/></seq>");
	}

	private SmilPlayer start()
	{
		// The player reads index.smil from the server, which each test puts before the first run
		// unless it checks the missing-file case.
		SmilPlayer player = new SmilPlayer(_server.url("index.smil"), "player-1", _cacheDir, 0);
		player._smilPlayerEventHandler.registerListener((event, details) -> {
			_events.add(event);
			_details.add(details);
		});
		return player;
	}

	private void run(SmilPlayer player, BooleanSupplier until)
	{
		// Each poll sets the master time from the current date before update, because the player's
		// timing reads that shared clock; polling stops when until holds or after 10000 ms.
		PlayerHarness.idleUntil(() -> {
			SmilTime.setMasterTime(new Date().getTime());
			player.update();
			return until.getAsBoolean();
		}, 10_000);
	}

	private String src(SmilPlayer player)
	{
		// The first child of the main playlist is the single img of playlist, so its src tells
		// which SMIL is running.
		return ((ContentPlaylistItem) player.getSmil().getPlaylist().getChild(0)).getSrc();
	}

	@Test
	public void initializesAndShowsTheFirstItem() throws Exception
	{
		_server.put("a.png", "a");
		_server.put("index.smil", playlist("a.png"));
		SmilPlayer player = start();

		// Waits for the first SHOW_CONTENT; by then INITIALIZED must be the first event and the
		// status READY.
		run(player, () -> _events.contains(SmilPlayer.PlayerEvent.SHOW_CONTENT));

		assertEquals(SmilPlayer.PlayerStatus.READY, player.getPlayerStatus());
		assertEquals(SmilPlayer.PlayerEvent.INITIALIZED, _events.get(0));
		assertEquals(_server.url("a.png"), src(player));
	}

	@Test
	public void failsToInitializeWithoutItsSmil()
	{
		// Nothing is put on the server, so the only event is FAILED_TO_INITIALIZE and its details
		// carry the 404 status.
		SmilPlayer player = start();

		run(player, () -> !_events.isEmpty());

		assertEquals(List.of(SmilPlayer.PlayerEvent.FAILED_TO_INITIALIZE), _events);
		assertEquals(SmilPlayer.PlayerStatus.FAILED_TO_INITIALIZE, player.getPlayerStatus());
		assertTrue(((String) _details.get(0)).contains("404"));
	}

	@Test
	public void disposesWhileStillInitializing()
	{
		// Disposing right after construction, before any update, must not throw.
		start().dispose();
	}

	@Test
	public void newerSmilReplacesTheRunningOne() throws Exception
	{
		_server.put("index.smil", playlist("a.png"));
		SmilPlayer player = start();
		run(player, () -> _events.contains(SmilPlayer.PlayerEvent.INITIALIZED));

		// Passing the current time as modification time makes the server's copy newer than the
		// loaded one, which leads to SMIL_UPDATED and the switch to b.png.
		_server.put("index.smil", playlist("b.png"), System.currentTimeMillis());
		run(player, () -> _events.contains(SmilPlayer.PlayerEvent.SMIL_UPDATED));

		assertEquals(_server.url("b.png"), src(player));
	}

	@Test
	public void failedUpdateKeepsTheRunningSmilAndRestoresItsFile() throws Exception
	{
		String good = playlist("a.png");
		_server.put("index.smil", good);
		SmilPlayer player = start();
		run(player, () -> _events.contains(SmilPlayer.PlayerEvent.INITIALIZED));

		// This text lacks the closing smil tag and the test expects parsing to fail with
		// SMIL_UPDATE_FAILED.
		_server.put("index.smil", "<smil><body></body>", System.currentTimeMillis());
		run(player, () -> _events.contains(SmilPlayer.PlayerEvent.SMIL_UPDATE_FAILED));

		assertEquals(_server.url("a.png"), src(player));
		// The cached index.smil must again hold the earlier good text, not the rejected download.
		assertEquals(good, new String(Files.readAllBytes(new File(new FileCache(_cacheDir, 0).getCachedFilePath(_server.url("index.smil"))).toPath()), StandardCharsets.UTF_8));
		assertTrue(((String) _details.get(_events.indexOf(SmilPlayer.PlayerEvent.SMIL_UPDATE_FAILED))).contains("Failed parsing SMIL"));
	}
}
