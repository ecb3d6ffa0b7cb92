/*
 * Plays content in one layout region by reusing a fixed pool of eight child views, two for each
 * media kind (image, video, audio, website), all stacked, centred and hidden at first. showContent
 * picks a free pooled view of the right kind, makes it the "upcoming" view (visible but fully
 * transparent) and assigns the content to it. When that view reports COMPLETED_LOADING, it becomes
 * the "current" view at full opacity, and the previous current view is hidden and unassigned.
 * Events from pooled views reach onSmilResourceViewEvent and are passed to the RegionViewListener
 * as RegionViewEvents, while events from views that are no longer upcoming or current are dropped.
 */
package com.syvolio.oxygenapp.player.presentation.stage;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.syvolio.oxygenapp.player.model.resource.AudioResource;
import com.syvolio.oxygenapp.player.model.resource.ImageResource;
import com.syvolio.oxygenapp.player.model.resource.LocalWebsiteResource;
import com.syvolio.oxygenapp.player.model.resource.SmilResource;
import com.syvolio.oxygenapp.player.model.resource.VideoResource;
import com.syvolio.oxygenapp.player.model.resource.WebsiteResource;
import com.syvolio.oxygenapp.player.model.smil.player.SmilPlayer;
import com.sysara.framework.util.CheckUtil;

import java.util.ArrayList;

public class RegionView extends RelativeLayout implements SmilResourceViewEventHandler {
    public enum RegionViewEvent
    {
        /// we tried loading the content data to the view, but it failed
        CONTENT_FAILED,
        /// the upcoming content finished loading and is now visible on the display
        CONTENT_FINISHED_LOADING,
        REGION_CONTENT_FAILED_PLAYBACK,
        /**
         * Sent when the current view reports COMPLETED_PLAYBACK, and StageViewImpl turns it into
         * CONTENT_FINISHED for the presenter.
         */
        CONTENT_FINISHED_PLAYBACK,
    }

    /**
     * Owned by this region: created in the constructor, and disposed and set to null in dispose,
     * after which the region must not be used.
     */
    private ArrayList<SmilResourceView> _viewPool;
    private SmilResource.LayoutRegion _layoutRegion;
    /**
     * The upcoming view is loading behind the current one. The search in showContent skips
     * _current and promotion clears _upcoming, so the two never refer to the same view.
     */
    private SmilResourceView _upcoming = null;
    private SmilResourceView _current = null;

    private RegionViewListener _listener = null;

    private static final String TAG = "RegionView";

    public RegionView(Context context, SmilResource.LayoutRegion layoutRegion, RegionViewListener listener)
    {
        super(context);

        CheckUtil.checkArg(layoutRegion != null);
        CheckUtil.checkArg(listener != null);
        _layoutRegion = layoutRegion;
        _listener = listener;

        android.util.Log.i(TAG, "Creating view object for region with ID:" + layoutRegion.id
            + ", Name:" + layoutRegion.regionName + "...");

        // create a pool of view objects that can handle different media types
        _viewPool = new ArrayList<>();
        // There are two views per kind so the next item can load while one of the same kind is on
        // screen. For example, with an image current, the first ImageResourceView is skipped and
        // the second is taken.
        _viewPool.add(new ImageResourceView(context));
        _viewPool.add(new ImageResourceView(context));
        _viewPool.add(new VideoResourceView(context));
        _viewPool.add(new VideoResourceView(context));
        _viewPool.add(new AudioResourceView(context));
        _viewPool.add(new AudioResourceView(context));
        _viewPool.add(new WebsiteResourceView(context));
        _viewPool.add(new WebsiteResourceView(context));
        for (SmilResourceView view : _viewPool) {
            View pooledView = (View)view;
            if (pooledView == null) throw new AssertionError();
            pooledView.setVisibility(View.GONE);
            // Every pooled view fills the whole region, so whichever one is shown covers the
            // region's full size.
            LayoutParams relParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // The view is centred in the region.
            relParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            this.addView(pooledView, relParams);
            // Routes every loading and playback event of the pooled view back to
            // onSmilResourceViewEvent.
            view.setEventHandler(this);
        }
    }

    /**
     * Unassigns both the current and upcoming views before the children are removed and each
     * pooled view is disposed.
     */
    public void dispose()
    {
        if (_current != null) {
            hideCurrentContent();
            _current = null;
        }
        if (_upcoming != null) {
            _upcoming.unassign();
            _upcoming = null;
        }
        this.removeAllViews();
        for (SmilResourceView view : _viewPool) {
            view.dispose();
        }
        _viewPool.clear();
        _viewPool = null;
    }

