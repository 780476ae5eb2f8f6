package com.mivorio.dev794332.app951614;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.dev794332.app951614.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest extends ScreenTestBase {
    /**
     * URI of row 1's track: the key for shadow metadata and exceptions, and the text expected in a
     * share.
     */
    private static final String BELL = "http://localhost:8794/audio/bell.wav";

    /** Long-presses the row and picks the entry from its context menu. */
    private void pick(int position, int entry) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // The context menu shows as a platform AlertDialog, whose list holds the entries.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = activity.getString(entry);
        // Every entry whose text matches the title is clicked; with no match nothing happens here,
        // and the later assertions fail instead.
        for (int i = 0; i < menu.getCount(); i++) {
            if (title.equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(null, i, i);
            }
        }
    }

    /** Runs the main thread's work until the background work it waits for has come back (at most 10 s). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 seconds; each round runs the main looper so that
        // results posted from background threads are delivered.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Dialog infoDialog() throws InterruptedException {
        // The wait dialog is a ProgressDialog, a platform AlertDialog, so waiting for the support
        // AlertDialog waits for the info dialog itself.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    private void allowWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package; MODE_ERRORED makes the
        // screen send the user to the settings page first.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    private static void agree() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted, so the next dialog or started activity is in
        // place.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String section(Dialog info, int id) {
        TextView view = info.findViewById(id);
        // Returns null for a hidden section, so an expected null means the section is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfStreamShowsItsServerStatus() throws Exception {
        pick(2, R.string.audio_context_menu_track_info);
        // A stream lookup shows the wait dialog first, then the info dialog once the answer
        // arrives.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog info = infoDialog();
        // the item's title, then the title of the show the server is streaming now
        assertTrue(section(info, R.id.title_text).matches("Stand-in radio\n\n.+"));
        // The server's reported status, listener counts and bitrate, joined one per line.
        assertEquals("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 128 kbps",
                section(info, R.id.shoutcast_text));
        assertEquals("A live stream of tones", section(info, R.id.description_text));
        assertEquals(null, section(info, R.id.artist_text));
    }

    @Test
    public void trackInfoReadsMetadataOfFilesAndAssets() throws Exception {
        // The shadow retriever returns this artist for BELL, and the dialog shows it.
        ShadowMediaMetadataRetriever.addMetadata(BELL, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell ringers");
        pick(1, R.string.audio_context_menu_track_info);
        Dialog info = infoDialog();
        assertEquals("Bell", section(info, R.id.title_text));
        assertEquals("Bell ringers", section(info, R.id.artist_text));
        assertEquals(null, section(info, R.id.shoutcast_text));
        // Robolectric's showDialog prepares a dialog only when it creates it (Android prepares it each time).
        activity.removeDialog(Audio534079.MY_DIALOG_TRACK_INFO);
        pick(0, R.string.audio_context_menu_track_info);
        info = infoDialog();
        assertEquals("Chime", section(info, R.id.title_text));
        assertEquals("A short chime shipped with the app", section(info, R.id.description_text));
        assertEquals(null, section(info, R.id.artist_text));
    }

    @Test
    public void rotationDuringAnAssetLookupBeforeTheListIsBack() throws Exception {
        // The recreate comes before the lookup's answer arrives, and the new activity must still
        // end with the could-not-get-item toast.
        pick(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        activity = controller.get();
        // Android then restores the wait dialog and prepares it again; Robolectric's showDialog keeps no managed dialogs.
        activity.onPrepareDialog(Audio534079.MY_DIALOG_GETTING_INFO,
                activity.onCreateDialog(Audio534079.MY_DIALOG_GETTING_INFO));
        await(() -> activity.getString(R.string.error_could_not_get_selected_item).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void failedLookups() throws Exception {
        // An exception registered for BELL makes the metadata lookup fail, which must end in the
        // same toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(BELL), new IllegalArgumentException("unreadable"));
        pick(1, R.string.audio_context_menu_track_info);
        await(() -> activity.getString(R.string.error_could_not_get_selected_item).equals(ShadowToast.getTextOfLatestToast()));

        // A stream whose server does not answer shows what the list knows, and is not asked again.
        server.stop();
        pick(2, R.string.audio_context_menu_track_info);
        // Both calls return the same dialog, because the second finds the info dialog already
        // showing.
        assertEquals("Stand-in radio", section(infoDialog(), R.id.title_text));
        assertEquals(null, section(infoDialog(), R.id.shoutcast_text));
        server.start(StandInServer.DEFAULT_PORT);
        pick(2, R.string.audio_context_menu_track_info);
        assertEquals(null, section(infoDialog(), R.id.shoutcast_text));
    }

    @Test
    public void setsNotificationSoundAfterAskingForPermissions() throws Exception {
        // Registers the fake provider under the "media" authority, so the media store insert made
        // while setting the sound reaches it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = activity.getApplication();
        // With a rationale to show, the screen explains first, so agreeing to that dialog comes
        // before the storage request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        pick(0, R.string.audio_context_menu_notification_sound);

        agree();   // to open the page that lets the app modify system settings
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The settings page's result arrives after the app-op is switched to allowed, so the
        // second check passes.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

        agree();   // to be asked for storage
        // The storage permission request uses code 2; the grant is handed back with that code.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        // The flow ends when a default notification sound is set and a non-empty chime.wav is in
        // the public notifications folder.
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "chime.wav").length() > 0);
    }

    @Test
    public void refusesStreamsAndMissingStorage() throws Exception {
        Application app = activity.getApplication();
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 2 is a stream, which is refused at once with a toast even though every permission is
        // granted.
        pick(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the asset row is refused with its own toast.
        pick(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundServiceReportsATrackItCannotFetch() throws Exception {
        final boolean[] failed = new boolean[1];
        BroadcastReceiver errors = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failed[0] = true;
            }
        };
        // The ringtone service reports failures on this local broadcast, which the receiver turns
        // into a flag.
        IntentFilter error = new IntentFilter("com.mivorio.dev794332.app951614.SetRingtoneService.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(errors, error);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the server stopped, row 1's file cannot be fetched, so the service must report an
        // error.
        server.stop();
        try {
            pick(1, R.string.audio_context_menu_alarm_sound);
            host.settle();
            await(() -> failed[0]);
        } finally {
            server.start(StandInServer.DEFAULT_PORT);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(errors);
        }
        // A failed fetch leaves no alarm sound set.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesTrackText() {
        pick(1, R.string.audio_context_menu_share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is "Listening to", the title and the track URI.
        assertEquals("Listening to Bell " + BELL, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The part of the MediaStore that SetRingtoneService uses: it registers a sound file. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/x-wav";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
