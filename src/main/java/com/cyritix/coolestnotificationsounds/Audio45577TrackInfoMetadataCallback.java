/*
 * Receives the outcome of a local tag read for one item and copies it into its Audio45577's
 * track-info fields, then opens dialog 2. The activity and item are fixed when it is built, so
 * each lookup needs its own instance.
 */
package com.cyritix.coolestnotificationsounds;

/**
 * Fills the track-info fields from the metadata and item, then swaps dialog 3 for dialog 2.
 */
final class Audio45577TrackInfoMetadataCallback
implements MetadataCallback {
    final Audio45577 activity;
    final AudioItem item;

    Audio45577TrackInfoMetadataCallback(Audio45577 audio45577, AudioItem audioItem) {
        this.activity = audio45577;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // Dialog 3 goes first. Then resetTrackInfo runs so that no value from an earlier track
        // survives before the new fields are written.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // Null metadata blanks artist, album and year instead of leaving them as the reset set
        // them.
        if (trackMetadata != null) {
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoView();
        this.activity.showingTrackInfo = true;
        // On this path the request is ended only after every field is filled, just before dialog 2
        // is shown.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
