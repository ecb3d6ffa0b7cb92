/*
 * Plays the seq or par containers of one priority class one after another and evaluates their
 * wallclock begin schedules on each tick. play2 starts the first playable child through
 * playNextSequence. When an active child stops with a reason other than 1, onItemStateChanged
 * counts reason-3 stops and starts the next child, and once every child has been started the class
 * stops itself. tick sets triggered when a child's begin time is reached and then forwards the
 * tick to the most recently started sequence. Every child event is also passed on to the class's
 * own listener.
 */
package app.playlist;

import android.util.Log;

import androidx.fragment.app.r_2;

import datetime.WallclockTime;
import datetime.WallclockTrigger;
import chrono.WallclockDuration;

import enums.BeginKind;

import app.storage.FileUtils;

import java.util.ArrayList;

public final class PriorityClass extends PlaylistItem implements ItemListener {
    public int priorityIndex;
    /**
     * Reset to false at the start of each tick and set only when a child's begin time is reached
     * during that tick.
     */
    public boolean triggered;
    /**
     * Children in the order they were started; only the last entry is ticked and stopped by this
     * class.
     */
    public ArrayList activeSequences;
    public int finishedCount;

    public boolean canPlay() {
        return true;
    }

    public long tick() {
        long currentTimeMillis = FileUtils.currentTime;
        long time = currentTimeMillis - lastTickTime;
        lastTickTime = currentTimeMillis;
        triggered = false;

        for (int i = 0; i < children.size(); ++i) {
            PlaylistContainer childPlaylistItem = (PlaylistContainer) children.get(i);

            // A tick with no elapsed time skips begin evaluation entirely.
            if (time != 0L) {
                switch (BeginKind.kindOf(childPlaylistItem.beginMode)) {
                    case 0:
                        break;
                    case 1:
                        WallclockTime now = new WallclockTime(FileUtils.currentTime);
                        WallclockDuration lastFrameTime = new WallclockTime(FileUtils.currentTime - time);
                        boolean timeReversed = false;
                        // If now lies after the trigger time one occurrence back from d, d is
                        // restored to the start time kept in b, and the new value is logged
                        // further down.
                        if (now.isAfter(((WallclockTime) childPlaylistItem.wallclockBegin.d).stepBy((WallclockTrigger) childPlaylistItem.wallclockBegin.c_2, -1))) {
                            Log.i(childPlaylistItem.describe(), "Time reversed back, setting nextTriggerTime back to default...");
                            childPlaylistItem.wallclockBegin.d = childPlaylistItem.wallclockBegin.b;
                            timeReversed = true;
                        }

                        boolean beginReached = false;
                        // The begin counts as reached when the previous tick time is after d and
                        // now is before d, or when now equals d exactly. A hit moves d one
                        // occurrence on and skips the catch-up loop.
                        if (lastFrameTime.isAfter((WallclockTime) childPlaylistItem.wallclockBegin.d)) {
                            if (now.isBefore((WallclockTime) childPlaylistItem.wallclockBegin.d)) {
                                beginReached = true;
                            } else {
                                WallclockTime nextTriggerTime = (WallclockTime) childPlaylistItem.wallclockBegin.d;
                                if (nextTriggerTime == null) {
                                    throw new IllegalArgumentException("Partial cannot be null");
                                }
                                beginReached = now.compareTo(nextTriggerTime) == 0;
                            }
                        }

                        if (beginReached) {
                            Log.i(childPlaylistItem.describe(), "Begin trigger condition encountered!");
                            childPlaylistItem.wallclockBegin.d = ((WallclockTime) childPlaylistItem.wallclockBegin.d).stepBy((WallclockTrigger) childPlaylistItem.wallclockBegin.c_2, 1);
                            Log.i(childPlaylistItem.describe(), "Recalculated next trigger time: " + (WallclockTime) childPlaylistItem.wallclockBegin.d);
                            triggered = true;
                            continue;
                        }

                        // Catch up with missed trigger times using exponentially growing steps
                        while (((WallclockTime) childPlaylistItem.wallclockBegin.d).isAfter(now)) {
                            int steps = 1;
                            while (((WallclockTime) childPlaylistItem.wallclockBegin.d).stepBy((WallclockTrigger) childPlaylistItem.wallclockBegin.c_2, steps * 2).isAfter(now)) {
                                steps *= 2;
                            }

                            childPlaylistItem.wallclockBegin.d = ((WallclockTime) childPlaylistItem.wallclockBegin.d).stepBy((WallclockTrigger) childPlaylistItem.wallclockBegin.c_2, steps);
                            timeReversed = true;
                        }

                        if (timeReversed) {
                            Log.i(childPlaylistItem.describe(), "Recalculated next trigger time: " + (WallclockTime) childPlaylistItem.wallclockBegin.d);
                        }
                        break;
                    default:
                        throw new IllegalStateException("Unknown begin condition. Must not happen! Item = " + childPlaylistItem.describe());
                }
            }
        }

        // Relies on play2 having added at least one sequence; playNextSequence adds one or throws.
        if (state == 1) {
            ((PlaylistItem) activeSequences.get(activeSequences.size() - 1)).tick();
        }

        return time;
    }

