/*
 * Each do method is a command from the presenter and returns nothing, so answers such as an
 * entered password come back through presenter calls.
 */
package com.syvolio.oxygenapp.player.presentation.status;

/**
 * The status screen that StatusPresenter drives.
 */
public interface StatusView {
    void doShowWaitingCountdown(int secondsLeft);
    void doShowNoConfig();
    void doSwitchToPlayerActivity();
    void doSwitchToSettingsActivity();
    void doAskForSettingsPassword(boolean wrongBefore);
}
