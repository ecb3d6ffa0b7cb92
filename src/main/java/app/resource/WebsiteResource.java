package app.resource;

import android.util.Log;

/**
 * A very basic website resource, which is ready as soon as it is created.
 */
public final class WebsiteResource extends Resource {
    /**
     * Creates a new website resource.
     * @param url The HTML filepath to load.
     */
    public WebsiteResource(String url) {
        super(url);
    }

    @Override
    public void load2() {
        Log.i("WebsiteResource", "WebsiteResource resource created successfully");
        // State 2: ready
        state = 2;
        errorMessage = "";
    }

    @Override
    public String getType() {
        return "website";
    }
}
