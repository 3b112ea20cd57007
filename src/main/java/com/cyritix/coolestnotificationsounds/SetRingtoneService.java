/*
 * Runs one request at a time on the IntentService worker thread. It reads the sound item, the
 * asset folder and the ringtone type from the intent extras, copies the file, inserts a
 * media-store row and points the system default of that type at the new URI. Any IOException along
 * that path becomes the ERROR reply instead, whether it comes from the copy, the insert or the
 * URL. Both outcomes end in one local broadcast.
 */
package com.cyritix.coolestnotificationsounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a sound as the default ringtone, notification sound or alarm sound: copies it to the shared
 * folder for its type, registers it with the media store, makes it the default with
 * RingtoneManager, and replies RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.cyritix.coolestnotificationsounds.SetRingtoneService.";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE; the same value picks the target folder in
        // copy and the IS_ flags below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The reply carries the type in either outcome so a receiver can tell which default it
        // concerns; because it has CATEGORY_DEFAULT, a receiver's filter must list that category
        // too or the broadcast does not match.
        Intent reply = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "RINGTONE_TYPE", type);
        try {
            File file = copy(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // mp3 files are tagged audio/mpeg and others by their lowercased extension, e.g.
            // ping.wav gives audio/wav.
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/" + extension(file.getName()));
            // Exactly one of the three flags is true, matching the type; a type outside the three
            // sets none of them, yet copy still writes it to the ringtones folder.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null row URI is turned into an IOException so it takes the same ERROR path as a
            // failed copy.
            if (uri == null) {
                throw new IOException("The media store did not take " + file.getName());
            }
            // Only after the row exists is there a content URI to make the default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply.setAction(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_URI", uri.toString());
        } catch (IOException e) {
            reply.setAction(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Copies the sound, from the assets under folder or from its URL, to the folder for type. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification types get their own public folders; every other value goes to the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is not checked; if the folder cannot be made, opening the output file below
        // throws and the request ends as ERROR.
        dir.mkdirs();
        // The file keeps the last segment of the item's URL, e.g. sounds/ping.wav is written as
        // ping.wav, replacing any earlier copy of that name.
        String name = item.url.substring(item.url.lastIndexOf('/') + 1);
        File file = new File(dir, name);
        // Assets are opened relative to the folder when one is given, e.g. folder missing makes
        // missing/online_drop.wav; other items are read from their URL.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url)
                : new URL(item.url).openStream();
        // The input is opened first and then taken into the try as a resource, so it is closed
        // even when creating the output file fails.
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = source.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private static String extension(String name) {
        // With no dot, lastIndexOf gives -1 and the whole name is used, lowercased.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return "mp3".equals(ext) ? "mpeg" : ext;
    }
}
