/*
 * Runs a SmilPlayer and connects it to a StageView. activate creates the player and starts a loop
 * on a Handler that sets the SMIL master time from the wall clock and calls the player's update
 * about every 16 ms. Player events become view calls: layout setup, status text and content
 * display. View events go back to the player as stopShowingItem with a finished or failed reason.
 * A failed initialisation is retried after 15 seconds, and a configured interval can end the loop
 * and trigger a restart. setView must be called before activate, because initialisation writes
 * status text to the view.
 */
package com.syvolio.oxygenapp.player.presentation.stage;

import android.os.Handler;
import android.util.Log;

import com.syvolio.oxygenapp.player.application.SettingsManager;
import com.syvolio.oxygenapp.player.model.alive.AliveLog;
import com.syvolio.oxygenapp.player.model.smil.item.PlaylistItem;
import com.syvolio.oxygenapp.player.model.smil.player.SmilPlayer;
import com.syvolio.oxygenapp.player.model.smil.player.SmilPlayerEventHandler;
import com.syvolio.oxygenapp.player.model.smil.time.SmilTime;
import com.syvolio.oxygenapp.player.presentation.MVPPresenter;
import com.syvolio.oxygenapp.player.presentation.MVPView;
import com.sysara.framework.util.CheckUtil;

import eu.chainfire.libsuperuser.Shell;

import java.util.Date;

import org.joda.time.DateTime;

public class StagePresenter implements MVPPresenter, StageViewListener, SmilPlayerEventHandler
{
    private StageView _view = null;

    /**
     * Not null exactly while a player runs: set in initializeSmilPlayer and cleared in
     * shutDownSmilPlayer.
     */
    public SmilPlayer _smilPlayer;

    private SettingsManager _settings;

    /**
     * Bound to the thread that constructs the presenter, so update, retries and the no-root
     * restart all run there.
     */
    private Handler _waitHandler;

    /**
     * Identifies the live update loop. Comparing against it lets a deferred restart check whether
     * its loop is still the current one.
     */
    private Runnable _updateRunnable = null;
    /**
     * Converted to 15000 ms when posting the retry.
     */
    private static final int PLAYER_INIT_FAIL_RETRY_TIME = 15; // in seconds
    /**
     * A 16 ms delay gives at most about 62 updates per second (1000 / 16 = 62.5).
     */
    private static final int UPDATE_FREQUENCY_MS = 16;

    private DateTime _playerInitTime = null;

    private static final String TAG = "StagePresenter";

    public StagePresenter(SettingsManager settings)
    {
        Log.i(TAG, "Creating stage presenter...");

        CheckUtil.checkArg(settings != null);
        _settings = settings;
        _waitHandler = new Handler();

        // Set here and after a restart that found no root, so the restart interval counts from
        // when the presenter was created, not from each retry.
        _playerInitTime = DateTime.now();
    }

    /**
     * Must precede activate, since initializeSmilPlayer writes status text to _view.
     */
    @Override
    public void setView(MVPView view) {
        CheckUtil.checkArg(view != null);
        _view = (StageView) view;
    }

    /**
     * Only drops references. Posted callbacks and the player are stopped by deactivate, not here.
     */
    public void dispose()
    {
        Log.i(TAG, "Disposing stage presenter...");

        _waitHandler = null;
        _view = null;
        _settings = null;
    }

    @Override
    public void activate()
    {
        Log.i(TAG, "Stage presenter -> activate()");

        if (_smilPlayer != null)
            throw new IllegalStateException("Smil player is already initialized! activate() must not be called twice!");

        initializeSmilPlayer();
    }

    @Override
    public void deactivate()
    {
        Log.i(TAG, "Stage presenter -> deactivate()");

        // Region content is hidden before the player is disposed.
        _view.hideAnyContent();

        shutDownSmilPlayer();
    }

    /**
     * Also the target of the delayed retry, which is why the player must be null on entry: the
     * failure path shuts it down first.
     */
    private void initializeSmilPlayer()
    {
        if (!_settings.hasServerAddress())
            throw new IllegalStateException("Can't start SMIL player, missing URL and UUID configuration!");

        _view.showStatusMessage("Initializing player with URL '" + _settings.getServerAddress()
            + "'. First trying to load SMIL from cache. If not possible, SMIL will be downloaded...");

        if (_smilPlayer != null) throw new AssertionError();
        _smilPlayer = new SmilPlayer(
            _settings.getServerAddress(),
            _settings.getUUID(),
            _settings.getLocalStoragePath(),
            _settings.getLocalStorageReserveSize());
        // From here on, SmilPlayer events arrive in onSmilPlayerEvent.
        _smilPlayer._smilPlayerEventHandler.registerListener(this);

        _updateRunnable = this::update;

        // The first update runs on a later pass of the handler's looper, not inside this call.
        _waitHandler.post(_updateRunnable);
    }

