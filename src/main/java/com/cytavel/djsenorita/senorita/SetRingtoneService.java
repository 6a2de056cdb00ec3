/*
 * Handles one request at a time on the IntentService worker thread. It reads the item, asset
 * folder and ringtone type from extras, then picks the public folder for that type. It registers a
 * MediaStore row flagged for the type, copies the audio bytes into it and sets it as the system
 * default. On API 29 and later the row is created first and written through the content resolver;
 * below that the file is written directly and its path is stored in DATA. Every run ends in
 * exactly one local broadcast, PREFIX plus RINGTONE_SET or ERROR.
 */
package com.cytavel.djsenorita.senorita;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
 * Copies a track (bundled, or a remote file) into the external Ringtones, Notifications or
 * Alarms folder, adds it to the MediaStore and makes it the default sound of that type
 * (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM). Broadcasts RINGTONE_SET, or
 * ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.cytavel.djsenorita.senorita.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        AudioItem item = request.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = request.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means TYPE_RINGTONE, and any type other than alarm or notification
        // also falls back to the ringtones folder.
        int type = request.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The name is the text after the last slash: "a/b/tone.wav" gives "tone.wav". With no
            // slash, lastIndexOf gives -1, so the whole location is used.
            String name = item.location.substring(item.location.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Exactly one flag is true for the three known types; for any other type all three are
            // false even though the ringtones folder is used.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            ContentResolver resolver = getContentResolver();
            Uri sound;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= 29) {
                // The media store writes the shared folders itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null insert result leaves out null, so nothing is copied and the result stays
                // ERROR.
                out = sound != null ? resolver.openOutputStream(sound) : null;
            } else {
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Creates the public folder if needed; if the file still cannot be opened,
                // FileOutputStream throws and the catch reports ERROR.
                target.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                sound = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                out = new FileOutputStream(target);
            }
            if (out != null) {
                // Assets are opened under the folder extra when it is non-empty: folder "tones"
                // and location "a.wav" open "tones/a.wav". Any other item is read as a URL stream.
                try (InputStream in = item.isAsset()
                        ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.location : item.location)
                        : new URL(item.location).openStream();
                     OutputStream copy = out) {
                    // Copies in 16 KiB chunks until read returns -1 at the end of the stream.
                    byte[] buffer = new byte[16384];
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        copy.write(buffer, 0, read);
                    }
                }
                // Reached only after the whole copy has finished without an exception, so the
                // default is set to a complete file.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        // The broadcast stays inside this app's process; receivers listen for the full
        // PREFIX-qualified action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result));
    }
}
