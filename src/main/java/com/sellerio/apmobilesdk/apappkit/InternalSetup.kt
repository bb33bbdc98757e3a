/*
 * Forwards calls to EventReporter: setUp passes a request URL and event name to initialize, while
 * ping also carries an optional map of extra values.
 */
package com.sellerio.apmobilesdk.apappkit

import analytics.EventReporter
import android.content.Context
import androidx.annotation.Keep

@Keep
object InternalSetup {
    @JvmStatic
    fun ping(context: Context, adUnitId: String, responseID: String?, extra: Map<String, String>?) {
        EventReporter.trackEvent(context, adUnitId, responseID, extra)
    }

    @JvmStatic
    fun setUp(context: Context, requestUrl: String, eventName: String) {
        EventReporter.initialize(context, requestUrl, eventName)
    }
}
