/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the item, folder and
 * type extras, copy writes the track into the public directory for that type, register records the
 * copy in the MediaStore audio table and returns its content URI, and that URI becomes the system
 * default for the type. An IOException or RuntimeException in those steps turns into an ERROR
 * broadcast instead of RINGTONE_SET.
 */
package com.mivorio.dev794332.app951614;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (an asset
 * under AUDIO_FOLDER, a file or a URL) to the shared Ringtones/Notifications/Alarms folder,
 * registers the copy in the MediaStore and sets it with RingtoneManager. Answers with a local
 * RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every extra name and broadcast action, so senders and receivers must use the same
     * full strings.
     */
    private static final String PREFIX = "com.mivorio.dev794332.app951614.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // A missing AUDIO_ITEM extra leaves item null; copy then throws NullPointerException,
            // which the RuntimeException catch reports as ERROR.
            Uri sound = register(copy(item, folder, type), item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            // The null check keeps the log call from throwing again when the item extra was
            // missing.
            Log.w("SetRingtoneService", "Unable to set sound " + (item != null ? item.uri : null), e);
            result = new Intent(PREFIX + "ERROR");
        }
        // Because the broadcast carries this category, a receiver's filter must list
        // CATEGORY_DEFAULT to match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Example: TYPE_ALARM picks the Alarms directory, TYPE_NOTIFICATION picks Notifications,
        // and any other type, ringtone included, picks Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs runs only when the directory is missing; a false result there means it could not
        // be created.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        Uri uri = Uri.parse(item.uri);
        // The copy keeps the source's last path segment as its name, so two sources ending in the
        // same name share one file and the later copy overwrites it. A URI with no path gives a
        // null segment, and the File constructor then throws NullPointerException, which is
        // reported as ERROR.
        File file = new File(dir, uri.getLastPathSegment());
        InputStream in;
        // Source order matters: asset items are opened from the app's assets first. Otherwise http
        // and https URLs are fetched, a string with no scheme is read as a plain file path, and
        // any other scheme goes through the ContentResolver.
        if (item.isAsset()) {
            in = getAssets().open(item.getAssetPath(folder));
        } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            in = new URL(item.uri).openStream();
        } else if (uri.getScheme() == null) {
            in = new FileInputStream(item.uri);
        } else {
            in = getContentResolver().openInputStream(uri);
        }
        // Both streams are closed on every path, and the input is closed even when creating the
        // output file fails.
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at end of stream; each write uses only
            // the n bytes actually read.
            for (int n; (n = source.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    /**
     * Returns the MediaStore URI for the copied file. It updates the row that already holds this
     * path or inserts a new one, and the IS_ flags mark the file for the requested sound type
     * only.
     */
    private Uri register(File file, String title, int type) {
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // Example: a file named chime.ogg gives the extension ogg and whatever MIME type the
        // platform maps it to; an unknown extension yields null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // The copy is always flagged as not music, whatever its type.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // A copy registered before under this path is updated rather than added twice.
        Uri sound = null;
        Cursor known = resolver.query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        // A null cursor is treated like no match, so the row is inserted.
        if (known != null) {
            if (known.moveToFirst()) {
                sound = ContentUris.withAppendedId(table, known.getLong(0));
            }
            known.close();
        }
        if (sound != null) {
            resolver.update(sound, values, null, null);
        } else {
            sound = resolver.insert(table, values);
        }
        // This is reached only when insert returns null; the exception becomes the ERROR broadcast
        // in onHandleIntent.
        if (sound == null) {
            throw new IllegalStateException("MediaStore refused " + path);
        }
        return sound;
    }
}
