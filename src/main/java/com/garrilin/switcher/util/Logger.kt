/*
 * Sends debug and error messages to FileLog when logToFile is set or AppConfig.DEBUG_LOG is on,
 * and to Logcat otherwise; a null tag drops the message.
 */
package com.garrilin.switcher.util

import android.util.Log

import com.garrilin.switcher.util.constants.AppConfig
import com.galleno.common.FileLog

class Logger {
    companion object {
        /**
         * In the Logcat branch, a null message throws NullPointerException through !!.
         */
        fun log(tag: String?, message: String?, logToFile: Boolean = false) {
            if (tag != null) {
                if (logToFile || AppConfig.DEBUG_LOG)
                    FileLog.Logd(tag, message)
                else Log.d(tag, message!!)
            }
        }

        /**
         * Nothing is written unless exception is a Throwable, so the default "/" or any other
         * value drops the message entirely.
         */
        fun logError(
            tag: String?,
            message: String,
            exception: Any? = "/",
            logToFile: Boolean = false
        ) {
            if (tag != null) {
                if (logToFile || AppConfig.DEBUG_LOG) {
                    if (exception is Exception) FileLog.Loge(tag, message, exception)
                    else if (exception is Throwable) FileLog.Loge(tag, message, exception)
                } else {
                    if (exception is Exception) Log.e(tag, message, exception)
                    else if (exception is Throwable) Log.e(tag, message, exception)
                }
            }

        }
    }
}
