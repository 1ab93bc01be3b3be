/*
 * Exercises the director screen, MainSwitcherActivity, for a freshly signed-in account against the
 * test backend. The tests cover adding destinations of each kind, toggling and deleting them,
 * free-plan limits, countdown and watermark, plan changes delivered by push, and refusals while
 * live. Most tests open the screen through director(), which stores its controller in the static
 * screen field; @After destroys that screen, clears the backend's system properties, and resets
 * the backend's plan and free-minute settings. Each check compares the screen's own list with
 * serverOutputs(), the backend's list, so a change must reach both. Dialog texts are read with
 * latestShown, which scans the shown dialogs from newest to oldest.
 */
package com.garrilin.switcher;

import static com.garrilin.switcher.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.internal.FacebookInitProvider;
import com.galleno.capture.VideoSourceKind;
import com.facebook.login.LoginResult;
import com.garrilin.switcher.api.ApiInterface;
import com.garrilin.switcher.application.AppController;
import com.garrilin.switcher.fcm.MyFirebaseMessagingService;
import com.garrilin.switcher.model.Output;
import com.garrilin.switcher.model.RTMPDestination;
import com.garrilin.switcher.ui.activity.ChooseModeActivity;
import com.garrilin.switcher.ui.activity.FacebookLoginCallback;
import com.garrilin.switcher.ui.activity.MainSwitcherActivity;
import com.garrilin.switcher.util.PreferencesManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.messaging.RemoteMessage;

