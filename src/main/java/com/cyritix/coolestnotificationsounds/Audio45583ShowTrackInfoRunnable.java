/*
 * Shows Audio45583's track info dialog 2 for an item, after it removes dialog 3 and clears the
 * activity's track fields. It writes to state that the activity shares with the other track info
 * classes.
 */
package com.cyritix.coolestnotificationsounds;

final class Audio45583ShowTrackInfoRunnable implements Runnable {
    final Audio45583 activity;
    final AudioItem item;

    Audio45583ShowTrackInfoRunnable(Audio45583 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Used when no metadata is available: only title and description are filled, and every
        // other field is blank.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        // The view is refreshed only after all six fields are assigned, so it reads the whole new
        // set.
        this.activity.updateTrackInfoView();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
