package com.mivorio.dev739462.app897220;

final class Audio468956Closure17
  implements TrackInfoListener
{
  final Audio468956 activity;
  final AudioItem item;

  Audio468956Closure17(Audio468956 paramAudio468956, AudioItem paramAudioItem)
  {
    this.activity = paramAudio468956;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Audio468956.access$5300(this.activity);
    this.activity.trackTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.activity.trackArtist = paramTrackInfo.artist;
      this.activity.trackAlbum = paramTrackInfo.album;
      this.activity.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
    }
    this.activity.trackComment = "";
    this.activity.trackUrl = this.item.url;
    Audio468956.access$5100(this.activity);
    this.activity.trackInfoReady = true;
    Audio468956.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
