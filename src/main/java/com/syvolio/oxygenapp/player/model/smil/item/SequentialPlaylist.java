package com.syvolio.oxygenapp.player.model.smil.item;

import android.util.Log;

import com.sysara.framework.util.XmlUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.w3c.dom.Element;

/**
 * Class representing a sequential container (seq). Sequential containers simply iterate over any number of
 * (simple or complex) play items and play them in their specified order, all within the current time container.
 */
public class SequentialPlaylist extends PlaylistContainer implements PlaylistItemEventHandler
{
	//-----------------------------------------------------------------------------
	// CLASS CONSTANTS
	//-----------------------------------------------------------------------------

	public static final String TYPE = "seq_playlist";

	private static final String TAG = "SeqPlaylist";

	//-----------------------------------------------------------------------------
	// MEMBER VARS
	//-----------------------------------------------------------------------------

	// Shuffle flag, etc
	private PlaybackOptions _playbackOptions;

	//-----------------------------------------------------------------------------
	// CONSTRUCTORS
	//-----------------------------------------------------------------------------

	public SequentialPlaylist(Element containerData)
	{
		// _playbackOptions has no field initializer, so a value assigned while the superclass
		// constructor runs is not reset to null afterwards.
		super(containerData);
	}

	//-----------------------------------------------------------------------------
	// PUBLIC METHODS
	//-----------------------------------------------------------------------------

	public void dispose()
	{
		// Cleared before super.dispose(); onPlaybackEvent() must not be called afterwards, since
		// it reads _playbackOptions.
		_playbackOptions = null;

		super.dispose();
	}

