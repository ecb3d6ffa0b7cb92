package app.playlist;

/**
 * Zusammenfassung der internen Statusflags fuer Playlistenelemente.
 */
public final class ItemFlags {

    /**
     * Fields start as false, false and 0 by Java default.
     */
    public boolean enabled;

    public boolean finished;

    public int count;
}
