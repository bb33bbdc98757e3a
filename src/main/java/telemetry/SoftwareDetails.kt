/*
 * Records app version, install data and environment flags; every field defaults to null, so
 * callers pass only known values.
 */
package telemetry

data class SoftwareDetails (
  val isPlayServicesInstalled: Boolean? = null,
  val appVersion: String? = null,
  val appVersionCode: Long? = null,
  val installerPackage: String? = null,
  val appInstallTime: Long? = null,
  val appUpdateTime: Long? = null,
  val appId: String? = null,
  val isEmulator: Boolean? = null,
  val isRooted: Boolean? = null,
  val kitVersion: String? = null
)
