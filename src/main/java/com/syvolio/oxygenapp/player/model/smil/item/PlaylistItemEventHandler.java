package com.syvolio.oxygenapp.player.model.smil.item;

/**
 * Interface for event handling within the SMIL playlist. Registrable on the individual PlaylistItem level. This
 * can be used by the individual items to inform interested receivers (e.g. their parents) about playback events.
 */
public interface PlaylistItemEventHandler
{
	/**
	 * Notification about start or stop of playback of an item.
	 *
	 * @param item Playlist item which triggered this event.
	 * @param eventType Type of playback event that fired.
	 */
	void onPlaybackEvent(PlaylistItem item, PlaylistItem.PlaybackEvent eventType);
}
