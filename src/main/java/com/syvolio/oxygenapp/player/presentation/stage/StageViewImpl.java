/*
 * Builds the stage screen from an inflated layout: a status text area and a content container
 * holding one RegionView per layout region. Each region is sized and placed as a fraction of the
 * real display size. showContent routes content to regions by id, then by region name, then to the
 * first region. Region events are written to the status text, and finished or failed content is
 * passed to the StageViewListener. setupLayout must run before showContent, and calling it again
 * replaces all regions.
 */
package com.syvolio.oxygenapp.player.presentation.stage;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvolio.oxygenapp.player.R;
import com.syvolio.oxygenapp.player.model.resource.SmilResource;
import com.syvolio.oxygenapp.player.model.smil.player.SmilPlayer;
import com.sysara.framework.util.CheckUtil;

import java.util.ArrayList;
import java.util.Date;

public class StageViewImpl implements StageView, RegionViewListener
{
    private StageViewListener _listener;
    private WindowManager _windowManager;
    private View _rootView;
    private TextView _txtStatus;

    /**
     * Null before the first setupLayout and after disposeLayout. Otherwise it is never empty,
     * because setupLayout rejects an empty region list.
     */
    private ArrayList<RegionView> _regions = null;
    /**
     * Numbers the status lines and only counts up while the status text is shown.
     */
    private int _numStatusMessages = 0;

    // debug option: fills the heap with a junk buffer to test behaviour under memory pressure
    private static boolean debugFillMemoryWithJunk = false;
    /**
     * Static, so the buffer is allocated at most once per process, however many stage views are
     * created.
     */
    private static byte[] debugMemoryJunkBuffer = null;
    private static final int debugMemoryJunkSizeMB = 200;

    private static final String TAG = "StageViewImpl";

    public StageViewImpl(StageViewListener listener, WindowManager windowManager, LayoutInflater inflater, ViewGroup container, boolean showTextStatus)
    {
        Log.i(TAG, "Creating stage view...");

        CheckUtil.checkArg(listener != null);
        CheckUtil.checkArg(windowManager != null);
        CheckUtil.checkArg(inflater != null);

        // With the flag on, this reserves 1024 * 1024 * 200 = 209,715,200 bytes of heap.
        if (debugFillMemoryWithJunk && debugMemoryJunkBuffer == null) {
            debugMemoryJunkBuffer = new byte[1024 * 1024 * debugMemoryJunkSizeMB];
        }

        _listener = listener;
        _windowManager = windowManager;
        // The container only supplies layout parameters, and the caller attaches the returned root
        // view.
        _rootView = inflater.inflate(R.layout.activity_stage, container, false);
        _txtStatus = (TextView)_rootView.findViewById(R.id.stageTextStatus);

        // When hidden, showStatusMessage only logs.
        if(!showTextStatus)
        {
            _txtStatus.setVisibility(View.GONE);
        }
    }

    @Override
    public void dispose()
    {
        if (_regions != null) {
            disposeLayout();
        }

        _listener = null;
        _windowManager = null;
        _rootView = null;
    }

    /**
     * Replaces any existing regions: their content is hidden and they are disposed before the new
     * ones are added.
     */
    @Override
    public void setupLayout(SmilResource.LayoutConfig layout)
    {
        CheckUtil.checkArg(layout != null);
        CheckUtil.checkArg(layout.regions != null);
        CheckUtil.checkArg(!layout.regions.isEmpty());

        showStatusMessage("Setting up " + layout.regions.size() + " layout regions for display...");

        if (_regions != null) {
            disposeLayout();
        }

        // Real metrics give the full display size in pixels, the base for the fractional region
        // geometry.
        DisplayMetrics metrics = new DisplayMetrics();
        _windowManager.getDefaultDisplay().getRealMetrics(metrics);

        _regions = new ArrayList<>();

        FrameLayout parent = (FrameLayout)_rootView.findViewById(R.id.stageContentContainer);
        for (SmilResource.LayoutRegion region : layout.regions)
        {
            RegionView view = new RegionView(_rootView.getContext(), region, this);
            _regions.add(view);

            // For example, width 0.5 and left 0.25 on a 1920-pixel-wide display give a
            // 960-pixel-wide region with a 480-pixel left margin.
            FrameLayout.LayoutParams relParams = new FrameLayout.LayoutParams(
                Math.round(region.width * metrics.widthPixels),
                Math.round(region.height * metrics.heightPixels));
            relParams.leftMargin = Math.round(region.left * metrics.widthPixels);
            relParams.topMargin = Math.round(region.top * metrics.heightPixels);
            parent.addView(view, relParams);
        }

        // An unparseable colour is logged and the container keeps its previous background.
        try {
            parent.setBackgroundColor(Color.parseColor(layout.backgroundColor));
        } catch (IllegalArgumentException e){
            Log.w(TAG, "Failed parsing layout's background color ('" + layout.backgroundColor + "')! " + e.getMessage() + ". Ignoring...");
        }
    }

