/*
 * Holds stateless helpers for UI code. They look up drawables and strings by resource name with a
 * fallback, build random alphanumeric strings and find an IPv4 address. They also pick gallery
 * column counts, turn color strings into rgba text and switch the app locale. Each method works
 * only on its arguments and the platform, so the methods can be called in any order.
 */
package com.garrilin.switcher.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager

import com.google.android.gms.common.util.DeviceProperties

import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

import kotlin.random.Random

class Helper {
    companion object {
        /**
         * Resolves textKey to a drawable id by name. An unknown name gives id 0, which getDrawable
         * rejects with an exception that is swallowed, so the result is null; a null context also
         * gives null.
         */
        fun getIconResource(context: Context?, textKey: String): Drawable? {
            var icon: Drawable? = null
            try {
                icon = context?.getDrawable(
                    context?.resources!!.getIdentifier(
                        textKey,
                        "drawable", context.packageName
                    )
                )
            } catch (e: Exception) {
            }
            return icon
        }

        /**
         * Falls back to textKey itself when the context is null, the name is unknown or the
         * resource string is empty.
         */
        fun getStringResource(context: Context?, textKey: String): CharSequence {
            return try {
                val string =
                    context!!.getString(context.resources!!.getIdentifier(textKey, "string", context.packageName))
                if (string.isNotEmpty()) {
                    string
                } else textKey
            } catch (e: Exception) {
                textKey
            }
        }


        /**
         * Draws each character uniformly from 62 letters and digits; a length of zero or less
         * gives an empty string.
         */
        fun generateRandomString(length: Int): String {
            val range = ('a'..'z') + ('A'..'Z') + ('0'..'9')
            val n = length

            val randomString = (1..n)
                .map { Random.nextInt(0, range.size).let { range[it] } }
                .joinToString("")
            return randomString
        }

        /**
         * Scans interfaces only after the active network reports available and connected, but then
         * checks every interface that is up, not only the active one. It skips wildcard, loopback,
         * multicast and non-IPv4 addresses (those not 4 bytes long) and returns the first
         * non-empty host address. Errors on one entry are ignored. With no match, the result is
         * null, or an empty string if the last address read had an empty host address.
         */
        fun getFirstIpAddress(context: Context): String? {
            var ip: String? = null
            try {
                val connectivityManager =
                    context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

                val activeNetworkInfo = connectivityManager?.activeNetworkInfo
                if (activeNetworkInfo != null) {
                    if (activeNetworkInfo.isAvailable && activeNetworkInfo.isConnected) {
                        for (networkInterface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                            try {
                                if (networkInterface.isUp)
                                    for (interfaceAddress in networkInterface.interfaceAddresses) {
                                        val inetAddress = interfaceAddress.address

                                        try {
                                            if (inetAddress.isAnyLocalAddress
                                                || inetAddress.isLoopbackAddress
                                                || inetAddress.isMulticastAddress
                                            )
                                                continue

                                            val isIPv4 = inetAddress.address.size == 4
                                            if(!isIPv4)
                                                continue

                                            ip = inetAddress.hostAddress
                                            if (ip.isNullOrEmpty())
                                                continue

                                            return ip
                                        } catch (ignored: Exception) {
                                        }
                                    } else
                                    continue
                            } catch (ignored : Exception) {

                            }
                        }

                    }
                }

            } catch (ignored: Exception) {
            }
            return ip
        }

        fun calculateGridGalleryColumns(context: Context): Int {
            var columnsGridCount: Int
            // Tablets, as judged by DeviceProperties, get 3 columns; every other device gets 2.
            if (DeviceProperties.isTablet(context.resources)) {
                columnsGridCount = 3
            } else {
                columnsGridCount = 2
            }

            return columnsGridCount

        }

        /**
         * Alpha stays in the 0-255 range, so "#80FF0000" becomes "rgba(255, 0, 0, 128)". Input
         * that Color.parseColor rejects is returned unchanged, while a null input ends in
         * NullPointerException from the fallback.
         */
        fun colorHexToRGBAString(hexColor: String?): String {
            try {
                var colorInt = Color.parseColor(hexColor)
                var colorRed = Color.red(colorInt)
                var colorGreen = Color.green(colorInt)
                var colorBlue = Color.blue(colorInt)
                var colorAlpha = Color.alpha(colorInt)
                return "rgba($colorRed, $colorGreen, $colorBlue, $colorAlpha)"


            } catch (e: java.lang.Exception) {
                return hexColor!!
            }

        }


        /**
         * Changes the process default locale and the shared Resources configuration in place. It
         * then returns a context built from the new configuration, after LocaleHelper.onAttach has
         * processed it.
         */
        fun changeLocale(context: Context, newLocale: String?): Context? {
            val resources: Resources = context.getResources()
            val locale = Locale(newLocale)
            Locale.setDefault(locale)
            val configuration: Configuration = resources.configuration
            configuration.setLocale(locale)
            // Runs after setLocale, so configuration.locale already holds the new locale and the
            // layout direction follows it, for example right-to-left for Arabic.
            configuration.setLayoutDirection(configuration.locale);
            resources.updateConfiguration(configuration, resources.displayMetrics)
            val ctx = context.createConfigurationContext(configuration)
            return LocaleHelper.onAttach(ctx, newLocale)
        }
    }


}
