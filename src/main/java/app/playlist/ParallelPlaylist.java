/*
 * Plays every playable child of a par element at once. It tracks them in the activeChildren,
 * stoppedChildren and finishedChildren collections of PlaylistContainer. When a child stops for
 * any reason except 1, it checks whether the round is over: every child that can play has stopped,
 * or, with endSync "first", any child has stopped with reason 2. It then calls advance(), and if
 * that returns false it starts the ready children again. tick restarts children that ended with
 * reason 3.
 */
package app.playlist;

import android.util.Log;

import org.w3c.dom.Element;

public final class ParallelPlaylist extends PlaylistContainer {
    /**
     * 2 for endSync "last" (the default), 1 for "first".
     */
    public int endSyncMode;
    /**
     * Blocks nested handling while advance or startReadyItems fires further state callbacks.
     */
    public boolean restarting;

    public ParallelPlaylist(Element el) {
        super(el);
        restarting = false;
    }

    @Override
    public final void onItemStateChanged(PlaylistItem item, int state) {
        if (listener != null) {
            listener.onItemStateChanged(item, state);
        }
        if (children.contains(item) && state == 2) {
            activeChildren.remove(item);
            stoppedChildren.add(item);
            // Only reason 3 counts a child as finished.
            if (item.getStopReason() == 3) {
                finishedChildren.add(item);
            }
            if (item.getStopReason() != 1 &&
                    !restarting) {
                // All parts stopped? Add some sanity to prevent restarting more than once.
                restarting = true;
                int itemsThatCanPlay = 0;
                for (PlaylistItem item2 : children) {
                    if (item2.canPlay()) {
                        itemsThatCanPlay++;
                    }
                }
                // Compares against the children that can play now. For example, with 3 children of
                // which 2 can play and 2 have stopped, the round is complete.
                boolean wereAllStopped = (stoppedChildren.size() == itemsThatCanPlay);
                // With endSync "first", one child stopped with reason 2 ends the round.
                if (!wereAllStopped && endSyncMode == 1) {
                    for (PlaylistItem item3: stoppedChildren) {
                        if (item3.state == 2 &&
                                item3.getStopReason() == 2) {
                            wereAllStopped = true;
                            break;
                        }
                    }
                }
                if (wereAllStopped) {
                    if (!advance()) {
                        Log.i(describe(), "Restarting parallel playlist...");
                        startReadyItems();
                    }
                }
                restarting = false;
            }
        }
    }

    @Override
    public final void parseElement(Element element) {
        if (!element.getTagName().equals("par")) {
            throw new RuntimeException(androidx.activity.result.c.i(element,
                    new StringBuilder("Parallel playlist must be created from XML data of <par> tag! XML=")));
        }
        super.parseElement(element);
        // beginMode is set by super.parseElement; only mode 1 is allowed.
        if (beginMode != 1) {
            throw new RuntimeException(androidx.activity.result.c.i(element,
                    new StringBuilder("Only currently supported values for 'begin' attribute on parallel playlists is '0' (default)! XML=")));
        }
        endSyncMode = 2;
        if (element.hasAttribute("endSync")) {
            if (element.getAttribute("endSync").equals("last")) {
                endSyncMode = 2;
            } else if (element.getAttribute("endSync").equals("first")) {
                endSyncMode = 1;
            } else {
                throw new RuntimeException(androidx.activity.result.c.i(element,
                        new StringBuilder("Unsupported value for attribute 'endSync' in <par> playlist! Supported values are 'first' and 'last'! XML=")));
            }
        }
    }

    @Override
    public final String getType() {
        throw null;
    }

    @Override
    public final long tick() {
        long result = super.tick();
        if (state == 1) {
            boolean children_restartable = false;
            for (PlaylistItem item : children) {
                // Children that finished with reason 3 leave the stopped and finished lists and
                // are started again in the same tick.
                if (!item.isPlaying() &&
                        item.getStopReason() == 3) {
                    stoppedChildren.remove(item);
                    finishedChildren.remove(item);
                    children_restartable = true;
                }
            }
            if (children_restartable) {
                startReadyItems();
            }
        }
        return result;
    }

    @Override
    public final void play2() {
        super.play2();
        // Clears the container state before starting children, so earlier rounds do not count.
        reset();
        startReadyItems();
    }

    public final void startReadyItems() {
        boolean none_started = true;
        for (PlaylistItem item : children) {
            // Starts each child that is idle and whose conditions hold now.
            if (!item.isPlaying() &&
                    item.canPlay()) {
                none_started = false;
                activeChildren.add(item);
                item.play2();
            }
        }
        // When nothing is playing and nothing could start, the playlist moves on through
        // advance().
        if (activeChildren.isEmpty() &&
                none_started) {
            advance();
        }
    }
}
