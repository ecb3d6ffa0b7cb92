/*
 * Writes a heartbeat. Each call replaces alive.log in the public Documents directory with a single
 * line holding the current time, so the file only ever shows the latest call.
 */
package com.syvolio.oxygenapp.player.model.alive

import android.os.Environment
import android.util.Log

import java.io.File
import java.io.FileOutputStream

import org.joda.time.DateTime

class AliveLog {
  companion object {
    private val TAG = "AliveLog"

    fun log()
    {
      // Joda's DateTime.toString gives ISO 8601 text that includes the local offset.
      val timestamp = DateTime.now()

      var aliveLogFileOutputStream: FileOutputStream? = null
      try
      {
        try
        {
            val externalDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS)
            val alive = File(externalDir, "alive.log")
            externalDir.mkdirs()
            if (alive.exists())
            {
                alive.delete()
            }
            alive.createNewFile()

            aliveLogFileOutputStream = FileOutputStream(alive)

            val entryText = timestamp.toString() + System.lineSeparator()
            aliveLogFileOutputStream.write(entryText.toByteArray())
        }
        finally
        {
            aliveLogFileOutputStream?.close()
        }
      }
      catch (e : Exception)
      {
        // Any failure, including one from close, is caught here and only logged, so a failed write
        // never reaches the caller.
        Log.e(TAG, String.format("Failed saving alive log entry to file, message: %s", e.message))
      }
    }
  }
}
