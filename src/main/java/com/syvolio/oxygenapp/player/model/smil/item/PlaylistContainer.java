package com.syvolio.oxygenapp.player.model.smil.item;

import android.util.Log;

import com.syvolio.oxygenapp.player.model.smil.time.SmilTime;
import com.sysara.framework.util.CheckUtil;
import com.sysara.framework.util.XmlUtil;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.w3c.dom.Element;

/**
 * Base for parsed SMIL containers, building its children from the element's child tags. An item
 * enters _currentItems when started and is moved to _pastItems by wrapUpCurrentItem when it stops.
 * If it stopped with FAILED_PLAYBACK, it is also recorded in _failedItems.
 */
abstract class PlaylistContainer extends PlaylistItem implements PlaylistItemEventHandler
{

    public final static String TYPE = "playlist_container";

    private final static String TAG = "PlaylistContainer";

    public static enum RepeatMode
    {
        ONCE,
        INDEFINITE
    }

    ;

    public static enum BeginMode
    {
        BEGIN_AT_0,
        BEGIN_BY_WALLCLOCK
    }

    ;

    public class BeginByWallclockOptions
    {
        // Start time of the repeating wallclock expression
        LocalDateTime startTime;
        // Repeat period of the wallclock expression
        Period period;
        // Dynamically generated, points to the very next time that we ... call begin now!
        LocalDateTime nextTriggerTime;
    }

    ;

    //region Members

    protected RepeatMode _repeatMode = RepeatMode.ONCE;
    protected BeginMode _beginMode = BeginMode.BEGIN_AT_0;
    protected BeginByWallclockOptions _beginByWallclockOptions = null;

    //
    // Contains all items that are currently being played. This list should only ever have a size
    // of more than 1 when the container type supports it at all! Items that are marked as "stopped"
    // but not again restarted right away, should end up in the _pastItems list!
    //
    protected ArrayList<PlaylistItem> _currentItems = null;

    //
    // This list holds copies of all items that have been inside _currentItems
    // list earlier. When the playlist is restarted, most certainly a different
    // set of items can be restarted. We require this list of previous items to
    // wrap up the playlist for this playthrough.
    //
    protected ArrayList<PlaylistItem> _pastItems = null;

    //
    // Contains a list of all elements that reported any failed playback instance during the last play through.
    // Stale, obsolete entries are being removed from this list on every resetToStart()
    //
    protected ArrayList<PlaylistItem> _failedItems = null;

    //endregion

    //region Construction / destruction

    public PlaylistContainer(Element elem)
    {
        // The lists are created before parseContainerOptions, which subclasses override and which
        // runs before any subclass field initializer.
        _currentItems = new ArrayList<>();
        _pastItems = new ArrayList<>();
        _failedItems = new ArrayList<>();
        CheckUtil.checkArg(elem != null);
        parseContainerOptions(elem);
    }

    @Override
    public void dispose()
    {
        super.dispose();

        _beginByWallclockOptions = null;

        // After dispose the lists are null, so the container must not be played or updated again.
        _currentItems.clear();
        _currentItems = null;
        _pastItems.clear();
        _pastItems = null;
        _failedItems.clear();
        _failedItems = null;
    }

    //endregion

    //region overrides of PlaylistItem

    /**
     * "play" playlist container -> start playing and reset to start unless the last playthrough was interrupted
     */
    @Override
    public void play()
    {
        boolean wasInterrupted = false;
        // Past items are left over from a stopped playthrough. When it ended with INTERRUPTED the
        // lists are kept so the playthrough can resume; otherwise they are cleared below.
        if (_pastItems.size() > 0)
        {
            //
            // Go through all past items and ensure that they are all stopped
            //
            for (PlaylistItem item : _pastItems)
            {
                // Every item that was wrapped up must have stopped.
                if (!item.isStopped()) throw new AssertionError();
                wasInterrupted = item.getPlaybackStopReason() == PlaybackStopReason.INTERRUPTED;
            }
        }

        super.play();

        if (!wasInterrupted) resetToStart();
    }

