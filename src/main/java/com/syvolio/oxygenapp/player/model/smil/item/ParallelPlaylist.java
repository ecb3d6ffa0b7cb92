package com.syvolio.oxygenapp.player.model.smil.item;

import android.util.Log;

import org.w3c.dom.Element;

/**
 * Plays all children at once and acts as their event handler. With endSync LAST it finishes once
 * every playable child has stopped. With FIRST it finishes as soon as one child has stopped with
 * FINISHED_PLAYBACK.
 */
public class ParallelPlaylist extends PlaylistContainer implements PlaylistItemEventHandler
{

    public static final String TYPE = "par_playlist";

    private static final String TAG = "ParPlaylist";

    public static enum EndSync
    {
        FIRST,
        LAST
    }

    ;

    /**
     * Set in parseContainerOptions, which runs from the base constructor before this class's field
     * initializers. An initializer here would overwrite the parsed value.
     */
    private EndSync _endSync;

    private boolean _isCheckingForPlaylistFinish = false;


    public ParallelPlaylist(Element elem)
    {
        super(elem);
    }

    @Override
    public void dispose()
    {
        super.dispose();
    }

    @Override
    public void play()
    {
        if (enableLogging) logEntry("play()");

        super.play();

        // Unlike the base play(), the lists are always cleared here, so even an interrupted run
        // restarts every child from scratch. playUnstartedChildItems asserts the PLAYING state, so
        // it must follow super.play().
        resetToStart();
        playUnstartedChildItems();

        if (enableLogging) logExit("play()");
    }

    @Override
    public void stop(PlaybackStopReason stopReason)
    {
        if (enableLogging) logEntry("stop()", stopReason.toString());

        super.stop(stopReason);

        if (enableLogging) logExit("stop");
    }

    @Override
    public long update()
    {
        long diff = super.update();

        //
        // Only perform the operation below while playing. Otherwise,
        // any items that may have been stopped are most likely omitted
        // on purpose and cannot be deemed as failed samples.
        //
        if (_playbackState != PlaybackState.PLAYING) return diff;

        //
        // Check for any failed elements
        // In this case, remove them again from the lists of past children items, so
        // that playback restarts correctly for the parallel playlist. Also,
        // don't retain them as failed elements to make sure that on the next
        // cycle through all elements we can distinguish valid FAILED elements
        // again (if any)
        //
        int numFailedItems = 0;
        // A failed child is taken out of _pastItems and _failedItems so it counts as unstarted
        // again and is retried below. _failedItems then only holds failures seen when a
        // playthrough ends.
        for (PlaylistItem item : _children)
        {
            if (!item.isPlaying())
            {
                if (item.getPlaybackStopReason() == PlaybackStopReason.FAILED_PLAYBACK)
                {
                    // A failed child must already have been moved from _currentItems to _pastItems
                    // by wrapUpCurrentItem.
                    if (!_pastItems.contains(item)) throw new AssertionError();
                    if (_currentItems.contains(item)) throw new AssertionError();

                    _pastItems.remove(item);
                    _failedItems.remove(item);

                    numFailedItems++;
                }
            }
        }
        //
        // Any failed children found? Start again ...
        //
        if (numFailedItems > 0)
        {
            if (enableLogging)
            {
                Log.d(logTag(), "Identified " + numFailedItems + " children of <par> which failed to play. Trying to start any children again()...");
            }
            // Children that are still playing or already finished are skipped there, so only the
            // failed ones are started again.
            playUnstartedChildItems();
        }

        return diff;
    }

