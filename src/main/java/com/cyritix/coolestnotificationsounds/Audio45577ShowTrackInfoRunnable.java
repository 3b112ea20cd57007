/*
 * Runnable that shows a track's info when no tag data is read: it fills the fields of its
 * Audio45577 from the item alone and opens the info dialog. Posting it to a handler keeps the
 * dialog work out of the code that schedules it. Nothing is read from the item apart from title
 * and description.
 */
package com.cyritix.coolestnotificationsounds;

/**
 * Shows dialog 2 with only the title and description of item; every other field is blank.
 */
final class Audio45577ShowTrackInfoRunnable
implements Runnable {
    final Audio45577 activity;
    final AudioItem item;

    Audio45577ShowTrackInfoRunnable(Audio45577 audio45577, AudioItem audioItem) {
        this.activity = audio45577;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // The progress dialog 3 is removed before anything else, so it never shows together with
        // dialog 2.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // Unlike the metadata callback, the dialog is prepared before the fields are filled.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoView();
        // The showing flag is set after the fields are filled and right before showDialog(2).
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
