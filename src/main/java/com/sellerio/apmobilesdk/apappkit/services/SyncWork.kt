/*
 * Runs as a WorkManager job that POSTs one string of event data to ReporterConfig.logUrl. doWork
 * takes the "data" input, sends it as UTF-8 plain text, drains the reply and reports success. Any
 * throwable inside the try becomes Result.retry, so WorkManager runs the job again later.
 */
package com.sellerio.apmobilesdk.apappkit.services

import analytics.ReporterConfig
import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class SyncWork(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    override fun doWork(): Result {

        // A missing or non-String "data" value throws here, before the try, so it never becomes a
        // retry.
        val apEventData = inputData.keyValueMap["data"] as String
        var connection: HttpURLConnection? = null
        try {
            val url = URL(ReporterConfig.logUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.doOutput = true
            connection.requestMethod = "POST"

            connection.setRequestProperty("Accept-Charset", "UTF-8")
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8")

            // Both values are milliseconds: 15 s to connect and 10 s per read. Running past either
            // throws and leads to a retry.
            connection.readTimeout = 10000
            connection.connectTimeout = 15000

            connection.connect()

            val os = DataOutputStream(connection.outputStream)
            os.write(apEventData.toByteArray(Charsets.UTF_8))
            os.flush()
            os.close()

            // Read through the server's response without keeping it
            val inputStream = BufferedInputStream(connection.inputStream)
            val bufferedReader = BufferedReader(InputStreamReader(inputStream))
            while (bufferedReader.readLine() != null) {
            }
            bufferedReader.close()
            Log.d("APWorkManager", "Work Complete")
            return Result.success()
        } catch (e: Throwable) {
            Log.d("APWorkManager", "Work Failed. Will retry another time.")
            connection?.disconnect()
            return Result.retry()
        }
    }
}
