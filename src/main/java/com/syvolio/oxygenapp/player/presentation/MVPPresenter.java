/*
 * Any screen can drive any presenter through these three calls, with the view typed only as
 * MVPView.
 */
package com.syvolio.oxygenapp.player.presentation;

/**
 * A presenter drives one view: it is given the view first, then activated and deactivated with the
 * life cycle of the screen that shows it.
 */
public interface MVPPresenter
{
    void setView(MVPView view);
    void activate();
    void deactivate();
}
