package com.mivorio.dev739462.app897220;

final class Audio468944Closure16 implements UrlResolver.DialogListener {
   final Audio468944 audio;
   final AudioItem item;

   Audio468944Closure16(Audio468944 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResolveError(String url, int errorCode) {
      switch(errorCode) {
      case -3:
      case -1:
         this.audio.lastBadUrl = url;
      default:
      }
   }

   @Override
   public final void onResolved(ResolvedItem resolvedItem) {
      Audio468944.access$3300(this.audio, this.item, resolvedItem);
   }
}
