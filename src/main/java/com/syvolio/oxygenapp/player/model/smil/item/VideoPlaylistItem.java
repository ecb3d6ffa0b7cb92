/*
 * Video content item: ContentPlaylistItem parses the element, and then construction fails if a
 * non-zero duration was set.
 */
package com.syvolio.oxygenapp.player.model.smil.item;

import org.w3c.dom.Element;

public class VideoPlaylistItem extends ContentPlaylistItem
{
	//-----------------------------------------------------------------------------
	// CLASS CONSTANTS
	//-----------------------------------------------------------------------------

	public static final String TYPE = "video";

	//-----------------------------------------------------------------------------
	// CONSTRUCTORS
	//-----------------------------------------------------------------------------

	public VideoPlaylistItem(Element itemData)
	{
		super(itemData);

		// _duration is read only after super(itemData) has run, so it holds whatever the
		// superclass set from this element.
		if (_duration != 0) throw new RuntimeException("Must not specify a duration for video items! XML="
			+ itemData.toString());
	}

	//---------------------
	// Getters & Setters
	//---------------------

	@Override
	public String getType()
	{
		// logItems() prints this string beside the id.
		return TYPE;
	}
}
