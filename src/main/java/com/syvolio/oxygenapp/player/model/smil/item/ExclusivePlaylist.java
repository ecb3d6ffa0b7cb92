package com.syvolio.oxygenapp.player.model.smil.item;

import android.util.Log;

import com.sysara.framework.util.CheckUtil;
import com.sysara.framework.util.XmlUtil;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Exclusive playlist items will execute one or more priority classes playlist. Priority classes,
 * which maybe repeated or conditionally started/stopped, contain normal playlists. The rules to
 * decide which priority class to play at a certain time are:  
 * 
 * 1. The item with highest priority that can be played is always played. 
 * 2. The 'baseline' (the lowest priority-class) is always played when no others are 'active'.
 */
public class ExclusivePlaylist extends PlaylistItem implements PlaylistItemEventHandler {

	/**
	 * Children are stored in XML order, and their index is their priority. Index 0 is the highest
	 * priority, and the last child is the baseline.
	 */
	private static final String TAG = "ExclPlaylist";

	public static final String TYPE = "excl_playlist";
	
	private PlaylistItem _currentItem = null;

	public ExclusivePlaylist(Element elem) {
		CheckUtil.checkArg((elem != null));
		parseExclElement(elem);
	}

	@Override
	public void dispose() {
		super.dispose();
		this._currentItem = null;
	}

	// -----------------------------------------------------------------
	// Public methods
	// -----------------------------------------------------------------

	@Override
	public void play() {
		if (enableLogging) logEntry("play()");

		super.play();

		// The baseline always starts first. Higher classes take over only later, from update().
		playBaselinePriority();

		if (enableLogging) logExit("play()");
	}

	/**
	 * Precondition: the current item, if any, must already have stopped.
	 */
	private void playBaselinePriority() {

		if (enableLogging) Log.d(logTag(), "Playing 'baseline' priority child class with lowest priority...");

		if (this._currentItem != null) {
			if (this._currentItem.isPlaying()) {	// If a 'currentItem' exist, then it must have
				throw new AssertionError();     	// stopped making the call to change priority classes
			}
			this._currentItem = null;
		}

		// The baseline is always the last child, the one with the lowest priority.
		this._currentItem = this._children.get(this._children.size() - 1); // get item with lowest priority
		this._currentItem.play();
		
		if (!this._currentItem.isPlaying() && enableLogging) {
			Log.d(logTag(), "Tried playing baseline priority class, but status wasn't playing right after play()! Possibly no items to play were loaded yet.");
		}
	}
	
	@Override
	public void stop(PlaybackStopReason stopReason) {
		if (enableLogging) logEntry("stop", stopReason.toString());

		// Only FAILED_PLAYBACK may stop this playlist. INTERRUPTED and FINISHED_PLAYBACK throw,
		// because an <excl> runs until it fails.
		switch (stopReason) {
		case INTERRUPTED:
			throw new RuntimeException("Exclusive playlists are not to be stopped by INTERRUPTED! Item = " + logTag());
		case FINISHED_PLAYBACK:
			throw new RuntimeException("Exclusive playlists are not to be stopped by FINISHED_PLAYBACK! Item = " + logTag());
		case FAILED_PLAYBACK:
			super.stop(PlaybackStopReason.FAILED_PLAYBACK);
			break;
		}

		if (enableLogging) logExit("stop");
	}

	@Override
	// An exclusive playlist is a wrapper or a 'virtual' class around a number of priority classes, which are again one or many sequences. 
	// A playlist is always playable from another class's perspective, but will only be playing one of its priority classes in order to follow 
	// the priority criteria that is always active:
	public boolean canPlay() {
		return true;
	}

