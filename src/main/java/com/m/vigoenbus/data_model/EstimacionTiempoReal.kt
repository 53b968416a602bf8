/*
 * Parses one arrival estimate from JSON at construction; any missing or mistyped key throws
 * JSONException.
 */
package com.m.vigoenbus.data_model

import org.json.JSONObject

class EstimacionTiempoReal(json: JSONObject){
    val id =json.getString("id")
    val nombre=json.getString("nombre")
    val realTime=json.getBoolean("rt")
    val timeString=json.getString("tstr")
    val restante=json.getInt("restante")
}
