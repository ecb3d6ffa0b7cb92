/*
 * Implements StatusView as a thin shell around StatusPresenter. onCreate binds the widgets, may
 * start TouchCatcherService, then creates the presenter and calls onInit. Every later life-cycle
 * step is forwarded to the presenter's timer. The presenter decides what the screen shows and
 * calls back through the do methods, which only change text or visibility or start activities. The
 * password dialog hands the entered text back to the presenter, which answers by opening settings
 * or asking again.
 */
package com.syvolio.oxygenapp.player.application

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.syvolio.oxygenapp.player.R
import com.syvolio.oxygenapp.player.application.service.TouchCatcherService
import com.syvolio.oxygenapp.player.presentation.status.StatusPresenter
import com.syvolio.oxygenapp.player.presentation.status.StatusView

/**
 * The launcher: counts down, then opens the player, or says that no server address is set. Its
 * Settings button opens the settings screen, behind the password when one is set.
 */
class StatusActivity : Activity(), StatusView {

    private lateinit var presenter: StatusPresenter
    private lateinit var textCountdown: TextView
    private lateinit var textNoConfig: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_status)
        textCountdown = findViewById<TextView>(R.id.statusTextCountdown)!!
        textNoConfig = findViewById<TextView>(R.id.statusTextNoConfig)!!
        // The click handler reads presenter only when clicked, which happens after presenter is
        // assigned further down.
        findViewById<Button>(R.id.statusButtonSettings)!!.setOnClickListener { presenter.onRequestSettings() }

        val settings = (application as PlayerApplication).getSettingsManager()
        // The static flag skips starting the service when it is already marked as running.
        if (settings.isScreensaverEnabled && !SettingsManager.IsTouchCatcherServiceRunning) {
            startService(Intent(this, TouchCatcherService::class.java))
        }

        presenter = StatusPresenter(this, settings)
        presenter.onInit()
    }

    override fun onResume() {
        super.onResume()
        presenter.onResumeTimer()
    }

    override fun onPause() {
        super.onPause()
        presenter.onPauseTimer()
    }

    override fun onStop() {
        super.onStop()
        presenter.onStopTimer()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.dispose()
    }

    override fun doShowWaitingCountdown(secondsLeft: Int) {
        textCountdown.text = getString(R.string.status_countdown, secondsLeft)
    }

    override fun doShowNoConfig() {
        textCountdown.visibility = View.GONE
        textNoConfig.visibility = View.VISIBLE
    }

    override fun doSwitchToPlayerActivity() {
        startActivity(Intent(this, FastStartPlayer::class.java))
        // Leaving the player ends the app instead of counting down again.
        finish()
    }

    override fun doSwitchToSettingsActivity() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    override fun doAskForSettingsPassword(wrongBefore: Boolean) {
        val password = EditText(this)
        password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.status_password_title)
            .setView(password)
            .setPositiveButton(android.R.string.ok) { _, _ -> presenter.onCheckPassword(password.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null)
        if (wrongBefore) {
            // With wrongBefore set, the dialog adds the wrong-password message above the field.
            dialog.setMessage(R.string.status_password_wrong)
        }
        dialog.show()
    }
}
