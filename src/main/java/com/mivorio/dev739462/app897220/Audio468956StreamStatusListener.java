package com.mivorio.dev739462.app897220;

/** Shows the stream status looked up for the item, remembering a URL that failed. */
final class Audio468956StreamStatusListener
  implements UrlResolver.DialogListener
{
  final Audio469045 activity;
  final AudioItem item;

  Audio468956StreamStatusListener(Audio469045 paramAudio468956, AudioItem paramAudioItem)
  {
    this.activity = paramAudio468956;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResolved(ResolvedItem paramFileEntry)
  {
    this.activity.showTrackInfo(this.item, paramFileEntry);
  }

  @Override
  public final void onResolveError(String paramString, int paramInt)
  {
    if ((paramInt == DialogHelper.ERROR_BAD_URL) || (paramInt == DialogHelper.ERROR_PARSE))
      this.activity.lastBadHtml = paramString;
  }
}
