package com.cyritix.coolestnotificationsounds;

/**
 * Result listener for the remote track-info lookup of val$a; successful results go to
 * Audio45577.showTrackInfo.
 */
final class Audio45577$15
implements RemoteTrackInfoTask.ResultListener {
    final Audio45577 this$0;
    final AudioItem val$a;

    Audio45577$15(Audio45577 audio45577, AudioItem audioItem) {
        this.this$0 = audio45577;
        this.val$a = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        this.this$0.showTrackInfo(this.val$a, metadata);
    }

    @Override
    public final void onError(String response, int resultCode) {
        // Only result codes -3 and -1 keep the stream's URL in lastBadHtml, so it is not looked up
        // again; other errors are ignored.
        if (resultCode == -3 || resultCode == -1) {
            this.this$0.lastBadHtml = this.val$a.url;
        }
    }
}
