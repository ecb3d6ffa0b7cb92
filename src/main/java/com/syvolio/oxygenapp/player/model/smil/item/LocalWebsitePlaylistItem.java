/*
 * Playlist item for a local website parsed from a SMIL element; like an image, it needs an
 * explicit length, so a missing 'dur' attribute or '0s' makes the constructor throw.
 */
package com.syvolio.oxygenapp.player.model.smil.item;

import org.w3c.dom.Element;

public class LocalWebsitePlaylistItem extends ContentPlaylistItem {

	public static final String TYPE = "local_website";

	public LocalWebsitePlaylistItem(Element elem) {
		super(elem);
		if (this._duration == IMPLICIT_DURATION)
			throw new RuntimeException("Duration must not be '0' for local website elements! XML=" + elem.toString());
	}

	// -----------------------------------------------------------------
	// Public methods
	// -----------------------------------------------------------------
	
	@Override
	public String getType() {
		return TYPE;
	}

}
