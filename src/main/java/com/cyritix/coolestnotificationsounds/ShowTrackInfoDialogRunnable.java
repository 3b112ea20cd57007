/*
 * Runnable that fills the owner's track-info fields from one AudioItem's title and description,
 * clears artist, album, year and shoutcast, then replaces dialog 3 with dialog 2.
 */
package com.cyritix.coolestnotificationsounds;

final class ShowTrackInfoDialogRunnable implements Runnable
{
    final Audio45578 owner;
    final AudioItem item;

    ShowTrackInfoDialogRunnable(Audio45578 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // The view is refreshed only after every field has been assigned.
        owner.updateTrackInfoView();

        owner.showingTrackInfo = true;
        owner.showDialog( 2 );
    }
}
