/*
 * Receives the outcome of a RemoteTrackInfoTask for one item. A result is handed, with the item,
 * to the activity's showTrackInfo, and some errors record the item's URL in the activity's
 * lastFailedUrl.
 */
package com.cyritix.coolestnotificationsounds;

final class Audio45579TrackInfoResultListener
    implements RemoteTrackInfoTask.ResultListener
  {
    final Audio45579 activity;
    final AudioItem item;

    Audio45579TrackInfoResultListener(Audio45579 audio, AudioItem item)
    {
      this.activity = audio;
      this.item = item;
    }
    
    @Override
    public final void onResult(StreamMetadata metadata)
    {
      // The metadata is passed on unchecked, null included.
      activity.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onError(String message,
                                      int code)
    {
      // Only codes -3 and -1 keep the stream's URL, which is not looked up again. Other error
      // codes are dropped without changing lastFailedUrl.
      if (code == -3 || 
          code == -1)
      {
        activity.lastFailedUrl = item.url;
      }
    }
}
