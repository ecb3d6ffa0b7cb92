package com.syvolio.oxygenapp.player.application

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import app.display.StagePresenter
import f.i_2
import m0.d2_2
import settings.AppSettings
import smil.player.DisplayRequest
import smil.player.EventCallback
import stage.StageView

/**
 * Activity that shows the stage; it also receives player events as an EventCallback.
 */
class FastStartPlayer: i_2(), EventCallback {

    lateinit var presenter: StagePresenter
    lateinit var view: StageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val application = getApplication() as PlayerApplication

        presenter = StagePresenter(application.appSettings())

        view = StageView(
            presenter = presenter,
            windowManager = this.windowManager,
            layoutInflater = LayoutInflater.from(this.applicationContext),
            showStatus = (getApplication() as PlayerApplication).appSettings().preferences.getBoolean("SHOW_STATUS", false),
        )

        d2_2.b = this.window
        // Immersive sticky fullscreen with hidden navigation
        this.window.decorView.systemUiVisibility = 5894
        setContentView(view.rootView)
        presenter.stageView = view

        // Finishing inside onCreate skips onStart, so isRunning stays false and the presenter is
        // never activated.
        intent?.extras?.let {
            if (it.getBoolean("stop")) {
                let { AppSettings.isRunning = false }
                this.finish()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        AppSettings.isRunning = true

        presenter.activate2()
        // The listener is added on every onStart.
        presenter.smilPlayer.eventHub.listeners.add(this)
    }

    override fun onStop() {
        super.onStop()
        AppSettings.isRunning = false

        presenter.deactivate2()
    }

    override fun onResume() {
        super.onResume()
        // Immersive sticky fullscreen with hidden navigation
        this.window.decorView.systemUiVisibility = 5894
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A full down/up pair is sent so default back handling runs as if the key were pressed.
        if (intent?.extras!!.getBoolean("stopPlaying")) {
            dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }

        // Reactivates the presenter directly, without waiting for onStart.
        if (intent.extras!!.getBoolean("continuePlaying")) {
            presenter.activate2()
        }
    }


    override fun onEvent(event: Int, obj: Any?) {
        return when (event) {
            // INITIALIZED
            1 -> {
            }
            // FAILED_TO_INITIALIZE
            2 -> {
            }
            // SHOW_CONTENT
            5 -> {
                // Event 5 must carry a DisplayRequest; any other object throws ClassCastException.
                val request = obj as DisplayRequest
            }
            // SMIL_UPDATED
            3 -> {
            }
            // SMIL_UPDATE_FAILED
            4 -> {
            }
            else -> {
            }
        }
    }
}
