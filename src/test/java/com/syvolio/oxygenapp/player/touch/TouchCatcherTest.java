/*
 * Exercises the touch catcher service, its overlay and foreground notification, and the
 * UserActionTimeoutWorker that starts the player once the device has been idle. The last user
 * action is stored as LocalTime text in shared preferences; tests write it directly to move the
 * idle clock and then wait in real time for the worker to start an activity, read from the
 * application's shadow. setUp turns the screensaver on with a time of 30, and tearDown cancels all
 * work tagged for the worker so none outlives its test. Static SettingsManager flags decide
 * whether the launcher starts the service and whether the worker starts the player.
 */
package com.syvolio.oxygenapp.player.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.work.DataKt;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.syvolio.oxygenapp.player.PlayerHarness;
import com.syvolio.oxygenapp.player.R;
import com.syvolio.oxygenapp.player.application.FastStartPlayer;
import com.syvolio.oxygenapp.player.application.SettingsManager;
import com.syvolio.oxygenapp.player.application.StatusActivity;
import com.syvolio.oxygenapp.player.application.helper.WorkManagerHelper;
import com.syvolio.oxygenapp.player.application.service.TouchCatcherService;
import com.syvolio.oxygenapp.player.application.worker.UserActionTimeoutWorker;

import java.time.LocalTime;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The touch catcher: its overlay, notification and worker, as the app runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchCatcherTest
{
	private Application _app;
	private SharedPreferences _prefs;
	private String _lastActionKey;

	@Before
	public void setUp()
	{
		_app = PlayerHarness.boot();
		_prefs = PreferenceManager.getDefaultSharedPreferences(_app);
		_lastActionKey = _app.getString(R.string.key_touchcatcher_last_user_action);
		// The launcher only starts the service with the screensaver on, so every test begins with
		// it enabled.
		_prefs.edit().putBoolean(SettingsManager.ID_SCREENSAVER, true).putString(SettingsManager.ID_SCREENSAVER_TIME, "30").commit();
	}

	@After
	public void tearDown()
	{
		WorkManager.getInstance().cancelAllWorkByTag(UserActionTimeoutWorker.TAG);
	}

	/**
	 * Writes the time as LocalTime text, the form the service stores and the worker reads.
	 */
	private void lastUserAction(LocalTime time)
	{
		_prefs.edit().putString(_lastActionKey, time.toString()).commit();
	}

	private Intent nextStarted()
	{
		// Each call takes the next recorded activity start off the shadow's queue, so a start is
		// seen only once.
		return shadowOf(_app).getNextStartedActivity();
	}

	/**
	 * Waits with real time passing for the worker to start an activity.
	 */
	private Intent startedWithin(long ms) throws InterruptedException
	{
		// The deadline follows the wall clock rather than the looper clock, because the worker
		// runs on its own timing; returns null if no activity starts in time.
		long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ms);
		Intent started;
		while ((started = nextStarted()) == null && System.nanoTime() < end)
		{
			Thread.sleep(50);
		}
		return started;
	}

	private static boolean hasOverlay(Context context, Object view)
	{
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// The shadow window manager lists every view added as a window, which shows whether the
		// overlay is attached.
		return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().contains(view);
	}

	@Test
	public void launcherStartsTheServiceOnceWhenTheScreensaverIsOn()
	{
		// The first launch with the screensaver on starts the service; with the running flag set,
		// or with the screensaver off, nothing is started.
		Robolectric.buildActivity(StatusActivity.class).setup();
		assertEquals(TouchCatcherService.class.getName(), shadowOf(_app).getNextStartedService().getComponent().getClassName());

		SettingsManager.IsTouchCatcherServiceRunning = true;
		Robolectric.buildActivity(StatusActivity.class).setup();
		assertNull(shadowOf(_app).getNextStartedService());

		SettingsManager.IsTouchCatcherServiceRunning = false;
		_prefs.edit().putBoolean(SettingsManager.ID_SCREENSAVER, false).commit();
		Robolectric.buildActivity(StatusActivity.class).setup();
		assertNull(shadowOf(_app).getNextStartedService());
	}

	@Test
	public void serviceAddsItsOverlayAndANotificationThatStopsThePlayer()
	{
		// Creating the service adds the overlay, sets the running flag and posts a foreground
		// notification whose tap intent carries the stop extra to the player.
		TouchCatcherService service = Robolectric.buildService(TouchCatcherService.class).create().get();

		assertTrue(hasOverlay(service, service.touchCatcherView));
		assertTrue(SettingsManager.IsTouchCatcherServiceRunning);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Oxygen Player", notification.extras.getString(Notification.EXTRA_TITLE));
		Intent stop = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(FastStartPlayer.class.getName(), stop.getComponent().getClassName());
		assertTrue(stop.getBooleanExtra("stop", false));

		// Feeding that saved intent to a new player finishes it at create.
		FastStartPlayer stopped = Robolectric.buildActivity(FastStartPlayer.class, stop).create().get();
		assertTrue(stopped.isFinishing());
	}

	@Test
	public void idleDeviceGetsThePlayerFromTheWorker() throws Exception
	{
		// A last action 60 seconds back counts as idle, so the worker scheduled by the service
		// must start the player within 13 seconds, as a new task since it starts from outside an
		// activity.
		lastUserAction(LocalTime.now().minusSeconds(60));
		Robolectric.buildService(TouchCatcherService.class).create();

		Intent started = startedWithin(13_000);
		assertEquals(FastStartPlayer.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void workerStartsThePlayerOnlyAfterTheIdleTime() throws Exception
	{
		// The worker is enqueued directly with INTERVAL 1 and the service's tag, so tearDown
		// cancels it.
		WorkManager.getInstance().enqueue(new OneTimeWorkRequest.Builder(UserActionTimeoutWorker.class)
			.setInputData(DataKt.workDataOf(new Pair<>(UserActionTimeoutWorker.INTERVAL, 1L)))
			.addTag(UserActionTimeoutWorker.TAG)
			.build());

		// Three cases where nothing may start within 1.5 s each: LocalTime.MAX, the value a
		// destroyed service writes; an action 10 seconds back; and a 60-second-old action while
		// the player already runs in fast-start mode.
		lastUserAction(LocalTime.MAX);
		assertNull(startedWithin(1500));
		lastUserAction(LocalTime.now().minusSeconds(10));
		assertNull(startedWithin(1500));
		lastUserAction(LocalTime.now().minusSeconds(60));
		SettingsManager.IsRunningInFastStartMode = true;
		assertNull(startedWithin(1500));
		SettingsManager.IsRunningInFastStartMode = false;
		// With the flag cleared the same idle time starts the player.
		assertEquals(FastStartPlayer.class.getName(), startedWithin(1500).getComponent().getClassName());
	}

	@Test
	public void touchIsRecordedAndStopsTheRunningPlayer()
	{
		TouchCatcherService service = Robolectric.buildService(TouchCatcherService.class).create().get();
		SettingsManager.IsRunningInFastStartMode = true;

		long now = SystemClock.uptimeMillis();
		// ACTION_OUTSIDE is what an overlay receives for touches elsewhere; the view returns false
		// so the touch reaches the app underneath.
		boolean consumed = service.touchCatcherView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 10, 10, 0));

		assertFalse(consumed);
		// The touch stores the current time, marks fast-start as interrupted by the user and sends
		// stopPlaying to the running player.
		LocalTime recorded = LocalTime.parse(_prefs.getString(_lastActionKey, null));
		assertTrue(Math.abs(java.time.Duration.between(recorded, LocalTime.now()).getSeconds()) < 5);
		assertTrue(SettingsManager.IsFastStartModeInterruptedByUser);
		Intent stop = nextStarted();
		assertEquals(FastStartPlayer.class.getName(), stop.getComponent().getClassName());
		assertTrue(stop.getBooleanExtra("stopPlaying", false));
	}

	@Test
	public void destroyedServiceRemovesItsOverlayAndCancelsTheWorker() throws Exception
	{
		ServiceController<TouchCatcherService> controller = Robolectric.buildService(TouchCatcherService.class).create();
		TouchCatcherService service = controller.get();

		// Destroying the service removes the overlay, writes LocalTime.MAX as the last action, and
		// stops the worker: even a 60-second-old action starts nothing within 11 seconds.
		controller.destroy();

		assertFalse(hasOverlay(service, service.touchCatcherView));
		assertEquals(LocalTime.MAX.toString(), _prefs.getString(_lastActionKey, null));
		lastUserAction(LocalTime.now().minusSeconds(60));
		assertNull(startedWithin(11_000));
	}

	@Test
	public void workManagerHelperGivesTheSecondsUntilAStartTime()
	{
		// The delay is the number of seconds from now to the start time: 90 seconds ahead gives
		// 90, or 89 when a second boundary passes between the two clock reads. A start time in the
		// past gives a negative delay.
		long nowSeconds = System.currentTimeMillis() / 1000;
		long delay = WorkManagerHelper.Companion.getDelayForStartTime(nowSeconds + 90);
		assertTrue(delay == 89 || delay == 90);
		assertTrue(WorkManagerHelper.Companion.getDelayForStartTime(nowSeconds - 60) <= -59);
	}
}
