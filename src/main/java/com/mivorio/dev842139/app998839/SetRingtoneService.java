package com.mivorio.dev842139.app998839;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound (extra RINGTONE_TYPE,
 * a RingtoneManager.TYPE_* value). The track (extra AUDIO_ITEM) is a bundled asset under
 * AUDIO_FOLDER or a web uri; it is copied into the public directory for the type, registered with
 * the MediaStore and made the default. Broadcasts RINGTONE_SET locally, or ERROR when the track
 * cannot be read, copied or registered; the default is then left as it was.
 */
public class SetRingtoneService extends IntentService {

    private static final String P = "com.mivorio.dev842139.app998839.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // When the extra is missing, the type is TYPE_RINGTONE.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Uri uri = null;
        try {
            if (item != null && item.uri != null) {
                // A failed copy throws, and a refused MediaStore row gives null; both end as
                // ERROR.
                uri = register(copy(item, folder, type), item, type);
            }
        } catch (IOException e) {
            // the track cannot be read or copied: ERROR below
        }
        if (uri != null) {
            // The default is set only once the copy and its row exist, so any failure leaves the
            // old default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        Intent result = new Intent(P + (uri != null ? "RINGTONE_SET" : "ERROR"));
        // Receivers must list CATEGORY_DEFAULT in their filters too: an intent matches only a
        // filter that holds all of its categories.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // The title is "" when the item or its title is null; the label follows the same type
        // choice as the directory.
        toast(getString(uri != null ? R.string.ringtone_set : R.string.unable_to_set_ringtone,
                item == null || item.title == null ? "" : item.title, getString(
                        type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                                : R.string.ringtone)));
    }

    /**
     * Copies the track into the public directory for the type, through a ".part" file so that a
     * failed copy leaves any earlier file of the same name as it was.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Any type other than alarm or notification goes to the ringtones directory.
        File dir = Environment.getExternalStoragePublicDirectory(
                type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : Environment.DIRECTORY_RINGTONES);
        String name = item.hasWebUri() ? Uri.parse(item.uri).getLastPathSegment()
                : new File(item.uri).getName();
        if (name == null || name.length() == 0) {
            throw new IOException("no file name in " + item.uri);
        }
        // isDirectory is tested first because mkdirs returns false when the directory already
        // exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, name);
        File part = new File(dir, name + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            if (item.hasWebUri()) {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                // These bound the connect and each read, not the whole download.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                in = connection.getInputStream(); // throws for an HTTP error status
            } else {
                in = getAssets().open(folder == null ? item.uri : folder + "/" + item.uri);
            }
            // Writing goes to the .part file; the target is touched only by the rename.
            out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The stream is closed before the rename so every byte is written; nulling it keeps
            // finally from closing it twice.
            out.close();
            out = null;
            // A failed rename throws, so no MediaStore row is made for a stale file.
            if (!part.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
        } finally {
            if (in != null) in.close();
            if (out != null) out.close();
            if (connection != null) connection.disconnect();
            // After a successful rename the .part file is gone and this does nothing; after a
            // failure it removes the partial copy.
            part.delete();
        }
        return file;
    }

    /**
     * Inserts the file into the MediaStore with the flag of the type, replacing an earlier row of
     * the same path; null if the MediaStore takes no row.
     */
    private Uri register(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        // The table, internal or external, is chosen from the path.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // The old row is deleted first, so setting the same track again does not leave two rows
        // for one path.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // For example, "b.mp3" gives extension "mp3" and type "audio/mpeg"; an unknown extension
        // falls back to audio/mpeg below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // For each of the three known types exactly one flag is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // With IS_MUSIC false, music lists that filter on it leave the copy out.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // This is null when the MediaStore takes no row, which leads to ERROR.
        return getContentResolver().insert(table, values);
    }

    private void toast(final String text) {
        // onHandleIntent runs on the worker thread, and a Toast needs a Looper thread, so it is
        // posted to the main one.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The application context is used because the service may be destroyed before this
                // runs.
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
