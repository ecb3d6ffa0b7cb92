/*
 * Playlist item for images parsed from a SMIL element; an image has no length of its own, so the
 * constructor rejects elements without a nonzero 'dur' such as '15s'.
 */
package com.syvolio.oxygenapp.player.model.smil.item;

import org.w3c.dom.Element;

public class ImagePlaylistItem extends ContentPlaylistItem {

	public static final String TYPE = "image";

	public ImagePlaylistItem(Element elem) {
		super(elem);
		if (this._duration == IMPLICIT_DURATION)
			throw new RuntimeException("Duration must not be '0' for image elements! XML=" + elem.toString());
	}

	// -----------------------------------------------------------------
	// Public methods
	// -----------------------------------------------------------------
	
	@Override
	public String getType() {
		return TYPE;
	}

}
