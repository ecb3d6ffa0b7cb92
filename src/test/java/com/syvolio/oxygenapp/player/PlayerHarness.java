/*
 * Supplies static helpers for Robolectric tests of the player. boot readies the application and
 * resets the SettingsManager flags, and setServerAddress writes the server preference. idleUntil
 * and idleFor advance the paused main looper and also sleep, so work on background threads gets
 * real time. Server wraps a ContentServer over a new temporary folder, and smil and element build
 * SMIL strings and parse XML into DOM elements.
 */
package com.syvolio.oxygenapp.player;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.syvolio.oxygenapp.player.application.SettingsManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import server.ContentServer;

/**
 * Test helpers: a booted player application, a stand-in server over a temporary folder, and
 * waiting with real time passing.
 */
public final class PlayerHarness
{
	private PlayerHarness()
	{
	}

	/**
	 * The application as a device starts it: with its ANDROID_ID, which Robolectric leaves unset,
	 * and with the native runtime's file-descriptor and buffer constants set up before the app decodes
	 * images from files on its own threads.
	 */
	public static Application boot()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The native runtime sets up its file-descriptor and buffer constants on the process's first decode from a file; two threads doing that together abort the JVM.
		File png;
		// The decode needs a real file, so a 1x1 PNG is written to a temporary file and deleted
		// afterwards.
		try (FileOutputStream out = new FileOutputStream(png = File.createTempFile("boot", ".png")))
		{
			Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		BitmapFactory.decodeFile(png.getPath());
		png.delete();
		// ANDROID_ID gets a fixed value, so every boot sees the same device id.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e0ddba11");
		SettingsManager.getInstance().setContext(app);
		// The static flags outlive a test, so each boot returns them to the state of a fresh
		// start.
		SettingsManager.IsRunningInFastStartMode = false;
		SettingsManager.IsTouchCatcherServiceRunning = false;
		SettingsManager.IsFastStartModeInterruptedByUser = false;
		return app;
	}

	public static void setServerAddress(String url)
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString(SettingsManager.ID_SERVER_ADDRESS, url).commit();
	}

	/**
	 * Runs the main looper with real time passing until the condition holds.
	 */
	public static void idleUntil(BooleanSupplier condition, long timeoutMs)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				// fail throws AssertionError and ends the loop; the condition is checked first and
				// then about every 10 ms until the time runs out.
				fail("Condition not reached within " + timeoutMs + " ms");
			}
			idleFor(10);
		}
	}

	public static void idleFor(long ms)
	{
		// The looper runs the tasks due within ms of its paused clock, then the sleep gives other
		// threads, which use the real clock, the same time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * The stand-in server over a temporary folder, on a free port of this machine.
	 */
	public static final class Server implements AutoCloseable
	{
		public final File folder;
		private final ContentServer _server;

		public Server() throws IOException
		{
			folder = Files.createTempDirectory("content").toFile();
			// Port 0 lets the server pick a free port, which url reads back through getPort.
			_server = new ContentServer(folder, 0);
			_server.start();
		}

		public String url(String path)
		{
			return "http://127.0.0.1:" + _server.getPort() + "/" + path;
		}

		public File file(String path)
		{
			return new File(folder, path);
		}

		/**
		 * Writes a served file; its Last-Modified is the given time.
		 */
		public File put(String path, String content, long lastModified) throws IOException
		{
			File file = file(path);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
			// The time is set after writing, because writing sets it to now.
			file.setLastModified(lastModified);
			return file;
		}

		public File put(String path, String content) throws IOException
		{
			// Backdates the file by 60000 ms, one minute, so a later put with the current time
			// reads as newer.
			return put(path, content, System.currentTimeMillis() - 60_000);
		}

		public String read(String path) throws IOException
		{
			return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
		}

		@Override
		public void close()
		{
			_server.stop();
		}
	}

	/**
	 * A SMIL document with the given head elements and body.
	 */
	public static String smil(String head, String body)
	{
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><smil><head>" + head + "</head><body>"
			+ body + "</body></smil>";
	}

	public static Element element(String xml) throws Exception
	{
		// Returns the root element of the parsed string; the default factory is not
		// namespace-aware.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}
}
