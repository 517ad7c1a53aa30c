/*
 * onHandleIntent runs on the IntentService worker thread, one intent at a time, in four stages:
 * find a source stream, place the bytes, register a MediaStore row, and make that row the default.
 * Before Android 10 the bytes go to a file first and the row points at its path; from 10 on the
 * row is inserted first and the bytes are written through it. Every failure ends the intent with
 * one ERROR broadcast carrying a string resource. Success sends RINGTONE_SET with the type and the
 * new content URI, and both go through LocalBroadcastManager, so only this process receives them.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.app.IntentService;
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

/**
 * Sets an episode's audio as the default ringtone, notification or alarm sound: copies the
 * episode's cached download (or its asset) to the shared folder for that sound type, adds the
 * copy to MediaStore and makes it the default. Broadcasts RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform may pass null when the service is restarted; no broadcast is sent then.
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra("cloud.lornevia.quranabdallahmatroud.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.SetRingtoneService.AUDIO_FOLDER");
        // An unknown type still goes to the ringtones folder through getDirectoryForType's
        // default, while none of IS_RINGTONE, IS_NOTIFICATION or IS_ALARM below is then true.
        final int type = intent.getIntExtra("cloud.lornevia.quranabdallahmatroud.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        // item.uri is both the cache key and the source of the default file name, so nothing can
        // proceed without it.
        if (item == null || item.uri == null) {
            sendErrorBroadcast(getString(R.string.error_could_not_get_selected_item));
            return;
        }

        // The cached download comes first; an asset item is read from the APK
        InputStream in = null;
        // Default name is the last path segment of item.uri, e.g. surah/001.mp3 gives 001.mp3; it
        // is replaced below when a cached download is used.
        String fileName = new File(item.uri).getName();
        try {
            // A null map, or an item not marked downloaded, falls through to the asset branch.
            final AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
            if (cacheMap != null && cacheMap.isDownloaded(item.uri)) {
                final String path = cacheMap.getFilePath(item.uri);
                // The map can name a path whose file no longer exists; the exists check then lets
                // the asset branch take over.
                if (path != null && path.length() > 0 && new File(path).exists()) {
                    in = new FileInputStream(path);
                    // The name comes from the remote URI's path, e.g. a path of /audio/002.mp3
                    // gives 002.mp3; an empty path falls back to the cache file's own name.
                    final String remoteName = new File(String.valueOf(Uri.parse(item.uri).getPath())).getName();
                    fileName = remoteName.length() > 0 ? remoteName : new File(path).getName();
                }
            }
            // Assets are opened under folder when one is given, e.g. folder audio and uri 003.mp3
            // open audio/003.mp3; an item that is neither downloaded nor an asset leaves in null.
            if (in == null && item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            }
        } catch (IOException e) {
            // A failing cache read and a missing asset both report the same copy error.
            sendErrorBroadcast(getString(R.string.ringtone_error_copy));
            return;
        }
        if (in == null) {
            sendErrorBroadcast(getString(R.string.ringtone_error_no_audio));
            return;
        }

        // From Android 10 this file is never written; it only supplies the name for the MIME
        // lookup and the path used by the delete below.
        final File directory = Environment.getExternalStoragePublicDirectory(getDirectoryForType(type));
        final File file = new File(directory, fileName);
        // From Android 10 the media store refuses a given _data path: it makes the file in the
        // type's shared folder itself, and the copy is written through the new row's URI
        final boolean scopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        // Before Android 10 the copy is finished and both streams are closed before the row
        // exists, so the row inserted below points at a complete file.
        if (!scopedStorage) {
            try {
                // The result of mkdirs is not checked; if the folder is missing, FileOutputStream
                // throws and the copy error is sent.
                directory.mkdirs();
                copy(in, new FileOutputStream(file));
            } catch (IOException e) {
                sendErrorBroadcast(getString(R.string.ringtone_error_copy));
                return;
            }
        }

        // The extension comes from the target file name, e.g. 001.mp3 gives mp3 and then
        // audio/mpeg; an unknown extension falls back to audio/mpeg below.
        final String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        final ContentValues values = new ContentValues();
        if (scopedStorage) {
            // The media store builds the real path from these two values, e.g. the Ringtones
            // folder for a ringtone.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryForType(type));
        } else {
            values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        }
        // A null or empty title is stored as the file name instead.
        values.put(MediaStore.Audio.Media.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
        values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For the three known types exactly one flag is true, so the sound is listed only for its
        // own type.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // A copy set before is replaced, so the media store keeps one row per file
        final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try {
            // Rows are matched by the absolute path that the pre-10 copy is written to.
            getContentResolver().delete(contentUri, MediaStore.Audio.Media.DATA + "=?",
                    new String[]{file.getAbsolutePath()});
        } catch (SecurityException e) {
            // The media store refuses rows this app doesn't own (an earlier install's copy); the
            // new row is added all the same
        }
        // insert returns null when the provider refuses the values; on Android 10 and later no
        // bytes have been written yet at this point.
        final Uri ringtoneUri = getContentResolver().insert(contentUri, values);
        if (ringtoneUri == null) {
            sendErrorBroadcast(getString(R.string.ringtone_error_insert));
            return;
        }
        if (scopedStorage) {
            try {
                // A null stream is turned into an IOException, so it takes the same clean-up path
                // as a failed write.
                final OutputStream out = getContentResolver().openOutputStream(ringtoneUri);
                if (out == null) {
                    throw new IOException("no stream for " + ringtoneUri);
                }
                copy(in, out);
            } catch (IOException e) {
                // Deleting the new row keeps an empty or half-written entry out of the media
                // store.
                getContentResolver().delete(ringtoneUri, null, null);
                sendErrorBroadcast(getString(R.string.ringtone_error_copy));
                return;
            }
        }

        // setActualDefaultRingtoneUri silently ignores a URI whose MIME type the media provider
        // can't tell, so the setting is read back before success is reported
        RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
        if (!ringtoneUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
            sendErrorBroadcast(getString(R.string.ringtone_error_not_set));
            return;
        }

        final Intent broadcast = new Intent("cloud.lornevia.quranabdallahmatroud.SetRingtoneService.RINGTONE_SET");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("cloud.lornevia.quranabdallahmatroud.SetRingtoneService.RINGTONE_TYPE", type);
        broadcast.putExtra("cloud.lornevia.quranabdallahmatroud.SetRingtoneService.RINGTONE_URI", ringtoneUri);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The same folder name is used for the pre-10 file and for RELATIVE_PATH, so both storage
     * paths put the sound in the same place. Any type other than notification or alarm, including
     * combined flag values, counts as a ringtone.
     */
    private static String getDirectoryForType(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Copies the stream into the output, and closes both.
     */
    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        // The nested finally blocks close out before in, and each close runs even if the read, the
        // write or the other close throws; an exception from a close replaces the one already in
        // flight.
        try {
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Every failure path calls this and then returns, so each intent produces at most one
     * broadcast.
     */
    private void sendErrorBroadcast(final String message) {
        final Intent broadcast = new Intent("cloud.lornevia.quranabdallahmatroud.SetRingtoneService.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("cloud.lornevia.quranabdallahmatroud.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
