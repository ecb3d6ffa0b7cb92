package com.syvolio.oxygenapp.player.model.smil.item;

import android.util.Log;

import com.sysara.framework.util.CheckUtil;
import com.sysara.framework.util.XmlUtil;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Plays its <seq>/<par> children one after another. It stops with FINISHED_PLAYBACK once each
 * child has had its turn, or FAILED_PLAYBACK if every one failed or couldn't play. All child
 * events are passed on to its own handler.
 */
public class PriorityClassPlaylistItem extends PlaylistItem implements PlaylistItemEventHandler
{
	//-----------------------------------------------------------------------------
	// CLASS CONSTANTS
	//-----------------------------------------------------------------------------

	public static final String TYPE = "priority_class";

	private static final String TAG = "PriorityClass";
	/**
	 * 0 is the top priority. Only that class may omit higher="stop" and give children a begin
	 * other than 0.
	 */
	private static final int PRIORITY_HIGHEST = 0;

	//-----------------------------------------------------------------------------
	// MEMBER VARS
	//-----------------------------------------------------------------------------

	// Playback
	private ArrayList<PlaylistItem> _playedItems = new ArrayList<>();
	/**
	 * Children that stopped with FAILED_PLAYBACK or couldn't play in the current round; reset by
	 * play().
	 */
	private int _numFailedItems = 0;

	// Structure
	private boolean _beginConditionsTriggered = false;	// Indicates whether or not any of the children playlist's
														// begin conditions have just been met

	// XML attributes
	private int _priority;

	//-----------------------------------------------------------------------------
	// CONSTRUCTORS
	//-----------------------------------------------------------------------------

	public PriorityClassPlaylistItem(int priority, Element priorityClassData)
	{
		// Assigned before parsing, which checks _priority against PRIORITY_HIGHEST.
		CheckUtil.checkArg(priority >= 0);
		_priority = priority;

		CheckUtil.checkArg(priorityClassData != null);
		parsePriorityClassElement(priorityClassData);
	}

	//-----------------------------------------------------------------------------
	// PUBLIC METHODS
	//-----------------------------------------------------------------------------

	public void dispose()
	{
		super.dispose();
		_playedItems.clear();
		_playedItems = null;
	}

	@Override
	public void play()
	{
		if (enableLogging) logEntry("play()");

		// Must come first: playNext() asserts the PLAYING state.
		super.play();

		if ((_playedItems.size() > 0) && !_playedItems.get(_playedItems.size() - 1).isStopped()) throw new AssertionError();
		// A fresh list for each play(), so every round starts again from the first child.
		_playedItems = new ArrayList<>();
		_numFailedItems = 0;

		playNext();

		if (enableLogging) logExit("play()");
	}

	@Override
	public void stop(PlaybackStopReason stopReason)
	{
		if (enableLogging) logEntry("stop()", stopReason.toString());

		// Stop the currently playing child *BEFORE* calling super.stop(), so that its stop event is broadcast
		//   before the one of 'this' item
		if ((_playedItems.size() > 0) && _playedItems.get(_playedItems.size() - 1).isPlaying())
			_playedItems.get(_playedItems.size() - 1).stop(stopReason);

		super.stop(stopReason);

		if (enableLogging) logExit("stop");
	}

	@Override
	public long update()
	{
		long diff = super.update();

		// Runs on every update, playing or not, so beginConditionsTriggered() stays current even
		// while stopped.
		evaluateBeginConditions(diff);

		if (_playbackState == PlaybackState.PLAYING)
		{
			if (_playedItems.size() <= 0) throw new AssertionError();

			PlaylistItem curItem = _playedItems.get(_playedItems.size() - 1);
			if (!curItem.isPlaying()) throw new AssertionError();
			long updateTimeForCurItem = curItem.update();

			// Asserts that the current child runs on the same clock as this class: both must
			// report the same elapsed time.
			if (diff != updateTimeForCurItem) throw new AssertionError();
		}

		return diff;
	}

	@Override
	public boolean canPlay()
	{
		// Note: We assume that this container always has a valid child to play; parsing requires at least one child
		return true;
	}
	@Override
	public String getType()
	{
		return TYPE;
	}

	/**
	 * The cast holds because parsing only ever adds SequentialPlaylist or ParallelPlaylist
	 * children.
	 */
	public boolean hasBeginConditions()
	{
		for (int i = 0; i < _children.size(); ++i)
		{
			// If current child defines any begin condition that is *NOT* simply 'begin="0"', return a positive status
			if (((PlaylistContainer)_children.get(i)).getBeginMode() != PlaylistContainer.BeginMode.BEGIN_AT_0)
				return true;
		}

		return false;
	}
	public boolean beginConditionsTriggered() { return _beginConditionsTriggered; }

	//-------------
	// Interfaces
	//-------------

	@Override
	public void onPlaybackEvent(PlaylistItem item, PlaybackEvent eventType)
	{
		if (enableLogging) logEntry("onPlaybackEvent()", "item=" + item.logTag() + ", event=" + eventType + ((eventType == PlaybackEvent.NOW_STOPPED)? ", reason=" + item.getPlaybackStopReason().toString() : ""));

		if (_eventHandler != null)
			_eventHandler.onPlaybackEvent(item, eventType);

		// Only direct children advance the round; events from deeper items are only forwarded.
		// INTERRUPTED stops do not advance, so stopping this class does not start another child.
		if (_children.contains(item) && (eventType == PlaybackEvent.NOW_STOPPED) && (item.getPlaybackStopReason() != PlaybackStopReason.INTERRUPTED))
		{
			// Count failed children, then continue with the next one
			if (item.getPlaybackStopReason() == PlaybackStopReason.FAILED_PLAYBACK)
				_numFailedItems++;

			playNext();
		}

		if (enableLogging) logExit("onPlaybackEvent()");
	}

