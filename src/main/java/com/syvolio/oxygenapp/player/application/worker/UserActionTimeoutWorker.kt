/*
 * Runs as a chain of one-time WorkManager jobs. Each run reads the last touch time that
 * TouchCatcherListener stores. It starts FastStartPlayer when the idle time exceeds
 * screensaverTime and fast-start mode is not already on. It then enqueues its successor with the
 * same input data, whether or not the player was started.
 */
package com.syvolio.oxygenapp.player.application.worker

import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.util.Log
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.syvolio.oxygenapp.player.R
import com.syvolio.oxygenapp.player.application.FastStartPlayer
import com.syvolio.oxygenapp.player.application.SettingsManager
import com.syvolio.oxygenapp.player.application.helper.WorkManagerHelper
import java.time.Duration
import java.time.LocalTime

/**
 * Starts the player once the user has been idle for longer than the screensaver time, then checks
 * again after its INTERVAL input (seconds).
 */
class UserActionTimeoutWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    private val logTag = "OxygenPlayerLog-UserActionTimeoutWorker"

    override fun doWork(): Result {
        val settings = SettingsManager.getInstance()
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // LocalTime.MAX means that no user action is recorded.
        val lastUserAction = LocalTime.parse(
            prefs.getString(applicationContext.getString(R.string.key_touchcatcher_last_user_action), null)
                ?: LocalTime.MAX.toString()
        )

        // Example: last action 10:00:00, now 10:05:30 and screensaverTime 300 give 330 > 300, so
        // the player starts; Duration.seconds drops any fraction of a second.
        if (lastUserAction != LocalTime.MAX && settings.isScreensaverEnabled
            && Duration.between(lastUserAction, LocalTime.now()).seconds > settings.screensaverTime
            && !SettingsManager.IsRunningInFastStartMode
        ) {
            Log.i(logTag, "No user action since $lastUserAction, starting the player")
            val intent = Intent(applicationContext, FastStartPlayer::class.java)
            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            applicationContext.startActivity(intent)
        }

        // Falls back to 10 when the input has no INTERVAL; the same inputData goes to the
        // successor, so one interval holds for the whole chain.
        val interval = inputData.getLong(INTERVAL, 10L)
        WorkManager.getInstance().enqueue(
            WorkManagerHelper.getOneTimeWorker<UserActionTimeoutWorker>(inputData, interval, TAG)
        )
        return Result.success()
    }

    companion object {
        const val INTERVAL = "INTERVAL"
        const val TAG = "USER_ACTION_TIMEOUT_WORKER"
    }
}
