package com.syvolio.oxygenapp.player.model.smil.item;

/**
 * Exception for when a playlist item could not find any 
 * playable items to start playing.
 */
public class NoPlayableItemException extends RuntimeException {

	public NoPlayableItemException(String msg) {
		super(msg);
	}
}
