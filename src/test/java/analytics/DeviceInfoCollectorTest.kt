/*
 * Checks DeviceInfoCollector and DeviceIntegrity under Robolectric: setup must gather the app's
 * package details, fingerprint and device id, the integrity checks must follow ShadowBuild values,
 * and toJson must drop nulls while keeping nested objects. Expected package facts come from
 * getPackageInfo, so they track whatever appContext sets.
 */
package analytics

import com.fingerprintjs.android.fingerprint.Configuration
import com.fingerprintjs.android.fingerprint.FingerprinterFactory
import com.sellerio.apmobilesdk.apappkit.InternalSetup
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import telemetry.AdEventData

@RunWith(RobolectricTestRunner::class)
class DeviceInfoCollectorTest {

    private val context = appContext()

    @Test
    fun setUpCollectsTheAppsDetails() {
        // No server is started for this URL; the test only reads the fields setup collects.
        InternalSetup.setUp(context, "http://127.0.0.1:1/log", "adEvent")
        val deadline = System.currentTimeMillis() + 20_000
        // Setup fills the fields without blocking, so the flag is polled every 50 ms for up to 20
        // seconds before asserting.
        while (!DeviceInfoCollector.initialized.get() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(DeviceInfoCollector.initialized.get())

        // fromString throws when sessionId is not UUID text, which fails the test.
        UUID.fromString(DeviceInfoCollector.sessionId)
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        assertEquals(info.versionName, DeviceInfoCollector.appVersion)
        assertEquals(info.longVersionCode, DeviceInfoCollector.appVersionCode)
        assertEquals(info.firstInstallTime, DeviceInfoCollector.firstInstallTime)
        assertEquals(info.lastUpdateTime, DeviceInfoCollector.lastUpdateTime)
        assertEquals("com.android.vending", DeviceInfoCollector.installerPackage)
        assertEquals(false, DeviceInfoCollector.isPlayServicesAvailable)
        val fingerprinter = FingerprinterFactory.getInstance(context, Configuration(version = 3))
        var given = listOf<String>()
        // These listeners are called before getFingerprint and getDeviceId return, so given holds
        // both values in this order by the comparison.
        fingerprinter.getFingerprint { given = given + it.fingerprint }
        fingerprinter.getDeviceId { given = given + it.deviceId }
        assertEquals(given, listOf(DeviceInfoCollector.fingerprint, DeviceInfoCollector.deviceId))
    }

    @Test
    fun integrityTellsEmulatorsAndRootedDevices() {
        // ranchu hardware matches on its own, whatever the other Build values are.
        ShadowBuild.setFingerprint("google/sdk_gphone64_x86_64/emu64x:15/AE3A/1:userdebug/dev-keys")
        ShadowBuild.setHardware("ranchu")
        assertTrue(DeviceIntegrity.isEmulator())

        // Every Build field isEmulator reads is replaced, so none of its checks can match.
        ShadowBuild.setFingerprint("samsung/o1sxxx/o1s:14/UP1A/S991BXXU:user/release-keys")
        ShadowBuild.setModel("SM-G991B")
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setBrand("samsung")
        ShadowBuild.setDevice("o1s")
        ShadowBuild.setHardware("exynos2100")
        ShadowBuild.setProduct("o1sxxx")
        assertFalse(DeviceIntegrity.isEmulator())

        ShadowBuild.setTags("release-keys")
        // False here also needs every suPaths file to be absent.
        assertFalse(DeviceIntegrity.isRooted())
        ShadowBuild.setTags("test-keys")
        assertTrue(DeviceIntegrity.isRooted())
    }

    @Test
    fun toJsonKeepsTheNestedObjectsAndLeavesOutNulls() {
        // Only adUnitId, time and extraParam are non-null, yet the three details keys still
        // appear, each as an empty object.
        val json = JSONObject(DeviceInfoCollector.toJson(AdEventData(
            null, "unit-1", null, 42L, null, mapOf("k" to "v"), null, null, null, null, null, null
        )))
        assertEquals(setOf("adUnitId", "time", "extraParam", "basicDetails", "softwareDetails", "networkDetails"),
            json.keys().asSequence().toSet())
        assertEquals("v", json.getJSONObject("extraParam").getString("k"))
        for (name in listOf("basicDetails", "softwareDetails", "networkDetails")) {
            assertEquals(0, json.getJSONObject(name).length())
        }
    }
}
