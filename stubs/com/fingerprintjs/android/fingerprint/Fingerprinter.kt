// Stand-in for the device fingerprinting library, which no reachable registry serves. It holds only
// the members this SDK calls: the fingerprint is the SHA-256 (hex) of the device's Build values and
// the configuration's version; the device id is Settings.Secure.ANDROID_ID.
package com.fingerprintjs.android.fingerprint

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

data class Configuration(val version: Int)

class FingerprintResult(val fingerprint: String)

class DeviceIdResult(val deviceId: String)

class Fingerprinter internal constructor(
    private val context: Context,
    private val configuration: Configuration
) {
    fun getFingerprint(listener: (FingerprintResult) -> Unit) {
        val source = listOf(
            Build.BOARD, Build.BRAND, Build.DEVICE, Build.HARDWARE, Build.MANUFACTURER,
            Build.MODEL, Build.PRODUCT, Build.FINGERPRINT, configuration.version
        ).joinToString("|")
        val digest = MessageDigest.getInstance("SHA-256").digest(source.toByteArray(Charsets.UTF_8))
        listener(FingerprintResult(digest.joinToString("") { "%02x".format(it) }))
    }

    @SuppressLint("HardwareIds")
    fun getDeviceId(listener: (DeviceIdResult) -> Unit) {
        listener(DeviceIdResult(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""))
    }
}

object FingerprinterFactory {
    fun getInstance(context: Context, configuration: Configuration): Fingerprinter =
        Fingerprinter(context, configuration)
}