    @Override
    public void onPlaybackEvent(PlaylistItem item, PlaybackEvent event)
    {
        if (enableLogging)
        {
            logEntry("onPlaybackEvent()",
                    "item=" + item.logTag() +
                            ", event=" + event +
                            (event == PlaybackEvent.NOW_STOPPED
                                    ? ", reason=" + item.getPlaybackStopReason().toString()
                                    : ""));
        }

        // The parent's handler sees every event, including events for items that are not direct
        // children of this playlist.
        if (_eventHandler != null)
        {
            _eventHandler.onPlaybackEvent(item, event);
        }

        if (_children.contains(item))
        {
            // Only stop events of direct children move items between the lists.
            if (event == PlaybackEvent.NOW_STOPPED)
            {
                wrapUpCurrentItem(item);

                //
                // When the playlist item was interrupted, we don't want to test
                // whether all child elements were already played
                //
                if (item.getPlaybackStopReason() != PlaybackStopReason.INTERRUPTED)
                {
                    checkForPlaylistFinished();
                }
            }
        }

        if (enableLogging) logExit("onPlaybackEvent()");
    }

    private void playUnstartedChildItems()
    {
        if (_playbackState != PlaybackState.PLAYING) throw new AssertionError();

        boolean anyItemToStart = false;

        //
        // Find any elements that haven't started yet, so that we can start them
        //
        for (PlaylistItem item : _children)
        {
            if (item.isPlaying())
            {
                if (!_currentItems.contains(item)) throw new AssertionError();
            }
            else
            {
                if (_currentItems.contains(item)) throw new AssertionError();

                // Children that already finished in this playthrough stay in _pastItems and wait
                if (item.canPlay() && !_pastItems.contains(item))
                {
                    anyItemToStart = true;

                    // Added before play(), because if play() reports NOW_STOPPED at once,
                    // wrapUpCurrentItem asserts that the item is in _currentItems.
                    _currentItems.add(item);
                    item.play();
                    if (!item.isPlaying())
                    {
                        if (enableLogging)
                        {
                            Log.d(logTag(), "playUnstartedChildItems(): Failed to start playing item with id '" + item.getId() + "' (" + item.getType() + ")! Ignoring...");
                        }
                        //
                        // Attention: we don't copy this item to _failedItems here.
                        // This list is only used to determine whether playback
                        // failed eventually at the end of this playthrough.
                        // If we find a failed item somewhere in the middle,
                        // we'll simply ignore it.
                        //
                    }
                }
            }
        }

        // True only when no child is playing and none is left to start.
        if (_currentItems.isEmpty() && !anyItemToStart)
        {
            //
            // Apparently, there is not a single item that we could even try
            // to start.
            // If none has played in this playthrough, the playlist stops as failed, so
            // its parent decides when to try again (finishing or repeating at once would
            // start it again right away). Otherwise, we'll do exactly what
            // _repeatMode tells us to do...
            //
            if (_pastItems.isEmpty()) stop(PlaybackStopReason.FAILED_PLAYBACK);
            else markPlaythroughComplete();
        }
    }

