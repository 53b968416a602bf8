/*
 * Carries an optional failure type for a data download and shows the matching string resource as a
 * toast, long by default.
 */
package com.m.vigoenbus.connectivity

import android.app.Activity
import android.widget.Toast
import com.m.vigoenbus.R

class DataDownloadException(val type: Type?) : Exception() {
    enum class Type {
        remote,
        db,
        no_lineas,
        unkown
    }
    /**
     * Null, remote and unkown share one message, so only db and no_lineas get their own.
     */
    fun getToastStringId():Int = when(type){
        null, Type.remote, Type.unkown -> R.string.DDE_REMOTE
        Type.db -> R.string.DDE_DB
        Type.no_lineas -> R.string.HorarioExceptionNOLINEAS
    }
    @Synchronized
    fun showAsToast(activity: Activity, longlength: Boolean = true) {
        val i = if (longlength) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        Toast.makeText(activity, activity.getString(getToastStringId()), i).show()
    }
}
