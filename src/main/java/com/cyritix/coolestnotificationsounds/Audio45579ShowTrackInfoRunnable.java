/*
 * Fills the Audio45579 activity's track info fields from one item alone and shows dialog 2.
 * Because it is a Runnable, the item is captured when it is built and the work happens whenever
 * the caller runs it. It writes to the same activity fields as the other track info classes.
 */
package com.cyritix.coolestnotificationsounds;

final class Audio45579ShowTrackInfoRunnable
    implements Runnable
  {
    final Audio45579 activity;
    final AudioItem item;

    Audio45579ShowTrackInfoRunnable(Audio45579 audio, AudioItem item)
    {
      this.activity = audio;
      this.item = item;
    }
    
    @Override
    public final void run()
    {
      // Same switch from dialog 3 to dialog 2 as the metadata callback, but with every metadata
      // field blanked and only the item's title and description shown.
      activity.removeDialog(3);
      activity.resetTrackInfo();
      activity.prepareTrackInfoDialog();
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      // The view is refreshed only after all six fields are assigned, so it reads the whole new
      // set.
      activity.updateTrackInfoView();
      activity.showingTrackInfo = true;
      activity.showDialog(2);
    }
}
