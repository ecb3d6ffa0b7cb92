/*
 * Shows the player's stage as an Android screensaver. When the dream window attaches, a
 * StagePresenter is built from the application's settings manager, paired with a StageViewImpl and
 * shown full screen. The presenter is activated when dreaming starts and deactivated when it
 * stops; these callbacks follow attachment, so the lateinit fields are set first.
 */
package com.syvolio.oxygenapp.player.application

import android.service.dreams.DreamService
import android.view.LayoutInflater
import android.view.View
import com.sysara.framework.util.ScreenshotUtil
import com.syvolio.oxygenapp.player.presentation.stage.StagePresenter
import com.syvolio.oxygenapp.player.presentation.stage.StageView
import com.syvolio.oxygenapp.player.presentation.stage.StageViewImpl

class ScreensaverService : DreamService() {
  private lateinit var _view: StageView
  private lateinit var _presenter: StagePresenter

  private fun hideSystemUi() {
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Non-interactive, so any touch or key press ends the dream instead of reaching the stage.
    isInteractive = false
    isFullscreen = true
    isScreenBright = true
    _presenter = StagePresenter((application as PlayerApplication).getSettingsManager())
    _view = StageViewImpl(
      _presenter,
      windowManager,
      LayoutInflater.from(applicationContext),
      null,
      (application as PlayerApplication).getSettingsManager().showStatusEabled()
    )
    ScreenshotUtil.setupActivity(window)
    hideSystemUi()
    // The cast holds because _view was just created as a StageViewImpl.
    setContentView((_view as StageViewImpl).rootView)
    _presenter.setView(_view)
  }

  override fun onDreamingStarted() {
    super.onDreamingStarted()
    _presenter.activate()
  }

  override fun onDreamingStopped() {
    super.onDreamingStopped()
    _presenter.deactivate()
  }
}
