/*
 * Runs the whole app as one long JUnit test. It serves a given folder on the port of player.url,
 * boots the application, stores the server address and builds StatusActivity. A loop then turns
 * every activity the app asks to start into a real Robolectric activity, keeping the main looper
 * and real time moving together for the given seconds. Finally it draws the last shown activity's
 * window into a PNG and prints alive.log from the public documents folder.
 */
package com.syvolio.oxygenapp.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.syvolio.oxygenapp.player.application.SettingsManager;
import com.syvolio.oxygenapp.player.application.StatusActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.ContentServer;

/**
 * The host that starts the player the way a person would, under Robolectric: the stand-in server
 * serves a folder, the launcher counts down and opens the player, which plays the SMIL for some
 * seconds of real time; then the screen is written to a PNG. Run by the README's start command,
 * skipped by the default test run:
 *
 * mvn test -Dtest=StartPlayer -Dplayer.url=URL -Dplayer.folder=FOLDER -Dplayer.seconds=N -Dplayer.png=FILE
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartPlayer
{
	/** How long media "plays" on Robolectric's media player, which decodes nothing. */
	private static final int MEDIA_DURATION_MS = 8000;

	@Test
	public void start() throws Exception
	{
		String url = System.getProperty("player.url");
		File folder = new File(System.getProperty("player.folder"));
		long seconds = Long.parseLong(System.getProperty("player.seconds", "60"));
		File png = new File(System.getProperty("player.png", "target/screen.png"));

		ShadowLog.stream = System.out;
		// Only the port of player.url is used; because the server listens there, the address the
		// app loads reaches the served folder.
		ContentServer server = new ContentServer(folder, URI.create(url).getPort());
		server.start();

		// What a device has and Robolectric leaves unset: its ANDROID_ID and the native runtime's file constants set up by a first decode from a file (boot), and media that play.
		Application app = PlayerHarness.boot();
		ShadowMediaPlayer.setMediaInfoProvider(StartPlayer::playingMedia);

		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putString(SettingsManager.ID_SERVER_ADDRESS, url)
			.putBoolean(SettingsManager.ID_SHOW_STATUS, Boolean.getBoolean("player.status"))
			.commit();

		// The launcher counts down, then asks the system to open the player.
		ActivityController<StatusActivity> launcher = Robolectric.buildActivity(StatusActivity.class).setup();
		Activity shown = launcher.get();
		long end = System.currentTimeMillis() + Duration.ofSeconds(seconds).toMillis();
		while (System.currentTimeMillis() < end)
		{
			// Robolectric records startActivity calls without creating the activity, so each
			// recorded intent is built and set up here, and shown follows the newest one.
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null)
			{
				// The started intent goes to the new activity, so extras such as stopPlaying
				// arrive.
				shown = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
			}
			// Steps of 16 ms, close to one frame at 60 Hz, move the paused looper and then sleep
			// as long, so background threads keep pace.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			Thread.sleep(16);
		}

		View screen = shown.getWindow().getDecorView();
		// At mdpi one dp is one pixel, so the qualifiers above ask for a 1280 by 720 pixel screen;
		// the bitmap takes the decor view's own size.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// getAbsoluteFile gives a bare file name such as screen.png a non-null parent.
		png.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[StartPlayer] Screen written to " + png.getAbsolutePath());

		File aliveLog = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "alive.log");
		System.out.println("[StartPlayer] " + aliveLog + ": " + (aliveLog.exists() ? Files.readString(aliveLog.toPath()).trim() : "missing"));
		server.stop();
	}

	private static ShadowMediaPlayer.MediaInfo playingMedia(DataSource source)
	{
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0);
		// MEDIA_INFO_VIDEO_RENDERING_START fires 1 ms into playback, so info listeners see the
		// video start.
		info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
		return info;
	}
}
