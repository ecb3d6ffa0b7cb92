/*
 * Website content item: ContentPlaylistItem parses the element, and then construction fails if the
 * duration is still 0, the opposite of the video rule.
 */
package com.syvolio.oxygenapp.player.model.smil.item;

import org.w3c.dom.Element;

public class WebsitePlaylistItem extends ContentPlaylistItem
{
	//-----------------------------------------------------------------------------
	// CLASS CONSTANTS
	//-----------------------------------------------------------------------------

	public static final String TYPE = "website";

	//-----------------------------------------------------------------------------
	// CONSTRUCTORS
	//-----------------------------------------------------------------------------

	public WebsitePlaylistItem(Element websiteData)
	{
		// This must run first, because _duration is only meaningful once the superclass
		// constructor has processed websiteData.
		super(websiteData);

		// Website items require a non-zero duration
		if (_duration == 0) throw new RuntimeException("Duration must not be '0' for website elements! XML=" + websiteData.toString());
	}

	//---------------------
	// Getters & Setters
	//---------------------

	@Override
	public String getType()
	{
		// logItems() prints this string to label website nodes in the tree dump.
		return TYPE;
	}
}
