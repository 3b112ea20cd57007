/*
 * Turns the result of a metadata lookup for one item into the Audio45579 track info dialog. It
 * removes dialog 3, rebuilds the activity's shared track info fields from the item and any
 * metadata, refreshes the view and shows dialog 2. Whichever track info class runs last decides
 * what dialog 2 shows.
 */
package com.cyritix.coolestnotificationsounds;

final class Audio45579TrackInfoMetadataCallback
    implements MetadataCallback
  {
    final Audio45579 activity;
    final AudioItem item;

    Audio45579TrackInfoMetadataCallback(Audio45579 audio, AudioItem item)
    {
      this.activity = audio;
      this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata trackMetadata)
    {
      // Dialog 3 is removed before the track info dialog 2 is shown.
      activity.removeDialog(3);
      activity.resetTrackInfo();
      // Title and description always come from the item, whatever the metadata contains.
      activity.trackInfoTitle = item.title;
      if (trackMetadata != null)
      {
        // Values are copied as given, so a null artist inside non-null metadata reaches the
        // activity as null, not as an empty string.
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
      activity.updateTrackInfoView();
      activity.showingTrackInfo = true;
      activity.prepareTrackInfoDialog();
      activity.showDialog(2);
    }
}
