/*
 * Gathers device and app facts once per process in a background coroutine, exposes them as
 * read-only properties, and turns ad event records into nested JSON. initialize fills Play
 * services status, installer, a new session id, version data, integrity flags and install times in
 * order inside the coroutine. It then asks the fingerprinting library for a fingerprint and device
 * id through callbacks. Those callbacks share two volatile ready flags with waitUntilReady, which
 * polls them and only then sets initialized and clears inProgress. Properties stay null until
 * their step has run, so readers should check initialized first.
 */
package analytics

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.fingerprintjs.android.fingerprint.Configuration
import com.fingerprintjs.android.fingerprint.FingerprinterFactory
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import telemetry.AdEventData

object DeviceInfoCollector {

    /**
     * Becomes true only after both library results have been reported; once set, initialize
     * returns early.
     */
    val initialized = AtomicBoolean(false)
    /**
     * Claimed by the first initialize call and cleared by waitUntilReady, so no second collection
     * starts while one is running.
     */
    private val inProgress = AtomicBoolean(false)

    /**
     * Written from library callbacks and read by the polling loop on another thread, hence
     * volatile.
     */
    @Volatile private var fingerprintReady = false
    @Volatile private var deviceIdReady = false

    // Polls once a second until both the fingerprint and the device id have arrived.
    private suspend fun waitUntilReady() {
        // Exits only when both flags are set; because each check sleeps a full second, readiness
        // is noticed up to one second late.
        while (!(fingerprintReady && deviceIdReady)) {
            delay(1000)
        }
        // initialized is set before inProgress is cleared, so a call to initialize that lands
        // between these two lines still returns early.
        initialized.set(true)
        inProgress.set(false)
    }
    private fun markFingerprintReady() {
        fingerprintReady = true
    }

    private fun markDeviceIdReady() {
        deviceIdReady = true
    }
    var isPlayServicesAvailable: Boolean? = null
        private set
    var installerPackage: String? = null
        private set
    var emulator: Boolean? = null
        private set
    var rooted: Boolean? = null
        private set
    var firstInstallTime: Long? = null
        private set
    var lastUpdateTime: Long? = null
        private set
    var fingerprint: String? = null
        private set
    var deviceId: String? = null
        private set




    var appVersion: String? = null
        private set
    var appVersionCode: Long? = null
        private set

    var sessionId: String? = null
        private set


    /**
     * True only for ConnectionResult.SUCCESS; any other status counts as unavailable.
     */
    private fun isPlayServicesAvailable(context: Context): Boolean {
        return GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS
    }

