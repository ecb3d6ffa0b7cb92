/*
 * Runs one tick of the SMIL player held by the presenter and, while that player still exists,
 * posts the presenter's pending task again after 16 ms; any mode other than 0 calls startPlayer
 * instead. A tick first writes an alive log at most once per interval. It then advances the player
 * state machine: it waits for the initial SMIL file or, once running, works off the resource
 * download queue, keeps the playlist playing, checks for SMIL updates and swaps them in, and
 * submits play logs and screenshots on their own intervals. FileUtils.currentTime is set once per
 * tick and shared by the timing checks. A configured restart time can end the loop by sending a
 * back key instead of posting again.
 */
package app.display;

import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import org.xmlpull.v1.XmlSerializer;

import app.AppAccess;
import app.exit.ExitInfoLogger;
import app.resource.DownloadableResource;
import app.resource.Resource;
import app.resource.ResourcePool;
import app.resource.SmilResource;
import app.storage.FileUtils;
import core.AppSettings;
import core.ItemScheduler;
import network.UrlLoader;
import report.PlayLog;
import report.PlayLogEntry;
import report.ScreenshotReport;
import report.ScreenshotTask;
import smil.player.SmilPlayer;

/**
 * Updates the player of {@code StagePresenter} and schedules the next update; any other mode starts the player.
 * 
 */

public final class PlayerUpdateTask implements Runnable {
    /**
     * 0 runs one update tick; every other value starts the player instead.
     */
    public final int mode;
    