    /**
     * Only valid while regions exist. The regions are hidden and disposed, then removed from the
     * container.
     */
    private void disposeLayout()
    {
        if(_regions == null) throw new AssertionError();

        Log.d(TAG, "Disposing existing layout regions...");

        hideAnyContent();

        for (RegionView region : _regions)
        {
            region.dispose();
        }

        FrameLayout parent = (FrameLayout)_rootView.findViewById(R.id.stageContentContainer);
        parent.removeAllViews();

        _regions = null;
    }

    /**
     * The message must not be null or empty. The newest entry goes on top.
     */
    @Override
    public void showStatusMessage(String message)
    {
        CheckUtil.checkArg(!message.isEmpty());

        Log.i(TAG, "Status: " + message);

        if (_txtStatus.getVisibility() == View.GONE) {
            return;
        }

        // After 100 numbered messages the text is cleared and numbering restarts at 0.
        if (_numStatusMessages >= 100) {
            _txtStatus.setText("");
            _numStatusMessages = 0;
        }

        // The number is padded to three digits: 7 becomes "007 - " and 42 becomes "042 - ".
        String statusNumber = "";
        if (_numStatusMessages < 10) statusNumber += "0";
        if (_numStatusMessages < 100) statusNumber += "0";
        statusNumber += String.format("%s - ", _numStatusMessages);

        _txtStatus.setText(statusNumber + new Date().toString() + "\r\n" +
                message + "\r\n" + _txtStatus.getText());

        ++ _numStatusMessages;
    }

    /**
     * content.region must not be null. A region that fits none of the resource's media kinds
     * throws from RegionView.showContent.
     */
    @Override
    public void showContent(SmilPlayer.PresentationContent content) {
        CheckUtil.checkArg(content != null);
        CheckUtil.checkArg(content.item != null);
        CheckUtil.checkArg(content.resource != null);

        showStatusMessage("Content '" + content.item.getId() + "' start loading: "
            + content.resource.getType() + "=" + content.resource.getUrl()
            + " [region: '" + content.region + "', volume: " + content.volume + "]");

        if (_regions == null) {
            throw new IllegalStateException("Must have initialized layout regions before it is possible to show content!");
        }

        // show the content on the first ID-matching region (or on all regionName-matching ones)
        ArrayList<RegionView> targets = new ArrayList<>();
        // An id match takes only the first region with that id.
        for (RegionView view : _regions) {
            if (content.region.equals(view.getLayoutRegion().id)) {
                targets.add(view);
                break;
            }
        }
        if (targets.isEmpty()) {
            // A name match takes every region with that name. Empty names are skipped, so an empty
            // content region never matches them.
            for (RegionView view : _regions) {
                if (!view.getLayoutRegion().regionName.isEmpty() && content.region.equals(view.getLayoutRegion().regionName)) {
                    targets.add(view);
                }
            }
        }

        // Region 0 always exists here, because setupLayout requires at least one region.
        if (targets.isEmpty()) {
            Log.w(TAG, "Cannot display content on region with ID or regionName of value '"
                + content.region + "'! Showing on fallback region...");

            // fall back to the first region
            targets.add(_regions.get(0));
        }

        // Every target region loads the content in its own pooled view.
        for (RegionView view : targets) {
            view.showContent(content);
        }
    }

    /**
     * Does nothing before the first setupLayout or after disposeLayout.
     */
    @Override
    public void hideAnyContent()
    {
        if (_regions == null) {
            // it's acceptable to call this if there are no regions yet
            return;
        }

        for (RegionView view : _regions) {
            view.hideCurrentContent();
        }
    }

    /**
     * Only CONTENT_FAILED and CONTENT_FINISHED_PLAYBACK go to the presenter.
     * CONTENT_FINISHED_LOADING is only logged, and any other event throws.
     */
    @Override
    public void onRegionViewEvent(RegionView region, RegionView.RegionViewEvent event, SmilPlayer.PresentationContent content)
    {
        if (region == null) throw new AssertionError();
        if (content == null) throw new AssertionError();
        if (content.item == null) throw new AssertionError();

        switch (event) {
            case CONTENT_FAILED:
                showStatusMessage("Content '" + content.item.getId() + "' failed playing.");

                // notify the stage presenter so that playback can continue normally with the next item
                _listener.onStageViewEvent(StageViewEvent.CONTENT_FAILED, content);
                break;

            case CONTENT_FINISHED_LOADING:
                {
                    Runtime runtime = Runtime.getRuntime();
                    // For example, 256 MB total with 64 MB free is reported as 192 MB used out of
                    // the maximum heap size.
                    long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
                    long maxHeapSizeInMB = runtime.maxMemory() / 1048576L;

                    String message = "Content '" + content.item.getId() + "' finished preparing (can now be displayed)...";
                    message += " [heap: " + usedMemInMB + "/" + maxHeapSizeInMB + "MB used]";
                    showStatusMessage(message);
                }
                break;

            case CONTENT_FINISHED_PLAYBACK:
                showStatusMessage("Content '" + content.item.getId() + "' finished playback.");

                // notify the stage presenter so that playback can continue normally with the next item
                _listener.onStageViewEvent(StageViewEvent.CONTENT_FINISHED, content);
                break;

            default:
                throw new IllegalStateException("Unsupported region view event! event=" + event);
        }
    }

    /**
     * The host attaches this root view to display the stage.
     */
    @Override
    public View getRootView()
    {
        return _rootView;
    }
}