    private fun readInstallerPackage(context: Context): String? {
        // From API 30 the install source info reports the package that initiated the install;
        // older versions use the deprecated installer name. Either may be null.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val installSource = context.packageManager
                .getInstallSourceInfo(context.packageName)
            installSource.initiatingPackageName
        } else {
            @Suppress("DEPRECATION")
            context.packageManager
                .getInstallerPackageName(context.packageName)
        }
    }

    private fun generateSessionId(): String {
        return UUID.randomUUID().toString()
    }

    private fun loadVersionInfo(context: Context) {
        try {
            val packageInfo: PackageInfo =
                context.packageManager.getPackageInfo(context.packageName, 0)

            appVersion = packageInfo.versionName

            // longVersionCode exists from API 28 and includes the major version bits; earlier
            // releases only have the int versionCode, widened to Long.
            appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }

        } catch (e: PackageManager.NameNotFoundException) {
            // If the lookup fails, appVersion and appVersionCode stay null and collection carries
            // on.
            e.printStackTrace()
        }
    }

    private fun loadInstallTimes(context: Context) {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        firstInstallTime = packageInfo.firstInstallTime
        lastUpdateTime = packageInfo.lastUpdateTime
    }

    fun initialize(context: Context) {

        // Returns when collection is done or already running; getAndSet claims the slot
        // atomically, so two racing callers cannot both launch.
        if (initialized.get() || inProgress.getAndSet(true)) return

        // The caller returns immediately, and the values appear later on a background thread.
        CoroutineScope(Dispatchers.Default).launch {
            isPlayServicesAvailable = isPlayServicesAvailable(context)
            installerPackage = readInstallerPackage(context)
            sessionId = generateSessionId()
            loadVersionInfo(context)
            //Security
            emulator = DeviceIntegrity.isEmulator()
            rooted = DeviceIntegrity.isRooted()
            loadInstallTimes(context)

                try {

                    // The library instance gets the application context, which outlives any
                    // activity passed in.
                    val appContext = context.applicationContext

                    val fingerprinter = FingerprinterFactory.getInstance(
                        appContext,
                        Configuration(
                            version = 3
                        )
                    )

                    // Each callback stores its value before raising its flag, so the poller never
                    // sees a flag without its value.
                    fingerprinter.getFingerprint { fingerprintResult ->
                        fingerprint = fingerprintResult.fingerprint
                        markFingerprintReady()
                    }

                    fingerprinter.getDeviceId { deviceIdResult ->
                        deviceId = deviceIdResult.deviceId
                        markDeviceIdReady()
                    }

                } catch (e: Exception) {
                    // On any exception both flags are forced true so waitUntilReady can finish;
                    // fingerprint and deviceId then stay null unless a callback already set them.
                    markDeviceIdReady()
                    markFingerprintReady()
                }
            waitUntilReady()

        }
    }



    /**
     * Builds a root object from the event fields plus three nested objects. It reads only what the
     * caller put into dataObject, not this collector's properties.
     */
    fun toJson(dataObject: AdEventData): String {

        val rootJson = JSONObject().apply {
            // org.json removes a key when put is given null, so any null field is left out of the
            // output rather than written as null.
            put("sessionID", dataObject.sessionID)
            put("adUnitId", dataObject.adUnitId)
            put("adResponseId", dataObject.adResponseId)
            put("time", dataObject.time)
            put("sessionBegins", dataObject.sessionBegins)
            put("callerName", dataObject.callerName)
            put("extraParam", dataObject.extraParam?.let { JSONObject(it) })
            put("fingerprint", dataObject.fingerprint)
            put("deviceId", dataObject.deviceId)
        }

        // Each nested object is added even when its source section is null, which gives an empty
        // object.
        val basicDetailsJson = JSONObject().apply {
            put("osVersion", dataObject.basicDetails?.osVersion)
            put("model", dataObject.basicDetails?.model)
            put("manufacturer", dataObject.basicDetails?.manufacturer)
            put("brand", dataObject.basicDetails?.brand)
        }


        val softwareDetailsJson = JSONObject().apply {
            put("appId", dataObject.softwareDetails?.appId)
            put("isPlayServicesInstalled", dataObject.softwareDetails?.isPlayServicesInstalled)
            put("appVersionCode", dataObject.softwareDetails?.appVersionCode)
            put("appVersion", dataObject.softwareDetails?.appVersion)
            put("installerPackage", dataObject.softwareDetails?.installerPackage)
            put("appInstallTime", dataObject.softwareDetails?.appInstallTime)
            put("appUpdateTime", dataObject.softwareDetails?.appUpdateTime)
            put("kitVersion", dataObject.softwareDetails?.kitVersion)
            put("isEmulator", dataObject.softwareDetails?.isEmulator)
            put("isRooted", dataObject.softwareDetails?.isRooted)
        }


        val networkDetailsJson = JSONObject().apply {
            put("ipAddress", dataObject.networkDetails?.ipAddress)
            put("macAddress", dataObject.networkDetails?.macAddress)
        }


        rootJson.put("basicDetails", basicDetailsJson)
        rootJson.put("softwareDetails", softwareDetailsJson)
        rootJson.put("networkDetails", networkDetailsJson)

        // toString produces compact JSON with no added whitespace.
        return rootJson.toString()
    }
}
