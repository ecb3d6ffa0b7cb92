/*
 * Stores the current local time under the last-user-action key on every touch, and
 * UserActionTimeoutWorker reads it to measure idle time. In fast-start mode, it also flags the
 * interruption and sends FastStartPlayer an intent with stopPlaying set. Returning false leaves
 * the touch to whatever lies below.
 */
package touch

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.MotionEvent
import android.view.View
import androidx.core.content.edit
import com.syvolio.oxygenapp.player.R
import com.syvolio.oxygenapp.player.application.FastStartPlayer
import com.syvolio.oxygenapp.player.application.SettingsManager
import java.time.LocalTime

/**
 * Records the time of every touch that the touch catcher's overlay sees (touches outside of it
 * included) and stops the running player. It consumes no touch.
 */
class TouchCatcherListener(private val context: Context, private val prefs: SharedPreferences) : View.OnTouchListener {

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        // androidx edit applies asynchronously by default; LocalTime.toString gives the ISO form
        // that LocalTime.parse reads back.
        prefs.edit {
            putString(context.getString(R.string.key_touchcatcher_last_user_action), LocalTime.now().toString())
        }

        if (SettingsManager.IsRunningInFastStartMode) {
            SettingsManager.IsFastStartModeInterruptedByUser = true
            val intent = Intent(context, FastStartPlayer::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("stopPlaying", true)
            context.startActivity(intent)
        }
        return false
    }
}