	@Override
	public long update() {
		long diff = super.update();
		
		// While playing, a current item must always exist and be playing.
		if (this._playbackState != PlaybackState.PLAYING) {
			return diff;
		}

		if (this._currentItem == null) {
			throw new AssertionError();
		}

		if (this._currentItem.isPlaying() == false) {
			throw new AssertionError();
		}

		// Every priority class gets updated each tick, so its begin conditions keep being
		// evaluated even when it is not current. Only a class with a smaller priority number can
		// take over.
		for (int i = 0; i < this._children.size(); i++) {

			PriorityClassPlaylistItem pc = (PriorityClassPlaylistItem)this._children.get(i);

			pc.update();

			if (pc.beginConditionsTriggered() && pc.getPriority() < ((PriorityClassPlaylistItem)this._currentItem).getPriority()) {
				Log.i(TAG, "Begin conditions triggered for higher-priority priority class!. Stopping current priority class " +
						"and resume with high-priority class...");

				// The current item must be stopped before it is reassigned. Its NOW_STOPPED event
				// is checked against _currentItem in onPlaybackEvent() and would hit the assertion
				// otherwise.
				this._currentItem.stop(PlaybackStopReason.INTERRUPTED);
				this._currentItem = pc;
				pc.play();
			}
		}
		return diff;
	}

	@Override
	// Method from PlaylistItemEventHandler, handling the playback event
	// of child items. A playing item has changed state, or has just finished.
	public void onPlaybackEvent(PlaylistItem item, PlaybackEvent event) {

		if (enableLogging) logEntry("onPlaybackEvent()", "item=" + item.logTag() + ", event=" + 
				event + ((event == PlaybackEvent.NOW_STOPPED) ? ", reason=" + item.getPlaybackStopReason().toString() : ""));

		// Events are passed to the parent first, before this playlist reacts to them.
		if (this._eventHandler != null) {
			this._eventHandler.onPlaybackEvent(item, event);
		}

		if (this._children.contains(item) && event == PlaybackEvent.NOW_STOPPED) {
			// Only the current priority class is ever expected to stop.
			if (this._currentItem != item) {
				throw new AssertionError();
			}

			switch (item.getPlaybackStopReason()) {
			// An interruption comes from update(), which has already switched to the new class.
			case INTERRUPTED:
				// Nothing to do
				break;
			case FINISHED_PLAYBACK:
				if (enableLogging) Log.d(logTag(), "Priority class finished playing properly, resuming with baseline priority class...");
				playBaselinePriority();
				
				break;
			case FAILED_PLAYBACK:
				// Whether the failed class was the baseline is decided by comparing it against the
				// last child.
				boolean wasHighPriority = (this._currentItem != this._children.get(this._children.size() - 1));

				// If the lowest class fail playback, most of the content to play must have been incorrect.
				// Instead of repeating it, stop playing and let the parent decide how to continue.
				if (wasHighPriority) {
					// A higher priority class failed, so retreat to the baseline priority class instead.
					if (enableLogging) Log.d(logTag(), "The <excl>'s higher priority class failed playing, to baseline priority class...");
					playBaselinePriority();
				} else {
					if (enableLogging) Log.d(logTag(), "The <excl>'s baseline priority class failed playing! Should normally repeat now, but stopping playback temporarily...");
					stop(PlaylistItem.PlaybackStopReason.FAILED_PLAYBACK);
				}
				break;
			}
		}

		if (enableLogging) logExit("onPlaybackEvent()");
	}

	// -----------------------------------------------------------------
	// Private methods
	// -----------------------------------------------------------------


	//
	// Example XML data:
	//
	// <excl id="player-item-1">
	//
	// <priorityClass id="sale-excl" fetchRegion="content" transIn="fade 2s" transOut="fade 2s">
	// <seq id="sale-top-heaven">
	// <ref id="player-item-1" src="108123610fc68469ed286963521508f0" region="content" dur="50s" transIn="fade 5s <src-invert>"  transOut="fade 3s"/>
	// </seq>
	// </priorityClass>
	//
	// <priorityClass id="fullscreen-excl" fetchRegion="fullscreen" transIn="fade 2s" transOut="fade 2s">
	// <seq id="sale-all">
	// <seq begin="wallclock(R/2016-11-25T08:00:00/P1D)">
	// <ref id="player-item-1" src="7224bfe2c609308681dddc6b60bc464d" region="fullscreen" dur="15s" repeatCount="indefinite" transIn="fade 5s" transOut="fade 3s"/>
	// </seq>
	// </seq>
	// </priorityClass>
	//
	// <priorityClass id="500display-excl" fetchRegion="500disp" transIn="fade 2s" transOut="fade 2s">
	// <seq id="news-60">
	// <ref id="player-item-1" src="b0f58515e8350767ac316ab7ec217747" region="500disp" dur="50s" repeatCount="indefinite" transIn="fade 5s <src-invert>"  transOut="fade 3s"/>
	// </seq>
	// </priorityClass>
	//
	// </excl>
	//
	//
	// Notes:
	//
	// - The bottom-most <priorityClass listed below is always the 'baseline priority' that will always
	// 	be played unless the conditions for the other higher priority classes are meet.
	//

