package com.garrilin.switcher;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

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

    public static Application application() throws Exception {
        TestBackend.start();
        // before the Application exists, only the instrumentation's (package-private) grant reaches them
        Method grant = ShadowInstrumentation.class.getDeclaredMethod("grantPermissions", int.class, int.class, String[].class);
        grant.setAccessible(true);
        grant.invoke(Shadow.extract(ShadowInstrumentation.getInstrumentation()), Process.myPid(), Process.myUid(), new String[] {
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS});
        return RuntimeEnvironment.getApplication();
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
}
