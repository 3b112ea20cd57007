/*
 * Turns the text of a status page into counts and a title. parse yields a new object for a
 * well-formed page and null otherwise. empty() gives one shared instance with all-zero counts and
 * an empty title, for when nothing was read.
 */
package com.cyritix.coolestnotificationsounds;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream's status as its SHOUTcast host reports it on the "7.html" status page:
 * {@code <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE</body></html>}.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();
    /**
     * Greedy and with DOTALL, the group runs from the first <body> to the last </body>, across
     * lines and in any letter case.
     */
    private static final Pattern BODY =
            Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** 0 when the stream is offline, 1 when it is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String streamTitle = "";

    /** The shared "no metadata" value; callers compare with {@code ==}. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The title the stream is playing now; never null. */
    public String getStreamTitle() {
        return streamTitle;
    }

    /** Parses a status page; null when the text is not one. The title may contain commas. */
    static StreamMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 leaves every further comma in the title: 0,1,5,32,3,64,Song, Part 2 gives
        // the title Song, Part 2; fewer than seven fields returns null.
        String[] fields = body.group(1).split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            // Field order on the page is current, status, peak, max, unique, bitrate:
            // 0,1,0,32,0,64,ping yields status 1, max 32, bitrate 64 and the title ping.
            metadata.currentListeners = Integer.parseInt(fields[0]);
            metadata.status = Integer.parseInt(fields[1]);
            metadata.peakListeners = Integer.parseInt(fields[2]);
            metadata.maxListeners = Integer.parseInt(fields[3]);
            metadata.uniqueListeners = Integer.parseInt(fields[4]);
            metadata.bitrate = Integer.parseInt(fields[5]);
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.streamTitle = fields[6];
        return metadata;
    }
}