    @Override
    public void stop(PlaybackStopReason stopReason)
    {
        //
        // Explicitly stop all children items (for now...)
        //
        for (PlaylistItem item : _children)
        {
            // Children get the container's stop reason. They are stopped before super.stop(),
            // while this container's own state is unchanged, because wrapUpCurrentItem asserts
            // PLAYING for any NOW_STOPPED event they raise.
            if (item.isPlaying())
            {
                if (!_currentItems.contains(item)) throw new AssertionError();
                item.stop(stopReason);
            }
        }

        // Other reasons, such as INTERRUPTED or FAILED_PLAYBACK, keep the lists for the next
        // play().
        if (stopReason == PlaybackStopReason.FINISHED_PLAYBACK)
        {
            //
            // Reset playlist to start once playback has finished
            //
            resetToStart();
        }

        super.stop(stopReason);
    }

    @Override
    public long update()
    {
        // The returned diff is this container's own; the children's diffs are discarded.
        long diff = super.update();

        //
        // Only update children while this container is actually playing
        //
        if (_playbackState != PlaybackState.PLAYING) return diff;

        //
        // Propagate update() to all children
        //
        for (PlaylistItem item : _children)
        {
            item.update();
        }

        return diff;
    }

    /**
     * Because containers always report true, a nested container always counts as playable in its
     * parent's canPlay() counts.
     */
    @Override
    public boolean canPlay()
    {
        //
        // Are we ever truly skipping a specific PlaylistContainer?
        // Usually, we should always "pretend" that a container can do its
        // job. Otherwise, we'll be playing mush ...
        //
        return true;
    }

    /**
     * Fires at most once per trigger point. It returns true when the window (now - updateDiff,
     * now] contains nextTriggerTime, which then advances by one period; updateDiff is in
     * milliseconds of master time. Example: trigger at 10:00:00, period PT55S, previous update at
     * 9:59:59.5 and now 10:00:00.2 returns true and moves the trigger to 10:00:55.
     */
    public boolean shouldBeginNow(long updateDiff)
    {
        // A zero diff gives an empty window, which can never contain a trigger.
        if (updateDiff == 0L)
        {
            // Only start playback when any local time has passed...
            return false;
        }

        switch (_beginMode)
        {
            // BEGIN_AT_0 containers never start here.
            case BEGIN_AT_0:
                // always handle "begin at 0" further upstream.
                return false;

            case BEGIN_BY_WALLCLOCK:
                LocalDateTime timeNow = new LocalDateTime(SmilTime.getMasterTime());
                LocalDateTime timeThen = new LocalDateTime(SmilTime.getMasterTime() - updateDiff);

                boolean recalculatedTriggerTime = false;

                // Being more than one period before the next trigger means the clock was set back.
                // Restarting from startTime lets the catch-up loop below find the right slot.
                if (timeNow.isBefore(_beginByWallclockOptions.nextTriggerTime.withPeriodAdded(_beginByWallclockOptions.period, -1)))
                {
                    //
                    // Time reversed -> clock was set back, so let's reset the nextTriggerTime value.
                    // It will then be re-calculated (still further below)
                    //
                    Log.i(logTag(), "Time reversed back, setting nextTriggerTime back to default...");
                    _beginByWallclockOptions.nextTriggerTime = _beginByWallclockOptions.startTime;
                    recalculatedTriggerTime = true;
                }

                // The lower bound is exclusive and the upper inclusive, so a trigger exactly at
                // timeNow fires once and not again on the next update.
                if (timeThen.isBefore(_beginByWallclockOptions.nextTriggerTime) && (timeNow.isAfter(_beginByWallclockOptions.nextTriggerTime) || timeNow.isEqual(_beginByWallclockOptions.nextTriggerTime)))
                {
                    Log.i(logTag(), "Begin trigger condition encountered!");
                    _beginByWallclockOptions.nextTriggerTime = _beginByWallclockOptions.nextTriggerTime.withPeriodAdded(_beginByWallclockOptions.period, 1);
                    Log.i(logTag(), "Recalculated next trigger time: " + _beginByWallclockOptions.nextTriggerTime);
                    return true;
                }

                //
                // Re-calculate new trigger time...
                //
                while (_beginByWallclockOptions.nextTriggerTime.isBefore(timeNow))
                {
                    //
                    // Several trigger points may have passed since the last update.
                    // Skip ahead in doubling steps instead of stepping through
                    // every single period.
                    //
                    int increment = 1;
                    while (_beginByWallclockOptions.nextTriggerTime.withPeriodAdded(_beginByWallclockOptions.period, increment * 2).isBefore(timeNow))
                    {
                        increment *= 2;
                    }
                    _beginByWallclockOptions.nextTriggerTime = _beginByWallclockOptions.nextTriggerTime.withPeriodAdded(_beginByWallclockOptions.period, increment);
                    recalculatedTriggerTime = true;
                }

                if (recalculatedTriggerTime)
                {
                    Log.i(logTag(), "Recalculated next trigger time: " + _beginByWallclockOptions.nextTriggerTime);
                }

                return false;

            default:
                throw new IllegalStateException("Unknown begin condition. Must not happen! Item = " + logTag());
        }
    }

