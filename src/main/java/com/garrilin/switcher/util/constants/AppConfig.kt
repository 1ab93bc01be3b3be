package com.garrilin.switcher.util.constants

internal class AppConfig
{
    companion object
    {
        // The REST backend (uaa-service, l2s-service). Taken from the Java system property
        // "switcher.server.url", else the environment variable SWITCHER_SERVER_URL, else this
        // machine. Retrofit needs the trailing "/".
        val SERVER_URL: String? = System.getProperty("switcher.server.url")
            ?: System.getenv("SWITCHER_SERVER_URL")
            ?: "http://127.0.0.1:8080/"
        // The templates' file host of ApiInterface.getTemplatesDefault(path, cb), read at each app
        // start: the Java system property "switcher.cdn.url", else the environment variable
        // SWITCHER_CDN_URL; unset, CDN_HOST itself is called.
        val CDN_URL: String? get() = System.getProperty("switcher.cdn.url") ?: System.getenv("SWITCHER_CDN_URL")
        const val CDN_HOST = "cdn.switcher.example"

        // No Kochava app GUID: AppController then leaves the tracker unconfigured.
        val KOCHAVA_ID: String? = null
        const val SEGMENT_KEY = "switcher-android"
        // Tenant name, also the FCM topic every device subscribes to.
        const val TENANNT = "switcher"

        // Web pages; guest invitation links are WEB_URL + "/guest/streaming?r=" + code.
        const val WEB_URL = "https://video-mixer.example"
        const val PRIVACY_URL = "https://video-mixer.example/privacy"
        const val HELP_URL = "https://video-mixer.example/help"
        const val GIPHY_KEY = "switcher-giphy-key"

        // JWTGenerator signs with HS512, which needs a key of at least 64 bytes.
        val JWT_SECRET_KEY: String? = "switcher-android-client-token-signing-key-0123456789abcdefghijklmnop"
        const val JWT_SECRET_KEY_ID = "switcher-android"

        // true sends every Logger line to the log file, not only those logged with logToFile.
        const val DEBUG_LOG = false

        // Frames per second of the encoded output.
        const val OUTPUT_FRAMERATE = 30

        // Largest camera capture and image size used, in pixels.
        const val CAMERA_MAX_WIDTH = 1920
        const val CAMERA_MAX_HEIGHT = 1080
    }
}
