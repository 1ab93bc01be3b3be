/*
 * Four Robolectric tests drive a director screen and one or more remote-camera screens of one
 * signed-in account, so that both ends run in one process and share one session id. Each test
 * signs in with its own e-mail, opens the director through ChooseModeActivity, then starts guests
 * and asserts on views, dialogs, published streams and the director's source grid. Every activity
 * the helpers build goes into the opened list, which leaveSessions walks after each test. Guests
 * are put at the front of that list, so they leave their session before the director is destroyed.
 * Results that arrive asynchronously are polled with waitFor, and dialogs are read through
 * ShadowDialog's latest dialog.
 */
package com.garrilin.switcher;

import static com.garrilin.switcher.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.switcher.adapter.SourceAdapter;
import com.garrilin.switcher.api.ApiInterface;
import com.garrilin.switcher.api.AuthApiInterface;
import com.garrilin.switcher.application.AppController;
import com.garrilin.switcher.model.Source;
import com.garrilin.switcher.model.source.VonageSource;
import com.garrilin.switcher.ui.activity.CameraRemoteActivity;
import com.garrilin.switcher.ui.activity.ChooseModeActivity;
import com.garrilin.switcher.ui.activity.MainSwitcherActivity;
import com.garrilin.switcher.ui.activity.SplashscreenActivity;
import com.garrilin.switcher.util.constants.AppConfig;
import com.garrilin.switcher.util.constants.AppConstants;
import com.garrilin.switcher.vonage.AdvancedAudioDevice;
import com.galleno.capture.AudioSourceKind;
import com.opentok.android.AudioDeviceManager;
import com.garrilin.switcher.util.PreferencesManager;
import com.opentok.android.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Guests: the director's invite code, the remote camera joining the director's video session with it, and the
 * director accepting or rejecting the guest. Director and guest are two sessions of one session id in the
 * OpenTok stand-in, both in this process.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class GuestsJobsTest {
    /**
     * Activities built by the helpers, in teardown order: guest() inserts at index 0 and
     * director() appends, so guests come first.
     */
    private final List<Activity> opened = new ArrayList<>();

    @After
    public void leaveSessions() {
        for (Activity activity : opened) {
            // Remote cameras leave their session through disconnectFromSession; every other
            // activity is destroyed through the instrumentation, which runs its onDestroy.
            if (activity instanceof CameraRemoteActivity) ((CameraRemoteActivity) activity).disconnectFromSession();
            else ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
        }
    }

    @Test
    public void remoteCameraJoinsWithNameAndCodeTogglesAndEnds() throws Exception {
        // The nanoTime suffix gives each test its own account, so one test's invite code and
        // session can't carry into another.
        Activity choose = chooseMode("rc" + System.nanoTime() + "@example.com");
        MainSwitcherActivity director = director(choose);
        AppHost.ready(director); // its invite code made, its session joined and its camera published
        // The valid code is read from the backend with the app's own retrofit client, so the test
        // knows it without reading the director's screen.
        String code = AppController.retrofit.create(ApiInterface.class).getDirectorRTCCode(false).blockingFirst().getCode();
        choose.findViewById(R.id.choose_button_camera).performClick();
        // Only the started intent is captured here; guest() builds the remote camera from it.
        Intent next = shadowOf(choose).getNextStartedActivity();
        assertEquals(CameraRemoteActivity.class.getName(), next.getComponent().getClassName());
        CameraRemoteActivity guest = guest(next);

        String name = text(guest, R.id.remote_camera_name_edittext);
        assertEquals("Test User", name); // the profile's name
        // An empty name must be refused on the device, with the username-required dialog, before
        // any code is sent.
        fill(guest, R.id.remote_camera_name_edittext, "");
        guest.findViewById(R.id.guest_controls_join_session_button).performClick();
        assertEquals(guest.getString(R.string.remote_username_required), dialogTitle());

        fill(guest, R.id.remote_camera_name_edittext, name);
        // The "WRONG" prefix makes a code that differs from the valid one; after the refusal the
        // join button must stay enabled and nothing must be published.
        fill(guest, R.id.remote_camera_code_edittext, "WRONG" + code);
        guest.findViewById(R.id.guest_controls_join_session_button).performClick();
        String refused = guest.getString(R.string.invalid_or_expired_invitation_link);
        // The refusal comes back asynchronously, so the dialog title is polled instead of read
        // once.
        waitFor(() -> refused.equals(dialogTitle()));
        assertTrue(guest.findViewById(R.id.guest_controls_join_session_button).isEnabled());
        assertNull(guest.getPublisher().getStream());

        fill(guest, R.id.remote_camera_code_edittext, code);
        guest.findViewById(R.id.guest_controls_join_session_button).performClick();
        // Joining publishes asynchronously; the publisher has a stream only after the session is
        // joined.
        waitFor(() -> guest.getPublisher().getStream() != null);
        Stream published = guest.getPublisher().getStream();
        assertEquals(name, published.getName());
        assertEquals(View.GONE, guest.findViewById(R.id.remote_camera_code_edittext_wrapper).getVisibility());
        assertEquals(View.VISIBLE, guest.findViewById(R.id.guest_controls_end_call_button).getVisibility());
        assertEquals(1, guest.getSubscribers().size()); // it sees the director's own camera

        // Both toggles act on the published stream, so hasAudio and hasVideo on the same Stream
        // object show them; video is then turned back on to check that it flips both ways. The
        // camera switch is only clicked, with no assertion on its effect.
        guest.findViewById(R.id.guest_controls_audio_on_off).performClick();
        guest.findViewById(R.id.guest_controls_video_camera_on_off).performClick();
        assertFalse(published.hasAudio());
        assertFalse(published.hasVideo());
        guest.findViewById(R.id.guest_controls_video_camera_on_off).performClick();
        assertTrue(published.hasVideo());
        guest.findViewById(R.id.guest_controls_camera_switch).performClick();

        guest.findViewById(R.id.guest_controls_end_call_button).performClick();
        // Leaving is asynchronous; the join button showing again marks the session as left, and
        // only then must the subscriber list be empty.
        waitFor(() -> guest.findViewById(R.id.guest_controls_join_session_button).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, guest.findViewById(R.id.guest_controls_end_call_button).getVisibility());
        assertTrue(guest.getSubscribers().isEmpty());
        assertNotEquals(guest.getString(R.string.disconnect_title), dialogTitle()); // ended by the user
    }

    @Test
    public void directorAcceptsGuestWithAudioIntoTheMix() throws Exception {
        MainSwitcherActivity director = director(chooseMode("acc" + System.nanoTime() + "@example.com"));
        AppHost.ready(director); // the director's own camera published in the session
        // false keeps the guest's mic on, so the director's dialog offers the accept-with-audio
        // button.
        CameraRemoteActivity guest = joinedGuest(false);
        Stream stream = guest.getPublisher().getStream();

        // The director's dialog is titled with the stream name, which is the name the remote
        // camera published.
        Dialog ask = guestDialog(director, stream.getName());
        assertEquals(director.getString(R.string.new_guest_explanation), text(ask, R.id.dialog_new_guest_question));
        ask.findViewById(R.id.dialog_new_guest_accept_with_audio_button).performClick();
        // Accepting closes the dialog and adds a non-publisher VonageSource for the guest's stream
        // to the live grid, with audio on because the with-audio button was used.
        assertFalse(ask.isShowing());
        VonageSource source = source(director);
        assertSame(stream, source.getSubscriberStream());
        assertTrue(source.getUseAudio());
        waitFor(() -> source.getSubscriber() != null); // its tile subscribed to the stream

        tile(director, source).performClick(); // into the mix
        assertTrue(source.getActivated());
        // Activating the tile adds the subscribers' audio as a manual source in the director's
        // audio source, and the SDK's audio device is an AdvancedAudioDevice holding that same
        // audio source.
        assertTrue(director.getAudioSource().sourceExist(AudioSourceKind.Manual, AppConstants.VONAGE_SUBSCRIBERS_AUDIO_ID));
        AdvancedAudioDevice device = (AdvancedAudioDevice) AudioDeviceManager.getAudioDevice();
        assertSame(director.getAudioSource(), device.getAudioSource());

        guest.findViewById(R.id.guest_controls_end_call_button).performClick();
        // source() turns null once the director has dropped the guest's tile after the guest ends
        // its call.
        waitFor(() -> source(director) == null);
    }

    @Test
    public void guestWithoutAudioHasOneAcceptAndARejectedGuestIsDisconnected() throws Exception {
        MainSwitcherActivity director = director(chooseMode("rej" + System.nanoTime() + "@example.com"));
        AppHost.ready(director);
        // true clicks the audio toggle before joining, so the stream has no audio and the dialog
        // shows one plain accept button.
        CameraRemoteActivity muted = joinedGuest(true);
        Dialog ask = guestDialog(director, muted.getPublisher().getStream().getName());
        assertEquals(View.GONE, ask.findViewById(R.id.dialog_new_guest_accept_with_audio_button).getVisibility());
        assertEquals(director.getString(R.string.new_guest_explanation_no_audio), text(ask, R.id.dialog_new_guest_question));
        assertEquals(director.getString(R.string.accept), text(ask, R.id.dialog_new_guest_accept_without_audio_button));
        ask.findViewById(R.id.dialog_new_guest_accept_without_audio_button).performClick();
        assertFalse(source(director).getUseAudio());

        // A second guest joins the same session after the first was accepted, and this one is
        // rejected.
        CameraRemoteActivity rejected = joinedGuest(false);
        ask = guestDialog(director, rejected.getPublisher().getStream().getName());
        ask.findViewById(R.id.dialog_new_guest_reject_button).performClick();
        // The rejected guest's connection id, read from its own stream, is what the server's reply
        // must list.
        String connection = rejected.getPublisher().getStream().getConnection().getConnectionId();
        String sessionId = AppController.retrofit.create(ApiInterface.class).getDirectorRTCCode(false).blockingFirst().getSessionId();
        // The rejection is checked at the server: the reply to the disconnect call is polled until
        // it contains the connection id.
        waitFor(() -> disconnectedAtServer(sessionId).contains(connection));
        // Only the accepted muted guest is left as a non-publisher source; the rejected one never
        // gets a tile.
        assertEquals(1, sources(director).stream().filter(s -> !((VonageSource) s).isPublisher()).count());
    }

    @Test
    public void guestsPanelShowsRegeneratesAndSharesTheLink() throws Exception {
        MainSwitcherActivity director = director(chooseMode("inv" + System.nanoTime() + "@example.com"));
        AppHost.ready(director);
        ApiInterface api = AppController.retrofit.create(ApiInterface.class);
        String first = api.getDirectorRTCCode(false).blockingFirst().getCode();
        director.findViewById(R.id.switcher_settings_menu_guests_button).performClick();
        // Idling the main looper runs the panel's posted work before the share field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, text(director, R.id.invite_guests_share_edittext));

        director.findViewById(R.id.invite_guests_generate_button).performClick();
        // Regenerating asks for confirmation first; yes is pressed on the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes_no_yes_button).performClick();
        String copied = director.getString(R.string.new_link_generated_and_copied);
        // Success is reported in an OK dialog once the new code has come back.
        waitFor(() -> copied.equals(dialogTitle()));
        String code = text(director, R.id.invite_guests_share_edittext);
        assertNotEquals(first, code);
        // The panel shows the code the backend now returns for the director.
        assertEquals(code, api.getDirectorRTCCode(false).blockingFirst().getCode());
        // The link is WEB_URL, then /guest/streaming?r= and the code, and regenerating must have
        // put exactly this text on the clipboard.
        String link = AppConfig.WEB_URL + "/guest/streaming?r=" + code;
        ClipboardManager clipboard = (ClipboardManager) director.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        director.findViewById(R.id.invite_guests_share_button).performClick();
        // Share starts a chooser; the wrapped send intent sits in EXTRA_INTENT and carries the
        // link as its text.
        Intent chooser = shadowOf(director).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));

        // the guest, logged in, opens the link: the remote camera has the code
        Activity splash = Robolectric.buildActivity(SplashscreenActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // Opened with the link as ACTION_VIEW data and an account already signed in, the splash
        // screen goes to the remote camera, whose code field must hold the link's r value.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(CameraRemoteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(code, text(guest(next), R.id.remote_camera_code_edittext));
    }

    /** Logged in (tokens and the profile stored as the login screen stores them), camera and mic allowed. */
    private Activity chooseMode(String email) throws Exception {
        Activity choose = AppHost.signedIn(email, ChooseModeActivity.class);
        // The profile is fetched from the backend with the new tokens and stored, which lets the
        // remote camera fill its name field with the profile's name.
        PreferencesManager.INSTANCE.setUserProfile(AppController.retrofit.create(AuthApiInterface.class).getUserProfile().blockingFirst());
        // Granting on the application shadow lets camera and mic open without prompts in every
        // activity built later.
        shadowOf(choose.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        return choose;
    }

    private MainSwitcherActivity director(Activity choose) throws Exception {
        // the director's LAN-camera RTMP server takes port 1935 (fixed in the app); other test JVMs may hold it
        long end = System.currentTimeMillis() + 120_000;
        // Binding a ServerSocket and closing it through try-with-resources checks that port 1935
        // is free without holding it; a busy port is retried every 500 ms until the 120 s
        // deadline, after which the assertion fails.
        while (true) {
            try (ServerSocket port = new ServerSocket(1935)) {
                break;
            } catch (IOException busy) {
                assertTrue("port 1935 stays in use", System.currentTimeMillis() < end);
                Thread.sleep(500);
            }
        }
        choose.findViewById(R.id.choose_button_director).performClick();
        Intent next = shadowOf(choose).getNextStartedActivity();
        // setup runs create, start and resume; idling then runs the main-thread work the director
        // posted while starting.
        MainSwitcherActivity director = Robolectric.buildActivity(MainSwitcherActivity.class, next).setup().get();
        opened.add(director);
        shadowOf(Looper.getMainLooper()).idle();
        return director;
    }

    /** A remote camera of the same account: its code field is filled with the account's invite code. */
    private CameraRemoteActivity joinedGuest(boolean micOff) throws Exception {
        // Built from the application context, not through ChooseModeActivity; the code field is
        // filled asynchronously with the account's invite code, hence the wait.
        CameraRemoteActivity guest = guest(new Intent(RuntimeEnvironment.getApplication(), CameraRemoteActivity.class));
        waitFor(() -> !text(guest, R.id.remote_camera_code_edittext).isEmpty());
        if (micOff) guest.findViewById(R.id.guest_controls_audio_on_off).performClick();
        guest.findViewById(R.id.guest_controls_join_session_button).performClick();
        waitFor(() -> guest.getPublisher().getStream() != null);
        return guest;
    }

    private static Dialog guestDialog(Activity director, String name) throws Exception {
        // The expected title is the new_guest format string with the guest's name put in.
        String title = String.format(director.getString(R.string.new_guest), name);
        // The latest dialog must be showing and hold the new-guest title view, so an OK dialog or
        // a closed one doesn't match.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_new_guest_title) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, text(dialog, R.id.dialog_new_guest_title));
        return dialog;
    }

    private static List<Source> sources(Activity director) {
        // All items of the live grid's adapter, the director's own camera included.
        return ((SourceAdapter) ((RecyclerView) director.findViewById(R.id.switcher_sources_live_recycler)).getAdapter()).getItems();
    }

    /** The guest's source in the director's live grid (not the director's own camera). */
    private static VonageSource source(Activity director) {
        // The first VonageSource not marked as publisher, or null when there is none, which lets a
        // wait detect the guest's removal.
        return (VonageSource) sources(director).stream()
                .filter(s -> s instanceof VonageSource && !((VonageSource) s).isPublisher()).findFirst().orElse(null);
    }

    private static View tile(Activity director, Source source) {
        RecyclerView recycler = director.findViewById(R.id.switcher_sources_live_recycler);
        // The source's index in the adapter items picks its view holder, and the click target is
        // that item's template wrapper.
        return recycler.findViewHolderForAdapterPosition(sources(director).indexOf(source)).itemView.findViewById(R.id.item_template_wrapper);
    }

    /** The connections the server was asked to disconnect from the session (asked with an empty list). */
    private static String disconnectedAtServer(String sessionId) {
        try {
            // The base URL comes from the switcher.server.url system property; a trailing slash is
            // dropped so the path joins with a single slash.
            HttpURLConnection put = (HttpURLConnection) new URL(System.getProperty("switcher.server.url").replaceAll("/$", "")
                    + "/l2s-service/invite-codes/disconnect/sessions/" + sessionId).openConnection();
            put.setRequestMethod("PUT");
            // The same access token the app holds, sent with the UserToken scheme.
            put.setRequestProperty("Authorization", "UserToken " + AppController.accessToken);
            put.setRequestProperty("Content-Type", "application/json");
            put.setDoOutput(true);
            put.getOutputStream().write("{\"connectionIds\":[]}".getBytes(StandardCharsets.UTF_8));
            // The reply body comes back as raw text; callers only check whether it contains a
            // connection id.
            return new String(put.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // I/O failures become an AssertionError, so the helper can be called inside a waitFor
            // lambda without a checked exception.
            throw new AssertionError(e);
        }
    }

    private CameraRemoteActivity guest(Intent intent) {
        CameraRemoteActivity guest = Robolectric.buildActivity(CameraRemoteActivity.class, intent).setup().get();
        // Front insertion makes leaveSessions disconnect guests before it destroys the director.
        opened.add(0, guest);
        shadowOf(Looper.getMainLooper()).idle();
        return guest;
    }

    private static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Object screen, int id) {
        // screen must be an Activity or a Dialog, and the view must be a TextView; anything else
        // fails with a ClassCastException.
        View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when there is no dialog, when the latest one is closed, or when it has no OK title
        // view, so callers compare with the expected string through equals.
        TextView title = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.dialog_ok_title);
        return title == null ? null : title.getText().toString();
    }

}
