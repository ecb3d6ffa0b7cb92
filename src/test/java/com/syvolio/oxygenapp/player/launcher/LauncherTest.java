/*
 * Drives StatusActivity, the launcher screen, through Robolectric's main looper. The test advances
 * the looper clock second by second to watch the countdown and reads started activities from the
 * application shadow. It answers the settings password dialog by typing into the latest
 * AlertDialog. PlayerHarness.boot prepares the player's environment before every test, and
 * setServerAddress or a written preference sets what the launcher reads. The last test writes
 * values through the settings screen's preferences and checks that SettingsManager and a started
 * FastStartPlayer see them.
 */
package com.syvolio.oxygenapp.player.launcher;

import static com.syvolio.oxygenapp.player.PlayerHarness.idleUntil;
import static com.syvolio.oxygenapp.player.PlayerHarness.smil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvolio.oxygenapp.player.PlayerHarness;
import com.syvolio.oxygenapp.player.R;
import com.syvolio.oxygenapp.player.application.FastStartPlayer;
import com.syvolio.oxygenapp.player.application.SettingsActivity;
import com.syvolio.oxygenapp.player.application.SettingsManager;
import com.syvolio.oxygenapp.player.application.StatusActivity;
import com.syvolio.oxygenapp.player.model.smil.player.SmilPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The launcher's countdown, its settings access and the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	/**
	 * setup takes the activity through create, start and resume; the extra idle runs whatever it
	 * posted to the main looper, so views are in their first state.
	 */
	private StatusActivity launch()
	{
		StatusActivity launcher = Robolectric.buildActivity(StatusActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return launcher;
	}

	private static void seconds(int seconds)
	{
		// Advances the main looper's clock and runs every task due within that time, so countdown
		// ticks happen without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String nextStarted()
	{
		// Pops the next started intent from the queue, so each start is seen only once; null means
		// nothing was started since the last call.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void countsDownFromFiveThenOpensThePlayer()
	{
		PlayerHarness.boot();
		PlayerHarness.setServerAddress("http://127.0.0.1:1/index.smil");
		StatusActivity launcher = launch();
		TextView countdown = launcher.findViewById(R.id.statusTextCountdown);

		List<String> shown = new ArrayList<>();
		// Reads the text before each one-second step: five readings show 5 down to 1, and no
		// activity may start before the fifth second has passed.
		for (int i = 0; i < 5; i++)
		{
			shown.add(countdown.getText().toString());
			assertNull(nextStarted());
			seconds(1);
		}

		assertEquals(List.of("Starting the player in 5…", "Starting the player in 4…", "Starting the player in 3…",
			"Starting the player in 2…", "Starting the player in 1…"), shown);
		// After the fifth step the launcher starts FastStartPlayer and finishes itself.
		assertEquals(FastStartPlayer.class.getName(), nextStarted());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void withoutServerAddressItSaysSo()
	{
		PlayerHarness.boot();
		StatusActivity launcher = launch();
		// Six seconds exceed the five-second countdown, so a start that was due would show up
		// here.
		seconds(6);

		assertEquals(View.VISIBLE, launcher.findViewById(R.id.statusTextNoConfig).getVisibility());
		assertEquals(View.GONE, launcher.findViewById(R.id.statusTextCountdown).getVisibility());
		assertNull(nextStarted());
	}

	@Test
	public void settingsOpenAtOnceWithoutPassword()
	{
		PlayerHarness.boot();
		launch().findViewById(R.id.statusButtonSettings).performClick();

		assertEquals(SettingsActivity.class.getName(), nextStarted());
	}

	@Test
	public void settingsPasswordIsAskedUntilItIsRight()
	{
		PlayerHarness.boot();
		// commit writes synchronously, so the password is in place before the launcher reads it on
		// the click.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString(SettingsManager.ID_PASSWORD, "secret").commit();
		launch().findViewById(R.id.statusButtonSettings).performClick();

		// The first dialog holds no warning, and a wrong guess does not start settings; the
		// launcher shows a new dialog, which the next enterPassword picks up.
		AlertDialog first = enterPassword("guess");
		assertFalse(String.valueOf(shadowOf(first).getMessage()).contains("Wrong"));
		assertNull(nextStarted());

		AlertDialog second = enterPassword("secret");
		// The re-shown dialog carries the wrong-password message, and entering the right password
		// in it starts SettingsActivity.
		assertEquals("Wrong password, please try again.", shadowOf(second).getMessage().toString());
		assertEquals(SettingsActivity.class.getName(), nextStarted());
	}

	private static AlertDialog enterPassword(String password)
	{
		// Takes the most recently shown dialog, whose custom view is the password field. It idles
		// after the click so the launcher's reaction runs before the caller checks it.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	@SuppressWarnings("deprecation")
	public void settingsScreenValuesAreWhatThePlayerUses() throws Exception
	{
		PlayerHarness.boot();
		try (PlayerHarness.Server server = new PlayerHarness.Server())
		{
			// The playlist is a single five-second image on the same server, so the player has
			// something to load.
			server.put("index.smil", smil("", "<seq><img src=\"" + server.url("a.png") + "\" dur=\"5s\"/></seq>"));
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

			((EditTextPreference) settings.findPreference("SERVER_ADDRESS")).setText(server.url("index.smil"));
			((EditTextPreference) settings.findPreference("SHOW_RESTART_TIME")).setText("30");
			((CheckBoxPreference) settings.findPreference("SHOW_STATUS")).setChecked(true);
			((CheckBoxPreference) settings.findPreference("SCREENSAVER")).setChecked(true);
			((EditTextPreference) settings.findPreference("SCREENSAVER_TIME")).setText("90");

			// Each setter above writes through its preference into shared preferences, so these
			// getters return the screen's values; no password was set, so isPasswordSet is false.
			SettingsManager manager = SettingsManager.getInstance();
			assertEquals(server.url("index.smil"), manager.getServerAddress());
			assertEquals(30, manager.getShowRestartMinutes());
			assertTrue(manager.showStatusEabled());
			assertTrue(manager.isScreensaverEnabled());
			assertEquals(90, manager.getScreensaverTime());
			assertFalse(manager.isPasswordSet());

			FastStartPlayer player = Robolectric.buildActivity(FastStartPlayer.class).setup().get();
			// Waits until the SMIL player has loaded the playlist. The status text is visible
			// because SHOW_STATUS was checked, and the log line proves the player used the address
			// entered on the screen.
			idleUntil(() -> player.presenter._smilPlayer.getPlayerStatus() == SmilPlayer.PlayerStatus.READY, 5000);
			assertEquals(View.VISIBLE, player.findViewById(R.id.stageTextStatus).getVisibility());
			assertTrue(ShadowLog.getLogsForTag("StageViewImpl").stream()
				.anyMatch(log -> log.msg.contains("Initializing player with URL '" + server.url("index.smil") + "'")));
		}
	}
}
