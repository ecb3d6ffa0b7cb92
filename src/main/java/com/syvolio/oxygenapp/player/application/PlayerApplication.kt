/*
 * Stores the application in a static field during onCreate and gives it to the SettingsManager
 * singleton. After that, getAppContext and the settings work from anywhere. Calling getAppContext
 * before onCreate throws, because instance is lateinit.
 */
package com.syvolio.oxygenapp.player.application

import android.app.Application

/**
 * The player's application object: gives the SettingsManager its context and lets code without a
 * context of its own reach the application.
 */
class PlayerApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        SettingsManager.getInstance().setContext(this)
    }

    fun getSettingsManager(): SettingsManager = SettingsManager.getInstance()

    companion object {
        private lateinit var instance: PlayerApplication

        fun getAppContext(): PlayerApplication = instance
    }
}
