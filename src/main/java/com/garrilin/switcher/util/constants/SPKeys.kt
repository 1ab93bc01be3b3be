/*
 * Builds the preference key strings by joining one of two prefixes with a suffix that starts with
 * a space and a dot, so ACCESS_TOKEN becomes "user.application.keys .token". Keys for installation
 * and template data use the global prefix, the rest use the user prefix, and LOCALE has no prefix.
 * All of these are plain vals, built in declaration order when the companion initializes.
 */
package com.garrilin.switcher.util.constants

internal class SPKeys
{
    companion object
    {
        val LOCALE = "locale"
        val PREF_USER_PREFERENCES = "user.application.keys"
        // Changing either prefix, or the space before each dot, changes every key built from it,
        // so values stored under the old strings are no longer found.
        val PREF_GLOBAL_PREFERENCES = "global.application.keys"

        val ACCESS_TOKEN = PREF_USER_PREFERENCES + " .token"
        val LOGIN_AS_GUEST = PREF_USER_PREFERENCES + " .guest"
        val LAST_USED_GUEST_NAME = PREF_USER_PREFERENCES + " .last_used_guest_name"
        val LAST_USED_CAMERA = PREF_USER_PREFERENCES + " .last_used_camera"
        val TUTORIAL_FINISHED = PREF_USER_PREFERENCES + " .tutorial_finished"
        val REFERER = PREF_USER_PREFERENCES + " .referer_detected"
        val REFRESH_TOKEN = PREF_USER_PREFERENCES + " .refresh_token"
        val INSTALLATION_ID = PREF_GLOBAL_PREFERENCES + " .installationId"
        val LAST_TEMPLATE_UPDATE = PREF_GLOBAL_PREFERENCES + " .last_template_update"
        val CAMERA_SETTINGS = PREF_USER_PREFERENCES + " .camera_settings"
        val CAPTURE_SETTINGS = PREF_USER_PREFERENCES + " .capture_settings"
        val SAVE_LOCAL = PREF_USER_PREFERENCES + " .save_local"
        val TEMPLATES = PREF_GLOBAL_PREFERENCES + " .templates"
        // Ends in an underscore, and the text of TEMPLATES is a prefix of this key's text, so a
        // prefix search on TEMPLATES also matches this key.
        val TEMPLATES_FRAMES = PREF_GLOBAL_PREFERENCES + " .templates_frames_"
        val USER_PRINCIPAL = PREF_USER_PREFERENCES + " .user_principal"
        val DONT_SHOW_AGAIN_CROP = PREF_USER_PREFERENCES + " .don_show_again_crop"
        val USER_PROFILE = PREF_USER_PREFERENCES + " .user_profile"
        val THEME = PREF_USER_PREFERENCES + " .theme"
        val NAME_IN_THE_MIX = PREF_USER_PREFERENCES + " .pub_name_in_mix"
        val SELECTED_STREAM_QUALITY_BITRATE = PREF_USER_PREFERENCES + " .stream_quality_bitrate"
        val SELECTED_STREAM_QUALITY_RESOLUTION= PREF_USER_PREFERENCES + " .stream_quality_resolution"
        val NUMBER_OF_COLUMNS = PREF_USER_PREFERENCES + " .number_of_columns"
        val SELECTED_LANGUAGE = PREF_USER_PREFERENCES + " .language"
    }
}
