// Stand-in for the GIPHY UI SDK's Giphy entry point (not served by Maven Central; the GIF search
// service can't be had here). Written from the app's callers; configuring does nothing.
package com.giphy.sdk.ui;

import android.content.Context;

public class Giphy {

    public static void configure(Context context, String apiKey) {
    }
}
