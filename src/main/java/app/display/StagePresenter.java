/*
 * Drives one SMIL player from the UI thread and routes its events into a StageView's region views.
 * activate() builds a SmilPlayer with a file cache restored from cache.txt, registers this
 * presenter as the player's item listener and posts a PlayerUpdateTask; deactivate() hides every
 * region and tears the player down. onEvent() reacts to player events by applying the layout,
 * scheduling a restart or handing a DisplayRequest to a matching content view, while
 * onStageViewEvent() reports stopped items back to the player. stageView must be set before
 * activate(), and all methods share the handler, smilPlayer and pendingTask fields.
 */
package app.display;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import app.exit.ExitInfoLogger;
import app.resource.AudioResource;
import app.resource.ImageResource;
import app.resource.LocalWebsiteResource;
import app.resource.Resource;
import app.resource.ResourceLoader;
import app.resource.SmilResource;
import app.resource.VideoResource;
import app.resource.WebsiteResource;
import cache.CacheEntry;
import common.Ordinals;
import core.AppSettings;
import core.ItemScheduler;
import io.FileCache;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import smil.player.DisplayRequest;
import smil.player.EventCallback;
import smil.player.SmilPlayer;
import stage.StageView;
import state.ViewStateHolder;
import util.Preconditions;

// Main SMIL player abstraction.
//   * Loads SMIL files.
//   * Downloads resources.
//   * Plays SMILs.
public final class StagePresenter implements EventCallback {

    // Global reference to stage view implementation.
    public StageView stageView = null;

    // Global settings & configurations, like URL or cache directory.
    public AppSettings config;

    // Reference storing the current SMIL player object when active, null otherwise.
    // The SMIL player object must be disposed when not used anymore.
    public SmilPlayer smilPlayer;

    // Handler for delayed execution.
    public Handler handler;

    // The currently scheduled update task.
    // Null if no update task is currently scheduled.
    public PlayerUpdateTask pendingTask = null;

    public final ViewStateHolder viewStateHolder;
    public final ExitInfoLogger playerCallbacks;

    // Constructor.
    //   Must be created in UI thread.
    public StagePresenter(AppSettings config) {

        // Must run on a thread with a Looper, because new Handler() binds to the calling thread's
        // looper; every task posted later, including restarts, runs on that thread.
        Log.i( "StagePresenter", "Creating stage presenter..." );

        // Save settings object reference for later usage.
        this.config = config;

        // Create handler object. Needs to run in looper (assumed to be created here in UI thread).
        this.handler = new Handler();

        // Create helper objects.
        this.viewStateHolder = new ViewStateHolder();
        this.playerCallbacks = new ExitInfoLogger();

    }


    // Activation & shutdown.
    public final void activate() {

        // A second call while a player exists throws; once deactivate() has set smilPlayer back to
        // null, activate() may be called again.
        Log.i( "StagePresenter", "Stage presenter -> activate()" );

        // Start up SMIL player.
        if( smilPlayer != null ) { throw new IllegalStateException("Smil player is already initialized! activate() must not be called twice!"); }
        startPlayer();
    }
    /**
     * Regions are cleared before the player stops so no content stays on screen after shutdown; if
     * regionViews is null, only the player is stopped.
     */
    public final void deactivate() {

        Log.i( "StagePresenter", "Stage presenter -> deactivate()" );

        // Make sure that all regions are cleared.
        if( stageView.regionViews != null ) {
            for( RegionView regionView : stageView.regionViews ) { regionView.hideCurrent(); }
        }

        // Shut down player.
        stopPlayer();
    }