    private void checkForPlaylistFinished()
    {
        if (_playbackState != PlaybackState.PLAYING) throw new AssertionError();
        if (_isCheckingForPlaylistFinish)
        {
            //
            // Simple re-entrance guard to avoid playlist wrap-up to happen twice
            // due to re-entrance calls to this method
            //
            return;
        }
        // Set before markPlaythroughComplete, which stops children that are still playing. Their
        // NOW_STOPPED events call back into this method.
        _isCheckingForPlaylistFinish = true;

        boolean isFinished = false;

        //
        // Determine how many items in this parallel container we can possibly
        // wait for. The remaining would be disregarded anyway...
        //
        int numItemsNotPlayable = 0;
        for (PlaylistItem item : _children) if (!item.canPlay()) numItemsNotPlayable++;
        // Example: 4 children, 1 of which cannot play, gives maxItemsToPlay 3. The playlist is
        // finished once 3 items are in _pastItems.
        int maxItemsToPlay = _children.size() - numItemsNotPlayable;
        //
        // First, check easy case:
        //
        if (_pastItems.size() == maxItemsToPlay)
        {
            // If all 3 of those failed, isFinished is set as well. markPlaythroughComplete then
            // sees that all failed and stops with FAILED_PLAYBACK instead of repeating.
            if (_failedItems.size() != maxItemsToPlay)
            {
                isFinished = true;
            }
            else
            {
                //
                // Whoops ... looks like all items that we started eventually failed
                // to play. Probably, nothing has been configured for this
                // parallel section? Or required resources have not been loaded
                // yet ... whatever the reason might have been.
                // Anyway, let's keep it simple and just restart the section by
                // simply calling markPlaythroughComplete() below.
                // This repeat (or stop) logic will then take care of things.
                //
                // If all items in this parallel container are faulty now, we'll
                // see the exact same issue on the next iteration and will simply
                // continue with this exercise...
                //
                isFinished = true;
                if (enableLogging)
                {
                    Log.d(logTag(), "Looks like all items of the parallel playlist that we started playing did eventually fail! Possibly, no items were loaded yet. Taking care of this later!");
                }
            }
        }

        //
        // When possible, we are done already
        //
        if (!isFinished)
        {
            //
            // No, still more items left to play.
            // Check for shortcut if we only have to wait for the first item to
            // finish playing. If this condition is met, we are done!
            //
            if (_endSync == EndSync.FIRST)
            {
                //
                // Loop over past items and test for cases where it "isStopped()"
                // and where playback stop reason is FINISHED_PLAYBACK
                //
                for (PlaylistItem item : _pastItems)
                {
                    // Failed or interrupted children never end a FIRST playlist.
                    if (item.isStopped() && item.getPlaybackStopReason() == PlaybackStopReason.FINISHED_PLAYBACK)
                    {
                        isFinished = true;
                        break;
                    }
                }
            }
        }

        //
        // Wrap up this playlist, but only if all conditions have been met.
        // Calling markPlaythroughComplete() will take care of looping playback
        // if required, or simply stopping of not.
        // Make sure to pay attention when this item has been stopped!
        //
        if (isFinished)
        {
            // A false return means the container repeats: the lists were reset and the remaining
            // children stopped, so every playable child is started again.
            if (!markPlaythroughComplete())
            {
                //
                // Item was not stopped -> so, for sake of re-entrance, we simply
                // go ahead and restart...
                //
                Log.i(logTag(), "Restarting parallel playlist...");
                playUnstartedChildItems();
            }
        }

        _isCheckingForPlaylistFinish = false;
    }

    @Override
    protected void parseContainerOptions(Element elem)
    {
        if (elem == null) throw new AssertionError();
        if (!elem.getTagName().equals("par"))
        {
            throw new RuntimeException("Parallel playlist must be created from XML data of <par> tag! XML=" + elem.toString());
        }

        // base
        super.parseContainerOptions(elem);

        // Only supported begin mode is "0" for this one
        if (_beginMode != BeginMode.BEGIN_AT_0)
        {
            // _beginMode is only set by the base parse, so this check must follow it. Wallclock
            // begins are rejected for <par>.
            throw new RuntimeException("Only currently supported values for 'begin' attribute on parallel playlists is '0' (default)! XML=" + elem.toString());
        }

        // endSync
        _endSync = EndSync.LAST;
        // Without the attribute, endSync stays LAST. Values are matched case-sensitively.
        if (elem.hasAttribute("endSync"))
        {
            if (elem.getAttribute("endSync").equals("last"))
            {
                _endSync = EndSync.LAST;
            }
            else if (elem.getAttribute("endSync").equals("first"))
            {
                _endSync = EndSync.FIRST;
            }
            else
            {
                throw new RuntimeException("Unsupported value for attribute 'endSync' in <par> playlist! Supported values are 'first' and 'last'! XML=" + elem.toString());
            }
        }
    }

    public EndSync getEndSync()
    {
        return _endSync;
    }

    @Override
    public String getType()
    {
        return TYPE;
    }
}
