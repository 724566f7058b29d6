/*
 * Errors from resolving a stream's status are recorded, and a successful result is passed with the
 * item to showTrackInfo.
 */
package com.mivorio.dev739462.app897220;

/** Listens for the status page of a stream and shows its track info. */
final class Audio468944StreamStatusListener implements UrlResolver.DialogListener {
   final Audio468944 audio;
   final AudioItem item;

   Audio468944StreamStatusListener(Audio468944 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResolveError(String url, int errorCode) {
      switch(errorCode) {
      // Both codes fall through to record the failing URL as lastBadUrl, and every other code is
      // ignored.
      case DialogHelper.ERROR_BAD_URL:
      case DialogHelper.ERROR_PARSE:
         this.audio.lastBadUrl = url;
      default:
      }
   }

   @Override
   public final void onResolved(ResolvedItem resolvedItem) {
      this.audio.showTrackInfo(this.item, resolvedItem);
   }
}
