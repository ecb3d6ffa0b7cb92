/*
 * Reads one Android system property by running the getprop binary with the property name and
 * returning the first line of its output. Any exception is logged and turns into an empty string.
 */
package com.syvolio.oxygenapp.player.application.helper

import android.util.Log

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

class SystemPropertiesHelper {
  companion object {
    private val TAG = "OxygenPlayerLog-" + SystemPropertiesHelper::class.java.simpleName

    fun read(propName: String): String {
      var process: Process? = null
      var inputStreamReader: BufferedReader? = null
      try {
        process = ProcessBuilder()
          .command(GETPROP_EXECUTABLE_PATH, propName)
          .redirectErrorStream(true)
          .start()
        inputStreamReader = BufferedReader(InputStreamReader(process.getInputStream()))
        // Error output is merged into this stream, so an error message printed by getprop would be
        // returned as the value.
        return inputStreamReader.readLine()
      } catch (e: Exception) {
        Log.e(TAG, "Failed to read System Property $propName", e)
        return ""
      } finally {
        try {
          inputStreamReader?.close()
        } catch (notNone: IOException) {
        }
        process?.destroy()
      }
    }

    private const val GETPROP_EXECUTABLE_PATH = "/system/bin/getprop"
  }
}
