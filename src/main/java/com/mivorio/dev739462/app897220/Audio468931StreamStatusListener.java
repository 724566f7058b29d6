/*
 * A callback for a URL lookup on an item. A successful result goes straight to the outer screen's
 * track info display. A failure is recorded in lastBadUrl only when its code is ERROR_BAD_URL or
 * ERROR_PARSE; any other error is ignored.
 */
package com.mivorio.dev739462.app897220;

/** Shows the stream status looked up for the item, remembering a URL that failed. */
final class Audio468931StreamStatusListener implements UrlResolver.DialogListener {

    final AudioItem item;
    final Audio469045 outer;

    Audio468931StreamStatusListener(Audio469045 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedItem resolvedItem) {
        outer.showTrackInfo(item, resolvedItem);
    }

    @Override
    public final void onResolveError(String url, int errorCode) {
        if ((errorCode != DialogHelper.ERROR_BAD_URL) && (errorCode != DialogHelper.ERROR_PARSE)) {
            return;
        }
        outer.lastBadUrl = url;
    }
}
