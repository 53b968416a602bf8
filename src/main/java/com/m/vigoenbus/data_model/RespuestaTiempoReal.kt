/*
 * Parses the status and the "h" array into estimates, in array order; bad JSON throws.
 */
package com.m.vigoenbus.data_model

import org.json.JSONObject

class RespuestaTiempoReal(jsonObject: JSONObject){
    val status= jsonObject.getInt("s")
    val horarios = jsonObject.getJSONArray("h").let { array ->
        List(array.length()){ index -> EstimacionTiempoReal(array.getJSONObject(index)) }
    }
}
