package com.garrilin.switcher.util

import com.google.gson.Gson
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.model.Principal
import com.garrilin.switcher.model.Theme
import com.garrilin.switcher.model.UserProfile
import com.garrilin.switcher.util.constants.SPKeys
import com.garrilin.switcher.util.constants.VideoSize

/**
 * Stored settings, read and written through the SharedPreferences AppController opens in onCreate.
 * Keys come from SPKeys; the global keys go to the global preferences, the rest to the user ones.
 * Model objects are stored as JSON.
 */
object PreferencesManager {

    private val gson = Gson()

    /**
     * "" until a login stores one, so AppController can read it with !! on first launch.
     */
    fun getAuthToken(): String? {
        return AppController.userPreferences.getString(SPKeys.ACCESS_TOKEN, "")
    }

    fun putAuthToken(token: String) {
        AppController.userPreferences.edit().putString(SPKeys.ACCESS_TOKEN, token).apply()
    }

    fun getRefreshToken(): String? {
        return AppController.userPreferences.getString(SPKeys.REFRESH_TOKEN, "")
    }

    fun putRefreshToken(token: String) {
        AppController.userPreferences.edit().putString(SPKeys.REFRESH_TOKEN, token).apply()
    }

    fun getInstallationId(): String? {
        return AppController.globalAppPreferences.getString(SPKeys.INSTALLATION_ID, "")
    }

    fun putInstallationId(installationId: String) {
        AppController.globalAppPreferences.edit().putString(SPKeys.INSTALLATION_ID, installationId).apply()
    }

    fun getInstallReferer(): String? {
        return AppController.userPreferences.getString(SPKeys.REFERER, null)
    }

    fun putInstallReferer(referer: String) {
        AppController.userPreferences.edit().putString(SPKeys.REFERER, referer).apply()
    }

    fun getIsTutorialFinished(): Boolean {
        return AppController.userPreferences.getBoolean(SPKeys.TUTORIAL_FINISHED, false)
    }

    fun putIsTutorialFinished(finished: Boolean) {
        AppController.userPreferences.edit().putBoolean(SPKeys.TUTORIAL_FINISHED, finished).apply()
    }

    /**
     * Time in milliseconds of the last template download; 0 before the first.
     */
    fun getLastUpdatedTemplates(): Long {
        return AppController.globalAppPreferences.getLong(SPKeys.LAST_TEMPLATE_UPDATE, 0)
    }

    fun putLastUpdatedTemplates(time: Long) {
        AppController.globalAppPreferences.edit().putLong(SPKeys.LAST_TEMPLATE_UPDATE, time).apply()
    }

    fun putLoginAsGuest(loginAsGuest: Boolean) {
        AppController.userPreferences.edit().putBoolean(SPKeys.LOGIN_AS_GUEST, loginAsGuest).apply()
    }

    /**
     * Columns of the sources grid, 3 until the user picks one from 2 to 6.
     */
    val numberOfGridColumns: Int
        get() = AppController.userPreferences.getInt(SPKeys.NUMBER_OF_COLUMNS, 3)

    fun putNumberOfGridColumns(columns: Int) {
        AppController.userPreferences.edit().putInt(SPKeys.NUMBER_OF_COLUMNS, columns).apply()
    }

    /**
     * A "WxH" string such as "640x360"; null until AppController stores a default.
     */
    val selectedStreamingQualityResolution: String?
        get() = AppController.userPreferences.getString(SPKeys.SELECTED_STREAM_QUALITY_RESOLUTION, null)

    fun putSelectedStreamingQualityResolution(resolution: String) {
        AppController.userPreferences.edit().putString(SPKeys.SELECTED_STREAM_QUALITY_RESOLUTION, resolution).apply()
    }

    /**
     * A VideoSize name; HD, CameraUtil's default bitrate, until the user picks another.
     */
    val selectedStreamingQualityBitrate: String?
        get() = AppController.userPreferences.getString(SPKeys.SELECTED_STREAM_QUALITY_BITRATE, VideoSize.HD.name)

    fun putSelectedStreamingQualityBitrate(bitrate: String) {
        AppController.userPreferences.edit().putString(SPKeys.SELECTED_STREAM_QUALITY_BITRATE, bitrate).apply()
    }

    /**
     * The signed-in user's profile, stored by BaseActivity.loginSuccessful; null before.
     */
    var userProfile: UserProfile?
        get() = AppController.userPreferences.getString(SPKeys.USER_PROFILE, null)?.let { gson.fromJson(it, UserProfile::class.java) }
        set(value) {
            AppController.userPreferences.edit().putString(SPKeys.USER_PROFILE, gson.toJson(value)).apply()
        }

    /**
     * An empty Principal until ChooseModeActivity stores the one the server returns.
     */
    fun getUserPrincipal(): Principal {
        return AppController.userPreferences.getString(SPKeys.USER_PRINCIPAL, null)?.let { gson.fromJson(it, Principal::class.java) } ?: Principal()
    }

    fun putUserPrincipal(principal: Principal) {
        AppController.userPreferences.edit().putString(SPKeys.USER_PRINCIPAL, gson.toJson(principal)).apply()
    }

    /**
     * The theme of the names shown in the mix. Until one is saved: white 38 px text on a black
     * rectangle at the bottom left.
     */
    fun getTheme(): Theme {
        return AppController.userPreferences.getString(SPKeys.THEME, null)?.let { gson.fromJson(it, Theme::class.java) }
            ?: Theme("#FFFFFFFF", 38, "rectangle", "#FF000000", "bottom_left", false)
    }

    fun putTheme(theme: Theme) {
        AppController.userPreferences.edit().putString(SPKeys.THEME, gson.toJson(theme)).apply()
    }

    /**
     * Whether the publisher's name is shown in the mix.
     */
    val nameInTheMix: Boolean
        get() = AppController.userPreferences.getBoolean(SPKeys.NAME_IN_THE_MIX, false)

    fun putNameInTheMix(nameInTheMix: Boolean) {
        AppController.userPreferences.edit().putBoolean(SPKeys.NAME_IN_THE_MIX, nameInTheMix).apply()
    }

    /**
     * Forgets the signed-in user: tokens, profile, principal and guest flag. Settings such as the
     * theme, grid and quality stay.
     */
    fun logout() {
        AppController.userPreferences.edit()
            .remove(SPKeys.ACCESS_TOKEN)
            .remove(SPKeys.REFRESH_TOKEN)
            .remove(SPKeys.USER_PROFILE)
            .remove(SPKeys.USER_PRINCIPAL)
            .remove(SPKeys.LOGIN_AS_GUEST)
            .apply()
        AppController.accessToken = ""
        AppController.refreshToken = ""
    }
}
