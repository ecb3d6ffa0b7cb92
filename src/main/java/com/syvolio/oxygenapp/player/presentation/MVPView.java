/*
 * The one call returns the Android View that a screen attaches for this MVP view.
 */
package com.syvolio.oxygenapp.player.presentation;

import android.view.View;

/**
 * A view driven by an MVPPresenter; its root view is what the screen shows.
 */
public interface MVPView
{
    View getRootView();
}
