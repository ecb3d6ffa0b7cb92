package app.resource;

import app.cache.FileCache;

/**
 * A resource for regular video files.
 */
public final class VideoResource extends DownloadableResource {
    public VideoResource(String mediaId, FileCache fileInfo) {
        // mediaId is passed in the first base argument, which SmilResource fills with its URL.
        super(mediaId, fileInfo);
    }

    @Override
    public String getType() {
        return "video";
    }

}
