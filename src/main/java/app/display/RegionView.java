/*
 * Holds the content views of one layout region and switches between them as they report events. A
 * view being loaded sits in upcoming; when it reports loading complete it replaces current, whose
 * view is hidden and unassigned first, and the controller gets event 0x02. A load failure sends
 * 0x01 and leaves current showing, and the end of playback of current sends 0x04. Events from any
 * view other than the expected one are logged and ignored.
 */
package app.display;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import app.resource.RegionInfo;
import stage.StageView;

public final class RegionView extends RelativeLayout implements ContentEventHandler {
    public StageView controller;
    public RegionInfo layoutRegion;
    public ArrayList views;
    /**
     * current is the visible view; upcoming is the view whose load result is awaited.
     */
    public ContentView current, upcoming;

    public RegionView(Context context) {
        super(context);
    }


    public RegionInfo getLayoutRegion() {
        return layoutRegion;
    }


    /**
     * With nothing shown this only logs; otherwise the view is hidden and unassigned before
     * current is cleared.
     */
    public final void hideCurrent() {
        if (current == null) {
            Log.i("RegionView", "Unable to hide current content! No content is currently visible! Ignoring...");
            return;
        }

        ((View) current).setVisibility(View.GONE);
        current.unassign2();
        current = null;
    }


    // event: 1 = COMPLETED_LOADING, 2 = FAILED_LOADING, 3 = COMPLETED_PLAYBACK
    public final void onResourceEvent(ContentView view, int event) {
        StageView controller = this.controller;
        switch (event) {
            case 1:
                if (view != upcoming) {
                    Log.w("RegionView", "Received COMPLETED_LOADING resource view event for an object other than the upcoming view! Ignoring...");
                    return;
                }

                // Replace the currently visible view with the newly upcoming view
                if (current != null) hideCurrent();
                current = upcoming;
                ((View) current).setAlpha(1.0f);
                upcoming = null;

                // Signal file open success to controller
                controller.onRegionEvent(0x02, view.getContent());
                return;

            case 2:
                if (view != upcoming) {
                    Log.w("RegionView", "Received FAILED_LOADING resource view event for an object other than the upcoming view! Ignoring...");
                    return;
                }

                // upcoming is not cleared on failure, and current stays visible.
                Log.w("RegionView", "Failed to display view object! Sending CONTENT_FAILED event...");
                controller.onRegionEvent(0x01, view.getContent());
                return;

            case 3:
                if (view != current) {
                    Log.w("RegionView", "Received COMPLETED_PLAYBACK resource view event for an object other than the current view! Ignoring...");
                    return;
                }

                // Signal end-of-resource event to the controller
                controller.onRegionEvent(0x04, view.getContent());
                return;
        }

        // Any event value other than 1, 2 or 3 reaches this throw.
        String arg = "null";
        if (event == 1) arg = "COMPLETED_LOADING";
        else if (event == 2) arg = "FAILED_LOADING";
        else if (event == 3) arg = "COMPLETED_PLAYBACK";
        throw new IllegalStateException("Unsupported resource view event! event=" + arg);
    }
}
