/*
 * Holds the device's OS level and identity; every field defaults to null.
 */
package telemetry

data class BasicDetails(
  val osVersion: Int? = null,
  val model: String? = null,
  val manufacturer: String? = null,
  val brand: String? = null
)
