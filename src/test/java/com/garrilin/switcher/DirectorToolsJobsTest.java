/*
 * Exercises the director screen's side tools: notes, push messages, live comments, the recordings
 * gallery, streaming settings and the account pane. Each test starts with director(name), which
 * signs in a fresh account, records the activity in STARTED and stores the user profile fetched
 * from the auth API. The tests click views and then either flush the main looper with idle() or
 * poll with waitFor. Dialogs are found through ShadowDialog and closed by okDialog. Push messages
 * go through a newly built MyFirebaseMessagingService, and destroyScreens destroys everything in
 * STARTED after each test.
 */
package com.garrilin.switcher;

import static com.garrilin.switcher.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.switcher.api.ApiInterface;
import com.garrilin.switcher.api.AuthApiInterface;
import com.garrilin.switcher.application.AppController;
import com.garrilin.switcher.fcm.MyFirebaseMessagingService;
import com.garrilin.switcher.model.GalleryItem;
import com.garrilin.switcher.model.NoteWrapper;
import com.garrilin.switcher.ui.activity.MainSwitcherActivity;
import com.garrilin.switcher.ui.activity.WelcomeActivity;
import com.garrilin.switcher.util.LocaleHelper;
import com.garrilin.switcher.util.PreferencesManager;
import com.galleno.capture.VideoSourceKind;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** The director's side tools: notes, push messages, live comments, gallery, settings and account. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DirectorToolsJobsTest {

    /**
     * Checks the note form's validation, then a note's full life on the server. The title is
     * checked first and an empty row second. The note is then created with two rows, edited to
     * change one row, remove one and add one, and finally deleted.
     */
    @Test
    public void notesListedAddedEditedAndDeleted() throws Exception {
        MainSwitcherActivity msa = director("notes");
        msa.findViewById(R.id.switcher_settings_menu_notes_button).performClick();
        idle();
        View notes = pane(msa, R.id.switcher_settings_fragment_wrapper);
        // The account is new, so the notes list starts empty and shows its nothing-here wrapper.
        waitFor(() -> notes.findViewById(R.id.notes_nothing_wrapper).getVisibility() == View.VISIBLE);

        notes.findViewById(R.id.notes_add_button).performClick();
        idle();
        View form = pane(msa, R.id.switcher_right_fragment_wrapper);
        LinearLayout rows = form.findViewById(R.id.add_note_notes_linear_wrapper);
        form.findViewById(R.id.add_note_save_button).performClick();
        // Saving with an empty title shows the title_is_mandatory dialog with an empty message.
        okDialog(msa.getString(R.string.title_is_mandatory), "");
        ((EditText) form.findViewById(R.id.add_note_title_edittext)).setText("Show plan");
        row(rows, 0, "Intro");
        // A second, empty row is added; with the title now set, the next save fails on that empty
        // row instead.
        rows.getChildAt(0).findViewById(R.id.part_note_add_button).performClick();
        form.findViewById(R.id.add_note_save_button).performClick();
        okDialog(msa.getString(R.string.note_is_mandatory), "");
        row(rows, 1, "Guest");
        form.findViewById(R.id.add_note_save_button).performClick();

        RecyclerView list = notes.findViewById(R.id.notes_recycler);
        // The recycler has no item views until laidOut measures and lays it out, so its child
        // count is read only after that.
        waitFor(() -> laidOut(list) == 1);
        assertEquals("Show plan", text(list.getChildAt(0), R.id.item_note_title));
        // The count label is the row count, two spaces and the lowercase notes string, here "2  "
        // for the note's two rows.
        assertEquals("2  " + msa.getString(R.string.notes_lowercase), text(list.getChildAt(0), R.id.item_note_count));

        // edit: the form is filled from the server; one item changed, one removed, one added
        list.getChildAt(0).findViewById(R.id.item_note_edit_icon).performClick();
        idle();
        View edit = pane(msa, R.id.switcher_right_fragment_wrapper);
        LinearLayout editRows = edit.findViewById(R.id.add_note_notes_linear_wrapper);
        // The edit form loads the note from the server, so the test waits for both rows to appear
        // before editing them.
        waitFor(() -> editRows.getChildCount() == 2);
        // The new account holds only this note, so index 0 of the server's list is its id.
        String id = api().getNotes("createdOn", "desc").blockingFirst().get(0).getId();
        ((EditText) edit.findViewById(R.id.add_note_title_edittext)).setText("Show plan 2");
        row(editRows, 0, "Intro music");
        editRows.getChildAt(1).findViewById(R.id.part_note_remove_button).performClick();
        // Removing a row asks for confirmation first; the row goes only after the yes button.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_yes_button).performClick();
        waitFor(() -> editRows.getChildCount() == 1);
        editRows.getChildAt(0).findViewById(R.id.part_note_add_button).performClick();
        row(editRows, 1, "Outro");
        edit.findViewById(R.id.add_note_save_button).performClick();
        // The save is checked on the server itself: title, row count and both row values must
        // match before the loop stops.
        waitFor(() -> {
            NoteWrapper saved = api().getNoteById(id).blockingFirst();
            return "Show plan 2".equals(saved.getTitle()) && saved.getItems().size() == 2
                    && "Intro music".equals(saved.getItems().get(0).getValue()) && "Outro".equals(saved.getItems().get(1).getValue());
        });
        waitFor(() -> laidOut(list) == 1 && "Show plan 2".equals(text(list.getChildAt(0), R.id.item_note_title)));

        // delete the whole note
        list.getChildAt(0).findViewById(R.id.item_note_edit_icon).performClick();
        idle();
        View delete = pane(msa, R.id.switcher_right_fragment_wrapper);
        waitFor(() -> ((LinearLayout) delete.findViewById(R.id.add_note_notes_linear_wrapper)).getChildCount() == 2);
        // Deleting the whole note also asks for confirmation; afterwards both the list and the
        // server are empty.
        delete.findViewById(R.id.add_note_delete_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_yes_button).performClick();
        waitFor(() -> notes.findViewById(R.id.notes_nothing_wrapper).getVisibility() == View.VISIBLE);
        assertTrue(api().getNotes("createdOn", "desc").blockingFirst().isEmpty());
    }

    /**
     * Sends data messages through the messaging service and checks what the resumed director
     * screen does with each: dialogs, a status text, an error dialog and an RTMP connection. It
     * then pauses the screen and checks that a plan change becomes a system notification instead.
     */
    @Test
    public void pushMessagesReachTheDirectorScreen() throws Exception {
        MainSwitcherActivity msa = director("push");
        NotificationManager notifications = (NotificationManager) msa.getSystemService(Context.NOTIFICATION_SERVICE);
        push("type", "user_plan_changed", "changeTrigger", "subscription_renewed");
        okDialog(msa.getString(R.string.notification_title_plan_changed), msa.getString(R.string.notification_message_subscription_renewed));
        // While the screen is resumed, a plan change is shown as a dialog and posts no
        // notification.
        assertEquals(0, shadowOf(notifications).size());

        push("type", "device-ready-go-live");
        okDialog(msa.getString(R.string.everything_ready_for_live), "");
        assertEquals(msa.getString(R.string.go_live), text(msa.findViewById(R.id.start_streaming_status_text)));

        // With this failure code, the error dialog uses the streaming_error_other_device question.
        push("type", "device-rtmp-stream-failed", "code", "113");
        Dialog failed = ShadowDialog.getLatestDialog();
        assertEquals(msa.getString(R.string.streaming_error_title), text(failed.findViewById(R.id.dialog_delete_title)));
        assertEquals(msa.getString(R.string.streaming_error_other_device), text(failed.findViewById(R.id.dialog_delete_question)));

        // start-rtmp-stream: the mix's publisher connects to the pushed ingest URL
        try (ServerSocket ingest = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ingest.setSoTimeout(10000);
            push("type", "start-rtmp-stream", "url", "rtmp://127.0.0.1:" + ingest.getLocalPort() + "/live/key1");
            ingest.accept().close();
        }

        // no screen listens any more: the plan change becomes a notification
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(msa);
        push("type", "user_plan_changed", "changeTrigger", "new_subscription");
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(msa.getString(R.string.notification_message_new_subscription),
                shadowOf(shadowOf(notifications).getNotification(1)).getContentText());
    }

    /**
     * Pushes the same comment twice before the comments tab is opened. The list must hold it once,
     * and the unread circle shows until the tab opens. Tapping the comment puts one overlay image
     * into the mix, and tapping again removes it.
     */
    @Test
    public void pushedCommentListedAndPutOnTheMix() throws Exception {
        MainSwitcherActivity msa = director("comments");
        // the comments tab was never opened: the comment is kept and the unread circle shows
        push("type", "live_video_comment", "platform", "youtube", "commenter_name", "Ann", "comment", "Hello from Lisbon");
        push("type", "live_video_comment", "platform", "youtube", "commenter_name", "Ann", "comment", "Hello from Lisbon");
        assertEquals(View.VISIBLE, msa.findViewById(R.id.switcher_settings_menu_comments_circle).getVisibility());

        msa.findViewById(R.id.switcher_settings_menu_comments_button).performClick();
        idle();
        assertEquals(View.GONE, msa.findViewById(R.id.switcher_settings_menu_comments_circle).getVisibility());
        View comments = pane(msa, R.id.switcher_settings_fragment_wrapper);
        RecyclerView list = comments.findViewById(R.id.comments_recycler);
        // Two identical pushes give a single list entry.
        assertEquals(1, laidOut(list));
        assertEquals("Ann", text(list.getChildAt(0), R.id.item_comment_commenter_name));
        assertEquals("Hello from Lisbon", text(list.getChildAt(0), R.id.item_comment_text));

        list.getChildAt(0).findViewById(R.id.item_comment_wrapper).performClick();
        // The comment goes into the Overlay entry with the fixed id main_overlay_in_front, which
        // holds one overlay image.
        waitFor(() -> msa.getVideoSource().sourceExist(VideoSourceKind.Overlay, "main_overlay_in_front"));
        assertEquals(1, msa.getOverlayParameters2().overlayImages().size());
        // The list is laid out again so that getChildAt(0) returns a bound item view for the
        // second tap.
        laidOut(list);
        list.getChildAt(0).findViewById(R.id.item_comment_wrapper).performClick();
        waitFor(() -> !msa.getVideoSource().sourceExist(VideoSourceKind.Overlay, "main_overlay_in_front"));
        assertTrue(msa.getOverlayParameters2().overlayImages().isEmpty());
    }

    /**
     * Writes an 8-byte file and a matching gallery row as a recording would leave them. It then
     * checks the folder and file lists, the player dialog, the share intent's content Uri and
     * deletion of both the file and the row.
     */
    @Test
    public void galleryListsPlaysSharesAndDeletesRecordings() throws Exception {
        MainSwitcherActivity msa = director("gallery");
        // a recording as the recorder leaves it: the file and its gallery row
        File file = new File(msa.getExternalFilesDir(null), "rec1.mp4");
        // Exactly eight bytes are written, which is the SIZE the content provider must report for
        // the shared Uri below.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        AppController.databaseInstance.galleryDao().insert(new GalleryItem(null, file.getAbsolutePath(), "rec1", "video",
                System.currentTimeMillis(), "2024 Jan 05"));

        msa.findViewById(R.id.switcher_settings_menu_gallery_button).performClick();
        idle();
        View gallery = pane(msa, R.id.switcher_settings_fragment_wrapper);
        RecyclerView list = gallery.findViewById(R.id.gallery_recycler);
        assertEquals(1, laidOut(list));
        assertEquals("2024 Jan 05", text(list.getChildAt(0), R.id.item_folder_title));
        assertEquals("1  " + msa.getString(R.string.file), text(list.getChildAt(0), R.id.item_folder_count));
        // Opening the folder replaces the folder entries with its files; the one recording gives
        // one entry again.
        list.getChildAt(0).findViewById(R.id.item_folder_wrapper).performClick();
        assertEquals(1, laidOut(list));

        // play: the player dialog opens; share: a chooser with the file's content Uri
        list.getChildAt(0).findViewById(R.id.item_gallery_thumbnail).performClick();
        idle();
        Dialog player = ShadowDialog.getLatestDialog();
        assertTrue(player.isShowing());
        assertNotNull(player.findViewById(R.id.dialog_gallery_surface_view));
        player.findViewById(R.id.dialog_gallery_share_button).performClick();
        // Sharing starts a chooser wrapping an ACTION_SEND intent whose stream extra is a content
        // Uri under the app's provider authority.
        Intent chooser = shadowOf(msa).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.garrilin.switcher.provider", uri.getAuthority());
        try (Cursor shared = msa.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            assertEquals("rec1.mp4", shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(8, shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }
        player.findViewById(R.id.dialog_gallery_cancel_button).performClick();
        assertFalse(player.isShowing());

        list.getChildAt(0).findViewById(R.id.item_gallery_delete_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_yes_button).performClick();
        idle();
        // Confirming delete removes both the file on disk and its database row, and empties the
        // adapter.
        assertFalse(file.exists());
        assertTrue(AppController.databaseInstance.galleryDao().getAll().isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /**
     * Medium quality is checked on a new account. Choosing high quality stores FULL_HD, and 720p
     * asks first: "no" keeps the stored resolution and "yes" stores 1280x720. After a simulated
     * restart, the new activity's video source uses 1280x720 at bitrate 4000000.
     */
    @Test
    public void settingsStoredAndUsedAtTheNextStart() throws Exception {
        MainSwitcherActivity msa = director("settings");
        msa.findViewById(R.id.switcher_settings_menu_settings_button).performClick();
        idle();
        View settings = pane(msa, R.id.switcher_settings_fragment_wrapper);
        assertTrue(((android.widget.RadioButton) settings.findViewById(R.id.settings_streaming_quality_radio_mq)).isChecked());

        settings.findViewById(R.id.settings_streaming_quality_radio_hq).performClick();
        assertEquals("FULL_HD", PreferencesManager.INSTANCE.getSelectedStreamingQualityBitrate());
        okDialog(msa.getString(R.string.app_restart), msa.getString(R.string.app_restart_text));

        // 1280x720 asks first; "no" keeps the stored resolution
        String before = PreferencesManager.INSTANCE.getSelectedStreamingQualityResolution();
        settings.findViewById(R.id.settings_streaming_quality_resolution_radio_720p).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes_no_no_button).performClick();
        assertEquals(before, PreferencesManager.INSTANCE.getSelectedStreamingQualityResolution());
        settings.findViewById(R.id.settings_streaming_quality_resolution_radio_720p).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes_no_yes_button).performClick();
        assertEquals("1280x720", PreferencesManager.INSTANCE.getSelectedStreamingQualityResolution());
        okDialog(msa.getString(R.string.app_restart), msa.getString(R.string.app_restart_text));

        // the restart: this screen ends, the next start reads the stored settings
        destroyScreens();
        MainSwitcherActivity next = Robolectric.buildActivity(MainSwitcherActivity.class).setup().get();
        STARTED.add(next);
        idle();
        assertEquals(1280, next.getVideoSource().width());
        assertEquals(720, next.getVideoSource().height());
        assertEquals(4000000, next.getVideoSource().bitrate());
    }

    @Test
    public void accountShowsProfileChangesLanguageAndLogsOut() throws Exception {
        MainSwitcherActivity msa = director("account");
        // The plan loads asynchronously, and the account pane formats its plan line from it, so
        // the test waits for it first.
        waitFor(() -> msa.getCurrentPlan() != null);
        msa.findViewById(R.id.toolbar_account).performClick();
        idle();
        View account = pane(msa, R.id.switcher_right_fragment_wrapper);
        assertEquals("Test User", text(account.findViewById(R.id.account_user_name)));
        // The email begins with the name passed to director, here "account", followed by a
        // nanoTime value.
        assertTrue(text(account.findViewById(R.id.account_user_email)).startsWith("account"));
        assertEquals(String.format(msa.getString(R.string.current_plan), msa.getCurrentPlan().getTitle()),
                text(account.findViewById(R.id.account_user_plan)));
        String version = msa.getPackageManager().getPackageInfo(msa.getPackageName(), 0).versionName;
        assertEquals("v. " + version, text(account.findViewById(R.id.account_version)));

        // The default Locale is process-wide, so it is restored in finally; later tests must not
        // run in the language chosen here.
        Locale locale = Locale.getDefault();
        try {
            Spinner language = account.findViewById(R.id.account_language_spinner);
            // Item 1 of the language spinner makes LocaleHelper report "es". laidOut is called for
            // its idle and layout steps, and its return value is ignored.
            language.setSelection(1);
            laidOut(language);
            assertEquals("es", LocaleHelper.INSTANCE.getLanguage(msa));
        } finally {
            Locale.setDefault(locale);
        }

        // Logout starts the welcome screen with CLEAR_TASK, empties the auth token to "" and
        // clears the stored profile.
        account.findViewById(R.id.account_logout_button).performClick();
        Intent welcome = shadowOf(msa).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue((welcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", PreferencesManager.INSTANCE.getAuthToken());
        assertNull(PreferencesManager.INSTANCE.getUserProfile());
    }

    /** Each test ends as the app process does: its screens are destroyed (releasing the RTMP server's port). */
    @After
    public void destroyScreens() {
        // Clearing the list after destroying its entries means a screen is never destroyed twice
        // when this method runs both mid-test and as @After.
        for (Activity screen : STARTED) ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(screen);
        STARTED.clear();
    }

    // --- helpers ---

    private static final List<Activity> STARTED = new ArrayList<>();

    /** The director signed in, with the profile stored as the login screen stores it. */
    private static MainSwitcherActivity director(String name) throws Exception {
        // nanoTime makes each email unique, so every test signs in a new account whose server-side
        // data, such as notes, starts empty.
        String email = name + System.nanoTime() + "@example.com";
        MainSwitcherActivity msa = AppHost.signedIn(email, MainSwitcherActivity.class);
        STARTED.add(msa);
        // blockingFirst holds the test thread until the profile arrives, so it is stored before
        // any pane reads it.
        PreferencesManager.INSTANCE.setUserProfile(AppController.retrofit.create(AuthApiInterface.class).getUserProfile().blockingFirst());
        return msa;
    }

    private static ApiInterface api() {
        return AppController.retrofit.create(ApiInterface.class);
    }

    /** The service as Firebase calls it, with a data message. */
    private static void push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        // The arguments are read as key/value pairs; an odd count throws when pairs[i + 1] runs
        // past the end.
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        // Each message uses a newly created service. idle() then runs the UI work the service
        // posts to the main looper.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("director@fcm.googleapis.com").setData(data).build());
        idle();
    }

    /**
     * Returns the view of the fragment in the given pane; the assertion fails with a clear message
     * instead of a NullPointerException when the pane is empty.
     */
    private static View pane(MainSwitcherActivity msa, int wrapper) {
        Fragment fragment = msa.getSupportFragmentManager().findFragmentById(wrapper);
        assertNotNull(fragment);
        return fragment.requireView();
    }

    private static void row(LinearLayout rows, int index, String value) {
        ((EditText) rows.getChildAt(index).findViewById(R.id.part_note_edittext)).setText(value);
    }

    /**
     * Flushes the looper, forces an exact 1000x1500 measure and layout, then flushes again. For a
     * RecyclerView it returns the number of item views laid out, not the adapter count; for other
     * views it returns 0.
     */
    private static int laidOut(View view) {
        idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 1500);
        idle();
        return view instanceof RecyclerView ? ((RecyclerView) view).getChildCount() : 0;
    }

    private static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** An OK dialog with this title and message is showing; it is closed with its button. */
    private static void okDialog(String title, String message) throws InterruptedException {
        // The one-slot array lets the lambda store its result. waitFor retries until a showing
        // dialog has exactly this title and message; an empty message must match an empty question
        // text. If several match, the last one is clicked.
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView shown = dialog.findViewById(R.id.dialog_ok_title);
                if (dialog.isShowing() && shown != null && title.equals(text(shown))
                        && message.equals(text(dialog.findViewById(R.id.dialog_ok_question)))) found[0] = dialog;
            }
            return found[0] != null;
        });
        found[0].findViewById(R.id.dialog_ok_button).performClick();
    }

    /**
     * Runs the main-looper tasks due at the current Robolectric clock time; delayed tasks stay
     * queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