    // Callback for events of the SMIL player.
    @Override
    public final void onEvent(int eventType, Object data) {

        // Event 0 and event 2 apply the SMIL layout, event 1 restarts the player later, event 3
        // only logs and event 4 shows content; any other value throws.
        switch (Ordinals.ordinal(eventType)) {
            case 0: {

                // Display initial layout.
                stageView.logStatus("Initialized player successfully with SMIL file!");
                stageView.logStatus("Starting playback while downloading content assets in the background (unless the are already cached...)");
                StageView view = stageView;
                SmilPlayer player = smilPlayer;
                // The layout is read only when the player status is 3 and the SMIL resource status
                // is 2; otherwise this throws before smil.layout is touched.
                if( player.status != 3 ) { throw new IllegalStateException("Cannot retrieve SMIL object before player's loading status is successful!"); }
                SmilResource smil = player.smil;
                if( smil.status != 2 ) { throw new IllegalStateException("Can't retrieve layout config before resource is loaded!"); }
                view.setupLayout(smil.layout);
                break;
            }

            case 1:

                // Shut down player & try again in 15 seconds...
                stageView.logStatus("Failed initializing player! " + data);
                stageView.logStatus("Trying again in 15 seconds...");
                // stopPlayer() removes every callback from the handler, so it must run before the
                // retry is posted; in the reverse order the retry would be cancelled at once. The
                // retry is a PlayerUpdateTask with action 1 that runs 15000 ms later.
                stopPlayer();
                this.handler.postDelayed(new PlayerUpdateTask(this, 1), 15000);
                break;

            case 3:

                // Update failed! Just leave current SMIL as is...
                stageView.logStatus("SMIL file run-time update failed! Ignoring new file. Error: " + data);
                break;

            case 2: {

                // Update succeeded! Force update for possible layout changes in SMIL.
                stageView.logStatus("SMIL file of player updated at run-time!");
                // Runs the same status checks as event 0 and applies setupLayout() again, so a
                // layout change in the updated SMIL takes effect.
                StageView view = stageView;
                SmilPlayer player = smilPlayer;
                if( player.status != 3 ) { throw new IllegalStateException("Cannot retrieve SMIL object before player's loading status is successful!"); }
                SmilResource smil = player.smil;
                if( smil.status != 2 ) { throw new IllegalStateException("Can't retrieve layout config before resource is loaded!"); }
                view.setupLayout(smil.layout);
                break;
            }

            case 4: {

                // Update views.
                StageView view = stageView;
                // For this event, data must be a DisplayRequest with item and resource set; any
                // other type fails with ClassCastException.
                DisplayRequest request = (DisplayRequest) data;
                Preconditions.check(request != null);
                Preconditions.check(request.item != null);
                Preconditions.check(request.resource != null);
                view.logStatus("Content '" + request.item.id + "' start loading: " + request.resource.getTypeName() + "="
                        + request.resource.url + " [region: '" + request.region + "', volume: " + request.volume + "]");
                if( (ArrayList) view.regionViews == null ) {
                    throw new IllegalStateException("Must have initialized layout regions before it is possible to show content!");
                }

                // Find the target region by ID first, then by region name, else use the first region.
                ArrayList<RegionView> targets = new ArrayList<>();
                ArrayList regions = (ArrayList) view.regionViews;
                int regionCount = regions.size();
                // The ID pass stops at the first region whose id equals request.region, so it
                // yields at most one target.
                for( int i = 0; i < regionCount; i++ ) {
                    RegionView regionView = (RegionView) regions.get(i);
                    if( request.region.equals(regionView.getLayoutRegion().id) ) {
                        targets.add(regionView);
                        break;
                    }
                }
                if( targets.isEmpty() ) {
                    ArrayList namedRegions = (ArrayList) view.regionViews;
                    int namedCount = namedRegions.size();
                    // Unlike the ID pass, the name pass collects every region with that
                    // regionName, so one request can be shown on several regions. Empty names are
                    // skipped so they never match.
                    for( int i = 0; i < namedCount; i++ ) {
                        RegionView regionView = (RegionView) namedRegions.get(i);
                        if( !regionView.getLayoutRegion().regionName.isEmpty() && request.region.equals(regionView.getLayoutRegion().regionName) ) {
                            targets.add(regionView);
                        }
                    }
                }
                if( targets.isEmpty() ) {
                    Log.w("StageViewImpl",
                            "Cannot display content on region with ID or regionName of value '" + request.region
                            + "'! Showing on fallback region...");
                    // Example: a request.region of "side" that matches no region id and no
                    // regionName is shown on index 0 of regionViews.
                    targets.add((RegionView) ((ArrayList) view.regionViews).get(0));
                }

                int targetCount = targets.size();
                for( int i = 0; i < targetCount; i++ ) {
                    RegionView regionView = targets.get(i);
                    Preconditions.check(request.resource != null);
                    Log.d("RegionView",
                            "showContent (start loading): " + request.resource.getTypeName() + "=" + request.resource.url
                            + " [region: '" + request.region + "', volume: " + request.volume + "]");

                    // Discard a still pending upcoming view.
                    if( regionView.upcomingView != null ) {
                        // A region holds only one upcoming view. An earlier one that is still
                        // loading is hidden, unassigned and cleared, so the new request replaces
                        // it instead of waiting behind it.
                        Log.i("RegionView",
                                new StringBuilder("Trying to show a new piece of content ('").append(request.item.id)
                                .append("') while there is already an upcoming content piece in the queue ('")
                                .append(regionView.upcomingView.getContent() != null ? regionView.upcomingView.getContent().item.id : "")
                                .append("')! Possibly, the previous item hasn't finished loading yet or failed? Discarding the loading item and switching to the new one...")
                                .toString());
                        ((View) regionView.upcomingView).setVisibility(View.GONE);
                        regionView.upcomingView.unassign();
                        regionView.upcomingView = null;
                    }

                    // Pick an unused view matching the resource type.
                    ArrayList views = regionView.contentViews;
                    int viewCount = views.size();
                    // Takes the first view in contentViews that is not currentView and whose class
                    // matches the resource type, and both website resource types map to
                    // WebRegionView. Skipping currentView leaves the content on screen untouched
                    // while the new content loads.
                    for( int k = 0; k < viewCount; k++ ) {
                        ContentView contentView = (ContentView) views.get(k);
                        if( contentView == regionView.currentView ) {
                            continue;
                        }
                        Resource resource = request.resource;
                        if( resource instanceof ImageResource && contentView instanceof ImageRegionView
                                || resource instanceof VideoResource && contentView instanceof VideoRegionView
                                || resource instanceof AudioResource && contentView instanceof AudioRegionView
                                || (resource instanceof WebsiteResource || resource instanceof LocalWebsiteResource) && contentView instanceof WebRegionView ) {
                            regionView.upcomingView = contentView;
                            break;
                        }
                    }
                    ContentView upcoming = regionView.upcomingView;
                    // upcomingView stays null, and this throws, when no view matches the resource
                    // type or the only matching view is currentView.
                    if( upcoming == null ) {
                        throw new IllegalStateException("Failed finding an unused view object! Should not happen!");
                    }
                    ((View) upcoming).setVisibility(View.VISIBLE);
                    ((View) regionView.upcomingView).setAlpha(0.0F);
                    // The view is made visible at alpha 0 before assign(), so it loads unseen
                    // without hiding the current view; this method never raises the alpha.
                    regionView.upcomingView.assign(request);
                }
                break;
            }

            default:
                // Only ordinals 0 to 4 are handled here.
                throw new IllegalStateException("Unknown player event!");
        }
    }


