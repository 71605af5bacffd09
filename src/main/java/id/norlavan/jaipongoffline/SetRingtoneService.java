/*
 * Copies a track into the shared folder for a sound type and makes the copy that type's system
 * default. It runs on the IntentService's worker thread, one request at a time. onHandleIntent
 * reads the track, its playlist folder and the sound type from the intent's extras.
 * copyToMediaStore then opens the track through open, copies it with copy and registers it in the
 * media store, and the uri it returns becomes the default for that type. The outcome goes out as a
 * local broadcast, so only receivers in this process that registered with LocalBroadcastManager
 * get it.
 */
package id.norlavan.jaipongoffline;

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
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared ringtones, notifications or alarms folder and makes it the
 * default sound of that type. The screens have already checked the storage, the item and the
 * permissions; the result is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and action name is PREFIX followed by a fixed word, so senders and receivers
     * must build the same strings, e.g. PREFIX + "RINGTONE_TYPE".
     */
    private static final String PREFIX = "id.norlavan.jaipongoffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the type is the ringtone; any value other than notification or alarm
        // also goes to the ringtones folder, though only TYPE_RINGTONE sets IS_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try {
            // The default is set only after the copy returned a uri, so a failed copy leaves the
            // current default as it is.
            Uri uri = copyToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | SecurityException e) {
            result = new Intent(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null", so this extra is never
            // null.
            result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Both outcomes carry the type, so a receiver can tell which sound the result is about.
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Asset names are relative to the playlist's folder, like the player opens them; web files
     * are downloaded; anything else is a local file.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Example: folder "songs" and uri "a.mp3" open the asset "songs/a.mp3"; a null or
            // empty folder opens "a.mp3".
            return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
        } else if (item.isWebUrl()) {
            // The download is read straight into the copy, with nothing saved in between.
            return new URL(item.uri).openStream();
        }
        Uri uri = Uri.parse(item.uri);
        // When the parsed uri has no path, the raw uri string is used as the file name.
        return new FileInputStream(uri.getPath() != null ? uri.getPath() : item.uri);
    }

    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        String directory;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }

        // The file is named after the track, with the extension of its uri.
        String lastSegment = Uri.parse(item.uri).getLastPathSegment();
        // getFileExtensionFromUrl gives "" when it finds no extension, and the file name then gets
        // no dot.
        String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
        String title = (item.title != null && item.title.length() > 0) ? item.title : lastSegment;
        // Characters that are not allowed in file names become underscores: title "A/B: Live" with
        // uri ".../x.mp3" gives "A_B_ Live.mp3".
        String fileName = title.replaceAll("[\\\\/:*?\"<>|]", "_")
            + (extension.length() > 0 ? "." + extension : "");
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For the three known types exactly one of these flags is true. IS_MUSIC false keeps the
        // copy from being marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        // The source is opened before any media store entry exists, so an unreadable track adds
        // nothing; the finally closes it on every path.
        InputStream in = open(item, folder);
        try {
            // From Android 10 (Q) the copy is written into a new media store entry under
            // RELATIVE_PATH. Older versions write the public folder directly and register the file
            // by its DATA path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared folders are written through the media store.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("Can't add " + fileName + " to the media store");
                }
                // copy closes out, so the entry's data is fully written before the uri is
                // returned.
                OutputStream out = resolver.openOutputStream(uri);
                if (out == null) {
                    throw new IOException("Can't write " + uri);
                }
                copy(in, out);
                return uri;
            }

            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // If the folder can't be made, the FileOutputStream below throws
            // FileNotFoundException, an IOException, and the request ends in ERROR.
            dir.mkdirs();
            File file = new File(dir, fileName);
            // A file of the same name in the folder is overwritten.
            copy(in, new FileOutputStream(file));
            // A file copied before is replaced, with its media store entry.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // Rows are matched on the absolute path, the same value stored in DATA below. On a
            // first copy nothing matches and nothing is deleted.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri uri = resolver.insert(contentUri, values);
            if (uri == null) {
                throw new IOException("Can't add " + file + " to the media store");
            }
            return uri;
        } finally {
            in.close();
        }
    }

    /**
     * Reads 8 KB at a time until the end of the stream. Only out is closed here; the caller owns
     * in and closes it.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
