/*
 * Computes how long to wait until a start time given in Unix seconds, and builds a one-time
 * WorkManager request for a worker type with that delay, input data and tag.
 */
package com.syvolio.oxygenapp.player.application.helper

import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest

import java.util.Calendar
import java.util.concurrent.TimeUnit

class WorkManagerHelper {
  companion object {
    fun getDelayForStartTime(startTimeTimestamp: Long): Long {
      val millisPerSecond = 1000L

      val startTimeTimestampMillis = startTimeTimestamp * millisPerSecond

      val calendarPlanned = Calendar.getInstance()
      calendarPlanned.setTimeInMillis(startTimeTimestampMillis)

      val calendarNow = Calendar.getInstance()

      val initialDelay = calendarPlanned.getTimeInMillis() - calendarNow.getTimeInMillis()

      // For example, a start time 90 seconds ahead gives 90000 ms and then 90. A past time gives a
      // negative delay, and integer division drops leftover milliseconds.
      return initialDelay / millisPerSecond
    }

    inline fun <reified T : ListenableWorker> getOneTimeWorker(
      inputData: Data,
      delayInSeconds: Long,
      tag: String
    ):
        OneTimeWorkRequest {
      return OneTimeWorkRequest.Builder(T::class.java)
        .setInputData(inputData)
        .setInitialDelay(delayInSeconds, TimeUnit.SECONDS)
        .addTag(tag)
        .build()
    }
  }
}
