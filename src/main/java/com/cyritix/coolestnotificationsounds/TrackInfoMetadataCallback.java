/*
 * Callback that fills the owner's track-info fields from an AudioItem and the arriving metadata
 * once metadata is delivered, then shows dialog 2 in place of dialog 3.
 */
package com.cyritix.coolestnotificationsounds;

final class TrackInfoMetadataCallback implements MetadataCallback
{
    final Audio45578 owner;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio45578 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        // All fields are filled before updateTrackInfoView and prepareTrackInfoDialog, so dialog 2 is
        // built from this item's data.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;

        // Null metadata leaves artist, album and year as empty strings rather than null.
        if ( null != metadata ) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoView();

        owner.showingTrackInfo = true;
        // showingTrackInfo is set before the dialog is prepared and shown.
        owner.prepareTrackInfoDialog();
        owner.showDialog( 2 );
    }
}
