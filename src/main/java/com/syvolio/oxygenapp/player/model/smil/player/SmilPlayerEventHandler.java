package com.syvolio.oxygenapp.player.model.smil.player;

/**
 * details: PresentationContent for SHOW_CONTENT, message or load error on failures, otherwise
 * null.
 */
public interface SmilPlayerEventHandler
{
	/**
	 * Callbacks for client which handles SMILPlayer events.
	 *
	 * @param playerEvent The event that happened.
	 * @param details     Some details about the event, may be null.
	 */
	void onSmilPlayerEvent(SmilPlayer.PlayerEvent playerEvent, Object details);
}
