@file:JvmName("SharedPreferencesKt")

package androidx.core.content

import android.content.SharedPreferences

/**
 * Stand-in for androidx.core's SharedPreferences.edit extension (see NotificationCompat): runs the
 * action on an editor, then applies (or commits) it.
 */
inline fun SharedPreferences.edit(commit: Boolean = false, action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    action(editor)
    if (commit) {
        editor.commit()
    } else {
        editor.apply()
    }
}
