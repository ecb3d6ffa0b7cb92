package com.syvolio.oxygenapp.player.presentation.stage;

import com.syvolio.oxygenapp.player.model.resource.SmilResource;
import com.syvolio.oxygenapp.player.model.smil.player.SmilPlayer;
import com.syvolio.oxygenapp.player.presentation.MVPView;

/**
 * setupLayout must run before showContent, which otherwise throws. Region events reach the
 * implementation through onRegionViewEvent.
 */
public interface StageView extends MVPView
{
    enum StageViewEvent {
        /**
         * the current content from a stage view has finished playing and the player
         * can proceed with presenting the next playlist item
         */
        CONTENT_FINISHED,

        /**
         * we tried displaying the content to the view, but it failed
         */
        CONTENT_FAILED,
    }

    void dispose();
    void setupLayout(SmilResource.LayoutConfig layout);
    void showStatusMessage(String message);
    void showContent(SmilPlayer.PresentationContent content);
    void hideAnyContent(); // hides the currently visible content of all regions
    void onRegionViewEvent(RegionView region, RegionView.RegionViewEvent event, SmilPlayer.PresentationContent content);
}
