package app.playlist;

/**
 * Callback-Interface to notify about changes of a playlist item state
 */
public interface ItemListener {

    /**
     * Called when a playlist item changes its state (most likely from
     * playback state -> stop state or vice versa).
     *
     * @param playlistItem the playlist item the state change refers to
     * @param state        the new state of this item
     */
    void onItemStateChanged(PlaylistItem playlistItem, int state);
}
