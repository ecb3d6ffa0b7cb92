/*
 * Playlist item for audio content parsed from a SMIL element; audio plays for its own length, so
 * the constructor rejects any element whose parsed duration isn't IMPLICIT_DURATION.
 */
package com.syvolio.oxygenapp.player.model.smil.item;

import org.w3c.dom.Element;

public class AudioPlaylistItem extends ContentPlaylistItem {

	public static final String TYPE = "audio";
	
	public AudioPlaylistItem(Element elem) {
		super(elem);
		if (this._duration != IMPLICIT_DURATION)
			throw new RuntimeException("Must not specify a duration for audio items! XML=" + elem.toString());
	}

	// -----------------------------------------------------------------
	// Public methods
	// -----------------------------------------------------------------
	
	@Override
	public String getType() {
		return TYPE;
	}

}