	private void parseExclElement(Element elem) {
		// Make sure we're parsing 'excl' elements from an <excl> tag.
		if (elem == null) {
			throw new AssertionError();
		}
		if (!elem.getTagName().equals("excl")) {
			throw new RuntimeException("Exclusive playlist must be created from XML data of <excl> tag! XML=" + elem.toString());
		}

		// There must be at least a single child in order for the <excl> to play anything at all
		if (XmlUtil.numChildrenWithTag(elem, "priorityClass") == 0) {
			throw new RuntimeException("<excl> playlists must have at least one child <priorityClass>! XML=" + elem.toString());
		}

		// Extract and validate element's attributes
		if (elem.hasAttribute("id")) {
			this._id = elem.getAttribute("id");
		}

		// The loop counter becomes each class's priority number, starting at 0 for the top child.
		int i = 0;
		ArrayList<Element> children = XmlUtil.getChildren(elem);

		for (Element child : children) {

			// Make sure that each child is 'priorityClass'
			if (!child.getTagName().equals("priorityClass")) {
				// Any other child tag rejects the whole <excl>.
				throw new RuntimeException("Exclusive playlists only support <priorityClass> as child objects!");
			}

			// Parse and add child
			PriorityClassPlaylistItem prio = new PriorityClassPlaylistItem(i, child);
			prio.setEventHandler(this);
			this._children.add(prio);
			i++;
		}

		//
		// <priorityClass>-to-<seq> relationship criteria:
		//
		// - If <excl> contains only one priority class, then its <seq> children 
		//  must not have any begin conditions. 
		//
		// - If <excl> contains 2 or more classes, all except the lowest priority 
		//  class (the one at bottom) must have begin conditions! 
		//
		
		// For exclusive playlists with only a single priority class child, there must NOT be a 
		// 'begin' attribute on the <seq> items in the stand-alone priority class.
		if (this._children.size() == 1 && ((PriorityClassPlaylistItem)this._children.get(0)).hasBeginConditions()) {
			throw new RuntimeException("If an <excl> playlist contains only a single <priorityClass>," +
					" the <seq> children of the priority class must not have any 'begin' conditions! XML=" + elem.toString());
		} 

		// For exclusive playlists with 2 or more priority classes, ALL items except the one with lowest priority must have 'begin' attributes!
		// On the other hand, the item with lowest priority, that will always be playing and therefore making up the excl's layout, must not have 'begin' attributes.
		if (this._children.size() > 1) {
			for (int j = 0; j < this._children.size(); j++) {
				PriorityClassPlaylistItem prio = (PriorityClassPlaylistItem)this._children.get(j);
				if (j == this._children.size() - 1) {
					// This is the priority class with lowest priority...
					if (prio.hasBeginConditions()) {
						throw new RuntimeException("If an <excl> playlist contains more than one <priorityClass>, the lowest priority class (the one at the bottom) " +
								"cannot have <seq> children with 'begin' conditions! A begin condition, such as a wallclock, is only allowed for higher priority classes. XML=" + elem.toString());
					}
				} else {
					// This priority class must have 'begin' attributes on its <seq> children
					if (!prio.hasBeginConditions()) {
						throw new RuntimeException("If an <excl> playlist contains more than one <priorityClass>, " +
								"all priority classes except for the lowest one (the one at the bottom) must have <seq> children with 'begin' conditions, such as a wallclock! XML=" + elem.toString());
					}
				}
			}
		}

		if (this._children.isEmpty()) {
			throw new RuntimeException("Parsed <excl> playlist does not contain any <priorityClass> children! Make sure there is at least priority class as child! XML=" + elem.toString());
		}
	}
	
	@Override
	public String getType() {
		return TYPE;
	}
}
