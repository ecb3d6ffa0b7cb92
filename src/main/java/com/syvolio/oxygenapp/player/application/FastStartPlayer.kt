/*
 * Hosts the player stage fullscreen: onCreate builds a StagePresenter from the application's
 * settings manager, wraps it in a StageViewImpl, and links the two. The shared
 * SettingsManager.IsRunningInFastStartMode flag is true only between onStart and onStop, and those
 * same callbacks activate and deactivate the presenter. Intent extras drive control: "stop" on
 * launch ends the activity, while "stopPlaying" and "continuePlaying" on a later intent simulate
 * Back or reactivate the presenter.
 */
package com.syvolio.oxygenapp.player.application

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import com.sysara.framework.util.ScreenshotUtil
import com.syvolio.oxygenapp.player.model.smil.player.SmilPlayer
import com.syvolio.oxygenapp.player.model.smil.player.SmilPlayerEventHandler
import com.syvolio.oxygenapp.player.presentation.stage.StagePresenter
import com.syvolio.oxygenapp.player.presentation.stage.StageViewImpl

/**
 * Hides the status and navigation bars and lays content out as if they were absent; the sticky
 * flag hides the bars again after a swipe reveals them.
 */
private const val IMMERSIVE_FULLSCREEN = View.SYSTEM_UI_FLAG_FULLSCREEN or
    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

/**
 * Activity that shows the stage; it also receives player events as a SmilPlayerEventHandler.
 */
class FastStartPlayer: Activity(), SmilPlayerEventHandler {

    /**
     * Both are assigned in onCreate, so any callback that reaches them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var presenter: StagePresenter
    lateinit var view: StageViewImpl

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val application = getApplication() as PlayerApplication

        // The presenter is built first because the view's constructor needs it, and
        // presenter.setView then closes the link in the other direction.
        presenter = StagePresenter(application.getSettingsManager())

        view = StageViewImpl(
            presenter,
            this.windowManager,
            LayoutInflater.from(this.applicationContext),
            null,
            application.getSettingsManager().showStatusEabled(),
        )

        ScreenshotUtil.setupActivity(this.window)
        // Immersive sticky fullscreen with hidden navigation
        this.window.decorView.systemUiVisibility = IMMERSIVE_FULLSCREEN
        // The view is attached to the window before the presenter gets it, so the presenter
        // already holds an attached view when it is activated in onStart.
        setContentView(view.rootView)
        presenter.setView(view)

        // Finishing inside onCreate skips onStart, so IsRunningInFastStartMode stays false and the presenter is
        // never activated.
        intent?.extras?.let {
            if (it.getBoolean("stop")) {
                SettingsManager.IsRunningInFastStartMode = false
                this.finish()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        SettingsManager.IsRunningInFastStartMode = true

        presenter.activate()
        // The listener is registered after activate on every onStart, so each return from the
        // background registers again.
        presenter._smilPlayer._smilPlayerEventHandler.registerListener(this)
    }

    override fun onStop() {
        super.onStop()
        // Clearing the flag here keeps it false whenever the activity is not visible, matching the
        // deactivated presenter.
        SettingsManager.IsRunningInFastStartMode = false

        presenter.deactivate()
    }

    override fun onResume() {
        super.onResume()
        // Immersive sticky fullscreen with hidden navigation
        this.window.decorView.systemUiVisibility = IMMERSIVE_FULLSCREEN
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // The down and up pair goes through normal key dispatch, so the view and the activity's
        // own Back handling react as they would to a real press.
        if (intent?.extras?.getBoolean("stopPlaying") == true) {
            dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }

        // The two extras are checked separately, so an intent carrying both first simulates Back
        // and then activates the presenter.
        if (intent?.extras?.getBoolean("continuePlaying") == true) {
            presenter.activate()
        }
    }


    override fun onSmilPlayerEvent(event: SmilPlayer.PlayerEvent?, obj: Any?) {
        // The when is the return value, and every branch yields Unit.
        return when (event) {
            SmilPlayer.PlayerEvent.INITIALIZED -> {
            }
            SmilPlayer.PlayerEvent.FAILED_TO_INITIALIZE -> {
            }
            SmilPlayer.PlayerEvent.SHOW_CONTENT -> {
                // SHOW_CONTENT must carry a PresentationContent; any other object throws ClassCastException.
                val request = obj as SmilPlayer.PresentationContent
            }
            SmilPlayer.PlayerEvent.SMIL_UPDATED -> {
            }
            SmilPlayer.PlayerEvent.SMIL_UPDATE_FAILED -> {
            }
            else -> {
            }
        }
    }
}
