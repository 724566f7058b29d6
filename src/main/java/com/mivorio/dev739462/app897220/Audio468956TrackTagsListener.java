package com.mivorio.dev739462.app897220;

/** Shows the track info dialog with the tags read from the item. */
final class Audio468956TrackTagsListener
  implements TrackInfoListener
{
  final Audio469045 activity;
  final AudioItem item;

  Audio468956TrackTagsListener(Audio469045 paramAudio468956, AudioItem paramAudioItem)
  {
    this.activity = paramAudio468956;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(Audio469045.DLG_TRACK_BUSY);
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.uri;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingTask = null;
    this.activity.showDialog(Audio469045.DLG_TRACK_INFO);
  }
}
