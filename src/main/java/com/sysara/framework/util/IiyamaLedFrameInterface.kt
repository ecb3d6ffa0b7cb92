/*
 * Exposes an LED frame to web page JavaScript and drives it by writing codes to a sysfs file
 * through a root shell. Every shell write runs on one single-thread executor, so commands reach
 * the device in call order and never block the caller. The root shell is obtained once at
 * construction and shared by every queued task. dispose queues OFF and then the shell close, and
 * finally stops the executor.
 */
package com.sysara.framework.util

import android.util.Log
import android.webkit.JavascriptInterface
import eu.chainfire.libsuperuser.Shell
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class IiyamaLedFrameInterface {

    /**
     * Its one worker keeps writes ordered. Once dispose shuts it down, any later call to execute
     * is rejected by the executor.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private lateinit var suShell: Shell.Threaded


    init {
        try {
            if (Shell.SU.available()) {
                // suShell stays uninitialized when SU is unavailable, so every use checks
                // isInitialized first.
                suShell = Shell.Pool.SU.get()
            }
        } catch (e: Shell.ShellDiedException) {
            Log.w(TAG, "No SU available, access was denied, or shell terminated")
        }
    }

    companion object {
        private val TAG = IiyamaLedFrameInterface::class.java.simpleName
    }

    fun dispose() {
        if (::suShell.isInitialized) {
            sendControlCode(LedControlCodes.OFF)
            // Closed on the worker, after the commands queued before it
            executor.execute { suShell.close() }
        }
        executor.shutdown()
    }

    private fun sendControlCode(ledControlCode: LedControlCodes) {
        // The path is checked on the calling thread on each call. Without it, nothing is queued,
        // so no command and no close is sent.
        val hasLedFrameInterface = File("/sys/devices/platform/led_con_h/zigbee_reset").exists()
        if(hasLedFrameInterface) {
            Log.d(TAG, "Change LED frame to $ledControlCode")
            executor.execute {
                // Without root, suShell was never set and no command can be sent
                if (::suShell.isInitialized) suShell.run("echo w ${ledControlCode.code} > /sys/devices/platform/led_con_h/zigbee_reset")
            }
        }
    }

    @JavascriptInterface
    fun sendControlCode(ledControlCodeString: String) {
        // valueOf needs the exact enum name, such as "RED". Any other string throws
        // IllegalArgumentException before anything is queued.
        val ledControlCode = LedControlCodes.valueOf(ledControlCodeString)
        sendControlCode(ledControlCode)
    }

    @JavascriptInterface
    fun on() {
        sendControlCode(LedControlCodes.ON)
    }

    @JavascriptInterface
    fun off() {
        sendControlCode(LedControlCodes.OFF)
    }

    @JavascriptInterface
    fun red() {
        sendControlCode(LedControlCodes.RED)
    }

    @JavascriptInterface
    fun green() {
        sendControlCode(LedControlCodes.GREEN)
    }

    @JavascriptInterface
    fun blue() {
        sendControlCode(LedControlCodes.BLUE)
    }

    @JavascriptInterface
    fun rgb(rgb: String) {
        Log.d(TAG, "Change LED frame to rgb $rgb")

        // The value ends up in a root shell command, so only hex digits are accepted
        if (!rgb.matches(Regex("[0-9a-fA-F]*"))) {
            Log.w(TAG, "Invalid rgb value")
            return
        }

        executor.execute {
            // For rgb "ff0000" this writes "echo w 0x66ff0000". An empty string passes the check
            // and writes just 0x66. Unlike sendControlCode, this path runs without first checking
            // that the sysfs file exists.
            if (::suShell.isInitialized) suShell.run("echo w 0x66$rgb > /sys/devices/platform/led_con_h/zigbee_reset")
        }
    }


}
