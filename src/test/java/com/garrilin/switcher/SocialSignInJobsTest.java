/*
 * Three Robolectric tests tap the Google and Facebook buttons on WelcomeActivity, capture the
 * sign-in activity it starts for a result, and hand back a built result intent through
 * receiveResult, the way each SDK would. Google results carry a GoogleSignInAccount parsed from
 * JSON. Facebook results are built by reflection through LoginClient.Result factories for the
 * exact request the login activity was started with. Success means ChooseModeActivity was started
 * and the tokens and profile are stored in PreferencesManager, matching AppController; every
 * failure must re-enable its button and leave the auth token empty.
 */
package com.garrilin.switcher;

import static com.garrilin.switcher.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookInitProvider;
import com.garrilin.switcher.application.AppController;
import com.garrilin.switcher.ui.activity.ChooseModeActivity;
import com.garrilin.switcher.ui.activity.WelcomeActivity;
import com.garrilin.switcher.util.PreferencesManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Sign-in with Google and Facebook on the welcome screen; the SDKs' answers played as they hand them to the app. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SocialSignInJobsTest {

    @Test
    public void googleSignInStoresTokensAndOpensChooseMode() throws Exception {
        WelcomeActivity welcome = welcome();
        Intent signIn = tapGoogle(welcome);
        // The account goes in the googleSignInAccount extra with an id token; the exchange with
        // the backend is asynchronous, and assertSignedIn waits for it.
        shadowOf(welcome).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", google("g-id-token-1")));
        assertSignedIn(welcome, "Ann Lee");
    }

    @Test
    public void facebookSignInStoresTokensAndOpensChooseMode() throws Exception {
        WelcomeActivity welcome = welcome();
        IntentForResult login = tapFacebook(welcome);
        // nanoTime makes the token string unique; it expires one hour on (3,600,000 ms).
        AccessToken token = new AccessToken("fb-token-" + System.nanoTime(), "app",
                "fb-user-1", List.of("email"), null, null, null, new Date(System.currentTimeMillis() + 3_600_000), null, null);
        // createTokenResult takes the original request and the token, so the SDK pairs the result
        // with the login it started.
        shadowOf(welcome).receiveResult(login.intent, Activity.RESULT_OK, facebookResult(login.intent, "createTokenResult", token));
        // the profile the SDK fetches for the new token (its Graph requests can't reach Facebook here)
        Profile.setCurrentProfile(new Profile("fb-user-1", "Bo", null, "Ray", "Bo Ray", Uri.parse("https://example.com/bo")));
        assertSignedIn(welcome, "Bo Ray");
    }

    @Test
    public void cancelledFailedAndRefusedSignInsLeaveButtonsUsableAndNoTokens() throws Exception {
        WelcomeActivity welcome = welcome();
        // Google: cancelled by the user (12501), then an account without an id token
        shadowOf(welcome).receiveResult(tapGoogle(welcome), Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertTrue(welcome.findViewById(R.id.welcome_button_google).isEnabled());
        // google(null) leaves the tokenId key out of the account JSON, so nothing can be sent to
        // the backend.
        shadowOf(welcome).receiveResult(tapGoogle(welcome), Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", google(null)));
        assertTrue(welcome.findViewById(R.id.welcome_button_google).isEnabled());

        // Facebook: cancelled, failed, then a token the backend refuses (400)
        IntentForResult login = tapFacebook(welcome);
        // A cancelled Facebook login comes back with no data intent.
        shadowOf(welcome).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(welcome.findViewById(R.id.welcome_button_facebook).isEnabled());
        login = tapFacebook(welcome);
        // createErrorResult is looked up with the request plus two String parameters, matching the
        // two string values given.
        shadowOf(welcome).receiveResult(login.intent, Activity.RESULT_OK, facebookResult(login.intent, "createErrorResult", "denied", "no access"));
        assertTrue(welcome.findViewById(R.id.welcome_button_facebook).isEnabled());
        login = tapFacebook(welcome);
        // A blank token string with no expiry, refused by the backend asynchronously, hence the
        // wait that follows.
        AccessToken blank = new AccessToken(" ", "app", "fb-user-2", List.of("email"), null, null, null, null, null, null);
        shadowOf(welcome).receiveResult(login.intent, Activity.RESULT_OK, facebookResult(login.intent, "createTokenResult", blank));
        waitFor(() -> welcome.findViewById(R.id.welcome_button_facebook).isEnabled());

        // After all five failures the stored auth token is still the empty string.
        assertEquals("", PreferencesManager.INSTANCE.getAuthToken());
        // choseMode drains every intent the screen started and finds no ChooseModeActivity among
        // them.
        assertFalse(choseMode(welcome));
    }

    // --- helpers ---

    private static WelcomeActivity welcome() throws Exception {
        // Android creates the manifest's providers before the app starts; the SDK initializes in its own
        String app = AppHost.application().getPackageName();
        // The provider is registered under the app's package plus ".FacebookInitProvider" before
        // the activity is built, so the Facebook SDK is initialized by the time the screen starts.
        Robolectric.setupContentProvider(FacebookInitProvider.class, app + ".FacebookInitProvider");
        return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    /** Taps the Google button: the sign-in activity the client started for its result. */
    private static Intent tapGoogle(WelcomeActivity welcome) {
        welcome.findViewById(R.id.welcome_button_google).performClick();
        // The button stays disabled while the sign-in is in progress; each failure test checks it
        // is enabled again.
        assertFalse(welcome.findViewById(R.id.welcome_button_google).isEnabled());
        IntentForResult started = shadowOf(welcome).getNextStartedActivityForResult();
        // The welcome screen starts Google sign-in with request code 100, and the result must come
        // back under that code.
        assertEquals(100, started.requestCode);
        return started.intent;
    }

    /** Taps the Facebook button: the SDK's login activity, started through the hidden LoginButton. */
    private static IntentForResult tapFacebook(WelcomeActivity welcome) {
        welcome.findViewById(R.id.welcome_button_facebook).performClick();
        assertFalse(welcome.findViewById(R.id.welcome_button_facebook).isEnabled());
        IntentForResult started = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());
        // The Facebook request code is the SDK's Login offset, which its callback manager routes
        // to the login callback.
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), started.requestCode);
        return started;
    }

    /** The result intent the SDK's login activity returns for the request it was started with. */
    private static Intent facebookResult(Intent login, String factory, Object... values) throws Exception {
        // The login request is read from the login intent's bundle extra, so the result answers
        // that same request.
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
        // Parameter types are the request's class followed by each value's runtime class;
        // getDeclaredMethod needs an exact match, so values must be non-null and of the declared
        // types, such as AccessToken or String.
        Class<?>[] types = new Class<?>[values.length + 1];
        types[0] = request.getClass();
        for (int i = 0; i < values.length; i++) types[i + 1] = values[i].getClass();
        Method create = result.getDeclaredMethod(factory, types);
        // setAccessible lets the reflective call go through whatever the factory's visibility is.
        create.setAccessible(true);
        Object[] args = new Object[values.length + 1];
        args[0] = request;
        System.arraycopy(values, 0, args, 1, values.length);
        // invoke gets a null receiver because the factory is static; the result goes in the extra
        // the SDK reads back.
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, args));
    }

    /** The account the Google sign-in activity returns, with the id token for the backend. */
    private static GoogleSignInAccount google(String idToken) throws Exception {
        // expirationTime is in seconds, now plus 3600; the tokenId entry carries its own comma, so
        // leaving it out still gives valid JSON.
        return GoogleSignInAccount.zaa("{\"id\":\"g-user-1\",\"email\":\"ann@example.com\",\"displayName\":\"Ann Lee\","
                + (idToken == null ? "" : "\"tokenId\":\"" + idToken + "\",") + "\"photoUrl\":\"https://example.com/ann\","
                + "\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\",\"obfuscatedIdentifier\":\"g1\","
                + "\"grantedScopes\":[\"openid\",\"email\",\"profile\"]}");
    }

    /** Whether the screen has started ChooseModeActivity (the sign-in activities were started before it). */
    private static boolean choseMode(WelcomeActivity welcome) {
        // getNextStartedActivity takes each intent off the queue, so the loop drains it and an
        // intent is seen only once; assertSignedIn polls this until ChooseModeActivity shows up.
        for (Intent next; (next = shadowOf(welcome).getNextStartedActivity()) != null; )
            if (next.getComponent().getClassName().equals(ChooseModeActivity.class.getName())) return true;
        return false;
    }

    private static void assertSignedIn(WelcomeActivity welcome, String name) throws Exception {
        waitFor(() -> choseMode(welcome));
        assertFalse(PreferencesManager.INSTANCE.getAuthToken().isEmpty());
        assertEquals(PreferencesManager.INSTANCE.getAuthToken(), AppController.accessToken);
        assertEquals(PreferencesManager.INSTANCE.getRefreshToken(), AppController.refreshToken);
        assertEquals(name, PreferencesManager.INSTANCE.getUserProfile().getName());
    }
}
