/*
 * Holds one reading-analytics record per event and turns a batch of them into a JSON string with
 * org.json, keeping the events in list order.
 */
package com.torberio

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every field is required and non-null. pagesRead is a mutable list, so pages can be added after
 * the event is built, and toJson sends whatever the list holds at that moment.
 */
data class AnalyticsEvent(
    val readDuration: Double,
    val contentId: Int,
    val idSequenceOnSpine: Int,
    val connectionType: String,
    val pagesRead: MutableList<Int>,
    val orientation: String,
    val clientId: Int,
    val clientVersion: String,
    val datetime: String,
    val deviceId: String,
    val deviceModel: String,
    val osVersion: String,
    val sessionName: String,
    val userId: Int,
)

data class AnalyticsPayload(val analytics: MutableList<AnalyticsEvent>) {
    /** `{"analytics":[{...}]}`, with the events' field names. */
    fun toJson(): String = JSONObject().put("analytics", JSONArray(analytics.map {
        // org.json rejects a NaN or infinite readDuration with a JSONException, so such a value
        // makes the whole toJson call fail.
        JSONObject()
            .put("readDuration", it.readDuration)
            .put("contentId", it.contentId)
            .put("idSequenceOnSpine", it.idSequenceOnSpine)
            .put("connectionType", it.connectionType)
            .put("pagesRead", JSONArray(it.pagesRead))
            .put("orientation", it.orientation)
            .put("clientId", it.clientId)
            .put("clientVersion", it.clientVersion)
            .put("datetime", it.datetime)
            .put("deviceId", it.deviceId)
            .put("deviceModel", it.deviceModel)
            .put("osVersion", it.osVersion)
            .put("sessionName", it.sessionName)
            .put("userId", it.userId)
    })).toString()
}
