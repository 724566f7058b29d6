/*
 * Callback that takes the tags read for one item and copies them into the Audio469045 activity's
 * track info fields, then opens its info dialog; the busy dialog and pending item are cleared
 * first, the pending task just before showing.
 */
package com.mivorio.dev739462.app897220;

/** Shows the track info dialog with the tags read from the item. */
final class Audio468956TrackTagsListener
  implements TrackInfoListener
{
  final Audio469045 activity;
  final AudioItem item;

  Audio468956TrackTagsListener(Audio469045 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(Audio469045.DLG_TRACK_BUSY);
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year set to empty strings.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    // The item's URI is used as the description text.
    this.activity.trackInfoDescription = this.item.uri;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingTask = null;
    this.activity.showDialog(Audio469045.DLG_TRACK_INFO);
  }
}
