package com.syvolio.oxygenapp.player.model.resource;

/**
 * Receives the HEAD check result. false also covers checks that failed.
 */
public interface DownloadableResourceNewVersionCallbackHandler {
    // Called if a resource check was requested to check if a new version of resource is available at url without loading it.
    void onNewVersionAvailable(DownloadableResource resource, boolean newVersion);
}
