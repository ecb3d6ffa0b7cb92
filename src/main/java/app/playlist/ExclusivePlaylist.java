/*
 * Plays one child at a time, starting with the last child, and lets a higher-priority child take
 * over. tick casts every child to PriorityClass, so all children must be of that type. A child
 * whose PriorityClass is triggered and has a lower priorityIndex than the active one stops the
 * active child with reason 1 and starts playing. Child stop events first go to the listener, then
 * usually bring the playlist back to the last child.
 */
package app.playlist;

import android.util.Log;

import enums.EnumOrdinals;
import app.storage.FileUtils;

public final class ExclusivePlaylist extends PlaylistItem implements ItemListener {
    public PlaylistItem activeItem;

    @Override
    public final void onItemStateChanged(PlaylistItem item, int state) {
        if (listener != null) {
            listener.onItemStateChanged(item, state);
        }
        if (children.contains(item) && state == 2) {
            // Mapped reason 2 returns to the last child unless that child is already active, in
            // which case the playlist stops with reason 3. Mapped reason 1 always returns to the
            // last child.
            switch (EnumOrdinals.fromStopReason(item.getStopReason())) {
                case 2: {
                    if (activeItem != children.get(children.size() - 1)) {
                        activateLastItem();
                    } else {
                        stop2(3);
                    }
                    break;
                }
                case 1: {
                    activateLastItem();
                    break;
                }
            }
        }
    }

    @Override
    public final void dispose() {
        super.dispose();
        activeItem = null;
    }

    @Override
    public final String getType() {
        throw null;
    }

    @Override
    public final boolean canPlay() {
        return true;
    }

    @Override
    public final void play2() {
        super.play2();
        activateLastItem();
    }

    @Override
    public final void stop2(int reason) {
        // Mapped reasons 0 and 1 throw. Mapped reason 2 stops the base class with reason 3. Other
        // values do nothing.
        switch (EnumOrdinals.fromStopReason(reason)) {
            case 0: {
                throw new RuntimeException("Exclusive playlists are not to be stopped by " +
                        "INTERRUPTED! Item = " + describe());
            }
            case 1: {
                throw new RuntimeException("Exclusive playlists are not to be stopped by " +
                        "FINISHED_PLAYBACK! Item = " + describe());
            }
            case 2: {
                super.stop2(3);
                break;
            }
        }
    }

    @Override
    public final long tick() {
        long frameTime = FileUtils.clockMillis;
        long timeDiff = frameTime - lastTickTime;
        lastTickTime = frameTime;
        if (state == 1) {
            for (int n = 0; n < children.size(); n++) {
                PriorityClass i = (PriorityClass) children.get(n);
                i.tick();
                // A lower priorityIndex wins. The loop goes on, so a later child with an even
                // lower index can take over in the same tick.
                if (i.triggered &&
                        i.priorityIndex <
                                ((PriorityClass) activeItem).priorityIndex) {
                    Log.i("ExclPlaylist", "Begin conditions triggered for " +
                            "higher-priority priority class!. " +
                            "Stopping current priority class and resume with high-priority class...");
                    activeItem.stop2(1);
                    activeItem = i;
                    activeItem.play2();
                }
            }
        }
        return timeDiff;
    }

    public final void activateLastItem() {
        if (activeItem != null) {
            activeItem = null;
        }
        // Throws an index exception if there are no children.
        activeItem = (PlaylistItem) children.get(children.size() - 1);
        activeItem.play2();
        activeItem.isPlaying();
    }
}
