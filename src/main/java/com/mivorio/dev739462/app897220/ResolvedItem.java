package com.mivorio.dev739462.app897220;

/**
 * A SHOUTcast stream's status, as its status page (7.html) gives it.
 */
final class ResolvedItem {

    private static final ResolvedItem EMPTY = new ResolvedItem(0, 0, 0, 0, 0, 0, "");

    /** 1 when the stream is online, 0 when it is offline. */
    final int status;

    /** The number of listeners now. */
    final int currentListeners;

    /** The number of distinct listeners now. */
    final int uniqueListeners;

    /** The highest number of listeners so far. */
    final int peakListeners;

    /** The most listeners the server allows. */
    final int maxListeners;

    /** The stream's bitrate in kbit/s. */
    final int bitrate;

    private final String songTitle;

    ResolvedItem(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The status that stands for "none could be had": always the same instance, compared with ==.
     */
    static ResolvedItem empty() {
        return EMPTY;
    }

    /**
     * The song now playing.
     * @return The title, "" when the page names none; never null.
     */
    String getSongTitle() {
        return songTitle;
    }
}
