/*
 * Shared playback state machine for every schedulable playlist node. play() moves an item from
 * STOPPED to PLAYING, takes one master-clock reading for both the start and last-update times, and
 * then sends NOW_PLAYING to the registered handler; stop() records the reason and sends
 * NOW_STOPPED. Calls must alternate, because each throws IllegalStateException when called in the
 * wrong state. update() returns the master-clock time elapsed since the previous update(), play()
 * or construction. Children are kept in one list that dispose() tears down recursively and
 * logItems() prints as an indented tree.
 */
package com.syvolio.oxygenapp.player.model.smil.item;

import android.util.Log;

import com.syvolio.oxygenapp.player.model.smil.time.SmilTime;
import com.sysara.framework.util.CheckUtil;

import java.util.ArrayList;

/**
 * Base class for all items of a playlist that we can schedule. Can either be a single content item or possibly a
 * playlist (sequential or parallel).
 */
public abstract class PlaylistItem
{
	//-----------------------------------------------------------------------------
	// CLASS CONSTANTS
	//-----------------------------------------------------------------------------

	public enum PlaybackState { PLAYING, STOPPED }
	public enum PlaybackEvent { NOW_PLAYING, NOW_STOPPED }
	public enum PlaybackStopReason { INTERRUPTED, FINISHED_PLAYBACK, FAILED_PLAYBACK }

	//-----------------------------------------------------------------------------
	// STATIC MEMBER VARS
	//-----------------------------------------------------------------------------

	// Change if you want to enable/disable logging globally
	public static boolean enableLogging = false;

	private static final String TAG = "PlaylistItem";
	/**
	 * Matching is exact string equality, so an entry only suppresses logging when a caller passes
	 * the identical name, parentheses included.
	 */
	public static String[] ignoredLoggingCalls = { "onPlaybackEvent()" };

	//-----------------------------------------------------------------------------
	// MEMBER VARS
	//-----------------------------------------------------------------------------

	// XML attributes
	protected String _id = "";

	// Playback
	protected PlaybackState _playbackState = PlaybackState.STOPPED;
	/**
	 * This is readable only while stopped, because getPlaybackStopReason() throws otherwise; it
	 * starts as INTERRUPTED before any play().
	 */
	protected PlaybackStopReason _playbackStopReason = PlaybackStopReason.INTERRUPTED;
	protected long _timeStartedPlaying = 0;

	// Playback Events
	protected PlaylistItemEventHandler _eventHandler = null;

	/**
	 * This class never reads or writes the flag; SequentialPlaylist sets and resets it on its
	 * children when continuous playout is enabled.
	 */
	public boolean IsPlayedContinuous = false;	// Track and mark if this item has already been played continuously

	// Structure
	protected ArrayList<PlaylistItem> _children = new ArrayList<>();

	// Update
	protected long _timeLastUpdated = 0;

	//-----------------------------------------------------------------------------
	// CONSTRUCTORS
	//-----------------------------------------------------------------------------

	public PlaylistItem()
	{
		// This seeds the update baseline, so an update() before any play() measures from
		// construction.
		_timeLastUpdated = SmilTime.getMasterTime();
	}

	//-----------------------------------------------------------------------------
	// PUBLIC METHODS
	//-----------------------------------------------------------------------------

	public void dispose()
	{
		_eventHandler = null;

		for (PlaylistItem child : _children)
			child.dispose();
		_children.clear();
		// With the list nulled, any later call that touches children throws NullPointerException,
		// so dispose() must be the last call on an item.
		_children = null;
	}

	public void setEventHandler(PlaylistItemEventHandler eventHandler)
	{
		_eventHandler = eventHandler;
	}

	public void play()
	{
		if (_playbackState == PlaybackState.PLAYING)
			throw new IllegalStateException("Must not invoke play() for already-playing items! Item = " + logTag());

		_playbackState = PlaybackState.PLAYING;
		_timeStartedPlaying = SmilTime.getMasterTime();
		// Both fields take the same clock reading, so the first update() after play() measures
		// from the start; for example, play at 5000 and update at 5040 returns 40.
		_timeLastUpdated = _timeStartedPlaying;

		if (_eventHandler != null)
		{
			// State is set before the notification, so a handler already sees isPlaying() as true.
			_eventHandler.onPlaybackEvent(this, PlaybackEvent.NOW_PLAYING);
		}
	}

