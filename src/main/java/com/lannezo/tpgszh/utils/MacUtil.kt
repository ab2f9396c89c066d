/*
 * Each getter catches its own failure, so one withheld value does not stop the others; the serial
 * number falls back to Build.UNKNOWN rather than to an empty string.
 */
package com.lannezo.tpgszh.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID

// device facts for the pay order's terminal_info; what the system withholds comes back empty
@SuppressLint("HardwareIds", "MissingPermission")
object MacUtil {
    fun getIMEI(context: Context): String = try {
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId ?: ""
    } catch (e: Exception) {
        ""
    }

    /**
     * WifiManager is taken from the application context, so it does not hold on to an Activity.
     */
    fun getMac(context: Context): String = try {
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo.macAddress ?: ""
    } catch (e: Exception) {
        ""
    }

    fun getSerialNumber(): String = try {
        Build.getSerial()
    } catch (e: Exception) {
        Build.UNKNOWN
    }

    // an id made of the build's fields, the same on every start
    fun getUniquePsuedoID(): String {
        // Each field adds one digit, its length mod 10: a BRAND of "google" adds 6, so devId is
        // "35" followed by six digits.
        val devId = "35" + Build.BOARD.length % 10 + Build.BRAND.length % 10 + Build.DEVICE.length % 10 +
                Build.MANUFACTURER.length % 10 + Build.MODEL.length % 10 + Build.PRODUCT.length % 10
        // Those digits and the build fingerprint are hashed into the UUID's two halves, so devices
        // with the same build values get the same id.
        return UUID(devId.hashCode().toLong(), Build.FINGERPRINT.hashCode().toLong()).toString()
    }

    fun getlocalIp(): String = try {
        // The first non-loopback IPv4 address in interface order; if there is none, the result is
        // "".
        NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }?.hostAddress ?: ""
    } catch (e: Exception) {
        ""
    }
}
