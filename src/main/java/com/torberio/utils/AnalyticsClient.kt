/*
 * Sends analytics bodies over HTTP with OkHttp and returns at once. The outcome arrives on an
 * OkHttp worker thread and is only logged, so callers never learn whether a post succeeded.
 */
package com.torberio.utils

import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

class AnalyticsClient {
    /**
     * One client per AnalyticsClient instance, reused for each post.
     */
    private val client = OkHttpClient()

    /** Posts the body off the main thread with the token as its bearer, and logs the answer. */
    fun post(url: String, token: String, body: RequestBody) {
        val request = Request.Builder().url(url).header("Authorization", "Bearer $token").post(body).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("AnalyticsClient", "Posting analytics failed", e)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response; the whole body is read into the log line.
                response.use { Log.i("AnalyticsClient", "Analytics answered ${it.code}: ${it.body?.string()}") }
            }
        })
    }
}
