/*
 * Applies the result of a metadata lookup for one item to an Audio45583 activity. It rebuilds the
 * track fields, taking artist, album and year from the metadata when there is any, refreshes the
 * view and then shows dialog 2.
 */
package com.cyritix.coolestnotificationsounds;

final class Audio45583TrackInfoMetadataCallback implements MetadataCallback {
    final Audio45583 activity;
    final AudioItem item;

    Audio45583TrackInfoMetadataCallback(Audio45583 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // Dialog 3 is removed before dialog 2 is shown. Title and description always come from
        // the item, not the metadata.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackTitle = this.item.title;
        if (trackMetadata != null) {
            this.activity.trackArtist = trackMetadata.artist;
            this.activity.trackAlbum = trackMetadata.album;
            this.activity.trackYear = trackMetadata.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        // Nothing on this path fills the shoutcast field.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.updateTrackInfoView();
        this.activity.showingTrackInfo = true;
        // The lookup is marked finished before the info dialog opens.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
