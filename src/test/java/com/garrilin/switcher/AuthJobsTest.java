/*
 * Drives the register and login screens through Robolectric while the test backend answers their
 * HTTP calls. Each test types into fields with fill, taps buttons, and waits with waitFor until
 * the expected dialog title or finishing state appears. It then checks which activity was started
 * next and which tokens were stored in PreferencesManager and AppController. newAccount creates
 * accounts directly through the API so the login tests start from a known password. dialogTitle
 * reads the OK-title text of the newest dialog, or null when that dialog is gone.
 */
package com.garrilin.switcher;

import static com.garrilin.switcher.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.garrilin.switcher.api.AuthApiInterface;
import com.garrilin.switcher.application.AppController;
import com.garrilin.switcher.model.RegisterData;
import com.garrilin.switcher.model.UserProfile;
import com.garrilin.switcher.ui.activity.ChooseModeActivity;
import com.garrilin.switcher.ui.activity.LoginActivity;
import com.garrilin.switcher.ui.activity.RegisterActivity;
import com.garrilin.switcher.util.PreferencesManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/** Register, log in and token refresh through the real screens, answered by the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AuthJobsTest {

    @Test
    public void registerThenLoginPrefilled() throws Exception {
        // Starts the application first, because the screens and AppController.retrofit need it.
        AppHost.application();
        // nanoTime makes the address unique, so this signup cannot collide with an account from an
        // earlier test and get the 409 reply.
        String email = "reg" + System.nanoTime() + "@example.com";
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fill(register, R.id.register_fullname, "Ann Lee");
        fill(register, R.id.register_password, "password1");
        fill(register, R.id.register_confirm_password, "password1");

        // The title is asserted right after the click, without waiting, so the bad address is
        // refused on the click itself and no request is made.
        fill(register, R.id.register_email, "not-an-email");
        register.findViewById(R.id.register_button_signup).performClick();
        assertEquals(register.getString(R.string.email_must_be_valid), dialogTitle());

        // an existing email: the server answers 409 and the screen says the account exists
        fill(register, R.id.register_email, newAccount());
        register.findViewById(R.id.register_button_signup).performClick();
        String exists = register.getString(R.string.register_account_exists);
        waitFor(() -> exists.equals(dialogTitle()));
        // After the 409 the signup button must be enabled again, or the retry with a new address
        // below could not be tapped.
        assertTrue(register.findViewById(R.id.register_button_signup).isEnabled());

        fill(register, R.id.register_email, email);
        register.findViewById(R.id.register_button_signup).performClick();
        String done = register.getString(R.string.register_successful);
        waitFor(() -> done.equals(dialogTitle()));
        // Tapping OK on the success dialog is what starts LoginActivity; the intent is read back
        // before any other activity starts.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_button).performClick();
        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen is built from the intent the register screen sent, so the prefilled
        // email and password must come from that intent's data.
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(email, ((EditText) login.findViewById(R.id.login_email)).getText().toString());
        assertEquals("password1", ((EditText) login.findViewById(R.id.login_password)).getText().toString());
    }

    @Test
    public void loginStoresTokensAndOpensChooseMode() throws Exception {
        AppHost.application();
        String email = newAccount();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // A refused login must start nothing and store no token; the empty-string check depends on
        // this test's preferences starting empty.
        logIn(login, email, "wrong-password");
        String invalid = login.getString(R.string.invalid_username_or_password);
        waitFor(() -> invalid.equals(dialogTitle()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", PreferencesManager.INSTANCE.getAuthToken());

        logIn(login, email, "password1");
        // A successful login finishes the screen, so waiting for isFinishing means the tokens have
        // been saved and the next activity started.
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ChooseModeActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(PreferencesManager.INSTANCE.getAuthToken().isEmpty());
        assertFalse(PreferencesManager.INSTANCE.getRefreshToken().isEmpty());
        // The in-memory token that outgoing calls read must match the one persisted in
        // preferences.
        assertEquals(PreferencesManager.INSTANCE.getAuthToken(), AppController.accessToken);
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndCallRetried() throws Exception {
        AppHost.application();
        String email = newAccount();
        // Tells the backend to issue access tokens that last one second. The property is cleared
        // in finally so logins in later tests get normal lifetimes even if this login fails.
        System.setProperty("backend.accessTokenSeconds", "1");
        try {
            Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            logIn(login, email, "password1");
            waitFor(login::isFinishing);
        } finally {
            System.clearProperty("backend.accessTokenSeconds");
        }
        // Both old tokens are kept so the assertions below can prove each one was replaced.
        String expired = AppController.accessToken, oldRefresh = AppController.refreshToken;
        // 1200 ms is more than the 1 second lifetime, so the access token is expired before the
        // next call.
        Thread.sleep(1200);

        AtomicReference<UserProfile> profile = new AtomicReference<>();
        // The call uses AppController.retrofit, the client the screens use, so the profile can
        // only arrive if that client refreshes the token and retries the call.
        AppController.retrofit.create(AuthApiInterface.class).getUserProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(profile::set, error -> { });
        waitFor(() -> profile.get() != null);
        assertEquals(email, profile.get().getEmail());
        // Both tokens must rotate and be written back to preferences, or the next app start would
        // load the expired pair.
        assertNotEquals(expired, AppController.accessToken);
        assertNotEquals(oldRefresh, AppController.refreshToken);
        assertEquals(AppController.accessToken, PreferencesManager.INSTANCE.getAuthToken());
        assertEquals(AppController.refreshToken, PreferencesManager.INSTANCE.getRefreshToken());
    }

    /** A new account on the stand-in backend, with password "password1". */
    private static String newAccount() {
        String email = "user" + System.nanoTime() + "@example.com";
        // blockingFirst waits for the registration reply; the returned body is then closed because
        // only the account's creation matters.
        AppController.retrofit.create(AuthApiInterface.class)
                .register(new RegisterData("Ann Lee", email, "password1", AppController.installationId)).blockingFirst().close();
        return email;
    }

    private static void logIn(Activity login, String email, String password) {
        fill(login, R.id.login_email, email);
        fill(login, R.id.login_password, password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** As a user does: the field is tapped (focused), then typed into. */
    private static void fill(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        // Focus is also set on the shadow so getCurrentFocus on the activity reports this field,
        // as it would after a real tap.
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed or missing dialog gives null, so waitFor keeps polling until the expected
        // dialog is on screen.
        if (dialog == null || !dialog.isShowing()) return null;
        TextView title = dialog.findViewById(R.id.dialog_ok_title);
        // A dialog without the OK-title view, such as a progress dialog, also gives null instead
        // of failing.
        return title == null ? null : title.getText().toString();
    }

}
