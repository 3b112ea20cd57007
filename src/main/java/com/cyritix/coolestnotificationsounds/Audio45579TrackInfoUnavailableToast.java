/*
 * Tells the user that track info could not be got, using the activity as the toast's Context; no
 * item is needed.
 */
package com.cyritix.coolestnotificationsounds;

import android.widget.Toast;

final class Audio45579TrackInfoUnavailableToast
    implements Runnable
  {
    final Audio45579 activity;

    Audio45579TrackInfoUnavailableToast(Audio45579 audio)
    {
      this.activity = audio;
    }
    
    @Override
    public final void run()
    {
      // Removes dialog 3 and shows a toast in place of the track info dialog.
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
