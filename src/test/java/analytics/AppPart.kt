/*
 * Builds the Robolectric fixtures the SDK tests share: appContext prepares the application with a
 * synchronous test WorkManager, fixed package info, installer and ANDROID_ID, and LogServer
 * receives the SDK's POSTs and decrypts each back into JSON. nextEvent reverses what
 * PayloadEncryptor does, so both must agree on key derivation, IV length and tag size.
 */
package analytics

import android.app.Application
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays what an app's build and device give the SDK: WorkManager, manifest meta-data, install facts. */
fun appContext(): Application {
    val app = RuntimeEnvironment.getApplication()
    // Synchronous executors run triggered work on the calling thread, so tests can read its state
    // right after triggering it.
    WorkManagerTestInitHelper.initializeTestWorkManager(
        app, Configuration.Builder().setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build()
    )
    val pm = shadowOf(app.packageManager)
    pm.getInternalMutablePackageInfo(app.packageName).apply {
        versionName = "2.5"
        longVersionCode = 25
        firstInstallTime = 1_000L
        lastUpdateTime = 2_000L
        applicationInfo!!.metaData = Bundle().apply { putInt("com.google.android.gms.version", 12451000) }
    }
    pm.setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    return app
}

/** The log server: takes each POST body on 127.0.0.1 at a port the system gives. */
class LogServer : AutoCloseable {
    private val bodies = LinkedBlockingQueue<String>()
    /**
     * Port 0 lets the system choose a free port; url reads the real one back once the server has
     * started.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/log") { exchange ->
            bodies.add(exchange.requestBody.readBytes().toString(Charsets.US_ASCII))
            // Length -1 sends a 200 with no body, and close ends the exchange so the SDK's request
            // completes.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/log"

    fun nextEvent(packageName: String): JSONObject {
        // Takes bodies in arrival order, waiting up to 20 seconds, and fails the test if none
        // comes.
        val body = bodies.poll(20, TimeUnit.SECONDS) ?: throw AssertionError("no POST arrived")
        val bytes = Base64.decode(body, Base64.NO_WRAP)
        val key = MessageDigest.getInstance("SHA-256").digest(packageName.toByteArray(Charsets.UTF_8))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are the IV and the rest is ciphertext plus 128-bit tag; a different
        // package name gives a different key, so doFinal fails the tag check.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, bytes, 0, 12))
        return JSONObject(String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8))
    }

    override fun close() = server.stop(0)
}
