package com.garrilin.switcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.switcher.adapter.SourceAdapter;
import com.garrilin.switcher.api.AuthApiInterface;
import com.garrilin.switcher.application.AppController;
import com.garrilin.switcher.model.RegisterData;
import com.garrilin.switcher.model.Source;
import com.garrilin.switcher.model.Token;
import com.garrilin.switcher.model.login.LoginData;
import com.garrilin.switcher.model.source.VonageSource;
import com.garrilin.switcher.ui.activity.MainSwitcherActivity;
import com.garrilin.switcher.ui.fragment.addsource.TemplateDetailsFragment;
import com.garrilin.switcher.util.PreferencesManager;

import com.segment.analytics.Analytics;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The host's part, as Android does it: the install-time permissions that the manifest asks for are
 * granted, the stand-in backend answers at switcher.server.url, the manifest's Application is created,
 * then the launcher activity is started from the launcher intent. Test classes using it are annotated
 * with @LazyApplication(LazyLoad.ON), so that the Application is created here and not before.
 */
public final class AppHost {
    private static final List<Activity> open = new ArrayList<>();

    public static Application application() throws Exception {
        TestBackend.start();
        close();
        // each test is a fresh app process: Segment's process-wide client registry starts empty
        Field instances = Analytics.class.getDeclaredField("INSTANCES");
        instances.setAccessible(true);
        ((List<?>) instances.get(null)).clear();
        Field singleton = Analytics.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // before the Application exists, only the instrumentation's (package-private) grant reaches them
        Method grant = ShadowInstrumentation.class.getDeclaredMethod("grantPermissions", int.class, int.class, String[].class);
        grant.setAccessible(true);
        grant.invoke(Shadow.extract(ShadowInstrumentation.getInstrumentation()), Process.myPid(), Process.myUid(), new String[] {
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS});
        Application application = RuntimeEnvironment.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { open.add(activity); }
            @Override public void onActivityDestroyed(Activity activity) { open.remove(activity); }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        });
        return application;
    }

    /** Runs the main looper until the condition holds (network results arrive there), 10 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            Thread.sleep(20);
        }
    }

    /** As waitFor, with the main looper's clock moving too: Picasso's dispatcher posts its results with a delay. */
    public static void waitWithClock(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            Thread.sleep(20);
        }
    }

    /** The manifest's PicassoProvider, which Android creates at the app's start (Robolectric does not). */
    public static void picasso(Application application) {
        Robolectric.setupContentProvider(PicassoProvider.class, application.getPackageName() + ".com.squareup.picasso");
    }

    /**
     * The director's screen once its own start-up answers are in: its camera's tile in the live grid,
     * published and in the mix, and the free plan's usage with what that shows. Steps taken before
     * then race with them (a full-frame source leaves the mix when the camera comes in).
     */
    public static MainSwitcherActivity ready(MainSwitcherActivity director) throws InterruptedException {
        RecyclerView grid = director.findViewById(R.id.switcher_sources_live_recycler);
        List<Source> live = ((SourceAdapter) grid.getAdapter()).getItems();
        waitWithClock(() -> ownCamera(live) != null);
        VonageSource camera = ownCamera(live);
        itemView(grid, live.indexOf(camera));
        waitWithClock(() -> camera.getActivated() && director.getTotalUsage() != null);
        return director;
    }

    /** A signed-in director's screen with the manifest's PicassoProvider, once ready. */
    public static MainSwitcherActivity director(String name) throws Exception {
        MainSwitcherActivity director = signedIn(name + System.nanoTime() + "@example.com", MainSwitcherActivity.class);
        picasso(director.getApplication());
        return ready(director);
    }

    /** A frame as the template page hands it over: a base64 PNG. */
    public static String frame() throws Exception {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("stubs/backend/data/image.png")));
    }

    /** The Java side of the template page (its JavaScript doesn't run here): what the page calls as switcherApp. */
    public static TemplateDetailsFragment.JavaScriptInterface page(TemplateDetailsFragment details) {
        WebView web = details.requireView().findViewById(R.id.template_preview_webview);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/switcher/templates/"));
        return (TemplateDetailsFragment.JavaScriptInterface) shadowOf(web).getJavascriptInterface("switcherApp");
    }

    private static VonageSource ownCamera(List<Source> live) {
        for (Source source : new ArrayList<>(live))
            if (source instanceof VonageSource && ((VonageSource) source).isPublisher()) return (VonageSource) source;
        return null;
    }

    /** A list's item, with the list laid out on a 1080x1920 screen. */
    public static View itemView(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) throw new AssertionError("no item " + position);
        return holder.itemView;
    }

    /** The app process ends: the screens it left open are destroyed (their sockets closed with them). */
    public static void close() {
        for (Activity left : new ArrayList<>(open)) {
            try {
                ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(left);
            } catch (RuntimeException ignored) {
                // the ending process's own teardown
            }
        }
        open.clear();
    }

    public static Activity launch() throws Exception {
        Application application = application();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * A user registered and logged in at the stand-in backend through the app's own API, with the
     * tokens stored as the login screen stores them; then the given screen is started.
     */
    public static <T extends Activity> T signedIn(String email, Class<T> screen) throws Exception {
        application();
        AuthApiInterface api = AppController.retrofit.create(AuthApiInterface.class);
        String installation = AppController.installationId;
        api.register(new RegisterData("Test User", email, "password1", installation)).blockingFirst().close();
        Token token = api.loginWithUsernameAndPassword(new LoginData(installation, email, "password1")).blockingFirst();
        PreferencesManager.INSTANCE.putAuthToken(token.getAccessToken());
        PreferencesManager.INSTANCE.putRefreshToken(token.getRefreshToken());
        AppController.accessToken = token.getAccessToken();
        AppController.refreshToken = token.getRefreshToken();
        PreferencesManager.INSTANCE.setUserProfile(api.getUserProfile().blockingFirst());
        T activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
