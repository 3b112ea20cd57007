package com.cyritix.coolestnotificationsounds;

/**
 * Shows dialog 2 with only the title and description of val$a; every other field is blank.
 */
final class Audio45577$17
implements Runnable {
    final Audio45577 this$0;
    final AudioItem val$a;

    Audio45577$17(Audio45577 audio45577, AudioItem audioItem) {
        this.this$0 = audio45577;
        this.val$a = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // Unlike the metadata callback, the dialog is prepared before the fields are filled.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.updateTrackInfoView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
