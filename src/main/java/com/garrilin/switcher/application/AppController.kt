/*
 * Sets up process-wide services when the app starts: analytics and attribution tracking, shared
 * preferences, the Room database, stored tokens and installation id, an HTTP stack, network-change
 * broadcasts and streaming buffer sizing. onCreate runs these steps in a fixed order and publishes
 * the results through companion fields, so other code reads them after startup rather than
 * building its own. Every Retrofit request goes through a CDN host rewrite, the response cache and
 * the token-refreshing authenticator, and then has its Authorization header set by
 * onlineInterceptor. Activities mark whether they listen for subscription changes through a single
 * shared flag.
 */
package com.garrilin.switcher.application

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.room.Room
import com.facebook.login.LoginManager
import com.google.firebase.FirebaseApp
import com.kochava.base.Tracker
import com.segment.analytics.Analytics
import com.segment.analytics.android.integrations.firebase.FirebaseIntegration
import com.garrilin.switcher.api.AccessTokenAuthenticator
import com.garrilin.switcher.database.AppDatabase
import com.garrilin.switcher.util.Helper
import com.garrilin.switcher.util.JWTGenerator
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.PreferencesManager
import com.garrilin.switcher.util.constants.AppConfig
import com.garrilin.switcher.util.constants.SPKeys
import com.galleno.common.GlobalContext
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class AppController : Application() {
    private val TAG = "AppController"
    /**
     * A single flag rather than a count, so the most recent start or stop call decides the value
     * whichever activity made it.
     */
    private var activityListensForSubscriptionChange = false
    /**
     * Added as a network interceptor, so it runs on every request that reaches the network,
     * including retries built by the authenticator, and reads accessToken fresh each time. Because
     * && binds tighter than ||, a JWT is used for uaa-service paths without principal or user
     * segments, or for any client-app-version path. For example, /uaa-service/oauth/token gets a
     * JWT while /uaa-service/user/me gets the user token.
     */
    var onlineInterceptor: Interceptor = Interceptor { chain ->
        var authorization: String? = null
        val request: Request = chain.request()
        // Auth service calls (except principal/user) and version checks are signed with a JWT,
        // everything else uses the user's token
        if (request.url.pathSegments.contains("uaa-service") &&
                        !request.url.pathSegments.contains("principal") &&
                        !request.url.pathSegments.contains("user") ||
                        request.url.pathSegments.contains("client-app-version")) {
            authorization = JWTGenerator.getJwt()
        } else {
            // Header value takes the form "UserToken <token>" with a single space.
            authorization = "UserToken" + " " + Companion.accessToken
        }
        Logger.log("Interceptor", "Authorization header set")

        // header() replaces any existing value, so these JSON headers override whatever the caller
        // set, even on GET requests.
        val requestBuilder = request.newBuilder()
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")

        val authorizedRequest = requestBuilder
                .header("Authorization", authorization!!)
                .method(request.method, request.body)
                .build()

        return@Interceptor chain.proceed(authorizedRequest)
    }

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)

        // Assigned before the network callbacks are registered, since those callbacks reach
        // LocalBroadcastManager through mInstance.
        mInstance = this

        if (AppConfig.KOCHAVA_ID != null) {
            Tracker.configure(Tracker.Configuration(applicationContext)
                .setAppGuid(AppConfig.KOCHAVA_ID!!))
        }
        initializeSegment()
        userPreferences = getSharedPreferences(SPKeys.PREF_USER_PREFERENCES, Context.MODE_PRIVATE)
        globalAppPreferences = getSharedPreferences(SPKeys.PREF_GLOBAL_PREFERENCES, Context.MODE_PRIVATE)
        setDatabaseInstance()
        accessToken = PreferencesManager.getAuthToken()!!
        refreshToken = PreferencesManager.getRefreshToken()!!
        installationId = PreferencesManager.getInstallationId()!!
        // The id is created once with 64 random characters and saved, so later launches reuse the
        // stored value.
        if (installationId == null || installationId!!.isBlank()) {
            installationId = Helper.generateRandomString(64)
            PreferencesManager.putInstallationId(installationId!!)
        }
        // Built after the tokens are loaded, because the interceptor reads the companion
        // accessToken when each request is made.
        setupRetrofit()
        registerNoInternetReceiver()
        initializeStreamingProperties()
    }

    private fun initializeStreamingProperties() {
        GlobalContext.context = applicationContext
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Writes a default resolution only when none is stored, so a saved choice survives
        // restarts; GlobalContext.initialize below still runs on every launch.
        if (PreferencesManager.selectedStreamingQualityResolution == null) {
            if (am.largeMemoryClass < 512) PreferencesManager.putSelectedStreamingQualityResolution("640x360") else PreferencesManager.putSelectedStreamingQualityResolution("960x540")
        }
        if (am.largeMemoryClass < 512) GlobalContext.initialize(2f) else GlobalContext.initialize(6f)

        // largeMemoryClass is given in megabytes, so this converts it to bytes; 512 gives
        // 536,870,912.
        val maxAvailableMemory = am.largeMemoryClass * 1024L * 1024
        Logger.log(TAG, "initializeStreamingProperties am.largeMemoryClass " + am.largeMemoryClass)
        Logger.log(TAG, "initializeStreamingProperties am.memoryClass " + am.memoryClass)
        val maxBufferSize = AppConfig.CAMERA_MAX_WIDTH * AppConfig.CAMERA_MAX_HEIGHT * 4 // 4 bytes per pixel
        Logger.log(TAG, "initializeStreamingProperties maxBufferSize " + maxBufferSize)
        // Uses Long integer division and then halves the result. For example, with 512 MB and 1920
        // by 1080 camera limits, the buffer is 8,294,400 bytes and the count is 536,870,912 /
        // 8,294,400 = 64, then 32.
        val bufferCount = maxAvailableMemory / maxBufferSize / 2
        Logger.log(TAG, "initializeStreamingProperties bufferCount " + bufferCount)
        GlobalContext.initializeExtra(maxBufferSize, bufferCount.toInt())
    }

    private fun initializeDebug() {
    }

    private fun initializeSegment() {
        val analytics = Analytics.Builder(this, AppConfig.SEGMENT_KEY)
                .trackApplicationLifecycleEvents()
                .recordScreenViews()
                .use(FirebaseIntegration.FACTORY)
                .build()

        Analytics.setSingletonInstance(analytics)
    }

    private fun setupRetrofit() {
        val cacheDir: File = getCacheDir()
        // Response cache of 50 MiB, that is 52,428,800 bytes, kept in the app's cache directory.
        val cache = Cache(cacheDir, (50 * 1024 * 1024).toLong())
        val cdn = AppConfig.CDN_URL?.toHttpUrl()
        val okClient = OkHttpClient.Builder()
                .cache(cache)
                .addInterceptor { chain ->
                    val request = chain.request()
                    // Only requests whose host equals CDN_HOST are sent elsewhere, and only when
                    // CDN_URL parses. Scheme, host and port come from CDN_URL while the path and
                    // query stay the same.
                    if (cdn == null || request.url.host != AppConfig.CDN_HOST) chain.proceed(request)
                    else chain.proceed(request.newBuilder().url(request.url.newBuilder().scheme(cdn.scheme).host(cdn.host).port(cdn.port).build()).build())
                }
                .authenticator(AccessTokenAuthenticator())
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addNetworkInterceptor(onlineInterceptor)
                .build()

        // SERVER_URL must be set, or the !! throws during startup.
        retrofit = Retrofit.Builder()
                .baseUrl(AppConfig.SERVER_URL!!)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okClient)
                .build()
    }

    private fun setDatabaseInstance() {
        // With destructive fallback, a schema version change that has no migration recreates the
        // database and drops its stored rows.
        databaseInstance = Room.databaseBuilder(this, AppDatabase::class.java, "db-switcher")
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build()
    }

    /**
     * Broadcasts "broadcast-no-internet" locally, with a boolean extra telling whether the default
     * network is now available or lost.
     */
    private fun registerNoInternetReceiver() {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                var intent = Intent()
                intent.action = "broadcast-no-internet"
                intent.putExtra("internet-is-connected", true)
                LocalBroadcastManager.getInstance(mInstance).sendBroadcast(intent)
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                var intent = Intent()
                intent.action = "broadcast-no-internet"
                intent.putExtra("internet-is-connected", false)
                LocalBroadcastManager.getInstance(mInstance).sendBroadcast(intent)
            }
        }
        // The default-network callback API needs Android N, so on older versions no callback is
        // registered and no broadcasts are sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        }
    }

    fun logout() {
        // Ends the Facebook SDK login session.
        LoginManager.getInstance().logOut()
    }

    fun doesAnyActivityListenForSubscriptionChange() : Boolean{
       return activityListensForSubscriptionChange
    }

    fun startedListeningForSubscriptionChange() {
        activityListensForSubscriptionChange = true
    }

    fun stoppedListeningForSubscriptionChange() {
        activityListensForSubscriptionChange = false
    }

    /**
     * lateinit fields are assigned in onCreate, and reading one before that throws
     * UninitializedPropertyAccessException.
     */
    companion object {
        lateinit var mInstance: AppController
        lateinit var retrofit: Retrofit
        lateinit var databaseInstance: AppDatabase

        lateinit var accessToken: String
        lateinit var refreshToken: String
        lateinit var installationId: String

        lateinit var userPreferences: SharedPreferences
        lateinit var globalAppPreferences: SharedPreferences
    }
}
