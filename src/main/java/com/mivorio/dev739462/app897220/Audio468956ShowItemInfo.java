/*
 * Runnable run against an Audio469045 activity: it drops the busy dialog, clears the pending item
 * and task, then fills the activity's track info fields and sets the showing flag before opening
 * the info dialog.
 */
package com.mivorio.dev739462.app897220;

/** Shows the track info dialog with only the item's own title and URI. */
final class Audio468956ShowItemInfo
  implements Runnable
{
  final Audio469045 activity;
  final AudioItem item;

  Audio468956ShowItemInfo(Audio469045 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio469045.DLG_TRACK_BUSY);
    this.activity.pendingTrackItem = null;
    this.activity.pendingTask = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.uri;
    // The scroll offset starts again at 0 for each new item.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio469045.DLG_TRACK_INFO);
  }
}
