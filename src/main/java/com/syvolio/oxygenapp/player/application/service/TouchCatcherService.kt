/*
 * Runs as a foreground service that places a one-pixel overlay window in the bottom-right corner.
 * The overlay watches outside touches through a TouchCatcherListener backed by the default shared
 * preferences. Startup also schedules a first UserActionTimeoutWorker run, sets
 * SettingsManager.IsTouchCatcherServiceRunning and posts a notification whose tap relaunches
 * FastStartPlayer with "stop". onDestroy undoes this: it removes the overlay, cancels work
 * carrying the worker's tag and writes LocalTime.MAX as the last user action. The view field links
 * creation to removal.
 */
package com.syvolio.oxygenapp.player.application.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.preference.PreferenceManager
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.content.edit
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.syvolio.oxygenapp.player.R
import com.syvolio.oxygenapp.player.application.PlayerApplication
import com.syvolio.oxygenapp.player.application.FastStartPlayer
import com.syvolio.oxygenapp.player.application.SettingsManager
import com.syvolio.oxygenapp.player.application.worker.UserActionTimeoutWorker
import java.time.LocalTime
import java.util.concurrent.TimeUnit
import touch.TouchCatcherListener

class TouchCatcherService : Service() {

    //Log
    val logTag = "OxygenPlayerLog-TouchCatcherService"

    /**
     * Set in onCreate and removed from the window manager in onDestroy.
     */
    lateinit var touchCatcherView: View

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate() {
        val application = (applicationContext as PlayerApplication)
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)
        // A one-time request that runs after ten seconds; the 10 under INTERVAL is passed to the
        // worker only as input data. The tag lets onDestroy cancel it.
        val userActionRequest = OneTimeWorkRequest.Builder(UserActionTimeoutWorker::class.java)
            .setInputData(workDataOf(UserActionTimeoutWorker.INTERVAL to 10L))
            .setInitialDelay(10L, TimeUnit.SECONDS)
            .addTag(UserActionTimeoutWorker.TAG)
            .build()

        Log.d(logTag, "First schedule of user action check")

        WorkManager.getInstance().enqueue(userActionRequest)

        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = application.resources.displayMetrics
        // The 50 dp size becomes pixels through density, so 2.0 gives 100 by 100; both are
        // replaced by 1 below. Android O and later accept only TYPE_APPLICATION_OVERLAY for app
        // overlays. Watch-outside-touch sends ACTION_OUTSIDE for touches elsewhere,
        // not-touch-modal lets those touches reach the windows behind, and not-focusable keeps key
        // input away from this window.
        val params = WindowManager.LayoutParams(
            (50 * displayMetrics.density).toInt(),
            (50 * displayMetrics.density).toInt(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )

        val layoutInflater = baseContext
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        touchCatcherView = layoutInflater.inflate(R.layout.activity_touchcatcher, null)
        touchCatcherView.setOnTouchListener(
            TouchCatcherListener(this, prefs)
        )

        params.gravity = Gravity.BOTTOM or Gravity.END

        params.title = "TouchCatcher"
        // Shrinking to one pixel leaves the overlay practically invisible while it still receives
        // outside-touch events.
        params.width = 1
        params.height = 1
        // Adding an overlay of this type needs the draw-over-other-apps permission; without it
        // addView throws.
        windowManager.addView(touchCatcherView, params)

        SettingsManager.IsTouchCatcherServiceRunning = true

        // On Android O and later a notification must name an existing channel, and its id must
        // equal the one given to the builder below. Creating an existing channel again changes
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                "com.syvolio.oxyenapp.player",
                "TouchCatcherService",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            nm.createNotificationChannel(channel)
        }

        val notifyIntent = Intent(applicationContext, FastStartPlayer::class.java)
        // Start the Activity in a new task
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FastStartPlayer sees this extra in onCreate, clears the fast-start flag and finishes
        // right away.
        notifyIntent.putExtra("stop", true)

        // With FLAG_UPDATE_CURRENT, a pending intent already held under request code 777 gets
        // these extras instead of a new one being created. Newer Android versions require
        // FLAG_IMMUTABLE or FLAG_MUTABLE.
        val shutdownPendingIntent = PendingIntent.getActivity(
            applicationContext, 777, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, "com.syvolio.oxyenapp.player")
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_text))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(shutdownPendingIntent)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()

        // This keeps the service in the foreground with a visible notification; id 666 must not be
        // zero.
        startForeground(666, notification)
    }

    override fun onDestroy() {
        super.onDestroy()

        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        windowManager.removeView(touchCatcherView)

        // Cancels the pending worker, so no user-action check runs after the service is gone.
        WorkManager.getInstance()
            .cancelAllWorkByTag(UserActionTimeoutWorker.TAG)

        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        prefs.edit {
            // LocalTime.MAX is stored as its text form, 23:59:59.999999999, under the
            // last-user-action key.
            putString(getString(R.string.key_touchcatcher_last_user_action), LocalTime.MAX.toString())
        }
    }

    /**
     * Returning null makes the service start-only, so binding to it is not possible.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
