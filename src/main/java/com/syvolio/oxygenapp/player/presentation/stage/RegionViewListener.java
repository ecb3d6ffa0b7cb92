/*
 * Callback through which a RegionView reports content events, with the affected content, to its
 * owner.
 */
package com.syvolio.oxygenapp.player.presentation.stage;

import com.syvolio.oxygenapp.player.model.smil.player.SmilPlayer;

interface RegionViewListener
{
    void onRegionViewEvent(RegionView view, RegionView.RegionViewEvent event, SmilPlayer.PresentationContent content);
}
