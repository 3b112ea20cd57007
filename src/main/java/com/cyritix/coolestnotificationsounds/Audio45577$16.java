package com.cyritix.coolestnotificationsounds;

/**
 * Fills the track-info fields from the metadata and val$a, then swaps dialog 3 for dialog 2.
 */
final class Audio45577$16
implements MetadataCallback {
    final Audio45577 this$0;
    final AudioItem val$a;

    Audio45577$16(Audio45577 audio45577, AudioItem audioItem) {
        this.this$0 = audio45577;
        this.val$a = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$a.title;
        // Null metadata blanks artist, album and year instead of leaving them as the reset set
        // them.
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.updateTrackInfoView();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
