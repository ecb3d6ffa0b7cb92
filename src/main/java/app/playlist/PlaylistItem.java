/*
 * Base state machine for every playlist node: state 1 means playing and 2 stopped. play2 and stop2
 * must alternate strictly or throw IllegalStateException, and each transition is reported to the
 * listener after the fields change. Each item owns its children list, which dispose tears down
 * recursively.
 */
package app.playlist;

import app.storage.FileUtils;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class PlaylistItem {

    public String itemId = "";

    /**
     * Items start stopped, so the first play2 is allowed; stopReason stays 1 until the first
     * stop2.
     */
    public int state = 2;
    public int stopReason = 1;
    public long startTime = 0;

    public ItemListener listener = null;

    public long lastTickTime;

    public boolean resetPending = false;

    public ArrayList children = new ArrayList();

    public PlaylistItem() {
        lastTickTime = FileUtils.currentTime;
    }

    public abstract boolean canPlay();

    public abstract long tick();

    public void dispose() {
        listener = null;

        Iterator childIterator = children.iterator();
        while (childIterator.hasNext()) {
            PlaylistItem child = (PlaylistItem) childIterator.next();
            child.dispose();
        }

        children.clear();
        children = null;
    }

    /**
     * Valid only while stopped; asking a playing item throws.
     */
    public final int getStopReason() {
        if (state != 2) {
            throw new IllegalStateException("Can only retrieve playback stop reason if playback is stopped! Item = " + describe());
        } else {
            return stopReason;
        }
    }

    public final boolean isPlaying() {
        return state == 1;
    }

    public final String describe() {
        return !itemId.isEmpty() ? getClass().getSimpleName() + "/" + itemId : getClass().getSimpleName();
    }

    public void play2() {
        if (state == 1) {
            throw new IllegalStateException("Must not invoke play() for already-playing items! Item = " + describe());
        } else {
            state = 1;
            // Both fields take the current time, so the first tick after play measures from the
            // start.
            lastTickTime = startTime = FileUtils.currentTime;
            if (listener != null) {
                listener.onItemStateChanged(this, state);
            }
        }
    }

    public void stop2(int reason) {
        if (state != 1) {
            throw new IllegalStateException("stop() can only be invoked for playing items! Item = " + describe());
        } else {
            state = 2;
            stopReason = reason;
            if (listener != null) {
                listener.onItemStateChanged(this, state);
            }
        }
    }
}
