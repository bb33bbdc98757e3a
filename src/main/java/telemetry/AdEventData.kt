/*
 * Carries one ad event record with optional device, software and network detail groups.
 */
package telemetry

/**
 * Only sessionID can be reassigned after construction.
 */
data class AdEventData(
  var sessionID: String?,
  val adUnitId: String,
  val adResponseId: String?,
  val time: Long,
  val callerName: String?,
  val extraParam: Map<String, String>?,
  val sessionBegins: Long?,
  val fingerprint: String?,
  val deviceId: String?,
  val basicDetails: BasicDetails?,
  val softwareDetails: SoftwareDetails?,
  val networkDetails: NetworkDetails?
)