	//-------------
	// Internals
	//-------------

	private void playNext()
	{
		// The round ends once as many children have been taken as exist. Example: with 3 children,
		// 3 failures give FAILED_PLAYBACK and 2 failures give FINISHED_PLAYBACK.
		if (_playbackState != PlaybackState.PLAYING) throw new AssertionError();

		// A child that can't play now takes its turn in the round without playing, as a failed one
		while ((_playedItems.size() < _children.size()) && !_children.get(_playedItems.size()).canPlay())
		{
			_playedItems.add(_children.get(_playedItems.size()));
			_numFailedItems++;
		}

		if (_playedItems.size() > 0)
		{
			if (_playedItems.get(_playedItems.size() - 1).isPlaying()) throw new AssertionError();

			if (_playedItems.size() == _children.size())
			{
				// If *ALL* items within the priority class have failed playing, stop with a failure reason instead of
				//   marking the priority class as finished
				boolean bypassCompleteness = (_numFailedItems == _children.size());

				if (!bypassCompleteness)
				{
					stop(PlaybackStopReason.FINISHED_PLAYBACK);
				}
				else
				{
					if (enableLogging) Log.d(logTag(), "All children within priority class failed playing! Usually playlist should repeat, but stopping temporarily...");
					stop(PlaybackStopReason.FAILED_PLAYBACK);
				}
				return;
			}
		}

		PlaylistItem nextItem = null;

		// Only children from index _playedItems.size() onward are considered; earlier ones have
		// had their turn.
		for (int i = _playedItems.size(); i < _children.size(); ++i)	// Start searching at the current child index and return the first one that's playable
		{
			if (_children.get(i).canPlay())
			{
				nextItem = _children.get(i);
				break;
			}
		}

		// Reached when no remaining child reports canPlay().
		if (nextItem == null)
			throw(new NoPlayableItemException("Unexpected state! No playable sequence found in the priority class! " +
				"Nothing to show... Item = " + logTag()));

		_playedItems.add(nextItem);

		if (nextItem.isPlaying()) throw new AssertionError();
		nextItem.play();
	}

	private void evaluateBeginConditions(long updateDiff)
	{
		// Iterate over all child *playlists* and check their begin conditions. Create a single flag indicating
		//   that at least one child playlist just began playback
		_beginConditionsTriggered = false;

		for (int i = 0; i < _children.size(); ++i)
		{
			// Every child is asked, even after one has already triggered.
			boolean childBeginsNow = ((PlaylistContainer)_children.get(i)).shouldBeginNow(updateDiff);
			if (childBeginsNow) _beginConditionsTriggered = true;
		}
	}

	private void parsePriorityClassElement(Element priorityClassData)
	{
		if (priorityClassData == null) throw new AssertionError();

		// Verify that we actually got a <priorityClass>!
		if (!priorityClassData.getTagName().equals("priorityClass"))
			throw( new RuntimeException("Priority class must be created from XML data of <priorityClass> tag! XML=" +
				priorityClassData.toString()) );

		// All priority classes (except for the one with topmost priority) MUST define the "higher" attribute!
		if (_priority != PRIORITY_HIGHEST)
		{
			// Only the top-priority class may omit 'higher', and any other value than "stop" is
			// rejected.
			if (!priorityClassData.hasAttribute("higher"))
				throw( new RuntimeException("All priority classes except for the highest-priority one must define the " +
					"attribute 'higher'! XML=" + priorityClassData.toString()) );

			// Currently, we only support higher="stop"
			if (!priorityClassData.getAttribute("higher").equals("stop"))
				throw( new RuntimeException("Current implementation of SMIL player requires attribute higher=\"stop\" " +
					"for all priority classes except for the highest-priority one! XML=" + priorityClassData.toString()) );
		}

		// Custom XML attributes
		if (priorityClassData.hasAttribute("id")) _id = priorityClassData.getAttribute("id");

		// Automatically detect possible child containers
		ArrayList<Element> childContainers = XmlUtil.getChildren(priorityClassData);
		PlaylistContainer newChildContainer;
		for (Element child : childContainers)
		{
			if (child.getTagName().equals("seq"))
			{
				// Constructing the child parses its own XML subtree.
				newChildContainer = new SequentialPlaylist(child);
			}
			else if (child.getTagName().equals("par"))
			{
				newChildContainer = new ParallelPlaylist(child);
			}
			else
			{
				throw( new RuntimeException("Priority classes must contain only <seq> or <par> child elements! " +
					"No other child elements are currently supported!") );
			}

			// Receive updates on newly-finished items, so that we can continue our playlist
			newChildContainer.setEventHandler(this);
			_children.add(newChildContainer);

			// Children of any priority class other than the highest-priority one may only use 'begin=0'
			if ((_priority != PRIORITY_HIGHEST) && (newChildContainer.getBeginMode() != PlaylistContainer.BeginMode.BEGIN_AT_0))
				throw( new RuntimeException("Currently, any <seq> or <par> children of priority classes other than " +
					"the highest-priority priority class must only use 'begin=\"0\"' as a begin condition!") );
		}

		// Safety check. If priority class seems completely empty, throw
		if (_children.isEmpty())
			throw( new RuntimeException("Parsed <priorityClass> seems empty! It looks like it did not contain any " +
				"(known) content items or other SMIL XML nodes! XML=" + priorityClassData.toString()) );
	}

	//---------------------
	// Getters & Setters
	//---------------------

	public int getPriority() { return _priority; }
}
