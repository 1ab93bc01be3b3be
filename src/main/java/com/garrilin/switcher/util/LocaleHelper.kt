package com.garrilin.switcher.util

import android.content.Context
import android.content.res.Configuration
import com.garrilin.switcher.util.constants.SPKeys
import java.util.Locale

/**
 * Keeps the language the user picked and applies it to a context. The language is a code such as
 * "en", stored under SPKeys.SELECTED_LANGUAGE.
 */
object LocaleHelper {

    /**
     * Stores the language and returns a context whose resources use it. A null language leaves
     * the context as it is.
     */
    fun onAttach(context: Context, language: String?): Context {
        if (language == null) return context
        context.getSharedPreferences(SPKeys.PREF_USER_PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(SPKeys.SELECTED_LANGUAGE, language).apply()
        val locale = Locale(language)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        return context.createConfigurationContext(configuration)
    }

    /**
     * The stored language, or null when the user never picked one.
     */
    fun getLanguage(context: Context): String? {
        return context.getSharedPreferences(SPKeys.PREF_USER_PREFERENCES, Context.MODE_PRIVATE)
            .getString(SPKeys.SELECTED_LANGUAGE, null)
    }
}
