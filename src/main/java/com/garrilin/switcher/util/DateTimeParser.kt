/*
 * Converts between ISO-8601 UTC timestamp strings, Date objects, display strings and duration
 * text. The string parsers read a UTC "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" timestamp and hand the Date
 * to one of the format helpers, which print it in the device's default time zone. Each call builds
 * a new SimpleDateFormat, so no formatter is shared between threads.
 */
package com.garrilin.switcher.util

import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class DateTimeParser {
    companion object {
        /**
         * If parsing fails, the input is returned unchanged so the caller still gets displayable
         * text. Otherwise the UTC instant is shown as local dd.MM.yyyy HH:mm.
         */
        fun parseDate(stringDate: String): String {
            val dateFormater = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            // The trailing Z is matched only as a literal, so the zone must be set here; without
            // it, the time would be read as local.
            dateFormater.timeZone = TimeZone.getTimeZone("UTC")
            try {
                val date = dateFormater.parse(stringDate)
                return parseStartTimeddMMYYYYhhmm(date)
            } catch (e: Exception) {
                e.printStackTrace()
                return stringDate
            }
        }

        /**
         * Parses and falls back the same way as parseDate, but formats the output as dd MMM yyyy.
         */
        fun parseDateddMMMyyyy(stringDate: String): String {
            val dateFormater = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            dateFormater.timeZone = TimeZone.getTimeZone("UTC")
            try {
                val date = dateFormater.parse(stringDate)
                return parseStartTimeddMMMYYYY(date)
            } catch (e: Exception) {
                e.printStackTrace()
                return stringDate
            }
        }

        fun parseStartTimeyyyyMMMdd(date: Date): String {

            val sdf = SimpleDateFormat("yyyy MMM dd", Locale.US)
            return sdf.format(date)
        }

        fun parseStartTimeddMMMYYYY(date: Date): String {

            val sdf = SimpleDateFormat("dd MMM yyyy", Locale.US)
            return sdf.format(date)
        }

        fun parseStartTimeddMMYYYYhhmm(date: Date): String {

            val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US)

            return sdf.format(date)
        }

        fun parseStartTimeddMMYYYYhhmmss(date: Date): String {

            val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US)

            return (sdf.format(date)).toString()
        }

        /**
         * Hours are not wrapped at 24, and minutes and seconds are the remainders. For 3725000 ms
         * this gives 1 h, 62-60 = 2 min and 3725-3720 = 5 s, so "01:02:05".
         */
        fun convertMilisecondsToDuration(millis: Long): String {
            @SuppressLint("DefaultLocale") val hms = String.format(
                "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(
                    TimeUnit.MILLISECONDS.toHours(
                        millis
                    )
                ),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(
                    TimeUnit.MILLISECONDS.toMinutes(
                        millis
                    )
                )
            )
            return hms
        }

        /**
         * Minutes are the total minutes, not capped at 59, so 3725000 ms prints "62:05".
         */
        fun convertMilisecondsToDurationmmSS(millis: Long): String {
            @SuppressLint("DefaultLocale") val hms = String.format(
                "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(
                    TimeUnit.MILLISECONDS.toMinutes(
                        millis
                    )
                )
            )
            return hms
        }

        /**
         * On a parse failure the current time is returned, so a bad string reads as now instead of
         * raising an error.
         */
        fun parseDateToMilliseconds(stringDate: String): Long {
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            dateFormatter.timeZone = TimeZone.getTimeZone("UTC")
            try {
                val date = dateFormatter.parse(stringDate)
                return date.time
            } catch (e: Exception) {
                e.printStackTrace()
                return Date().time
            }
        }
    }
}
