package com.syvolio.oxygenapp.player.presentation.status;

import android.os.Handler;
import android.util.Log;

import com.syvolio.oxygenapp.player.application.SettingsManager;

import java.util.Observable;
import java.util.Observer;

/**
 * Presenter for the status screen
 */
public class StatusPresenter implements Observer {

    private StatusView _view = null;
    private SettingsManager _settingsManager = null;
    private Handler _waitHandler = null;
    private Runnable _updateRunnable = null;

    // Logging
    // ============================================================================================
    private static final String TAG = StatusPresenter.class.getSimpleName();
    // ============================================================================================

    /**
     * Initializes the presenter of the splash screen. If a valid ServerUrl and Uuid is set, the
     * player activity is started after an intro phase. If one or both of the entries are missing,
     * the setup screen is shown instead
     *
     * @param view The view which is controlled by this presenter
     * @param settingsManager The settings manager used to query the configuration
     */
    public StatusPresenter(StatusView view, SettingsManager settingsManager) {
        _view = view;
        _settingsManager = settingsManager;
    }

    /**
     * Starts the countdown of the wait screen. Once it has run out, the player is started if the
     * configuration allows it.
     */
    public void onInit() {
        // Start the timer for the wait screen
        final int[] secondsToPass = {5};

        //    Every 1000ms, the GUI gets updated and the seconds to pass are reduced
        _waitHandler = new Handler();
        // The countdown lives in a one-element array so the anonymous Runnable can decrement it.
        // onResumeTimer reposts this same Runnable, so a pause keeps the remaining seconds.
        // Starting at 5, it shows 5, 4, 3, 2, 1 one second apart, and the sixth run, about five
        // seconds in, tries to start the player.
        _updateRunnable = new Runnable() {
            @Override
            public void run() {
                // Keep counting down, or try to start the player once the countdown has run out
                if (secondsToPass[0] > 0) {
                    // Start another periodic callback with 1000 ms delay
                    _view.doShowWaitingCountdown(secondsToPass[0]);
                    secondsToPass[0]--;
                    // Reposting through the field sends the next tick to whichever handler is
                    // current after a pause and resume.
                    _waitHandler.postDelayed(this, 1000);
                } else {
                    startPlayerWhenReady();
                }
            }
        };
        // The first run happens immediately, so 5 is shown without waiting a second.
        _waitHandler.post(_updateRunnable);
    }

    /**
     * Disposes of the resources of this presenter by releasing the wait handler and the view.
     */
    public void dispose() {
        Log.i(TAG, "Disposing status presenter...");
        onStopTimer();
        _waitHandler = null;
        _view = null;
    }

    /**
     * Stops the internal wait timer, but doesn't reset progress and time.
     * This has to be called when the activity is sent to the background
     */
    public void onPauseTimer() {
        if (_waitHandler != null) {
            // The pending tick must be removed before the handler is dropped. Clearing only the
            // field would let the already posted tick fire and keep the countdown running.
            _waitHandler.removeCallbacks(_updateRunnable);
            _waitHandler = null;
        }
    }

    /**
     * Starts the wait timer (again).
     * This should be called when the activity returns from the background
     */
    public void onResumeTimer() {
        // This null check stops a second resume from posting the Runnable twice, which would count
        // down two steps per second.
        if (_waitHandler == null) {
            _waitHandler = new Handler();
            // This post has no delay, so the remaining second is shown again right away on resume.
            _waitHandler.post(_updateRunnable);
        }
    }

    /**
     * Stops the wait timer.
     * This should be called when leaving the activity completely and no returning back is
     * expected in the near future
     */
    public void onStopTimer() {
        if (_waitHandler != null) {
            _waitHandler.removeCallbacks(_updateRunnable);
            _waitHandler = null;
        }
    }

    /**
     * Called when the user requests access to the settings screen. Checks internally if settings
     * are password protected, and notifies the view accordingly
     */
    public void onRequestSettings() {
        // Check if settings activity shall be protected by password
        // If yes, forward that to the view to show a dialog where the user
        // needs to enter the password first.
        // If no, just switch to the activity immediately
        if (_settingsManager.isPasswordSet()) {
            // The view gets false here and true from onCheckPassword after an entry that didn't
            // match.
            _view.doAskForSettingsPassword(false);
        } else {
            _view.doSwitchToSettingsActivity();
        }
    }

    /**
     * Invoked by the view if it got a password entered via the provided dialog.
     * Check if the input is equal to the saved secret via the settings manager. If yes, notify the
     * view to switch to the settings activity, otherwise just ask to try again
     * @param password the entered password as string
     */
    public void onCheckPassword(String password) {
        // Just doing a quick and easy string comparison is enough, since security is not
        // really a priority here. Just bullies for kids from entering this room
        if (password.equals(_settingsManager.getPassword())) {
            _view.doSwitchToSettingsActivity();
        } else {
            _view.doAskForSettingsPassword(true);
        }
    }

    /**
     * Callback for notifications an observable this presenter observes
     * @param obs Observable which triggered the callback
     * @param arg Additional arguments, supplied by the observable
     */
    @Override
    public void update(Observable obs, Object arg) {
    }

    /**
     * After a specific time of waiting passed, start the player activity if the prerequisites
     * are met. If not, just show a message
     */
    private void startPlayerWhenReady() {
        // Init ended. Check if server address and UUID are set before starting the player
        if (_settingsManager.hasServerAddress()) {
            // This is reached only once the countdown has reached zero.
            _view.doSwitchToPlayerActivity();
        } else {
            Log.d(TAG, "No server or UUID set, showing NoConfig");
            _view.doShowNoConfig();
        }
    }
}
