/*
 * Exception tagged with a failure category and optional extra text, which it maps to a string
 * resource ID and logs.
 */
package com.m.vigoenbus.master.Lineas

import android.util.Log
import com.m.vigoenbus.Utilities.AuxMethods

class LineasException(val type: Type, val extraData: String = ""): Exception() {
    enum class Type {
        PARSING, CONNECTION, UNEXPECTED
    }
    val stringResources = mapOf<Type, Int>()

    /**
     * Null for any type that has no entry in stringResources.
     */
    val descriptionStringID
        get() = stringResources[type]

    val exceptionID: String
        get() = type.name

    fun logIfDebug() {
        // The message is the type name, a space, then extraData.
        AuxMethods.logIfDebug(Log.ERROR, "LineasException", "$exceptionID $extraData")
    }
}