    //endregion

    //region Overrides of PlaylistItemEventHandler

    @Override
    public void onPlaybackEvent(PlaylistItem item, PlaybackEvent event)
    {
        //
        // Base class doesn't implement this interface. Derived types (such as ordered playlists) do!
        //
        throw new AbstractMethodError();
    }

    //endregion

    /**
     * Reset container to state as if the container was never started to play.
     * The current playback state is not reset.
     */
    protected void resetToStart()
    {
        // Only the bookkeeping lists are cleared; children are not stopped and their states stay
        // as they are.
        _currentItems.clear();
        _pastItems.clear();
        _failedItems.clear();
    }

    protected void wrapUpCurrentItem(PlaylistItem item)
    {
        // Preconditions: the container is PLAYING and the item is in _currentItems and already
        // stopped. A failed item ends up in both _pastItems and _failedItems.
        if (_playbackState != PlaybackState.PLAYING) throw new AssertionError();
        if (!_currentItems.contains(item)) throw new AssertionError();
        if (!item.isStopped()) throw new AssertionError();

        _currentItems.remove(item);
        _pastItems.add(item);

        //
        // Any failed items?
        //
        if (item.getPlaybackStopReason() == PlaybackStopReason.FAILED_PLAYBACK)
        {
            _failedItems.add(item);
        }
    }

    /**
     * Mark the the container has been stopped since it finished playing. Depending on the container implementation,
     * the playlist might have never started (think "exclusive") or could have finished some cycles of playing,
     * perhaps not stopping again at all
     *
     * @return true when playlist was marked as stopped.
     * False if it was NOT stopped but reset to be repeated!
     */
    protected boolean markPlaythroughComplete()
    {
        if (_playbackState != PlaybackState.PLAYING) throw new AssertionError();

        //
        // First, determine whether all playable children items failed.
        // We do this by evaluating the _failedItems list.
        // If so, stop the entire playlist.
        //
        int numItemsPossibleToPlay = 0;
        for (PlaylistItem item : _children)
        {
            if (item.canPlay()) numItemsPossibleToPlay++;
        }
        // Requiring at least one playable child keeps a zero count from reading as all failed.
        // Example: 3 playable children with 3 failed entries stop the container with
        // FAILED_PLAYBACK, even under INDEFINITE repeat.
        boolean allFailed = numItemsPossibleToPlay > 0 && _failedItems.size() >= numItemsPossibleToPlay;
        if (allFailed)
        {
            //
            // All items in the playlist failed, stop this one.
            //
            if (enableLogging)
            {
                Log.d(logTag(), "All items in playlist container failed playing! Usually playlist should repeat, but stopping temporarily...");
            }
            stop(PlaybackStopReason.FAILED_PLAYBACK);
            return true;
        }

        //
        // How do we handle playlist restart/stop ?
        //
        if (_repeatMode == RepeatMode.ONCE)
        {
            //
            // Ok, we're done playing this playlist container. Stop now...
            //
            if (enableLogging)
            {
                Log.d(logTag(), "Playlist container finished...");
            }
            // FINISHED_PLAYBACK makes stop() clear the lists as well.
            stop(PlaybackStopReason.FINISHED_PLAYBACK);
            return true;
        }
        else
        {
            if (enableLogging)
            {
                Log.d(logTag(), "Repeating playlist container...");
            }
        }

        //
        // This playlist applies to get repeated forever!
        // Find any elements that haven't stopped yet and do so.
        // After that, simply start over again!
        //
        for (PlaylistItem item : _children)
        {
            // Children still running, for example under endSync FIRST, are stopped with
            // FINISHED_PLAYBACK before the repeat. Their stop events may re-enter the subclass.
            if (item.isPlaying())
            {
                if (enableLogging)
                {
                    Log.d(logTag(), "Stopping a different item in the container that is still playing...");
                }
                if (!_currentItems.contains(item)) throw new AssertionError();
                item.stop(PlaybackStopReason.FINISHED_PLAYBACK);
            }
        }

        //
        // Reset for repeat and go
        //
        resetToStart();
        return false;
    }