	public void stop(PlaybackStopReason stopReason)
	{
		if (_playbackState != PlaybackState.PLAYING)
		{
			throw new IllegalStateException("stop() can only be invoked for playing items! Item = " + logTag());
		}

		_playbackState = PlaybackState.STOPPED;
		// State and reason are set before notifying, so a handler can call getPlaybackStopReason()
		// without it throwing, as the containers' onPlaybackEvent() does.
		_playbackStopReason = stopReason;

		if (_eventHandler != null)
		{
			_eventHandler.onPlaybackEvent(this, PlaylistItem.PlaybackEvent.NOW_STOPPED);
		}
	}

	public long update()
	{
		long now = SmilTime.getMasterTime();
		// Each call moves the baseline forward, so two calls at the same master time return 0 for
		// the second one.
		long diff = now - _timeLastUpdated;
		_timeLastUpdated = now;
		return diff;
	}

	public abstract boolean canPlay();
	public abstract String getType();

	public String getId() { return _id; }

	public int getNumChildren() { return _children.size(); }
	/**
	 * Only the upper bound is checked; a negative index is left to ArrayList.get(), which throws
	 * IndexOutOfBoundsException.
	 */
	public PlaylistItem getChild(int index) { CheckUtil.checkArg(index < _children.size()); return _children.get(index); }

	public boolean isPlaying() { return _playbackState == PlaybackState.PLAYING; }
	public boolean isStopped() { return _playbackState == PlaybackState.STOPPED; }
	public PlaybackStopReason getPlaybackStopReason()
	{
		if (_playbackState != PlaybackState.STOPPED)
			throw new IllegalStateException("Can only retrieve playback stop reason if playback is stopped! Item = " + logTag());
		return _playbackStopReason;
	}

	public long getTimeStartedPlaying() { return _timeStartedPlaying; }

	//-------------
	// Internals
	//-------------

	protected void logEntry(String functionName, String additionalInfo)
	{
		// Check if we should disable logging for the current function call
		for (String ignoredCall : ignoredLoggingCalls)
			if (ignoredCall.equals(functionName))
				return; // Ignore this call!

		// The suffix "(info)" is added only for non-empty info, so additionalInfo must not be
		// null.
		Log.d(logTag(), functionName + " [ENTER] " + (additionalInfo.isEmpty() ? "" : "(" + additionalInfo + ")"));
	}
	protected void logEntry(String functionName)
	{
		logEntry(functionName, "");
	}

	protected void logExit(String functionName, String additionalInfo)
	{
		// Check if we should disable logging for the current function call
		for (String ignoredCall : ignoredLoggingCalls)
			if (ignoredCall.equals(functionName))
				return; // Ignore this call!

		Log.d(logTag(), functionName + " [LEAVE] " + (additionalInfo.isEmpty() ? "" : "(" + additionalInfo + ")"));
	}
	protected void logExit(String functionName)
	{
		logExit(functionName, "");
	}

	protected void logItems(int intend, int index)
	{
		String intendSpacer = "";
		// Each depth level adds one dash before the id, so a grandchild of the root is printed
		// with "--".
		for (int i = 0; i < intend; ++i)
			intendSpacer += "-";
		// The stop reason is appended only for stopped items, which matches the precondition of
		// getPlaybackStopReason().
		Log.i(logTag(), "'" + intendSpacer + getId() + "'(" + getType() + ")[" + index + "] (" + _playbackState +
				((_playbackState == PlaybackState.STOPPED) ? ", " + _playbackStopReason : "") +
				")");

		int itemIdx = 0;
		for (PlaylistItem child : _children)
		{
			// Each child is logged one level deeper with its position among its siblings, so the
			// whole subtree is printed depth-first.
			child.logItems(intend + 1, itemIdx++);
		}
	}

	protected String logTag()
	{
		// For example, an item with id "intro" gets the tag "SequentialPlaylist/intro", and an
		// item without an id gets the bare class name.
		if (!_id.isEmpty())
			return getClass().getSimpleName() + "/" + _id;
		else
			return getClass().getSimpleName();
	}
}
