package com.cyritix.coolestnotificationsounds;

final class Audio45579$16
    implements MetadataCallback
  {
    final Audio45579 activity;
    final AudioItem item;

    Audio45579$16(Audio45579 audio, AudioItem item)
    {
      this.activity = audio;
      this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata trackMetadata)
    {
      // Dialog 3 is removed before the track info dialog 2 is shown.
      activity.removeDialog(3);
      Audio45579.access$4600(activity);
      // Title and description always come from the item, whatever the metadata contains.
      activity.trackInfoTitle = item.title;
      if (trackMetadata != null)
      {
        activity.trackInfoArtist = trackMetadata.artist;
        activity.trackInfoAlbum = trackMetadata.album;
        activity.trackInfoYear = trackMetadata.year;
      }
      else
      {
        // With no metadata, these fields are blanked so values from an earlier track are not
        // shown.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
      }
      // Always cleared on this path.
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      Audio45579.access$4400(activity);
      activity.showingTrackInfo = true;
      Audio45579.access$4800(activity);
      activity.showDialog(2);
    }
}
