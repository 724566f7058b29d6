package com.mivorio.dev739462.app897220;

final class Audio468956Closure16
  implements PathPickerListener.PathPickerCallback
{
  final Audio468956 activity;
  final AudioItem item;

  Audio468956Closure16(Audio468956 paramAudio468956, AudioItem paramAudioItem)
  {
    this.activity = paramAudio468956;
    this.item = paramAudioItem;
  }

  @Override
  public final void onEntryReady(FileEntry paramFileEntry)
  {
    Audio468956.access$3300(this.activity, this.item, paramFileEntry);
  }

  @Override
  public final void onEntryStatus(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastEntryName = paramString;
  }
}
