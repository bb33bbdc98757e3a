/*
 * Static entry points that pass an ad unit id, and optionally a response id, to
 * EventReporter.trackEvent with no extra data.
 */
package com.sellerio.apmobilesdk.apappkit

import analytics.EventReporter
import android.content.Context
import androidx.annotation.Keep

@Keep
object ApAppKit {
    @JvmStatic
    fun ping(context: Context, adUnitId: String) {
        EventReporter.trackEvent(context, adUnitId, null, null)
    }

    @JvmStatic
    fun ping(context: Context, adUnitId: String, responseID: String?) {
        EventReporter.trackEvent(context, adUnitId, responseID, null)
    }
}
