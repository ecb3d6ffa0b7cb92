/*
 * Contract for a pooled media view: it gets an event handler, loads content given through assign,
 * reports progress as ViewEvents, is released by unassign and freed by dispose.
 */
package com.syvolio.oxygenapp.player.presentation.stage;

import com.syvolio.oxygenapp.player.model.smil.player.SmilPlayer;

interface SmilResourceView
{
    enum ViewEvent
    {
        /// the upcoming content finished loading
        COMPLETED_LOADING,
        FAILED_LOADING,
        /// the current content finished playing
        COMPLETED_PLAYBACK,
    }

    void setEventHandler(SmilResourceViewEventHandler handler);

    SmilPlayer.PresentationContent getContent();

    void assign(SmilPlayer.PresentationContent content);
    void unassign();

    void dispose();
}
