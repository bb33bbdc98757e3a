/*
 * Builds an ad event record from device, app and session details, serializes and encrypts it, and
 * POSTs it to the URL held in ReporterConfig. Callers enter through initialize or trackEvent. Both
 * start DeviceInfoCollector and set the session start time on their first call, and trackEvent
 * then passes the event to sendEvent. While DeviceInfoCollector reports it is not ready, sendEvent
 * waits two seconds in a background coroutine and tries again through forwardEvent. A failed
 * upload hands the encrypted payload to WorkManager as a unique, network-constrained job so it can
 * run later.
 */
package analytics

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.workDataOf
import app.security.PayloadEncryptor
import com.sellerio.apmobilesdk.apappkit.services.SyncWork
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import telemetry.AdEventData
import telemetry.BasicDetails
import telemetry.NetworkDetails
import telemetry.SoftwareDetails
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object EventReporter {
    /**
     * Set once, on the first initialize or trackEvent call. It is reported as sessionBegins on
     * every event and stays null until then.
     */
    private var sessionStartTime: Long? = null
    private val initialized = AtomicBoolean(false)


    /**
     * Sets the upload target and tag for later events and sends nothing itself; the URL and tag
     * are overwritten on every call, not only the first.
     */
    fun initialize(context: Context, requestUrl: String, apEventName: String) {
        val currentTime = System.currentTimeMillis()
        if (sessionStartTime == null) {
            // Initialize DeviceInfoCollector only once
            DeviceInfoCollector.initialize(context)
            sessionStartTime = currentTime
        }

        ReporterConfig.logUrl = requestUrl
        ReporterConfig.logTag = apEventName
    }

    /**
     * The event is stamped with the current time before any wait, so an event delayed by sendEvent
     * still carries the time it was tracked; customData defaults to null and becomes extraParam.
     */
    fun trackEvent(context: Context, adUnitId: String, adResponseId: String?, customData: Map<String, String>? = null) {
        val currentTime = System.currentTimeMillis()
        if (sessionStartTime == null) {
            // Initialize DeviceInfoCollector only once
            DeviceInfoCollector.initialize(context)
            sessionStartTime = currentTime
        }
        sendEvent(context, adUnitId, adResponseId,currentTime, customData)
    }

    /**
     * Lets the delayed retry re-enter sendEvent with the original timestamp instead of taking a
     * new one.
     */
    private fun forwardEvent(context: Context, adUnitId: String, adResponseId: String?, time: Long, customData: Map<String, String>? = null) {
        sendEvent(context, adUnitId, adResponseId,time, customData)
    }

    private fun sendEvent(context: Context, adUnitId: String, adResponseId: String?, time: Long, customData: Map<String, String>? = null) {
        // Nothing is queued here: each event that cannot be sent yet gets its own coroutine, and
        // because forwardEvent comes back to this check, that event is retried every two seconds
        // for as long as the flag stays false.
        if (!DeviceInfoCollector.initialized.get()) {
            DeviceInfoCollector.initialize(context)

            // launch a coroutine to wait for initialization and then send the event
            CoroutineScope(Dispatchers.Default + NonCancellable).launch {
                // The scope is fresh and NonCancellable, so nothing outside can stop this wait or
                // the retry once it has started.
                delay(2000)
                forwardEvent(context, adUnitId, adResponseId, time, customData)
            }

            return
        }

        // callerName is the simple class name of whatever Context was passed, for example an
        // Activity's name, and NetworkDetails is built from its defaults.
        val eventData = AdEventData(
            time = time,
            callerName = context.javaClass.simpleName,
            basicDetails = BasicDetails(
                osVersion = Build.VERSION.SDK_INT,
                model = Build.MODEL,
                manufacturer = Build.MANUFACTURER,
                brand = Build.BRAND
            ),
            networkDetails = NetworkDetails(),
            softwareDetails = SoftwareDetails(
                appId = context.packageName,
                isEmulator = DeviceInfoCollector.emulator,
                isRooted = DeviceInfoCollector.rooted,
                isPlayServicesInstalled = DeviceInfoCollector.isPlayServicesAvailable,
                appVersionCode = DeviceInfoCollector.appVersionCode,
                appVersion = DeviceInfoCollector.appVersion,
                installerPackage=DeviceInfoCollector.installerPackage,
                appInstallTime = DeviceInfoCollector.firstInstallTime,
                appUpdateTime = DeviceInfoCollector.lastUpdateTime
            ),
            extraParam = customData,
            fingerprint = DeviceInfoCollector.fingerprint,
            sessionID = DeviceInfoCollector.sessionId,
            adUnitId = adUnitId,
            adResponseId = adResponseId,
            deviceId = DeviceInfoCollector.deviceId,
            sessionBegins = sessionStartTime
        )

        // Serialization and encryption run on Dispatchers.Default. Any Throwable here drops the
        // event with only a log warning, because nothing has been handed to scheduleSyncWork yet.
        CoroutineScope(Dispatchers.Default + NonCancellable).launch { // run on background threads
            try {
                val json = DeviceInfoCollector.toJson(eventData)
                val secureContent = PayloadEncryptor.encryptPayload(context.packageName, json)

                // Passes the application context rather than the caller's context, because this
                // context may later reach WorkManager.getInstance.
                uploadLogAsync(context.applicationContext,secureContent)
            } catch (e: Throwable) {
                Log.w("ApAppKit", "Warning 1: Error in creating request")
            }
        }

    }


    /**
     * Any exception while building or enqueuing the job is only logged, and the payload is lost.
     * One example is input data larger than WorkManager's Data size limit.
     */
    private fun scheduleSyncWork(context: Context, finalData: String) {
        try {
            val syncRequest = OneTimeWorkRequestBuilder<SyncWork>()
                .addTag("ApAppKitSync")
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    WorkRequest.MIN_BACKOFF_MILLIS,
                    TimeUnit.MILLISECONDS
                )
                .setInputData(workDataOf("data" to finalData))
                .build()

            // APPEND_OR_REPLACE chains this upload after any pending "syncLogs" work, or starts a
            // new chain if the earlier work failed or was cancelled. The job waits for a connected
            // network and backs off exponentially, starting from WorkRequest.MIN_BACKOFF_MILLIS.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "syncLogs",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                syncRequest
            )
        } catch (e: Exception) {
            Log.w("ApAppKit", "Warning 2: " + e.message)
        }
    }

    private fun uploadLogAsync(context: Context, content: String) {
        // Runs the blocking HTTP exchange on Dispatchers.IO. The connection waits up to 15 seconds
        // to connect and up to 10 seconds for each read.
        CoroutineScope(Dispatchers.IO + NonCancellable).launch {
            try {
                val url = URL(ReporterConfig.logUrl)
                val connection = url.openConnection() as HttpURLConnection
                connection.doOutput = true
                connection.requestMethod = "POST"
                connection.setRequestProperty("Accept-Charset", "UTF-8")
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                connection.readTimeout = 10_000
                connection.connectTimeout = 15_000

                connection.connect()

                val writer = DataOutputStream(connection.outputStream)
                writer.write(content.toByteArray(Charsets.UTF_8))
                writer.flush()
                writer.close()

                // Reading the input stream makes the request complete. For an HTTP status of 400
                // or above, HttpURLConnection throws here, and the payload goes to
                // scheduleSyncWork just as it would after a network error; a successful body is
                // read and discarded.
                val inputStream = BufferedInputStream(connection.inputStream)
                val br = BufferedReader(InputStreamReader(inputStream))
                while (br.readLine() != null) { /* Consume response */ }
                br.close()

            } catch (e: Throwable) {
                // The encrypted string is queued unchanged, not the event data it was built from.
                scheduleSyncWork(context, content)
            }
        }
    }


}