    /**
     * Presenter whose player, callbacks, view state holder, handler and pending task the tick
     * reads.
     */
    public final StagePresenter state;

    
    public PlayerUpdateTask(StagePresenter presenter, int _mode) {
        mode = _mode;
        state = presenter;
    }

    
    @Override
    public final void run() {
        switch (mode) {
            case 0:
                final StagePresenter scope = this.state;
                // With no player, case 0 neither updates nor posts again, so the update loop ends
                // until something posts it anew.
                if (scope.smilPlayer != null) {
                    ExitInfoLogger temp = scope.playerCallbacks;

                    // True while less than one interval has passed since lastExitTime; for an
                    // interval of 60 s and a last write at t = 0 s, a tick at t = 30 s gives true
                    // and skips the write, while one at t = 65 s gives false and writes.
                    boolean isExitProcess = Instant.now().isBefore(temp.lastExitTime.plus(temp.interval));
                    if (p4.h_2.a(temp.lastExitTime, Instant.MIN) || !isExitProcess) {
                        LocalDateTime now = LocalDateTime.now();

                        try {
                            // mkdirs runs before the write so the Documents directory exists; if
                            // it already exists it just returns false.
                            File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                            File logPath = new File(documentsDir, "alive.log");
                            documentsDir.mkdirs();

                            // The file gets the current local time and the device id, each
                            // followed by a line separator.
                            AppAccess.saveText(new File(logPath.getPath()), "" + now.toString() + System.lineSeparator() + AppAccess.getApp().getSettings().getDeviceId() + System.lineSeparator(), v4.a_2.a);
                        }
                        catch (Exception localEx) {
                            // A failure is only logged; the player update below goes on
                            // regardless.
                            Log.e("a", String.format("Failed saving alive log entry to file, message: %s", Arrays.copyOf(new Object[]{
                                    localEx.getMessage()
                            }, 1)));
                        }
                        finally {
                            // Set in finally, so a failed write still waits a full interval before
                            // the next attempt.
                            Instant lastExit = Instant.now();
                            temp.lastExitTime = lastExit;
                        }
                    }

                    // Taken once here so the restart throttle and the SMIL update check in this
                    // tick compare against the same time.
                    FileUtils.currentTime = new Date().getTime();
                    SmilPlayer lifetime = scope.smilPlayer;
                    ItemScheduler queue = lifetime.itemSink;
                    // Player state: 1 = initializing, 2 = failed, 3 = running
                    switch (lifetime.state) {
                        case 1:
                            // Resource states used here are 1 = not loaded, 2 = loaded and 3 =
                            // failed, matching the names logged further down.
                            if (lifetime.smilFile.state == 2) {
                                Log.i("SmilPlayer", "Successfully downloaded and parsed SMIL file.");
                                lifetime.activate(true);
                                // lastUpdate and timestamp are zeroed so the first running tick
                                // restarts the playlist at once and checks for a SMIL update
                                // immediately, since both time differences then exceed their
                                // limits.
                                lifetime.lastUpdate = 0;
                                lifetime.timestamp = 0;
                                lifetime.state = 3;
                                Log.i("SmilPlayer", "Player successfully initialized!");
                                // Listeners get event 1 on success, while event 2 carries the SMIL
                                // error message; nothing is dispatched when the listener list is
                                // empty.
                                if (queue.listeners.size() > 0) queue.dispatch(1, null);
                                lifetime.lastUpdate = 0;
                            }
                            // Is SMIL file error?
                            else if (lifetime.smilFile.state == 3) {
                                Log.e("SmilPlayer", "Player failed to initialize! SMIL file could not be loaded!");
                                // State 2 has no work in its case, so the player stays failed
                                // while ticks keep being posted.
                                lifetime.state = 2;
                                if (queue.listeners.size() > 0) queue.dispatch(2, lifetime.smilFile.errorMessage);
                            }
                            break;

                        case 2:
                            break;

                        case 3:
                            // 1. Load all resources
                            ResourcePool resources = lifetime.resourcePool;
                            // Leading non-downloadable entries are loaded and removed in the same
                            // pass, so several can be handled in one tick, and the loop stops at a
                            // download still in progress. Example: pending = [text A, video B,
                            // text C] with B still loading after load2: A is loaded and removed, B
                            // becomes loadingResource, the loop breaks, and C waits until a later
                            // tick sees B finish.
                            while (resources.pending.size() > 0) {
                                if (resources.loadingResource == null) {
                                    // peekFirst leaves the entry queued; it is removed only once
                                    // it has been handled.
                                    Resource pendingRequest = (Resource) resources.pending.peekFirst();
                                    if (!(pendingRequest instanceof DownloadableResource)) {
                                        // State 2 means already loaded, so the entry is dropped
                                        // from the queue without loading again.
                                        if (pendingRequest.state != 2) {
                                            Log.i("ResourcePool", "Start (re)loading resource '" + pendingRequest.name + "'...");
                                            pendingRequest.load2();
                                        } else {
                                            Log.i("ResourcePool", "No need to reload '" + pendingRequest.name + "'...");
                                        }
                                        resources.pending.removeFirst();

                                        // Log download-list state
                                        resources.logStats();

                                        // All resources in pending list worked off?
                                        if (resources.pending.isEmpty()) {
                                            Log.i("ResourcePool", "All resource in download list worked off (must not mean they are actually all successful).");
                                        }
                                    }
                                    // Downloadable resources are loaded one at a time
                                    else {
                                        // The download stays first in pending while it loads; the
                                        // removeFirst below relies on that.
                                        resources.loadingResource = (DownloadableResource) pendingRequest;
                                        Log.i("ResourcePool", "Start (re)loading resource '" + pendingRequest.name + "'...");
                                        pendingRequest.load2();
                                    }
                                }

                                // Check if we finished loading a resource
                                if (resources.loadingResource != null) {
                                    // Also runs right after load2 above, so a download that has
                                    // already stopped loading is removed in the same pass.
                                    if (!resources.loadingResource.loading) {
                                        int loadState = resources.loadingResource.state;
                                        Log.i("ResourcePool", "Finished (re)loading resource '" + resources.loadingResource.name + "' = "
                                                + (loadState != 1 ? loadState != 2 ? loadState != 3 ? "null" : "FAILED" : "SUCCESSFUL" : "NOT_LOADED"));
                                        resources.loadingResource = null;

                                        // We only want to download one resource at a time
                                        resources.pending.removeFirst();

                                        // Log download-list state
                                        resources.logStats();

                                        // All resources in pending list worked off?
                                        if (resources.pending.isEmpty()) {
                                            Log.i("ResourcePool", "All resource in download list worked off (must not mean they are actually all successful).");
                                        }
                                    }
                                }

                                // Break iteration when waiting for a download
                                if (resources.loadingResource != null)
                                    break;
                            }

                            // 2. Update and start smil/playlist
                            if (!lifetime.smilFile.getPlaylist().isPlaying()) {
                                // Wait at least a second between (re)start attempts
                                if ((FileUtils.currentTime - lifetime.timestamp) > 1000) {
                                    Log.d("SmilPlayer", "Player wasn't playing, automatically (re)starting now!... (could be because no playable items were loaded yet)");
                                    // timestamp is set only when a start is attempted, so after
                                    // init (timestamp 0) the first attempt is immediate and later
                                    // ones come more than 1000 ms apart.
                                    lifetime.smilFile.getPlaylist().start();
                                    lifetime.timestamp = FileUtils.currentTime;
                                } else {
                                    // Leaves the state switch, skipping the playlist update, SMIL
                                    // update handling and reporting for this tick, but the task is
                                    // still posted again below.
                                    break;
                                }
                            }
                            // Process the scheduled items
                            lifetime.smilFile.getPlaylist().update();

                            // 3. Process SMIL file update automatically if an update task is active
                            SmilResource updateTask = lifetime.downloadTask;
                            // A null downloadTask means no update is in flight; otherwise its
                            // state decides whether it is swapped in, discarded or left to keep
                            // loading.
                            if (updateTask == null) {
                                // Periodic check for smil file updates
                                long elapsed = FileUtils.currentTime - lifetime.lastUpdate;
                                SmilResource currentFile = lifetime.smilFile;
                                // The running state is entered only after the SMIL file reached
                                // state 2, and a swap only installs a task in state 2, so this
                                // throws only if that no longer holds.
                                if (currentFile.state != 2) {
                                    throw new IllegalStateException("Can't retrieve refresh interval before resource is loaded!");
                                }
                                // refreshInterval is in seconds; with 300 the check fires once
                                // more than 300000 ms have passed since lastUpdate, and lastUpdate
                                // then moves to now.
                                if (elapsed > currentFile.refreshInterval * 1000L) {
                                    currentFile.checkForUpdate(lifetime);
                                    lifetime.lastUpdate = FileUtils.currentTime;
                                }
                            } else {
                                // Successfully downloaded and parsed run-time updated SMIL file?
                                if (lifetime.downloadTask.state == 2) {
                                    Log.i("SmilPlayer", "Successfully downloaded and parsed run-time updated SMIL file. Activating now...");

                                    // Stop current SMIL item, purge all views and resources
                                    lifetime.stopPlayingItems();
                                    // playLog and screenshotReport are nulled, so steps 4a and 4b
                                    // are skipped unless activate sets them again; the pool is
                                    // cleared and dropped before the old SMIL file is disposed.
                                    lifetime.playLog = null;
                                    lifetime.screenshotReport = null;
                                    lifetime.resourcePool.clear();
                                    lifetime.resourcePool = null;

                                    // Replace active SMIL file with loaded update SMIL
                                    lifetime.smilFile.dispose();
                                    // The downloaded SMIL becomes active and downloadTask is
                                    // cleared, so later ticks return to periodic update checks.
                                    lifetime.smilFile = lifetime.downloadTask;
                                    lifetime.downloadTask = null;


                                    // Activate the player and start playback
                                    lifetime.activate(false);

                                    // Signal success to item sink device
                                    if (queue.listeners.size() > 0) queue.dispatch(3, null);

                                    Log.i("SmilPlayer", "Successfully updated SMIL file and resources at run-time!");
                                } else if (lifetime.downloadTask.state == 3) {
                                    // Built before the task is disposed because it reads the
                                    // task's error message.
                                    String info = "An updated SMIL file was found, but couldn't successfully be downloaded or parsed at run-time! Continue running on the old SMIL file! Error = " + lifetime.downloadTask.errorMessage;

                                    // Restore last working version of SMIL file, if possible
                                    try {
                                        // Overwrites the cached SMIL file with its .lastWorking
                                        // copy; a missing backup is ignored and the SMIL file in
                                        // memory keeps playing.
                                        FileUtils.copyFile(lifetime.smilFile.getFilePath() + ".lastWorking", lifetime.smilFile.getFilePath());
                                        Log.i("SmilPlayer", "Restored backup of cached SMIL file.");
                                    } catch (FileNotFoundException e) {
                                        // No backup available
                                    }

                                    // Cleanup resources and task object
                                    lifetime.downloadTask.dispose();
                                    // Clearing the failed task lets the periodic update check run
                                    // again on later ticks.
                                    lifetime.downloadTask = null;

                                    // Signal failure to item sink device
                                    if (queue.listeners.size() > 0) queue.dispatch(4, info);

                                    Log.w("SmilPlayer", info);
                                }
                            }

                            // 4a. Check if we should report player statistics
                            if (lifetime.playLog != null) {
                                // intervalSeconds comes from the active SMIL file's play log
                                // config; with 60, a submission happens once more than 60000 ms
                                // have passed since lastSubmitTime.
                                if ((new Date().getTime() - lifetime.playLog.lastSubmitTime) > (lifetime.smilFile.getPlayLogConfig().intervalSeconds * 1000L)) {
                                    Log.i("SmilPlayer", "Time to submit playlog to server...");
                                    PlayLog playLog = lifetime.playLog;
                                    Log.i("PlayLog", "Submitting playback log...");
                                    // Reset before the XML is built, so an empty log, a build
                                    // failure or a failed upload still waits a full interval
                                    // before the next try.
                                    playLog.lastSubmitTime = new Date().getTime();
                                    ArrayList entries = playLog.entries;
                                    if (entries.isEmpty()) {
                                        Log.w("PlayLog", "Nothing to submit. No entries have been entered into the play log!");
                                    } else {
                                        // The document is report (with the xmlns attribute)
                                        // holding date, version and player; player holds
                                        // contentPlayLog, which has one contentPlayed element per
                                        // entry with contentId, startTime and endTime.
                                        XmlSerializer serializer = Xml.newSerializer();
                                        StringWriter writer = new StringWriter();
                                        String xml = null;
                                        try {
                                            serializer.setOutput(writer);
                                            serializer.startDocument("UTF-8", Boolean.TRUE);
                                            serializer.startTag("", "report");
                                            serializer.attribute("", "xmlns", "http://schemas.adfotain.org/adapi-1.0");
                                            serializer.startTag("", "date");
                                            serializer.text(PlayLog.formatDate(new Date().getTime(), true));
                                            serializer.endTag("", "date");
                                            serializer.startTag("", "version");
                                            serializer.text("1.0");
                                            serializer.endTag("", "version");
                                            serializer.startTag("", "player");
                                            serializer.attribute("", "id", playLog.playerId);
                                            serializer.attribute("", "multi-channel", "true");
                                            serializer.startTag("", "contentPlayLog");
                                            serializer.attribute("", "displayDeviceId", "display:0");
                                            int size = entries.size();
                                            for (int index = 0; index < size; index++) {
                                                PlayLogEntry entry = (PlayLogEntry) entries.get(index);
                                                serializer.startTag("", "contentPlayed");
                                                serializer.startTag("", "contentId");
                                                serializer.text(entry.contentId);
                                                serializer.endTag("", "contentId");
                                                serializer.startTag("", "startTime");
                                                serializer.text(PlayLog.formatDate(entry.startTime, false));
                                                serializer.endTag("", "startTime");
                                                serializer.startTag("", "endTime");
                                                serializer.text(PlayLog.formatDate(entry.endTime, false));
                                                serializer.endTag("", "endTime");
                                                serializer.endTag("", "contentPlayed");
                                            }
                                            serializer.endTag("", "contentPlayLog");
                                            serializer.endTag("", "player");
                                            serializer.endTag("", "report");
                                            serializer.endDocument();
                                            xml = writer.toString();
                                        } catch (Exception ex) {
                                            // xml stays null after a failure, so the upload below
                                            // is skipped.
                                            Log.e("PlayLog", "Failed to create XML for play log! " + ex.getMessage());
                                        }
                                        if (xml != null && !xml.isEmpty()) {
                                            String url = playLog.reportingUrl;
                                            try {
                                                HashMap map = new HashMap<>();
                                                // The payload is the UTF-8 bytes of the XML, stored
                                                // under an empty-string key.
                                                map.put("", xml.getBytes(Charset.forName("UTF-8")));
                                                AppSettings settings = AppAccess.getApp().getSettings();
                                                (playLog.uploadTask = new UrlLoader(url, 4, playLog, map)).setDeviceId(settings.getDeviceId());
                                                playLog.uploadTask.execute(new Void[0]);
                                            } catch (Exception ex) {
                                                Log.e("PlayLog", "Failed sending PlayLog data to reporting URL: " + url);
                                                Log.e("PlayLog", ex.getMessage());
                                                // The loader is kept in playLog.uploadTask; any
                                                // exception while creating or starting it clears
                                                // that field again.
                                                playLog.uploadTask = null;
                                            }
                                        }
                                    }
                                }

                                // Flush the log after 5 minutes
                                if ((new Date().getTime() - lifetime.playLog.lastEntryTime) > (5 * 60000)) {
                                    // Checked on every running tick regardless of submission: more
                                    // than 300000 ms since lastEntryTime triggers a flush.
                                    lifetime.playLog.flush();
                                }
                            }
                            // 4b. Check if we should report player screenshots
                            if (lifetime.screenshotReport != null) {
                                // These assert what the surrounding code already implies: the
                                // running state, a screenshot config and a report.
                                if (lifetime.state != 3) throw new AssertionError();
                                if (lifetime.smilFile.getScreenshotConfig() == null) throw new AssertionError();
                                if (lifetime.screenshotReport == null) throw new AssertionError();
                                if ((new Date().getTime() - lifetime.screenshotReport.lastCaptureTime) > (lifetime.smilFile.getScreenshotConfig().intervalSeconds * 1000L)) {
                                    Log.i("SmilPlayer", "Time to submit screenshot to server...");
                                    ScreenshotReport report = lifetime.screenshotReport;
                                    // lastCaptureTime is set now, not when the capture runs, so
                                    // ticks during the 5000 ms delay do not schedule another
                                    // capture.
                                    report.lastCaptureTime = new Date().getTime();
                                    Log.i("ScreenshotReport", "Capturing screenshot...");
                                    // Each capture runs on a new Timer after a 5000 ms delay,
                                    // outside this tick.
                                    new Timer().schedule(new ScreenshotTask(report), 5000L);
                                }
                            }
                            break;

                        default:
                            // Only player states 1, 2 and 3 are handled.
                            throw new IllegalStateException("Must not happen!");
                    }

                    // We are still the active presenter?
                    if (scope.smilPlayer != null) {
                        // Reached only while the player still exists; the tick ends by posting the
                        // pending task again after 16 ms unless the restart branch below breaks
                        // out first.
                        SharedPreferences prefs = AppSettings.getInstance().prefs;
                        if (prefs == null) {
                            throw new IllegalStateException("prefs");
                        }

                        // SHOW_RESTART_TIME is stored as a string of whole seconds; "0" or a
                        // missing key disables the restart check, and a non-numeric value makes
                        // parseInt throw.
                        int refreshSeconds = Integer.parseInt(prefs.getString("SHOW_RESTART_TIME", "0"));
                        if (refreshSeconds > 0) {
                            // A value derived from a new g5.a_2 and refreshSeconds is compared
                            // below with the view state holder's b.
                            g5.a_2 newerState = new g5.a_2();
                            long otherTimestamp = scope.viewStateHolder.b;
                            g5.a_2 timestampState = newerState;

                            // Subtract the restart time in seconds from the current time
                            if (refreshSeconds != 0) {
                                g5.h_2 clock = timestampState.c.i0();
                                long base = timestampState.b;
                                long updatedTimestamp;
                                if (refreshSeconds == Integer.MIN_VALUE) {
                                    long value = refreshSeconds;
                                    if (value == Long.MIN_VALUE) {
                                        throw new ArithmeticException("Long.MIN_VALUE cannot be negated");
                                    }
                                    updatedTimestamp = clock.b(base, -value);
                                } else {
                                    updatedTimestamp = clock.a(base, -refreshSeconds);
                                }
                                // A new g5.a_2 is built only when the computed value differs from
                                // the original b.
                                if (updatedTimestamp != timestampState.b) {
                                    timestampState = new g5.a_2(updatedTimestamp, timestampState.c);
                                }
                            }

                            // Restart behavior while in the restart-interval
                            if (timestampState.b >= otherTimestamp) {
                                Log.i("StagePresenter", "The presentation is being restarted.");

                                // The back key is sent from its own thread, so the shell call does
                                // not run inside this tick.
                                new Thread(new BackKeyTask()).start();

                                // Leaves the outer switch, so the pending task is not posted again
                                // after a restart.
                                break;
                            }
                        }

                        // Re-schedule player update runnable
                        scope.handler.postDelayed(scope.pendingTask, 16);
                    }
                }
                break;


            // Any mode other than 0 starts the player; this branch posts no tick itself.
            default:
                // Time to (re)start player update activities
                state.startPlayer();
                break;
        }
    }
}
