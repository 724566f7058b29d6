package com.mivorio.dev739462.app897220;

/**
 * Holds the listener of a stream's status look-up ({@link DialogHelper}).
 */
final class UrlResolver {

    private UrlResolver() {
    }

    /**
     * Receives the outcome of a status look-up, on the main thread.
     */
    interface DialogListener {

        /**
         * Called with the stream's status, last in every look-up.
         * @param resolvedItem The status read, or {@link ResolvedItem#empty()} when there is none.
         */
        void onResolved(ResolvedItem resolvedItem);

        /**
         * Called before {@link #onResolved} when the status could not be had.
         * @param url The stream URL the look-up was given.
         * @param errorCode {@link DialogHelper#ERROR_PARSE}, {@link DialogHelper#ERROR_IO} or
         *        {@link DialogHelper#ERROR_BAD_URL}.
         */
        void onResolveError(String url, int errorCode);
    }
}
