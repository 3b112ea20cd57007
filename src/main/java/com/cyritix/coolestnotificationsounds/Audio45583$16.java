package com.cyritix.coolestnotificationsounds;

final class Audio45583$16 implements MetadataCallback {
    final Audio45583 activity;
    final AudioItem item;

    Audio45583$16(Audio45583 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // Dialog 3 is removed before dialog 2 is shown. Title and path always come from the item,
        // not the metadata.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackTitle = this.item.title;
        if (trackMetadata != null) {
            this.activity.trackArtist = trackMetadata.artist;
            this.activity.trackAlbum = trackMetadata.album;
            this.activity.trackGenre = trackMetadata.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.path;
        this.activity.updateTrackInfo();
        this.activity.trackInfoShown = true;
        // The preview is stopped before the info dialog opens.
        this.activity.stopPreview();
        this.activity.showDialog(2);
    }
}
