package com.mivorio.dev739462.app897220;

/** Shows the stream status looked up for the item, remembering a URL that failed. */
final class Audio469045StreamStatusListener implements UrlResolver.DialogListener {
  final AudioItem item;
  final Audio469045 owner;
  Audio469045StreamStatusListener(Audio469045 activity, AudioItem item) {
    owner = activity;
    this.item = item;
  }
  
  @Override
  public final void onResolved(ResolvedItem resolvedItem) {
    // The listener's own item goes along with the resolved one.
    owner.showTrackInfo(item, resolvedItem);
  }

  @Override
  public final void onResolveError(String url, int errorCode) {
    // Only a bad URL (-3) or a page that is not a status page (-1) is remembered.
    if (errorCode == DialogHelper.ERROR_BAD_URL || errorCode == DialogHelper.ERROR_PARSE) {
      // Any other error code leaves lastBadUrl as it was.
      owner.lastBadUrl = url;
    }
  }
}
