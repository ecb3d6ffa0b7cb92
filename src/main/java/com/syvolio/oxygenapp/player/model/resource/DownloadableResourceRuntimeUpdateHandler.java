package com.syvolio.oxygenapp.player.model.resource;

/**
 * Implemented by code that wants the outcome of updating a DownloadableResource at runtime.
 */
public interface DownloadableResourceRuntimeUpdateHandler {
    // Called with the result of a runtime update of a resource.
    void onRuntimeUpdateResult(DownloadableResource resource, boolean succeeded);
}