import backend.Accounts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/** The director's destinations, free-plan rules and plan changes, answered by the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DestinationsJobsTest {

    private static ActivityController<MainSwitcherActivity> screen;

    @After
    public void closeDirectorAndClearSettings() throws Exception {
        // the director's RTMP server holds port 1935 until the screen is destroyed
        if (screen != null) screen.pause().stop().destroy();
        // Reset so a test that never opens a screen does not tear down the previous test's
        // controller again.
        screen = null;
        // These properties switch the backend into special answers and are process-wide, so a test
        // that set them must not leak them into the next one.
        for (String name : List.of("instagramStep", "usageMissing")) System.clearProperty("backend." + name);
        // Undoes the plan and free-minute overrides that some tests apply to the shared backend.
        TestBackend.start().paidPlan("");
        TestBackend.start().freeMinutes(null);
    }

    @Test
    public void localFileAddedListedToggledDeleted() throws Exception {
        MainSwitcherActivity director = director(false);
        openOption(director, R.id.add_output_add_local_video_wrapper);
        awaitAdded(director, "local-video-file");
        // The account is new, so the local file is the only output and sits at index 0.
        Output file = director.getOutputsFragment().getUserOutputsList().get(0);
        assertEquals(director.getString(R.string.local_video_file), file.getTitle());
        assertTrue(file.getEnabled());

        // One tap on the row toggles the output; the screen's list changes first, then the
        // server's copy is checked.
        row(director, 0).findViewById(R.id.item_output_wrapper).performClick();
        waitFor(() -> !director.getOutputsFragment().getUserOutputsList().get(0).getEnabled());
        assertFalse(serverOutputs().get(0).getEnabled());
        row(director, 0).findViewById(R.id.item_output_wrapper).performClick();
        waitFor(() -> director.getOutputsFragment().getUserOutputsList().get(0).getEnabled());

        row(director, 0).findViewById(R.id.item_output_delete_icon).performClick();
        // Deletion only happens after the Yes button in the confirmation dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_yes_button).performClick();
        waitFor(() -> director.getOutputsFragment().getUserOutputsList().isEmpty());
        assertTrue(serverOutputs().isEmpty());
    }

    @Test
    public void outputsLimitAndLiveStreamRefuseChanges() throws Exception {
        AppHost.signedIn("limit" + System.nanoTime() + "@example.com", ChooseModeActivity.class);
        // Four destinations are created directly through the API before the screen opens, so the
        // list loads them when it starts.
        for (int i = 1; i <= 4; i++) api().addRTMPDestination(new RTMPDestination("", "Server " + i, "rtmp://127.0.0.1/live", "key" + i, false, null, null)).blockingFirst();
        MainSwitcherActivity director = (screen = Robolectric.buildActivity(MainSwitcherActivity.class).setup()).get();
        // Both the plan and all four rows must be loaded before the plan's limit can be applied to
        // a tap.
        waitFor(() -> director.getCurrentPlan() != null && director.getOutputsFragment().getUserOutputsList().size() == 4);
        assertFalse(director.getOutputsFragment().getUserOutputsList().get(3).getEnabled());

        // the free plan allows 3 enabled destinations: the 4th is refused without asking the server
        row(director, 3).findViewById(R.id.item_output_wrapper).performClick();
        // read at once: a later dialog (the free plan's promo) may stand over it
        TextView refused = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_title);
        assertEquals(director.getString(R.string.cannot_enable_output), refused.getText().toString());
        // Running the queued main-thread work first means any request the tap had queued would
        // have reached the server before it is checked.
        idle();
        assertFalse(serverOutputs().get(3).getEnabled());

        // Marking the stream as started makes add, change and delete each show a refusal dialog
        // instead of acting.
        director.setupStreamingStatus("started");
        director.findViewById(R.id.output_add_button).performClick();
        assertEquals(director.getString(R.string.add_destination), dialogTitle());
        row(director, 0).findViewById(R.id.item_output_wrapper).performClick();
        assertEquals(director.getString(R.string.change_destination), dialogTitle());
        row(director, 0).findViewById(R.id.item_output_delete_icon).performClick();
        assertEquals(director.getString(R.string.delete_destination), dialogTitle());
        // None of the three refused actions may reach the server: all four outputs remain and the
        // first is still enabled.
        idle();
        assertEquals(4, serverOutputs().size());
        assertTrue(serverOutputs().get(0).getEnabled());
    }

    @Test
    public void customRtmpLockedOnFreePlanThenAddedAndEditedAfterPlanChange() throws Exception {
        MainSwitcherActivity director = director(false);
        waitFor(() -> director.getTotalUsage() != null);
        // On the free plan the screen carries a watermark overlay, and the custom RTMP option
        // shows a lock and a feature-locked dialog.
        assertTrue(director.getVideoSource().sourceExist(VideoSourceKind.Overlay, "watermark_source_id"));
        openOption(director, R.id.add_output_add_rtmp_wrapper);
        assertEquals(View.VISIBLE, pane(director).findViewById(R.id.add_output_add_rtmp_lock_icon).getVisibility());
        assertEquals(director.getString(R.string.feature_locked), dialogTitle());

        // the server moves the user to a paid plan and says so by push: the plan is checked again
        TestBackend.start().paidPlan("switcher_pro_monthly");
        // The push only says the plan changed; the screen must fetch the plan again to see the
        // paid plan set just above.
        push("user_plan_changed", "changeTrigger", "new_subscription");
        waitFor(() -> "switcher_pro_monthly".equals(director.getCurrentPlan().getPlayStoreId()));
        assertEquals(director.getString(R.string.notification_title_plan_changed), dialogTitle());
        // On the paid plan the free countdown is hidden and the watermark overlay is removed.
        assertEquals(View.GONE, director.findViewById(R.id.toolbar_free_usage_countdown_wrapper).getVisibility());
        assertFalse(director.getVideoSource().sourceExist(VideoSourceKind.Overlay, "watermark_source_id"));

        // The same option, tapped again after the upgrade, now opens the custom RTMP form instead
        // of the lock dialog.
        pane(director).findViewById(R.id.add_output_add_rtmp_wrapper).performClick();
        idle();
        fill(pane(director), R.id.add_custom_rtmp_title_edittext, "Studio");
        fill(pane(director), R.id.add_custom_rtmp_ip_edittext, "rtmp://127.0.0.1:1935/live");
        pane(director).findViewById(R.id.add_custom_rtmp_save_button).performClick();
        // Saving with a title and URL but no stream key is refused on the spot.
        assertEquals(director.getString(R.string.the_stream_key_is_mandatory), dialogTitle());
        fill(pane(director), R.id.add_custom_rtmp_stream_name_edittext, "key1");
        pane(director).findViewById(R.id.add_custom_rtmp_save_button).performClick();
        awaitAdded(director, "rtmp");

        row(director, 0).findViewById(R.id.item_output_delete_icon).performClick();
        // The delete icon's dialog also offers Edit, which opens the form filled with the stored
        // values.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_edit_button).performClick();
        // The form is shown and filled asynchronously, so the wait holds until the stored key
        // appears in it.
        waitFor(() -> pane(director) != null && pane(director).findViewById(R.id.add_custom_rtmp_title_edittext) != null
                && "key1".equals(text(pane(director), R.id.add_custom_rtmp_stream_name_edittext)));
        assertEquals("Studio", text(pane(director), R.id.add_custom_rtmp_title_edittext));
        fill(pane(director), R.id.add_custom_rtmp_title_edittext, "Studio B");
        pane(director).findViewById(R.id.add_custom_rtmp_save_button).performClick();
        String edited = director.getString(R.string.new_destination_was_successfully_edited);
        waitFor(() -> edited.equals(dialogTitle()));
        waitFor(() -> "Studio B".equals(director.getOutputsFragment().getUserOutputsList().get(0).getTitle()));
    }

    @Test
    public void instagramAddedAfterCodeConfirmation() throws Exception {
        // Makes the backend ask for a security code after the Instagram credentials, instead of
        // adding the account at once.
        System.setProperty("backend.instagramStep", "two_factor_required");
        MainSwitcherActivity director = director(false);
        openOption(director, R.id.add_output_add_instagram_wrapper);
        fill(pane(director), R.id.add_instagram_username_edittext, "studio.cam");
        fill(pane(director), R.id.add_instagram_password_edittext, "secret1");
        pane(director).findViewById(R.id.add_instagram_save_button).performClick();
        String codeTitle = director.getString(R.string.add_instagram_code);
        // The pane switches to code entry; the code is then typed into the same password field.
        waitFor(() -> codeTitle.equals(text(pane(director), R.id.add_instagram_title)));
        // reduce keeps the last matching mail, so the code comes from the newest security mail.
        Accounts.Mail mail = TestBackend.start().mails().stream().filter(m -> "Instagram security code".equals(m.subject))
                .reduce((a, b) -> b).orElseThrow();

        // Always sends a code different from the mailed one: if the mail holds 000000 the wrong
        // code is 111111, otherwise it is 000000.
        fill(pane(director), R.id.add_instagram_password_edittext, "000000".equals(mail.code) ? "111111" : "000000");
        pane(director).findViewById(R.id.add_instagram_save_button).performClick();
        String invalid = director.getString(R.string.invalid_confirmation_code);
        waitFor(() -> invalid.equals(dialogTitle()));
        fill(pane(director), R.id.add_instagram_password_edittext, mail.code);
        pane(director).findViewById(R.id.add_instagram_save_button).performClick();
        awaitAdded(director, "instagram");
    }

    @Test
    public void linkedInAddedThroughOAuthRedirect() throws Exception {
        MainSwitcherActivity director = director(false);
        openOption(director, R.id.add_output_add_linkedin_wrapper);
        // Twitch uses the same redirect helper, so the authorization page is found under the
        // LinkedIn WebView id for both providers.
        deliverOAuthRedirect(director);
        awaitAdded(director, "linkedin");
    }

    @Test
    public void twitchAddedThroughOAuthRedirect() throws Exception {
        MainSwitcherActivity director = director(false);
        openOption(director, R.id.add_output_add_twitch_wrapper);
        deliverOAuthRedirect(director);
        awaitAdded(director, "twitch");
    }

    @Test
    public void facebookAddedFromSignInResult() throws Exception {
        MainSwitcherActivity director = director(false);
        // Android creates the manifest's providers before the app starts; the SDK initializes in its own
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.garrilin.switcher.FacebookInitProvider");
        openOption(director, R.id.add_output_add_facebook_wrapper);
        // The token expires one hour ahead, 3,600,000 ms after now, and grants the publish_video
        // permission.
        AccessToken token = new AccessToken("fb-token-1", "app", "fb-user-1", List.of("publish_video"), null, null, null, new Date(System.currentTimeMillis() + 3_600_000), null, null);
        // the callback the app registered on its hidden login button, as the Facebook SDK calls it
        new FacebookLoginCallback(director, false).onSuccess(new LoginResult(token, Set.of("publish_video"), Set.of()));
        awaitAdded(director, "facebook");
    }

    @Test
    public void youTubeAddedFromSignInResult() throws Exception {
        MainSwitcherActivity director = director(false);
        openOption(director, R.id.add_output_add_youtube_wrapper);
        // Choosing YouTube starts the sign-in activity for a result; its intent is needed to send
        // the answer back.
        Intent signIn = shadowOf(director).getNextStartedActivityForResult().intent;
        assertNotNull(signIn);
        // the sign-in activity's answer: the account with a server auth code for the youtube scope
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g-user-1\",\"email\":\"cam@example.com\",\"serverAuthCode\":\"g-code-1\","
                + "\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\",\"obfuscatedIdentifier\":\"g1\","
                + "\"grantedScopes\":[\"openid\",\"https://www.googleapis.com/auth/youtube\"]}");
        // The result carries the account under the googleSignInAccount extra, as the sign-in
        // activity would return it.
        shadowOf(director).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        awaitAdded(director, "youtube");
    }

    @Test
    public void freePlanCountdownWatermarkAndPromoAtFiveAndOneMinutesAndWhenSpent() throws Exception {
        // Passing true marks the tutorial as finished before the screen opens.
        MainSwitcherActivity director = director(true);
        waitFor(() -> director.getTotalUsage() != null);
        assertEquals(View.VISIBLE, director.findViewById(R.id.toolbar_free_usage_countdown_wrapper).getVisibility());
        assertEquals("10:00", countdown(director));
        assertEquals(director.getString(R.string.current_plan, "Free"), ((TextView) director.findViewById(R.id.toolbar_free_usage_plan_name)).getText().toString());
        assertTrue(director.getVideoSource().sourceExist(VideoSourceKind.Overlay, "watermark_source_id"));
        // Ten free minutes left when the screen opens, so the promo already shows the ten-minute
        // text.
        assertEquals("Only 10 minutes of free streaming left.", promoText());

        // The stream must be in the ready state for the start button to begin streaming and run
        // the countdown.
        director.setupStreamingStatus("ready");
        director.findViewById(R.id.start_streaming_button).performClick();
        // Advancing the main looper clock moves the countdown: 290 s after 10:00 leaves 05:10.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(290));
        assertEquals("05:10", countdown(director));
        // 10 s more makes 300 s, five minutes used, which triggers the five-minute promo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Only 5 minutes of free streaming left.", promoText());
        // 240 s more makes 540 s, one minute left, for the one-minute promo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240));
        assertEquals("Only 1 minutes of free streaming left.", promoText());
        // 61 s more makes 601 s, past the 600 s allowance, so the spent-all promo appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(director.getString(R.string.spent_all_minutes), promoText());
    }

    @Test
    public void goingLiveRefusedWithoutMinutesOrEnabledDestinationAndUsageRechecked() throws Exception {
        // Zero free minutes: the countdown reads 00:00 and starting is refused with the spent-all
        // promo.
        TestBackend.start().freeMinutes(0.0);
        MainSwitcherActivity director = director(true);
        waitFor(() -> director.getTotalUsage() != null);
        assertEquals("00:00", countdown(director));
        director.findViewById(R.id.start_streaming_button).performClick();
        assertEquals(director.getString(R.string.spent_all_minutes), promoText());

        // no usage recorded yet (404): the plan's whole minutes are left; the plan change push re-checks
        TestBackend.start().freeMinutes(null);
        System.setProperty("backend.usageMissing", "true");
        push("user_plan_changed", "changeTrigger", "subscription_renewed");
        // The push makes the screen fetch usage again, so the countdown returns to the full 10:00
        // and minutes used reads 0.
        waitFor(() -> "10:00".equals(countdown(director)));
        assertEquals(0.0, director.getTotalUsage().getMinutesUsed(), 0);
        director.findViewById(R.id.start_streaming_button).performClick();
        // With minutes available the next refusal comes from having no enabled destination, since
        // this account has none.
        assertEquals(director.getString(R.string.you_must_have_at_least_one_destination_enabled), dialogTitle());
    }

    // --- helpers ---

    private static MainSwitcherActivity director(boolean tutorialDone) throws Exception {
        // Each call signs in a fresh account, so destination lists never carry over between tests.
        AppHost.signedIn("dest" + System.nanoTime() + "@example.com", ChooseModeActivity.class);
        // The tutorial flag is stored before the screen is built, so the screen reads it when it
        // starts.
        PreferencesManager.INSTANCE.putIsTutorialFinished(tutorialDone);
        // The controller is kept in the static field so @After can destroy the screen.
        MainSwitcherActivity director = (screen = Robolectric.buildActivity(MainSwitcherActivity.class).setup()).get();
        // Plan and usage load asynchronously; tests that check limits or the countdown need both
        // loaded first.
        waitFor(() -> director.getCurrentPlan() != null && director.getTotalUsage() != null);
        return director;
    }

    /** Opens the add-destination options from the destinations list and taps one of them. */
    private static void openOption(MainSwitcherActivity director, int option) throws Exception {
        director.findViewById(R.id.output_add_button).performClick();
        // The options pane is added to the right-hand fragment container asynchronously, so the
        // option is tapped only once its view exists and is visible.
        waitFor(() -> pane(director) != null && pane(director).findViewById(option) != null
                && pane(director).findViewById(option).getVisibility() == View.VISIBLE);
        pane(director).findViewById(option).performClick();
        // Runs the work the tap queued, so the next screen or dialog is in place when the caller
        // continues.
        idle();
    }

    /** The success dialog, then the refreshed list holding one output of the type. */
    private static void awaitAdded(MainSwitcherActivity director, String type) throws Exception {
        String added = director.getString(R.string.new_destination_was_successfully_added);
        // (without Play services, Google's sign-in client may put its own error dialog over it)
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.dialog_ok_title) != null
                && added.equals(((TextView) d.findViewById(R.id.dialog_ok_title)).getText().toString())));
        // After the dialog, both the screen's list and the server must hold an output of that
        // account type.
        waitFor(() -> director.getOutputsFragment().getUserOutputsList().stream().anyMatch(o -> o.getSocialMediaAccountType().equals(type)));
        assertTrue(serverOutputs().stream().anyMatch(o -> o.getSocialMediaAccountType().equals(type)));
    }

    /**
     * The provider page the WebView opened, asked of the stand-in (which plays the provider), and its
     * redirect handed to the page's WebViewClient as the WebView hands it on.
     */
    private static void deliverOAuthRedirect(MainSwitcherActivity director) throws Exception {
        // The WebView's first URL load happens later, so the wait also requires a recorded URL.
        waitFor(() -> pane(director).findViewById(R.id.add_linkedin_webview) != null
                && shadowOf((WebView) pane(director).findViewById(R.id.add_linkedin_webview)).getLastLoadedUrl() != null);
        WebView web = pane(director).findViewById(R.id.add_linkedin_webview);
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // The backend's base URL is joined with the page path without its leading slash, so a path
        // of /a/b becomes a/b, followed by the original encoded query.
        HttpURLConnection http = (HttpURLConnection) new URL(TestBackend.start().url() + page.getPath().substring(1) + "?" + page.getEncodedQuery()).openConnection();
        // Redirects are not followed, so the 302 and its Location header, the provider's callback
        // URL with the code, can be read.
        http.setInstanceFollowRedirects(false);
        assertEquals(302, http.getResponseCode());
        String redirect = http.getHeaderField("Location");
        http.disconnect();
        // Handing the redirect to the page's own client lets the screen read the callback the way
        // it would from a real WebView.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
    }

    private static void push(String type, String key, String value) {
        // Robolectric creates and starts the service; the message is then delivered by calling
        // onMessageReceived directly.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The message carries only data fields: its type and one extra key with its value.
        service.onMessageReceived(new RemoteMessage.Builder("switcher@fcm").addData("type", type).addData(key, value).build());
    }

    private static ApiInterface api() {
        // A new proxy each call on the app's shared Retrofit client, so requests carry the
        // signed-in user's tokens.
        return AppController.retrofit.create(ApiInterface.class);
    }

    private static List<Output> serverOutputs() {
        // Blocks until the server's list arrives, giving the state to compare with what the screen
        // shows.
        return api().getUserOutputs().blockingFirst();
    }

    private static View row(MainSwitcherActivity director, int position) {
        View screen = director.getWindow().getDecorView();
        // The RecyclerView only creates row views during layout, so the window is measured and
        // laid out at 1920 by 1080 before a row is looked up; without this the lookup would return
        // null.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1920, 1080);
        RecyclerView list = director.findViewById(R.id.output_recycler);
        // Throws NullPointerException if the position has no row on screen after that layout.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The view of the screen shown in the right-hand pane (the add-destination screens). */
    private static View pane(MainSwitcherActivity director) {
        Fragment shown = director.getSupportFragmentManager().findFragmentById(R.id.switcher_right_fragment_wrapper);
        // Null while no fragment is in the container or before its view is created; callers poll
        // for that inside waitFor.
        return shown == null ? null : shown.getView();
    }

    private static void fill(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    private static String text(View root, int id) {
        // A null root, such as a missing pane, gives null instead of an exception, so this can be
        // polled safely.
        TextView view = root == null ? null : root.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private static String countdown(MainSwitcherActivity director) {
        return ((TextView) director.findViewById(R.id.toolbar_free_usage_countdown)).getText().toString();
    }

    private static String dialogTitle() {
        return latestShown(R.id.dialog_ok_title);
    }

    private static String promoText() {
        return latestShown(R.id.dialog_subscription_promo_text);
    }

    /** The text of the latest dialog still showing that holds the view: the screen may show others of its own. */
    private static String latestShown(int textId) {
        // Runs pending main-thread work first, so dialogs the last action queued are already
        // shown.
        idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the last shown dialog backward, so the newest dialog still showing that holds
        // the view wins; dismissed dialogs are skipped.
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView text = shown.get(i).isShowing() ? shown.get(i).findViewById(textId) : null;
            if (text != null) return text.getText().toString();
        }
        // Null when no showing dialog holds the view, so an equals check against an expected
        // string simply fails.
        return null;
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock; idleFor above is
        // what advances time.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