	@Override
	public void play()
	{
		if (enableLogging) logEntry("play()");

		// Sets PLAYING first, which playNext() asserts.
		super.play();
		playNext();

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
	public String getType()
	{
		return TYPE;
	}

	/**
	 * A nested container counts as playable without its own canPlay() being asked. Content items
	 * are asked until one can play, and an empty sequence is never playable.
	 */
	@Override
	public boolean canPlay()
	{
		// A sequential container is playable if it contains any non-content child (e.g. a nested container) or
		//   at least one playable content item
		if (_children.size() > 0)
		{
			boolean hasNonContentChild = false;
			for (PlaylistItem child : _children)
			{
				if (!(child instanceof ContentPlaylistItem))
				{
					hasNonContentChild = true;
				}
				else if (child.canPlay())
				{
					hasNonContentChild = true;
					break;	// !!!
				}
			}
			return hasNonContentChild;
		}
		else
		{
			return false;
		}
	}

	//-------------
	// Interfaces
	//-------------

	@Override
	public void onPlaybackEvent(PlaylistItem item, PlaybackEvent eventType)
	{
		// Only NOW_STOPPED events from direct children move the sequence on; events from deeper
		// items are just forwarded.
		if (enableLogging) logEntry("onPlaybackEvent()", "item=" + item.logTag() + ", event=" + eventType + ((eventType == PlaybackEvent.NOW_STOPPED)? ", reason=" + item.getPlaybackStopReason().toString() : ""));

		// Re-transmit the received events
		if (_eventHandler != null)
			_eventHandler.onPlaybackEvent(item, eventType);

		// Listen to NOW_STOPPED event -> current item has finished, time to play next item
		if (_children.contains(item) && (eventType == PlaybackEvent.NOW_STOPPED))
		{
			// Handle playback stopping & cleanup
			wrapUpCurrentItem(item);

			// Do not continue playback if the item was interrupted
			if (item.getPlaybackStopReason() != PlaybackStopReason.INTERRUPTED)
				playNext();
		}

		// If continuous on, then mark each item in turn
		if (_children.contains(item) && (eventType == PlaybackEvent.NOW_PLAYING) && (_playbackOptions.enableContinuous))
		{
			// Mark this item as already played
			item.IsPlayedContinuous = true;

			// Once all children have been played, reset the 'played continuous' tracker
			boolean allItemsContinuousPlayed = true;
			// Example: with 3 children, the third to start makes all three marked, so all are
			// cleared for the next cycle.
			for (PlaylistItem childItem : _children)
			{
				if (!childItem.IsPlayedContinuous)
				{
					allItemsContinuousPlayed = false;
					break;
				}
			}
			if (allItemsContinuousPlayed)
			{
				for (PlaylistItem childItem : _children)
					childItem.IsPlayedContinuous = false;
			}
		}

		if (enableLogging) logExit("onPlaybackEvent()");
	}

	//-------------
	// Internals
	//-------------

	private void playNext()
	{
		// Called only while PLAYING, with no current item and every past item stopped.
		if (_playbackState != PlaybackState.PLAYING) throw new AssertionError();
		if (!_currentItems.isEmpty()) throw new AssertionError();

		if (_pastItems.size() > 0)
		{
			for (PlaylistItem item : _pastItems)
				if (!item.isStopped()) throw new AssertionError();
		}

		PlaylistItem nextItem = findNextItemToPlay();
		// A completed playthrough has already stopped the sequence. One that is still PLAYING has
		// nothing it can play now, so it stops as failed and its parent decides when to retry.
		if (nextItem == null)
		{
			// Nothing to play (playthrough completed or sequence unplayable)
			if ((_playbackState == PlaybackState.PLAYING) && (_currentItems.size() == 0))
			{
				stop(PlaybackStopReason.FAILED_PLAYBACK);
				return;
			}
			else
			{
				return;
			}
		}

		_currentItems.add(nextItem);

		if (nextItem.isPlaying()) throw new AssertionError();
		nextItem.play();
	}

	/**
	 * Returns null when markPlaythroughComplete() ends the playthrough or nothing can play.
	 * Playthrough progress counts only successful items. Example: pickNumber 2 with 3 past items,
	 * 1 of them failed, gives 2 >= 2.
	 */
	private PlaylistItem findNextItemToPlay()
	{
		if (_playbackState != PlaybackState.PLAYING) throw new AssertionError();
		if (!_currentItems.isEmpty()) throw new AssertionError();

		PlaylistItem resultItem = null;

		if (!_playbackOptions.enableShuffle)
		{
			// If enough items were played successfully, mark the playthrough as complete
			int numSuccessfullyPlayed = _pastItems.size() - _failedItems.size();
			if ((numSuccessfullyPlayed >= _playbackOptions.itemsPlaythrough) && markPlaythroughComplete())
			{
				return null;	// Playthrough has just completed; there's nothing to show!
			}

			// Find next playable item
			for (int i = _pastItems.size(); i < _children.size(); ++i)	// Start searching at the current child index and return the first one that's playable
			{
				if (_children.get(i).canPlay())
				{
					resultItem = _children.get(i);
					break;
				}
			}

			// If we are at the end of the seq, try again from the start of the list
			if (resultItem == null)
			{
				// If items are marked for continuous play, reset that here
				if (_playbackOptions.enableContinuous)
				{
					for (PlaylistItem item : _children)
						item.IsPlayedContinuous = false;
				}

				// Past the end, the playthrough is offered for completion first; only if
				// markPlaythroughComplete() returns false does the search wrap to index 0.
				if (markPlaythroughComplete()) return null;

				for (int i = 0; i < _children.size(); ++i)
				{
					if (_children.get(i).canPlay())
					{
						resultItem = _children.get(i);
						break;
					}
				}

				// None of the items of the sequence can be played
				if (resultItem == null)
					Log.w(logTag(), "findNextItemToPlay(). Did not find any item in sequence that can be played, sequence seems empty/unplayable!");
			}
		}
		else
		{
			// If enough items were played successfully, mark the playthrough as complete
			int numSuccessfullyPlayed = _pastItems.size() - _failedItems.size();
			if ((numSuccessfullyPlayed >= _playbackOptions.itemsPlaythrough) &&	markPlaythroughComplete())
			{
				return null;	// Playthrough has just completed; there's nothing to show!
			}

			// Collect all items that were not yet played and can be played
			ArrayList<PlaylistItem> possibleItems = new ArrayList<>();
			for (PlaylistItem item : _children)
			{
				// Shuffle never repeats an item already in _pastItems within the playthrough.
				if (!_pastItems.contains(item) && item.canPlay())
					possibleItems.add(item);
			}

			if (possibleItems.size() == 0)
			{
				// If items are marked for continuous play, reset that here
				if (_playbackOptions.enableContinuous)
				{
					for (PlaylistItem item : _children)
						item.IsPlayedContinuous = false;
				}

				if (markPlaythroughComplete()) return null;

				for (PlaylistItem item : _children)
				{
					if (!_pastItems.contains(item) && item.canPlay())
						possibleItems.add(item);
				}

				// None of the items of the sequence can be played
				if (possibleItems.size() == 0)
				{
					Log.w(logTag(), "findNextItemToPlay(). Did not find any item in sequence that can be played, sequence seems empty/unplayable!");
					return null;
				}
			}

			// Choose new random element
			Random rand = new Random(new Date().getTime());
			int playedItemIdx = rand.nextInt(possibleItems.size());

			resultItem = possibleItems.get(playedItemIdx);
		}

		return resultItem;
	}

	@Override
	protected void parseContainerOptions(Element containerData)
	{
		if (containerData == null) throw new AssertionError();
		// Options are parsed exactly once per instance.
		if (_playbackOptions != null) throw new AssertionError();

        // Verify that we actually got a <seq>!
		if (!containerData.getTagName().equals("seq"))
			throw(new RuntimeException("Sequential playlist must be created from XML data of <seq> tag! XML=" +
				containerData.toString()));

		super.parseContainerOptions(containerData);
		_playbackOptions = new PlaybackOptions();
		_playbackOptions.itemsPlaythrough = _children.size();

        // Custom meta items defining how items of this sequence are picked
		if (XmlUtil.hasChildWithTag(containerData, "metadata"))
		{
			// Get any of the <meta> items inside the <metadata> tag
            ArrayList<Element> metaData = XmlUtil.getChildrenByTag(containerData, "meta", "metadata");

            for (Element metaItem : metaData)
            {
                // Each <meta> is checked independently; a later entry with the same name
                // overwrites an earlier one.
                if (metaItem.hasAttribute("name") && metaItem.getAttribute("name").equals("adapi:pickingAlgorithm") &&
					metaItem.hasAttribute("content") && metaItem.getAttribute("content").equals("shuffle"))
				{
					_playbackOptions.enableShuffle = true;
				}

                if (metaItem.hasAttribute("name") && metaItem.getAttribute("name").equals("adapi:pickNumber") &&
					metaItem.hasAttribute("content"))
				{
                    // Get number of items to pick per playthrough
					int itemsPlaythrough = Integer.parseInt(metaItem.getAttribute("content"));
					_playbackOptions.itemsPlaythrough = itemsPlaythrough;
				}

				// Continuous playout flag
				if (metaItem.hasAttribute("name") && metaItem.getAttribute("name").equals("ose:continuousPlayout") &&
					metaItem.hasAttribute("content"))
				{
					// Only "true", in any letter case, enables it; any other text disables it.
					boolean enableContinuous = Boolean.parseBoolean(metaItem.getAttribute("content"));
					_playbackOptions.enableContinuous = enableContinuous;
				}
            }
		}

        // When shuffling, never pick more items per playthrough than the sequence contains
		if (_playbackOptions.enableShuffle && (_playbackOptions.itemsPlaythrough > _children.size()))
		{
			// Applied only when shuffling. Example: pickNumber 5 with 3 children becomes 3. In
			// order mode the value is left as is.
			_playbackOptions.itemsPlaythrough = _children.size();
			Log.w(TAG, "Meta data for shuffled <seq> playlist indicates that it wants to play more items per " +
				"playthrough than items contained in the playlist! Limiting number of items to play to actual " +
				"number of existing items. XML=" + containerData.toString());
		}
	}

	//---------------
	// Nested Types
	//---------------

	public class PlaybackOptions
	{
		// Shuffle flag, number of items to play per playthrough, continuous playout flag
		boolean enableShuffle = false;
		boolean enableContinuous = false;	// Continuous play: Any item in child list shall be played continuously
		/**
		 * Defaults to the number of children (play them all) when no adapi:pickNumber meta is given.
		 */
		int itemsPlaythrough = 1;			// ITEMS to display per entire playthrough (Note: NOT current item index)
	}

	//---------------------
	// Getters & Setters
	//---------------------

	public PlaybackOptions getShuffleOptions() { return _playbackOptions; }
}
