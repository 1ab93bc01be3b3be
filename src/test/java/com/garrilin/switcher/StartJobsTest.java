/*
 * Walks the app's start and account flows through its activities: the splash and its version
 * check, onboarding and language choice, login, forgot and reset password, account activation from
 * a mailed link, and log out. Each screen is built with Robolectric and clicked, then nextStarted
 * takes the intent it started so the next screen can be built from that intent, as Android would.
 * Accounts and mails go through the app's own retrofit client and TestBackend, and two system
 * properties change the server's answers. clearSettings clears them and closes AppHost after each
 * test.
 */
package com.garrilin.switcher;

import static com.garrilin.switcher.AppHost.waitWithClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.PicassoProvider;
import com.facebook.internal.FacebookInitProvider;
import com.garrilin.switcher.api.AuthApiInterface;
import com.garrilin.switcher.application.AppController;
import com.garrilin.switcher.model.RegisterData;
import com.garrilin.switcher.model.login.LoginData;
import com.garrilin.switcher.ui.activity.ChooseModeActivity;
import com.garrilin.switcher.ui.activity.ForgotPasswordActivity;
import com.garrilin.switcher.ui.activity.LoginActivity;
import com.garrilin.switcher.ui.activity.MainSwitcherActivity;
import com.garrilin.switcher.ui.activity.OnBoardingActivity;
import com.garrilin.switcher.ui.activity.ResetPasswordActivity;
import com.garrilin.switcher.ui.activity.SplashscreenActivity;
import com.garrilin.switcher.ui.activity.WelcomeActivity;
import com.garrilin.switcher.util.PreferencesManager;
import com.garrilin.switcher.util.constants.AppConfig;
import com.garrilin.switcher.util.constants.IntentKeys;

