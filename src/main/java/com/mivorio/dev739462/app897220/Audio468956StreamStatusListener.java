package com.mivorio.dev739462.app897220;

/** Shows the stream status looked up for the item, remembering a URL that failed. */
final class Audio468956StreamStatusListener
  implements UrlResolver.DialogListener
{
  final Audio469045 activity;
  final AudioItem item;

  Audio468956StreamStatusListener(Audio469045 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResolved(ResolvedItem resolvedItem)
  {
    // The listener's own item goes along with the resolved one.
    this.activity.showTrackInfo(this.item, resolvedItem);
  }

  @Override
  public final void onResolveError(String url, int errorCode)
  {
    // Any other error code leaves lastBadUrl as it was.
    if ((errorCode == DialogHelper.ERROR_BAD_URL) || (errorCode == DialogHelper.ERROR_PARSE))
      this.activity.lastBadUrl = url;
  }
}