    public void dispose() {
        super.dispose();

        activeSequences.clear();
        activeSequences = null;
    }

    public void play2() {
        super.play2();
        activeSequences.size();
        // A fresh list and a zero count give every play a clean pass before the first sequence
        // starts.
        activeSequences = new ArrayList();
        finishedCount = 0;
        playNextSequence();
    }

    public void stop2(int stopReason) {
        // Only the last started sequence is checked and stopped, and this happens before the base
        // call notifies the listener.
        if (activeSequences.size() > 0 && ((PlaylistItem) activeSequences.get(activeSequences.size() - 1)).isPlaying()) {
            ((PlaylistItem) activeSequences.get(activeSequences.size() - 1)).stop2(stopReason);
        }

        super.stop2(stopReason);
    }

    public void onItemStateChanged(PlaylistItem playlistItem, int state) {
        // Forwarding comes first, so the listener sees a child's change before this class starts
        // the next child or stops itself.
        if (listener != null) {
            listener.onItemStateChanged(playlistItem, state);
        }

        // Stops with reason 1 are ignored here, and only reason 3 is counted in finishedCount.
        if (children.contains(playlistItem) && state == 2 && playlistItem.getStopReason() != 1) {
            if (playlistItem.getStopReason() == 3) {
                finishedCount++;
            }

            playNextSequence();
        }
    }

    public final void playNextSequence() {
        PlaylistItem nextSequence;
        // Once every child has been started, the class ends. It uses reason 3 if all children
        // ended with reason 3, for example 3 of 3, and reason 2 otherwise, for example 2 of 3.
        if (activeSequences.size() > 0 && activeSequences.size() == children.size()) {
            if (finishedCount == children.size()) {
                stop2(3);
                return;
            }

            stop2(2);
            return;
        }

        nextSequence = null;

        // Searches from the position after the last started entry for a child that can play; if
        // none can, the exception below aborts playback of the class.
        for (int index = activeSequences.size(); index < children.size(); ++index) {
            if (((PlaylistItem) children.get(index)).canPlay()) {
                nextSequence = (PlaylistItem) children.get(index);
                break;
            }
        }

        if (nextSequence == null) {
            // Unexpected state! No playable sequence found in the priority class! Nothing to show...
            throw new r_2("Unexpected state! No playable sequence found in the priority class! Nothing to show... Item = " + describe());
        }

        activeSequences.add(nextSequence);
        nextSequence.play2();
    }

    /**
     * Any child whose beginMode is not 1, which parseElement sets for wallclock begins, counts as
     * a begin condition.
     */
    public final boolean hasBeginConditions() {
        for (int i = 0; i < children.size(); ++i) {
            if (((PlaylistContainer) children.get(i)).beginMode == 1) continue;

            return true;
        }

        return false;
    }
}