    // Handles a player activation process (i.e. this will probably take some amount of time).
    public final void startPlayer() {

        // Check URL.
        if( TextUtils.isEmpty(this.config.getUrl()) ) { throw new IllegalStateException("Can't start SMIL player, missing URL and UUID configuration!"); }

        // Log level for user.
        stageView.logStatus("Initializing player with URL '" + this.config.getUrl() + "'. First trying to load SMIL from cache. If not possible, SMIL will be downloaded...");

        // stageView must already be set, because logStatus() above is called on it. url, smilUrl
        // and cacheDir are checked for emptiness below, and a diskReserve of 0 counts as settings
        // not yet initialised.
        String url = this.config.getUrl();
        String smilUrl = this.config.getSmilUrl();
        String cacheDir = this.config.getCacheDir();
        long diskReserve = this.config.diskReserve;
        if( diskReserve == 0L ) { throw new IllegalStateException("Context hasn't been set yet!"); }

        // Start up player.
        SmilPlayer player = new SmilPlayer();
        // The player's fields are reset one by one. Status starts at 1, the same value
        // stopPlayer() restores, and the ItemScheduler gets an empty listener list so this
        // presenter can register on it below.
        FileInputStream stream = null;
        player.current = null;
        player.next = null;
        player.status = 1;
        player.startTime = 0L;
        ItemScheduler itemSink = new ItemScheduler();
        itemSink.listeners = new ArrayList<>();
        player.itemSink = itemSink;
        player.updateSmil = null;
        player.lastUpdate = 0L;
        Preconditions.check(!url.isEmpty());
        Preconditions.check(!smilUrl.isEmpty());
        Preconditions.check(!cacheDir.isEmpty());
        Log.i("SmilPlayer", "Starting SMIL player. SMIL assigned: " + url + "...");
        player.smilUrl = smilUrl;

        // Create file cache and load its lookup table.
        FileCache fileCache = new FileCache(18, false);
        Preconditions.check(!cacheDir.isEmpty());
        Log.i("[FileCache]", " Creating file cache object! Disk space reserve: " + diskReserve + " bytes");
        fileCache.directory = cacheDir;
        HashMap<String, CacheEntry> entries = new HashMap<>();
        fileCache.entries = entries;
        try {
            try {
                // cache.txt is read as groups of four lines: key, file name, size and time.
                // Example: the lines "a", "a.jpg", "2048" and "5000" produce entries["a"] with
                // size 2048 and time 5000. Reading stops when a key line is null.
                stream = new FileInputStream(cacheDir.concat("/cache.txt"));
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                entries.clear();
                while( true ) {
                    String key = reader.readLine();
                    if( key == null ) {
                        break;
                    }
                    CacheEntry entry = new CacheEntry();
                    entry.fileName = reader.readLine();
                    // If the file ends inside a group, readLine() returns null and Long.parseLong
                    // throws. Entries parsed before that point stay in the map, because it is
                    // cleared only before the first line.
                    entry.size = Long.parseLong(reader.readLine());
                    entry.time = Long.parseLong(reader.readLine());
                    entries.put(key, entry);
                }
            } finally {
                // The stream is closed even when parsing throws, before the outer catch logs the
                // failure.
                if( stream != null ) {
                    stream.close();
                }
            }
        } catch( Exception e ) {
            // A missing or malformed table is not fatal: the player starts with whatever entries
            // were loaded, possibly none.
            Log.w("[FileCache]",
                    "Failed loading cache lookup table (corrupt or not existent). Is this the first run of the app? Message: "
                    + e.getMessage());
        }
        player.fileCache = fileCache;
        player.resourceIds = new HashSet<>();
        // The SMIL resource shares the player's file cache, and checkVersion(player) runs before
        // the player is published in smilPlayer.
        player.smil = new SmilResource(url, player.smilUrl, player.fileCache);
        Log.i("SmilPlayer",
                "Before loading SMIL, ping the server with a HEAD request (via new version check) to " + url + "...");
        player.smil.checkVersion(player);
        this.smilPlayer = player;

        // Register for SMIL item callbacks.
        player.itemSink.listeners.add(this);

        // Schedule the update task.
        this.pendingTask = new PlayerUpdateTask(this, 0);
        // The first PlayerUpdateTask (action 0) is posted without delay but runs only after this
        // method returns, on the handler's thread; stopPlayer() drops it together with
        // pendingTask.
        this.handler.post( this.pendingTask );
    }

