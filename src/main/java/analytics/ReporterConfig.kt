/*
 * Holds the upload URL and tag, which EventReporter.initialize overwrites.
 */
package analytics

object ReporterConfig {
    var logUrl: String = "https://bi.logs.example/log"
    var logTag: String = "ApAppKitImp"
}
