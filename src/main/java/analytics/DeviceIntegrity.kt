/*
 * Reports from android.os.Build values and the file system whether the device looks like an
 * emulator or rooted; both checks keep no state and can be called in any order.
 */
package analytics

import android.os.Build
import java.io.File

/**
 * Checks on the device's Build values and files: is it an emulator, is it rooted.
 */
object DeviceIntegrity {

    /**
     * Fixed locations probed by isRooted; a file at any one of them counts as rooted.
     */
    private val suPaths = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
        "/system/app/Superuser.apk", "/data/local/bin/su", "/data/local/xbin/su", "/system/sd/xbin/su"
    )

    fun isEmulator(): Boolean {
        // One match is enough; the last clause needs both BRAND and DEVICE to start with generic,
        // so a generic brand alone does not count.
        return Build.FINGERPRINT.startsWith("generic") ||
                Build.FINGERPRINT.startsWith("unknown") ||
                Build.FINGERPRINT.contains("emulator") ||
                Build.MODEL.contains("google_sdk") ||
                Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for") ||
                Build.MANUFACTURER.contains("Genymotion") ||
                Build.HARDWARE.contains("goldfish") ||
                Build.HARDWARE.contains("ranchu") ||
                Build.PRODUCT.contains("sdk") ||
                Build.PRODUCT.contains("emulator") ||
                (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
    }

    fun isRooted(): Boolean {
        // The safe call makes a null TAGS read as false; the paths are probed only when the tags
        // lack test-keys, stopping at the first that exists.
        return Build.TAGS?.contains("test-keys") == true || suPaths.any { File(it).exists() }
    }
}