    // Callback for events coming from actual stage view.
    public final void onStageViewEvent(int eventType, DisplayRequest displayRequest) {

        // Stage view event 0 becomes markItemStopped() with code 2 and event 1 with code 3, both
        // for the request's item; other values throw. An active smilPlayer is required.
        switch (Ordinals.ordinal(eventType)) {
            case 0:

                // Stop item.
                this.smilPlayer.markItemStopped(displayRequest.item, 2);
                break;

            case 1:

                // Stop item.
                this.smilPlayer.markItemStopped(displayRequest.item, 3);
                break;

            default:
                throw new IllegalStateException("Unknown stage view event!");
        }
    }

    // Handles a player shutdown process.
    public final void stopPlayer() {

        // Remove any pending update events.
        this.handler.removeCallbacksAndMessages(null);
        // Removing all callbacks with a null token cancels the pending update task and any 15 s
        // restart posted by onEvent().
        this.pendingTask = null;

        // Dispose SMIL player object.
        SmilPlayer player = this.smilPlayer;
        // Teardown order: stop playback, dispose the SMIL, any update SMIL and the resource
        // loader, then drop references and reset status to 1. smilPlayer becomes null, so
        // activate() can run again.
        if( player != null ) {
            Log.i("SmilPlayer", "Disposing SMIL player...");
            player.stop();
            player.resourceIds = null;
            player.smil.dispose();
            player.smil = null;
            SmilResource updateSmil = player.updateSmil;
            if( updateSmil != null ) {
                updateSmil.dispose();
                player.updateSmil = null;
            }
            ResourceLoader resourceLoader = player.resourceLoader;
            if( resourceLoader != null ) {
                resourceLoader.dispose();
                player.resourceLoader = null;
            }
            player.current = null;
            player.next = null;
            player.fileCache = null;
            player.status = 1;
            this.smilPlayer = null;
            return;
        }
        // Reached for example when deactivate() follows a failed initialisation that already
        // stopped the player; it only logs.
        Log.w("StagePresenter", "Failed to shut down SMIL player. Player wasn't created!");

    }
}
