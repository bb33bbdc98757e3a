/*
 * Holds the device's network addresses; both default to null when absent.
 */
package telemetry

data class NetworkDetails(
  val ipAddress: String? = null,
  val macAddress: String? = null
)
