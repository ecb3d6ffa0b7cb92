/*
 * Callback through which the stage view tells the presenter that content finished or failed.
 */
package com.syvolio.oxygenapp.player.presentation.stage;

import com.syvolio.oxygenapp.player.model.smil.player.SmilPlayer;

public interface StageViewListener
{
    void onStageViewEvent(StageView.StageViewEvent event, SmilPlayer.PresentationContent content);
}
