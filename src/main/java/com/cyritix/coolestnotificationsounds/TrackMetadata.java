/*
 * Plain holder that readTags fills from a retriever and report hands to a MetadataCallback.
 */
package com.cyritix.coolestnotificationsounds;

/** The tags of a sound that the track-info dialog shows; any field may be null. */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