    /**
     * Runs from the constructor, before subclass field initializers. Unsupported repeatCount or
     * begin values throw, as does a container without recognised children.
     * "__prefetchEnd.endEvent" leaves BEGIN_AT_0.
     */
    protected void parseContainerOptions(Element elem)
    {
        if (elem == null) throw new AssertionError();

        // id
        if (elem.hasAttribute("id")) _id = elem.getAttribute("id");

        // repeatCount
        if (elem.hasAttribute("repeatCount"))
        {
            // Values must match exactly, so a count such as "2" is rejected.
            if (elem.getAttribute("repeatCount").equals("1"))
            {
                _repeatMode = RepeatMode.ONCE;
            }
            else if (elem.getAttribute("repeatCount").equals("indefinite"))
            {
                _repeatMode = RepeatMode.INDEFINITE;
            }
            else
            {
                throw new RuntimeException("Only currently supported values for 'repeatCount' attribute on playlist containers is '1' (default) or 'indefinite'! XML=" + elem.toString());
            }
        }

        // begin
        if (elem.hasAttribute("begin"))
        {
            if (elem.getAttribute("begin").equals("0"))
            {
                _beginMode = BeginMode.BEGIN_AT_0;
            }
            else if (elem.getAttribute("begin").startsWith("wallclock("))
            {
                _beginMode = BeginMode.BEGIN_BY_WALLCLOCK;
                _beginByWallclockOptions = parseBeginByWallclockOptions(elem.getAttribute("begin"));
            }
            else if (elem.getAttribute("begin").startsWith("__prefetchEnd.endEvent"))
            {
                Log.w(TAG, "Found begin='__prefetchEnd.endEvent' for <seq> element. " +
                        "This value is currently not supported and will be treated as begin='0' instead. " +
                        "This is just an informative message, playback should not be affected.");
            }
            else
            {
                throw new RuntimeException("Only currently supported values for 'begin' attribute on playlist containers are '0' (default)" +
                        " or 'wallclock(...)'! " +
                        "Begin=" + elem.getAttribute("begin") + ", " +
                        "XML=" + elem.toString());
            }
        }

        //
        // Create children items
        //
        ArrayList<Element> children = XmlUtil.getChildren(elem);
        for (Element child : children)
        {
            PlaylistItem newItem = null;
            switch (child.getTagName())
            {
                case "img":
                    newItem = new ImagePlaylistItem(child);
                    break;

                case "video":
                    newItem = new VideoPlaylistItem(child);
                    break;

                case "audio":
                    newItem = new AudioPlaylistItem(child);
                    break;

                case "text":
                    newItem = new WebsitePlaylistItem(child);
                    break;

                // A ref whose type is missing or is not application/widget throws.
                case "ref":
                    //
                    // We internally differentiate between regular text items (that we want to show
                    // in some rotator) and "ref" elements (which are always full screen widgets)
                    //
                    if (child.getAttribute("type").equals("application/widget"))
                    {
                        newItem = new LocalWebsitePlaylistItem(child);
                    }
                    else
                    {
                        String s = String.format("Playlist tag 'ref' must define 'type' and set to 'application/widget. Current value is '%s'", child.getAttribute("type"));
                        throw new RuntimeException(s);
                    }
                    break;

                case "seq":
                    newItem = new SequentialPlaylist(child);
                    break;

                case "excl":
                    newItem = new ExclusivePlaylist(child);
                    break;

                case "par":
                    newItem = new ParallelPlaylist(child);
                    break;

                // Metadata and unknown tags produce no child and do not count toward the empty
                // check below.
                case "metadata":
                    //
                    // ignore
                    //
                    break;

                default:
                    Log.w(TAG, "Ignoring unknown SMIL tag '" + child.getTagName() + "'...");
                    break;
            }

            if (newItem != null)
            {
                _children.add(newItem);
                // Child events reach this container's onPlaybackEvent, which subclasses must
                // override because the base version throws AbstractMethodError.
                newItem.setEventHandler(this);
            }
        }

        //
        // Check validity
        //
        if (_children.isEmpty())
        {
            throw new RuntimeException("Parsed playlist container is empty! " +
                    "It looks like it did not contain any (known) content items or other SMIL XML nodes! " +
                    "XML=" + elem.toString());
        }
    }

