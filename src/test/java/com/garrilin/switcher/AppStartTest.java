package com.garrilin.switcher;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The app started as Android starts it: the manifest's Application, then its launcher activity. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppStartTest {

    @Test
    public void launcherActivityStarts() throws Exception {
        Activity activity = AppHost.launch();
        assertEquals("com.garrilin.switcher.ui.activity.SplashscreenActivity", activity.getClass().getName());
    }
}