    private void update()
    {
        if (_smilPlayer == null) {
            return;
        }

        AliveLog.Companion.log();

        // The SMIL timeline follows the wall clock in milliseconds on every tick.
        SmilTime.setMasterTime(new Date().getTime());

        _smilPlayer.update();

        // Checked again because the player may have been cleared while update ran, and then the
        // loop ends without being posted again.
        if(_smilPlayer != null)
        {
            // The interval is read from the SettingsManager singleton on every tick, not from
            // _settings, so a change applies without restarting.
            int restartIntervalMinutes = SettingsManager.getInstance().getShowRestartMinutes();

            // With an interval of 60 minutes and an init time of 10:00, this is true from 11:00
            // on. After that the loop is not posted again, and the key event is sent only when
            // root is available. Without root the same loop goes on, if it still runs, and the
            // next try comes one interval later.
            if (restartIntervalMinutes > 0 && DateTime.now().minusMinutes(restartIntervalMinutes).getMillis() >= _playerInitTime.getMillis()) {
                Log.i(TAG, "The presentation is being restarted.");
                Runnable loop = _updateRunnable;
                // Checking for root and running the su command block, so they run off the handler
                // thread. Only the no-root branch posts back to it.
                new Thread(() -> {
                    if (Shell.SU.available()) {
                        try {
                            Shell.Pool.SU.run("input keyevent 4");
                        } catch (Shell.ShellDiedException ignored) {
                        }
                    } else {
                        _waitHandler.post(() -> {
                            // A shutdown or a new initialisation replaces or clears
                            // _updateRunnable, so a restart queued for an old loop stops here.
                            if (_updateRunnable != loop) return;
                            _playerInitTime = DateTime.now();
                            loop.run();
                        });
                    }
                }).start();
            } else {
                _waitHandler.postDelayed(_updateRunnable, UPDATE_FREQUENCY_MS);
            }
        }
    }

    /**
     * Removing every callback and message also cancels a pending retry or update. Clearing
     * _updateRunnable invalidates any deferred restart.
     */
    private void shutDownSmilPlayer()
    {
        _waitHandler.removeCallbacksAndMessages(null);
        _updateRunnable = null;

        if (_smilPlayer != null) {
            _smilPlayer.dispose();
            _smilPlayer = null;
        } else {
            Log.w(TAG, "Failed to shut down SMIL player. Player wasn't created!");
        }
    }

    @Override
    public void onSmilPlayerEvent(SmilPlayer.PlayerEvent event, Object data)
    {
        switch(event) {
            // Building the layout here means regions exist before the first SHOW_CONTENT event.
            case INITIALIZED:
                _view.showStatusMessage("Initialized player successfully with SMIL file!");
                _view.showStatusMessage("Starting playback while downloading content assets in the background (unless the are already cached...)");

                _view.setupLayout(_smilPlayer.getSmil().getLayoutConfig());
                break;
            case FAILED_TO_INITIALIZE:
                if (data == null) throw new AssertionError();
                if (!(data instanceof String)) throw new AssertionError();

                _view.showStatusMessage("Failed initializing player! " + data);
                _view.showStatusMessage("Trying again in " + PLAYER_INIT_FAIL_RETRY_TIME + " seconds...");

                // The failed player is disposed first, so that initializeSmilPlayer, run 15 s
                // later, finds _smilPlayer null.
                shutDownSmilPlayer();

                Runnable waitForRetryRunnable = this::initializeSmilPlayer;
                _waitHandler.postDelayed(waitForRetryRunnable, PLAYER_INIT_FAIL_RETRY_TIME * 1000);
                break;
            // setupLayout disposes the old regions, hiding their content, before it builds the new
            // ones.
            case SMIL_UPDATED:
                _view.showStatusMessage("SMIL file of player updated at run-time!");

                // update view layout regions
                _view.setupLayout(_smilPlayer.getSmil().getLayoutConfig());
                break;
            case SMIL_UPDATE_FAILED:
                if (data == null) throw new AssertionError();
                if (!(data instanceof String)) throw new AssertionError();

                _view.showStatusMessage("SMIL file run-time update failed! Ignoring new file. Error: " + data);
                break;
            case SHOW_CONTENT:
                if (data == null) throw new AssertionError();
                if (!(data instanceof SmilPlayer.PresentationContent)) throw new AssertionError();

                _view.showContent((SmilPlayer.PresentationContent)data);
                break;
            default:
                throw new IllegalStateException("Unknown player event!");
        }
    }

    /**
     * Turns a region's finished or failed content into stopShowingItem on the player. If content
     * was shown in several regions, each one reports it, so this is called once per region.
     */
    @Override
    public void onStageViewEvent(StageView.StageViewEvent event, SmilPlayer.PresentationContent content)
    {
        if (_smilPlayer == null) throw new AssertionError();
        if (content == null) throw new AssertionError();
        if (content.item == null) throw new AssertionError();

        switch (event) {
            case CONTENT_FINISHED:
                _smilPlayer.stopShowingItem(content.item, PlaylistItem.PlaybackStopReason.FINISHED_PLAYBACK);
                break;
            case CONTENT_FAILED:
                _smilPlayer.stopShowingItem(content.item, PlaylistItem.PlaybackStopReason.FAILED_PLAYBACK);
                break;
            default:
                throw new IllegalStateException("Unknown stage view event!");
        }
    }
}
