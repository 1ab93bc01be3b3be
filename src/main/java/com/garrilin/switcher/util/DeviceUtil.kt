/*
 * Produces a device identifier from the Wi-Fi MAC address, with colons removed. getMacAdress first
 * asks WifiManager. If that yields null or the fixed 02:00:00:00:00:00 placeholder, it reads the
 * wlan0 network interface instead. When that also fails, it builds an "unknown-mac-" string from a
 * serial number read through reflection.
 */
package com.garrilin.switcher.util

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import java.net.NetworkInterface
import java.util.Collections

class DeviceUtil {
     companion object{
         fun isExoSupported(): Boolean = false

         fun getMacAdress(context: Context): String {
             val macAdress = getWifiMacAdress(context)
             return (if (null == macAdress || UNKNOWN_MAC == macAdress) {
                 getMacAdressForAndroidM(context)
             } else macAdress).replace(":", "")
         }

         private fun getMacAdressForAndroidM(context: Context): String {
             try {
                 val all: List<NetworkInterface> =
                     Collections.list(NetworkInterface.getNetworkInterfaces())
                 for (ni in all) {
                     if (!ni.name.equals("wlan0", ignoreCase = true)) continue
                     // A wlan0 interface with no readable hardware address gives an empty string,
                     // and removing colons in getMacAdress leaves it empty.
                     val macBytes = ni.hardwareAddress ?: return ""
                     val macAddress = StringBuilder()
                     for (b in macBytes) {
                         // Each byte becomes two uppercase hex digits followed by a colon, and the
                         // trailing colon is then dropped, so six bytes give 17 characters.
                         macAddress.append(String.format("%02X:", b))
                     }
                     if (macAddress.isNotEmpty()) {
                         macAddress.deleteCharAt(macAddress.length - 1)
                     }
                     return macAddress.toString()
                 }
             } catch (ignored: java.lang.Exception) {
             }
             // Reached when no wlan0 interface exists or when enumerating the interfaces throws.
             return "unknown-mac-" + getManufacturerSerialNumber()
         }

         /**
          * The first attempt reads connectionInfo before turning Wi-Fi on and returns that same
          * object's address afterwards. The second attempt runs only if the first throws, and it
          * enables Wi-Fi before reading. Null comes back when both attempts throw.
          */
         private fun getWifiMacAdress(context: Context): String? {
             try {
                 val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                 val info = wifi.connectionInfo
                 if (null != info.macAddress) return info.macAddress
                 wifi.isWifiEnabled = true
                 return info.macAddress
             } catch (ex: java.lang.Exception) {
             }
             try {
                 val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                 wifi.isWifiEnabled = true
                 val info = wifi.connectionInfo
                 return info.macAddress
             } catch (ex: java.lang.Exception) {
             }
             return null
         }


         private const val UNKNOWN_VALUE = "unknown"
         private const val UNKNOWN_MAC = "02:00:00:00:00:00"

         /**
          * Reads the ril.serialnumber system property through reflection and falls back to
          * Build.SERIAL when it is reported as unknown. If reflection throws, value stays null,
          * and the caller's string template renders it as "null".
          */
         private fun getManufacturerSerialNumber(): String? {
             var value: String? = null
             try {
                 val c = Class.forName("android.os.SystemProperties")
                 val get = c.getMethod("get", String::class.java, String::class.java)
                 value = get.invoke(c, "ril.serialnumber", UNKNOWN_VALUE) as String
             } catch (e: java.lang.Exception) {
             }
             if (UNKNOWN_VALUE == value) {
                 value = Build.SERIAL
             }
             return value
         }
     }
}