import backend.Accounts;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the app's start: the splash and its version check, onboarding to the welcome screen, forgot and
 * reset password and account activation from their deep links, and log out; answered by the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StartJobsTest {

    @After
    public void clearSettings() {
        // Clears the properties the tests set to change the server's version and activation
        // answers, so they don't carry into the next test.
        System.clearProperty("backend.clientVersion");
        System.clearProperty("backend.requireActivation");
        AppHost.close();
    }

    @Test
    public void splashWithoutTokenOpensOnboarding() throws Exception {
        // With no stored token the splash goes to onboarding.
        AppHost.launch();
        assertEquals(OnBoardingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void splashWithStoredTokenOpensChooseMode() throws Exception {
        // A stored token sends the splash to the mode chooser instead.
        AppHost.signedIn(email("token"), SplashscreenActivity.class);
        assertEquals(ChooseModeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void newerServerVersionShowsUpdateDialogOnly() throws Exception {
        // A server version higher than the app's makes the splash show the update dialog and go no
        // further.
        System.setProperty("backend.clientVersion", "2");
        AppHost.launch();
        waitWithClock(() -> dialogTitle() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_app_version_title), dialogTitle());
        TextView question = dialog.findViewById(R.id.dialog_ok_question);
        URLSpan[] links = ((Spanned) question.getText()).getSpans(0, question.length(), URLSpan.class);
        // The dialog's text links to the store listing for the app's own package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + question.getContext().getPackageName(), links[0].getURL());
        // The dialog can't be cancelled and has no OK button, so back leaves it showing and no
        // next screen is started.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_ok_button).getVisibility());
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void onboardingCarouselLinksAndSignIn() throws Exception {
        // the manifest's providers that start Picasso and the Facebook SDK, created as Android creates them at start
        String app = AppHost.application().getPackageName();
        Robolectric.setupContentProvider(PicassoProvider.class, app + ".com.squareup.picasso");
        Robolectric.setupContentProvider(FacebookInitProvider.class, app + ".FacebookInitProvider");
        Activity onboarding = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        ViewPager pager = onboarding.findViewById(R.id.onboarding_viewpager);
        // Four onboarding pages with one indicator tab each; moving to the last page, index 3,
        // selects its tab.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, ((TabLayout) onboarding.findViewById(R.id.onboarding_tab_indicator)).getTabCount());
        pager.setCurrentItem(3);
        assertEquals(3, ((TabLayout) onboarding.findViewById(R.id.onboarding_tab_indicator)).getSelectedTabPosition());

        onboarding.findViewById(R.id.onboarding_privacy_button).performClick();
        Intent tab = nextStarted();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(AppConfig.PRIVACY_URL, tab.getDataString());
        // The session extra shows the page opens in a custom tab rather than a plain browser
        // intent.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        onboarding.findViewById(R.id.onboarding_help_button).performClick();
        assertEquals(AppConfig.HELP_URL, nextStarted().getDataString());

        onboarding.findViewById(R.id.onboarding_signin_button).performClick();
        // The start button is disabled as soon as it is clicked, before the welcome screen is
        // started.
        assertFalse(onboarding.findViewById(R.id.onboarding_signin_button).isEnabled());
        Intent welcome = nextStarted();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        Activity welcomeScreen = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        welcomeScreen.findViewById(R.id.welcome_button_signin).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void spanishPickedOnOnboardingShowsThereAndOnTheNextScreen() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class, AppHost.application().getPackageName() + ".com.squareup.picasso");
        ActivityController<OnBoardingActivity> onboarding = Robolectric.buildActivity(OnBoardingActivity.class).setup();
        Spinner languages = onboarding.get().findViewById(R.id.onboarding_language_spinner);
        // Two languages are offered, with Spanish second.
        assertEquals(2, languages.getAdapter().getCount());
        assertEquals("Español", languages.getAdapter().getItem(1));
        languages.setSelection(1);
        // Picking one recreates the screen; 100 ms on the clock lets that run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // the screen is made anew in Spanish
        TextView start = onboarding.get().findViewById(R.id.onboarding_signin_button);
        assertEquals("Comenzar", start.getText().toString());
        start.performClick();
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, nextStarted()).setup().get();
        // The next screen is in Spanish too, so the choice outlives the onboarding screen.
        assertEquals("Iniciar sesión con correo electrónico", ((TextView) welcome.findViewById(R.id.welcome_button_signin)).getText().toString());
    }

    @Test
    public void forgotPasswordMailThenResetFromDeepLink() throws Exception {
        AppHost.application();
        // A new account, so the mail found below belongs to this test.
        String email = newAccount("forgot");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_forgot_password).performClick();
        Intent next = nextStarted();
        assertEquals(ForgotPasswordActivity.class.getName(), next.getComponent().getClassName());
        Activity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, next).setup().get();
        fill(forgot, R.id.forgot_password_email, email);
        forgot.findViewById(R.id.forgot_password_button).performClick();
        String sent = forgot.getString(R.string.email_sent);
        // The email_sent dialog shows once the server has accepted the request.
        waitWithClock(() -> sent.equals(dialogTitle()));
        Accounts.Mail mail = lastMail(email);
        assertEquals("Reset your password", mail.subject);

        // Opens the mailed link as Android would, which lands on the splash.
        fromLink(mail.link);
        Intent reset = nextStarted();
        assertEquals(ResetPasswordActivity.class.getName(), reset.getComponent().getClassName());
        // The splash passes the mail's code on to the reset screen.
        assertEquals(mail.code, reset.getStringExtra(IntentKeys.Companion.getRESET_PASSWORD_LINK()));
        Activity resetScreen = Robolectric.buildActivity(ResetPasswordActivity.class, reset).setup().get();
        fill(resetScreen, R.id.reset_password_password, "newpassword2");
        fill(resetScreen, R.id.reset_password_confirm_password, "newpassword2");
        resetScreen.findViewById(R.id.reset_password_button).performClick();
        Intent loginAgain = nextStarted();
        assertEquals(LoginActivity.class.getName(), loginAgain.getComponent().getClassName());
        // After a reset the login screen is started and the success dialog is shown.
        assertEquals(resetScreen.getString(R.string.password_changed_successfully), dialogTitle());

        assertNotNull(login(email, "newpassword2").getAccessToken());
        // The old password no longer logs in.
        assertThrows(RuntimeException.class, () -> login(email, "password1"));
    }

    @Test
    public void forgotAndResetPasswordRules() throws Exception {
        AppHost.application();
        Activity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        fill(forgot, R.id.forgot_password_email, "not-an-email");
        forgot.findViewById(R.id.forgot_password_button).performClick();
        // An invalid address is refused by the screen itself, so the dialog is checked without
        // waiting.
        assertEquals(forgot.getString(R.string.email_must_be_valid), dialogTitle());
        // no account with this email: the server answers 404 and the button comes back
        fill(forgot, R.id.forgot_password_email, email("nobody"));
        forgot.findViewById(R.id.forgot_password_button).performClick();
        String cannot = forgot.getString(R.string.forgot_password);
        waitWithClock(() -> cannot.equals(dialogTitle()));
        assertTrue(forgot.findViewById(R.id.forgot_password_button).isEnabled());

        // A reset screen holding a code the server doesn't know, which is reached only once the
        // local checks pass.
        Activity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
                new Intent().putExtra(IntentKeys.Companion.getRESET_PASSWORD_LINK(), "unknown-token")).setup().get();
        fill(reset, R.id.reset_password_password, "short");
        fill(reset, R.id.reset_password_confirm_password, "short");
        reset.findViewById(R.id.reset_password_button).performClick();
        // The checks run in this order: at least 8 characters, then a matching confirmation, then
        // the server.
        assertEquals(reset.getString(R.string.password_must_be_at_least_8), dialogTitle());
        fill(reset, R.id.reset_password_password, "newpassword2");
        fill(reset, R.id.reset_password_confirm_password, "newpassword3");
        reset.findViewById(R.id.reset_password_button).performClick();
        assertEquals(reset.getString(R.string.passwords_must_match), dialogTitle());
        fill(reset, R.id.reset_password_confirm_password, "newpassword2");
        reset.findViewById(R.id.reset_password_button).performClick();
        String error = reset.getString(R.string.password_changed_error);
        waitWithClock(() -> error.equals(dialogTitle()));
        // A refused reset shows the error, re-enables the button and starts no screen.
        assertTrue(reset.findViewById(R.id.reset_password_button).isEnabled());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void activateAccountFromDeepLink() throws Exception {
        AppHost.application();
        String email = newAccount("activate");
        // Set after registering, so the new account must be activated before it can log in.
        System.setProperty("backend.requireActivation", "true");
        assertThrows(RuntimeException.class, () -> login(email, "password1"));
        Accounts.Mail mail = lastMail(email);

        fromLink(mail.link);
        String activated = RuntimeEnvironment.getApplication().getString(R.string.account_activation);
        waitWithClock(() -> activated.equals(dialogTitle()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.account_activate_successfully),
                text(dialog, R.id.dialog_ok_question));
        // Opening the link activated the account, so the same password now logs in.
        assertNotNull(login(email, "password1").getAccessToken());
        // after the dialog the start goes on: version check, then onboarding
        dialog.findViewById(R.id.dialog_ok_button).performClick();
        // No token is stored, so after the dialog the start goes on to onboarding.
        assertEquals(OnBoardingActivity.class.getName(), nextStarted().getComponent().getClassName());

        // a used code is refused
        fromLink(mail.link);
        String error = RuntimeEnvironment.getApplication().getString(R.string.account_activate_error);
        // Waits for a dialog whose question is the activation error, since the code was already
        // used.
        waitWithClock(() -> dialogTitle() != null && error.equals(text(ShadowDialog.getLatestDialog(), R.id.dialog_ok_question)));
    }

    @Test
    public void logOutFromAccountPanelOpensWelcome() throws Exception {
        MainSwitcherActivity main = AppHost.signedIn(email("logout"), MainSwitcherActivity.class);
        // On each poll this clicks the account button and idles, until the logout button exists.
        waitWithClock(() -> {
            main.findViewById(R.id.toolbar_account).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return main.findViewById(R.id.account_logout_button) != null;
        });
        main.findViewById(R.id.account_logout_button).performClick();
        Intent welcome = nextStarted();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // The welcome screen is started with CLEAR_TASK, so no earlier screen stays in the back
        // stack.
        assertTrue((welcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The token is cleared to an empty string both in preferences and in AppController.
        assertEquals("", PreferencesManager.INSTANCE.getAuthToken());
        assertEquals("", AppController.accessToken);
    }

    /** The splash as Android starts it for a link: the activity the manifest's filters resolve. */
    private static void fromLink(String link) throws Exception {
        // A browsable VIEW intent limited to the app's package, as a browser sends for a link.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
        // The manifest must resolve the link to exactly one activity, the splash, which is then
        // started with the intent.
        assertEquals(1, found.size());
        assertEquals(SplashscreenActivity.class.getName(), found.get(0).activityInfo.name);
        Robolectric.buildActivity(SplashscreenActivity.class, view).setup();
    }

    private static String newAccount(String prefix) {
        String email = email(prefix);
        AppController.retrofit.create(AuthApiInterface.class)
                .register(new RegisterData("Ann Lee", email, "password1", AppController.installationId)).blockingFirst().close();
        return email;
    }

    private static String email(String prefix) {
        // nanoTime makes each address new, so tests don't share accounts.
        return prefix + System.nanoTime() + "@example.com";
    }

    /**
     * Logs in through the API client and blocks for the token; a refused login surfaces as a
     * RuntimeException.
     */
    private static com.garrilin.switcher.model.Token login(String email, String password) {
        return AppController.retrofit.create(AuthApiInterface.class)
                .loginWithUsernameAndPassword(new LoginData(AppController.installationId, email, password)).blockingFirst();
    }

    private static Accounts.Mail lastMail(String email) throws Exception {
        Accounts.Mail last = null;
        // Keeps the last mail sent to this address, so the most recent one wins; at least one must
        // exist.
        for (Accounts.Mail mail : TestBackend.start().mails()) if (email.equals(mail.to)) last = mail;
        assertNotNull(last);
        return last;
    }

    private static void fill(Activity activity, int id, String text) {
        EditText edit = activity.findViewById(id);
        edit.setText(text);
        // focus as a tap gives it (Robolectric's getCurrentFocus answers only what the test sets): the
        // dialogs of these screens show only while a view has focus
        edit.requestFocus();
        shadowOf(activity).setCurrentFocus(edit);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog is showing or the latest one has no OK title, which lets it serve as
        // a polling condition.
        if (dialog == null || !dialog.isShowing()) return null;
        TextView title = dialog.findViewById(R.id.dialog_ok_title);
        return title == null ? null : title.getText().toString();
    }

    /** The next activity started, waiting for the network and the splash's short delay. */
    private static Intent nextStarted() throws InterruptedException {
        AtomicReference<Intent> started = new AtomicReference<>();
        waitWithClock(() -> {
            // getNextStartedActivity removes the intent it returns, so each call yields the next
            // started activity in order.
            started.set(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            return started.get() != null;
        });
        return started.get();
    }
}
