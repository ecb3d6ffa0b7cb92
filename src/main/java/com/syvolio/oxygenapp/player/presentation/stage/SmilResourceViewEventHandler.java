/*
 * Callback through which pooled SmilResourceViews report loading and playback events to
 * RegionView.
 */
package com.syvolio.oxygenapp.player.presentation.stage;

interface SmilResourceViewEventHandler
{
    void onSmilResourceViewEvent(SmilResourceView view, SmilResourceView.ViewEvent event);
}
