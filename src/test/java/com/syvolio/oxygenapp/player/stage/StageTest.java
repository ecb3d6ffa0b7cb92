/*
 * Runs the real player activity, FastStartPlayer, and the screensaver service under Robolectric on
 * a 1280 by 720 landscape screen, with the player reading index.smil from the harness server whose
 * URL setUp stores as the server address. Tests check region sizes in pixels, items played or
 * failed in sequence, the timeout page for files not yet downloaded, the retry of a failed start,
 * the restart time, the stop extras and the JavaScript bridges of web pages. Media is put straight
 * into the player's storage with cached, so no download is needed. start records every
 * SHOW_CONTENT payload in _shown, which shown and item search by URL.
 */
package com.syvolio.oxygenapp.player.stage;

import static com.syvolio.oxygenapp.player.PlayerHarness.idleUntil;
import static com.syvolio.oxygenapp.player.PlayerHarness.smil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.sysara.framework.util.IiyamaLedFrameInterface;
import com.sysara.framework.util.TextToSpeechInterface;
import com.syvolio.oxygenapp.player.PlayerHarness;
import com.syvolio.oxygenapp.player.R;
import com.syvolio.oxygenapp.player.application.FastStartPlayer;
import com.syvolio.oxygenapp.player.application.ScreensaverService;
import com.syvolio.oxygenapp.player.application.SettingsManager;
import com.syvolio.oxygenapp.player.model.cache.FileCache;
import com.syvolio.oxygenapp.player.model.resource.LocalWebsiteResource;
import com.syvolio.oxygenapp.player.model.smil.item.ContentPlaylistItem;
import com.syvolio.oxygenapp.player.model.smil.item.PlaylistItem;
import com.syvolio.oxygenapp.player.model.smil.player.SmilPlayer;
import com.syvolio.oxygenapp.player.model.smil.time.SmilTime;
import com.syvolio.oxygenapp.player.presentation.stage.ImageResourceView;
import com.syvolio.oxygenapp.player.presentation.stage.RegionView;
import com.syvolio.oxygenapp.player.presentation.stage.WebsiteResourceView;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The player screen playing a SMIL presentation from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StageTest
{
	/**
	 * Worked example on the 1280 by 720 screen: left is given in pixels, 640 by 720 at 0; right is
	 * 50% of 1280 = 640 wide, 50% of 720 = 360 high, with left margin 640. right draws above left
	 * by z-index.
	 */
	private static final String LAYOUT = "<layout><root-layout width=\"1280\" height=\"720\"/>"
		+ "<region xml:id=\"left\" left=\"0\" top=\"0\" width=\"640\" height=\"720\" z-index=\"1\"/>"
		+ "<region regionName=\"right\" left=\"50%\" top=\"0\" width=\"50%\" height=\"50%\" z-index=\"2\"/></layout>";

	private PlayerHarness.Server _server;
	/**
	 * Filled by the listener from start in showing order; the same file may appear more than once.
	 */
	private final List<SmilPlayer.PresentationContent> _shown = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		PlayerHarness.boot();
		_server = new PlayerHarness.Server();
		// The player activity reads this address for index.smil, so it must be set before any
		// activity is built.
		PlayerHarness.setServerAddress(_server.url("index.smil"));
		// Registers media info for the cached path of a.m4a, with a 300 ms duration and no
		// preparation delay, so Robolectric's media player can open it and finish. Audio without
		// such an entry cannot be opened, which audioThatCannotBeOpenedFailsAndPlaybackGoesOn
		// relies on.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new FileCache(SettingsManager.getInstance().getLocalStoragePath(), 0).buildFilePathFromUrl(_server.url("a.m4a"))),
			new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	@After
	public void tearDown()
	{
		_server.close();
		// Resets the Joda clock, which presentationStopsAfterTheRestartTime moves ahead, so later
		// tests see real time again.
		DateTimeUtils.setCurrentMillisSystem();
	}

	/**
	 * Each image plays for 1s, which keeps the sequence tests short.
	 */
	private String img(String file, String region)
	{
		return "<img src=\"" + _server.url(file) + "\" region=\"" + region + "\" dur=\"1s\"/>";
	}

	/**
	 * Puts a media file in the player's cache, as an earlier run would have left it.
	 */
	private void cached(String file, byte[] content) throws Exception
	{
		// Writes to the storage path the player itself uses, so the player finds the file without
		// the server holding it.
		new FileCache(SettingsManager.getInstance().getLocalStoragePath(), 0).addToCache(_server.url(file), 1, content.length, content);
	}

	private ActivityController<FastStartPlayer> start()
	{
		// setup runs the activity through to resumed, so the presenter's SMIL player must exist
		// when the listener is added; start is only used when index.smil is served.
		ActivityController<FastStartPlayer> player = Robolectric.buildActivity(FastStartPlayer.class).setup();
		player.get().presenter._smilPlayer._smilPlayerEventHandler.registerListener((event, details) -> {
			if (event == SmilPlayer.PlayerEvent.SHOW_CONTENT) _shown.add((SmilPlayer.PresentationContent) details);
		});
		return player;
	}

	private List<RegionView> regions(Activity activity)
	{
		// Every child of the stage container is taken to be a RegionView, in the order the stage
		// added them.
		ViewGroup container = activity.findViewById(R.id.stageContentContainer);
		List<RegionView> regions = new ArrayList<>();
		for (int i = 0; i < container.getChildCount(); i++)
		{
			regions.add((RegionView) container.getChildAt(i));
		}
		return regions;
	}

	/**
	 * Returns the first child of the given type that is visible with alpha exactly 1, so a view
	 * still fading in or out is skipped; null when none.
	 */
	private static <T extends View> T visible(RegionView region, Class<T> type)
	{
		for (int i = 0; i < region.getChildCount(); i++)
		{
			View view = region.getChildAt(i);
			if (type.isInstance(view) && view.getVisibility() == View.VISIBLE && view.getAlpha() == 1)
			{
				return type.cast(view);
			}
		}
		return null;
	}

	private boolean shown(String file)
	{
		return _shown.stream().anyMatch(content -> content.resource.getUrl().equals(_server.url(file)));
	}

	private PlaylistItem item(String file)
	{
		// get throws when the file was never shown, so callers wait on shown first.
		return _shown.stream().filter(content -> content.resource.getUrl().equals(_server.url(file))).findFirst().get().item;
	}

	@Test
	public void presentationIsLaidOutAndPlayedInItsRegions() throws Exception
	{
		// The images need a real PNG to decode, while the audio and the video get only one byte.
		byte[] png = Files.readAllBytes(Paths.get("example/media/red.png"));
		cached("a.png", png);
		cached("b.png", png);
		cached("a.m4a", new byte[] {1});
		cached("broken.mp4", new byte[] {1});
		// The seq plays a.png left, a.m4a right, broken.mp4 left, then b.png in a region that
		// LAYOUT does not define.
		_server.put("index.smil", smil(LAYOUT, "<seq>" + img("a.png", "left")
			+ "<audio src=\"" + _server.url("a.m4a") + "\" region=\"right\"/><video src=\"" + _server.url("broken.mp4") + "\" region=\"left\"/>"
			+ img("b.png", "nowhere") + "</seq>"));
		FastStartPlayer player = start().get();

		// Waits until a.png was announced and an image view in the first region is fully visible,
		// so the layout has been applied.
		idleUntil(() -> shown("a.png") && visible(regions(player).get(0), ImageResourceView.class) != null, 5000);
		List<RegionView> regions = regions(player);
		FrameLayout.LayoutParams left = (FrameLayout.LayoutParams) regions.get(0).getLayoutParams();
		FrameLayout.LayoutParams right = (FrameLayout.LayoutParams) regions.get(1).getLayoutParams();
		// Width, height and left margin of each region match the worked example at LAYOUT.
		assertEquals(List.of(640, 720, 0), List.of(left.width, left.height, left.leftMargin));
		assertEquals(List.of(640, 360, 640), List.of(right.width, right.height, right.leftMargin));

		idleUntil(() -> shown("b.png"), 5000);
		// The audio ends normally thanks to the media info from setUp; the one-byte video fails,
		// and the stage logs the failure.
		assertEquals(PlaylistItem.PlaybackStopReason.FINISHED_PLAYBACK, item("a.m4a").getPlaybackStopReason());
		assertEquals(PlaylistItem.PlaybackStopReason.FAILED_PLAYBACK, item("broken.mp4").getPlaybackStopReason());
		assertTrue(ShadowLog.getLogsForTag("StageViewImpl").stream().anyMatch(log -> log.msg.endsWith("failed playing.")));
		// b.png names an unknown region, yet it must end up fully shown in the first region view.
		idleUntil(() -> {
			ImageResourceView image = visible(regions.get(0), ImageResourceView.class);
			return image != null && image.content != null && image.content.resource.getUrl().equals(_server.url("b.png"));
		}, 5000);
	}

	@Test
	public void timeoutContentShowsWhileAFileIsNotDownloaded() throws Exception
	{
		// missing.png is never put on the server nor cached.
		_server.put("index.smil", smil("", "<seq>" + img("missing.png", "") + "</seq>"));
		FastStartPlayer player = start().get();

		idleUntil(() -> !_shown.isEmpty(), 5000);

		// The first thing shown is a local web page from a file on disk rather than the image, and
		// the image item's duration reads 10 afterwards.
		SmilPlayer.PresentationContent timeout = _shown.get(0);
		assertTrue(timeout.resource instanceof LocalWebsiteResource);
		assertTrue(new File(URI.create(((LocalWebsiteResource) timeout.resource).getLocalWebsiteUrl())).isFile());
		assertEquals(10, ((ContentPlaylistItem) player.presenter._smilPlayer.getSmil().getPlaylist().getChild(0)).getDuration());
	}

	@Test
	public void failedStartIsRetriedAfterFifteenSeconds() throws Exception
	{
		// No index.smil is served yet, so the first start fails and the presenter drops its SMIL
		// player.
		FastStartPlayer player = Robolectric.buildActivity(FastStartPlayer.class).setup().get();
		idleUntil(() -> player.presenter._smilPlayer == null, 5000);

		_server.put("index.smil", smil("", "<seq>" + img("a.png", "") + "</seq>"));
		// Looper time moves 14 seconds with no new player; one more second brings the retry, which
		// now finds the file and reaches READY.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
		assertEquals(null, player.presenter._smilPlayer);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		idleUntil(() -> player.presenter._smilPlayer != null
			&& player.presenter._smilPlayer.getPlayerStatus() == SmilPlayer.PlayerStatus.READY, 5000);
	}

	@Test
	public void presentationStopsAfterTheRestartTime() throws Exception
	{
		// Sets the restart-time preference before start so the presenter reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString(SettingsManager.ID_SHOW_RESTART_TIME, "1").commit();
		_server.put("index.smil", smil("", "<seq>" + img("a.png", "") + "</seq>"));
		start();
		// While playing, the master time keeps moving between idle periods.
		long before = SmilTime.getMasterTime();
		PlayerHarness.idleFor(100);
		assertNotEquals(before, SmilTime.getMasterTime());

		// Moving the Joda clock 61000 ms ahead passes the restart time; after that the master time
		// stays put and the presenter logs the restart.
		DateTimeUtils.setCurrentMillisOffset(61_000);
		PlayerHarness.idleFor(100);
		long stopped = SmilTime.getMasterTime();
		PlayerHarness.idleFor(100);
		assertEquals(stopped, SmilTime.getMasterTime());
		assertTrue(ShadowLog.getLogsForTag("StagePresenter").stream().anyMatch(log -> log.msg.equals("The presentation is being restarted.")));
	}

	@Test
	public void screensaverShowsTheSameStage() throws Exception
	{
		_server.put("index.smil", smil(LAYOUT, "<seq>" + img("a.png", "left") + "</seq>"));
		// A screensaver service built without the player activity must show the same stage.
		ScreensaverService dream = Robolectric.buildService(ScreensaverService.class).create().get();
		// The system gives a dream its window; Robolectric has no dream manager, so an activity's window stands in.
		ReflectionHelpers.setField(dream, "mWindow", Robolectric.buildActivity(Activity.class).setup().get().getWindow());

		dream.onAttachedToWindow();
		dream.onDreamingStarted();

		// The stage is ready once the container holds both regions of LAYOUT, and the status text
		// is then hidden.
		idleUntil(() -> dream.getWindow().findViewById(R.id.stageContentContainer) != null
			&& ((ViewGroup) dream.getWindow().findViewById(R.id.stageContentContainer)).getChildCount() == 2, 5000);
		assertEquals(View.GONE, dream.getWindow().findViewById(R.id.stageTextStatus).getVisibility());
		dream.onDreamingStopped();
	}

	@Test
	public void stopAndStopPlayingExtrasEndThePlayer() throws Exception
	{
		// The stop extra at create finishes the activity at once and leaves fast-start mode off.
		FastStartPlayer stopped = Robolectric.buildActivity(FastStartPlayer.class, new Intent().putExtra("stop", true)).create().get();
		assertTrue(stopped.isFinishing());
		assertFalse(SettingsManager.IsRunningInFastStartMode);

		_server.put("index.smil", smil("", "<seq>" + img("a.png", "") + "</seq>"));
		ActivityController<FastStartPlayer> running = start();
		// A started player sets the fast-start flag; a later stopPlaying intent finishes it.
		assertTrue(SettingsManager.IsRunningInFastStartMode);
		running.newIntent(new Intent().putExtra("stopPlaying", true));
		assertTrue(running.get().isFinishing());
	}

	@Test
	public void audioThatCannotBeOpenedFailsAndPlaybackGoesOn() throws Exception
	{
		// No media info is registered for unknown.m4a, so opening the audio fails, its item stops
		// with FAILED_PLAYBACK and the sequence moves on to b.png.
		cached("unknown.m4a", new byte[] {1});
		cached("b.png", Files.readAllBytes(Paths.get("example/media/red.png")));
		_server.put("index.smil", smil(LAYOUT, "<seq><audio src=\"" + _server.url("unknown.m4a") + "\" region=\"right\"/>" + img("b.png", "left") + "</seq>"));
		start();

		idleUntil(() -> shown("b.png"), 5000);
		assertEquals(PlaylistItem.PlaybackStopReason.FAILED_PLAYBACK, item("unknown.m4a").getPlaybackStopReason());
	}

	@Test
	public void intentWithoutExtrasLeavesThePlayerRunning() throws Exception
	{
		_server.put("index.smil", smil("", "<seq>" + img("a.png", "") + "</seq>"));
		ActivityController<FastStartPlayer> player = start();
		// An intent without stop or stopPlaying is ignored and the activity keeps running.
		player.newIntent(new Intent());
		assertFalse(player.get().isFinishing());
	}

	@Test
	public void webPagesGetTheSpeechAndLedBridges() throws Exception
	{
		// The text element shows the page in a web view for 30s, long enough for the checks below.
		_server.put("index.smil", smil("", "<seq><text src=\"" + _server.url("page.html") + "\" dur=\"30s\"/></seq>"));
		FastStartPlayer player = start().get();
		idleUntil(() -> !_shown.isEmpty(), 5000);
		WebsiteResourceView page = null;
		// Picks the visible WebsiteResourceView in the first region; there may be hidden ones
		// beside it.
		for (int i = 0; i < regions(player).get(0).getChildCount(); i++)
		{
			View view = regions(player).get(0).getChildAt(i);
			if (view instanceof WebsiteResourceView && view.getVisibility() == View.VISIBLE) page = (WebsiteResourceView) view;
		}

		// The web view never allows mixed content.
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
		((TextToSpeechInterface) shadowOf(page).getJavascriptInterface("TextToSpeechInterface")).say("Guten Tag");
		// The speech bridge passes the text to Android's TextToSpeech, whose shadow records what
		// was spoken.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertEquals("Guten Tag", shadowOf(tts).getLastSpokenText());

		// The marker file would exist only if the text after the colour value were run.
		File marker = new File(Files.createTempDirectory("led").toFile(), "injected");
		IiyamaLedFrameInterface led = (IiyamaLedFrameInterface) shadowOf(page).getJavascriptInterface("IiyamaLedFrameInterface");
		// A value with anything beyond the colour must be rejected: after a second of real time
		// the marker is absent and the interface logs Invalid rgb value.
		led.rgb("ff0000; touch " + marker);
		Thread.sleep(1000);
		assertFalse(marker.exists());
		assertTrue(ShadowLog.getLogsForTag("IiyamaLedFrameInterface").stream().anyMatch(log -> log.msg.equals("Invalid rgb value")));
	}
}