    private BeginByWallclockOptions parseBeginByWallclockOptions(String str)
    {
        if (str.isEmpty()) throw new AssertionError();
        BeginByWallclockOptions opt = new BeginByWallclockOptions();
        try
        {
            //
            // We expect to get a string like this:
            // wallclock(R/2016-09-06T10:00:00/PT55S)
            //
            // We just split this string into: wallclock(R, 2016-09-06T10:00:00, PT55S)
            //
            String[] fragments = str.split(Pattern.quote("/"));
            // The split must give exactly three parts and the first must be exactly "wallclock(R",
            // so a bounded repeat such as "R5" is rejected. The last part loses its final
            // character, the closing bracket: "PT55S)" becomes "PT55S".
            if (fragments.length != 3)
            {
                throw new RuntimeException("Unsupported format for wallclock expression!");
            }
            if (!fragments[0].equals("wallclock(R"))
            {
                throw new RuntimeException("Unsupported format for wallclock expression! Must begin with 'wallclock(R/'!");
            }

            //
            // Just assign values (strip the closing bracket from the period)
            //
            opt.startTime = SmilTime.getLocalDateTimeFromString(fragments[1]);
            // Triggers are counted from startTime itself.
            opt.nextTriggerTime = opt.startTime;
            opt.period = Period.parse(fragments[2].substring(0, fragments[2].length() - 1));
        }
        catch (Exception e)
        {
            // Every failure, including the format checks above, is rethrown with the whole input
            // string in the message.
            throw new RuntimeException("Failed parsing wallclock 'begin' string! String=" + str + ", error=" + e.getMessage());
        }

        return opt;
    }

    //region Getters

    public RepeatMode getRepeatMode()
    {
        return _repeatMode;
    }

    public BeginMode getBeginMode()
    {
        return _beginMode;
    }

    /**
     * Allows direct access to the structure which we derive from the "begin" attribute.
     * This should only ever be called when _beginMode is set to BEGIN_BY_WALLCLOCK.
     * The returned structure is only guaranteed to be valid while the player instance is
     * running. When dispose() is called, the structure becomes invalid and should no longer
     * be used. The structure itself is internally modified whenever the next trigger time
     * is recalculated.
     */
    public BeginByWallclockOptions getBeginByWallclockOptions()
    {
        // Only valid in wallclock mode, where parsing always sets the options.
        if (_beginMode != BeginMode.BEGIN_BY_WALLCLOCK)
        {
            throw new IllegalStateException("Can only retrieve begin-by-wallclock options if <seq>'s begin attribute is set to wallclock!");
        }
        if (_beginByWallclockOptions == null) throw new AssertionError();
        return _beginByWallclockOptions;
    }

    @Override
    public String getType()
    {
        return TYPE;
    }

    //endregion

}
