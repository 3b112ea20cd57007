package com.cyritix.coolestnotificationsounds;

final class TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener
{
    private final AudioItem item;
    private final Audio45578 owner;
    
    TrackInfoResultListener(Audio45578 owner, AudioItem item ) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamMetadata metadata ) {
        owner.showTrackInfo( item, metadata );
    }

    @Override
    public  final void onError( final String error, final int errorCode ) {
        // Only error codes -3 and -1 record the stream's URL on the owner, which does not look it
        // up again; other codes are ignored.
        if ( errorCode == -3 || errorCode == -1 ) {
            owner.lastFailedUrl = item.url;
        }
    }

}
