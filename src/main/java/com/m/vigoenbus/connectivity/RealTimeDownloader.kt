package com.m.vigoenbus.connectivity

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject

class RealTimeDownloader {
    val TIMEOUT = 12000
    val URL = System.getProperty("vigoenbus.realtime.url") ?: "https://realtime-api.example/prod/realtimescheduler_<API_KEY>"

    fun startHorariosRequest(id: String, context: Context, onResponse:Response.Listener<JSONObject>, onError:Response.ErrorListener) {
        // One queue, and so one set of Volley threads, serves every request.
        val queue = sharedQueue ?: Volley.newRequestQueue(context.applicationContext).also { sharedQueue = it }
        val params = JSONObject()
        // The stop id is sent as a JSON number; a non-numeric id throws NumberFormatException
        // before any request is queued.
        params.put("id",id.toInt())
        // Request a json response from the provided URL.
        val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, URL, params, onResponse, onError)
        // One retry with multiplier 1.0: Volley adds timeout × 1.0, so attempts wait 12 s then 24
        // s.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(TIMEOUT,1,1.0f)
        // Add the request to the RequestQueue.
        queue.add(jsonObjectRequest)
    }

    companion object {
        private var sharedQueue: RequestQueue? = null
    }
}