    public void showContent(SmilPlayer.PresentationContent content)
    {
        CheckUtil.checkArg(content != null);
        CheckUtil.checkArg(content.resource != null);

        android.util.Log.d(TAG, "showContent (start loading): "
            + content.resource.getType() + "=" + content.resource.getUrl()
            + " [region: '" + content.region + "', volume: " + content.volume + "]");

        // Only one view may load at a time. An upcoming view that never finished, or that failed,
        // is hidden and unassigned, so its later events fail the identity checks below and are
        // ignored.
        if (_upcoming != null) {
            android.util.Log.i(TAG, "Trying to show a new piece of content ('" + content.item.getId()
                + "') while there is already an upcoming content piece in the queue ('"
                + (_upcoming.getContent() != null ? _upcoming.getContent().item.getId() : "")
                + "')! Possibly, the previous item hasn't finished loading yet or failed? Discarding the loading item and switching to the new one...");

            ((View)_upcoming).setVisibility(View.GONE);
            _upcoming.unassign();
            _upcoming = null;
        }

        // find an appropriate reusable view object (from our pool)
        for (SmilResourceView view : _viewPool) {
            // never reassign the active view object
            if (view == _current) {
                continue;
            }

            // check objects can be correctly recycled
            if (
                    (content.resource instanceof ImageResource && view instanceof ImageResourceView)
                    || (content.resource instanceof VideoResource && view instanceof VideoResourceView)
                    || (content.resource instanceof AudioResource && view instanceof AudioResourceView)
                    || ((content.resource instanceof WebsiteResource || content.resource instanceof LocalWebsiteResource)
                    && view instanceof WebsiteResourceView)
                    )
            {
                _upcoming = view;
                break;
            }
        }
        // Reached only when the resource is none of the four handled kinds, because the two views
        // per kind mean one of them is always free once _upcoming is cleared.
        if (_upcoming == null) {
            throw new IllegalStateException("Failed finding an unused view object! Should not happen!");
        }

        ((View)_upcoming).setVisibility(View.VISIBLE);
        ((View)_upcoming).setAlpha(0);

        // Starts loading. The outcome arrives later as COMPLETED_LOADING or FAILED_LOADING from
        // this view.
        _upcoming.assign(content);
    }

    /**
     * Does nothing but log when nothing is on screen. Otherwise the current view is hidden,
     * released and forgotten.
     */
    public void hideCurrentContent()
    {
        if (_current == null) {
            android.util.Log.i(TAG, "Unable to hide current content! No content is currently visible! Ignoring...");
            return;
        }

        ((View)_current).setVisibility(View.GONE);
        _current.unassign();
        _current = null;
    }

    @Override
    public void onSmilResourceViewEvent(SmilResourceView view, SmilResourceView.ViewEvent event) {
        switch (event) {
            case FAILED_LOADING:
                // A discarded upcoming view can still finish loading later, and this check keeps
                // such an event from being reported.
                if (view != _upcoming) {
                    android.util.Log.w(TAG, "Received FAILED_LOADING resource view event for an object other than the upcoming view! Ignoring...");
                    return;
                }

                android.util.Log.w(TAG, "Failed to display view object! Sending CONTENT_FAILED event...");

                // let the parent view know
                _listener.onRegionViewEvent(this, RegionViewEvent.CONTENT_FAILED, view.getContent());
                // The failed view stays upcoming until the next showContent replaces it, and the
                // current view keeps showing meanwhile.
                break;
            case COMPLETED_LOADING:
                if (view != _upcoming) {
                    android.util.Log.w(TAG, "Received COMPLETED_LOADING resource view event for an object other than the upcoming view! Ignoring...");
                    return;
                }

                // make the loaded view visible!
                makeUpcomingContentVisible();

                // let the parent view know
                _listener.onRegionViewEvent(this, RegionViewEvent.CONTENT_FINISHED_LOADING, view.getContent());
                break;
            case COMPLETED_PLAYBACK:
                // Playback completion counts only for the view on screen, not for one still
                // loading.
                if (view != _current) {
                    android.util.Log.w(TAG, "Received COMPLETED_PLAYBACK resource view event for an object other than the current view! Ignoring...");
                    return;
                }

                // let the parent view know
                _listener.onRegionViewEvent(this, RegionViewEvent.CONTENT_FINISHED_PLAYBACK, view.getContent());
                break;
            default:
                // Each new ViewEvent constant needs a case here, or it throws at runtime.
                throw new IllegalStateException("Unsupported resource view event! event=" + event);
        }
    }

    /**
     * Hides the old current view first, so at most one pooled view shows content, then reveals the
     * upcoming view by restoring its opacity.
     */
    private void makeUpcomingContentVisible()
    {
        if (_upcoming == null) {
            throw new AssertionError();
        }
        if (_current != null) {
            hideCurrentContent();
        }
        _current = _upcoming;
        ((View)_current).setAlpha(1.0f);
        _upcoming = null;
    }

    /**
     * StageViewImpl matches content to regions by this region's id and regionName.
     */
    public SmilResource.LayoutRegion getLayoutRegion() {
        return _layoutRegion;
    }
}
