package com.cyritix.coolestnotificationsounds;

final class Audio45583$17 implements Runnable {
    final Audio45583 activity;
    final AudioItem item;

    Audio45583$17(Audio45583 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Used when no metadata is available: only title and path are filled, and every other
        // field is blank.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.stopPreview();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.path;
        this.activity.updateTrackInfo();
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
