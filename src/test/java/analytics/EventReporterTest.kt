/*
 * Drives the SDK end to end against a LogServer: pings must arrive encrypted at the configured URL
 * with their own time and details, and a ping whose POST fails must become unique work named
 * syncLogs. That work retries while the URL is dead and succeeds once setUp points at a live
 * server, so calling setUp again between attempts changes where queued work posts.
 */
package analytics

import androidx.work.WorkInfo
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.WorkManager
import com.sellerio.apmobilesdk.apappkit.ApAppKit
import com.sellerio.apmobilesdk.apappkit.InternalSetup
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventReporterTest {

    private val context = appContext()

    @Test
    fun eachPingArrivesEncryptedAtTheConfiguredUrlWithItsOwnTime() = LogServer().use { server ->
        InternalSetup.setUp(context, server.url, "adEvent")
        // before and after bracket all three pings, so each event's time must fall between them.
        val before = System.currentTimeMillis()
        ApAppKit.ping(context, "unit-1")
        ApAppKit.ping(context, "unit-2", "resp-2")
        InternalSetup.ping(context, "unit-3", "resp-3", mapOf("placement" to "home"))
        val after = System.currentTimeMillis()

        // Arrival order is not assumed; events are keyed by adUnitId, and three distinct keys from
        // three bodies show none was lost or sent twice.
        val events = List(3) { server.nextEvent(context.packageName) }.associateBy { it.getString("adUnitId") }
        assertEquals(setOf("unit-1", "unit-2", "unit-3"), events.keys)
        // A ping without a response id leaves the key out rather than sending null.
        assertFalse(events.getValue("unit-1").has("adResponseId"))
        assertEquals("resp-2", events.getValue("unit-2").getString("adResponseId"))
        val third = events.getValue("unit-3")
        assertEquals("resp-3", third.getString("adResponseId"))
        assertEquals("home", third.getJSONObject("extraParam").getString("placement"))
        for (event in events.values) {
            assertTrue(event.getLong("time") in before..after)
            assertTrue(event.getLong("sessionBegins") <= after)
            assertEquals(context.packageName, event.getJSONObject("softwareDetails").getString("appId"))
            assertTrue(event.has("basicDetails") && event.has("networkDetails"))
        }
    }

    @Test
    fun aFailedPostIsHandedToSyncWorkWhichPostsItOrRetries() = LogServer().use { server ->
        val deadUrl = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/log" }
        InternalSetup.setUp(context, deadUrl, "adEvent")
        ApAppKit.ping(context, "unit-9", "resp-9")
        val work = awaitSyncWork()
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!

        // Meeting the constraints runs the work once; with the URL still dead it is re-enqueued
        // with runAttemptCount 1.
        driver.setAllConstraintsMet(work.id)
        val retried = syncWork().single()
        assertEquals(WorkInfo.State.ENQUEUED, retried.state)
        assertEquals(1, retried.runAttemptCount)

        // Pointing setUp at the live server before the next run makes the same queued work deliver
        // unit-9 there.
        InternalSetup.setUp(context, server.url, "adEvent")
        driver.setAllConstraintsMet(work.id)
        assertEquals("unit-9", server.nextEvent(context.packageName).getString("adUnitId"))
        assertEquals(WorkInfo.State.SUCCEEDED, syncWork().single().state)
    }

    private fun syncWork() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("syncLogs").get()

    private fun awaitSyncWork(): WorkInfo {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            // The hand-off may happen after ping returns, so this polls every 100 ms for up to 20
            // seconds and returns the single entry once one exists.
            syncWork().singleOrNull()?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("no syncLogs work was enqueued")
    }
}
