/*
 * Shared helpers: numeric max, conversions between Unix milliseconds and app seconds counted from
 * startingDate, and a lazily built fixed location.
 */
package com.m.vigoenbus.Utilities

import android.location.Location

import java.util.concurrent.TimeUnit

class AuxMethods{
    companion object {
        fun max(a: Float, b: Float): Float{
            return if (a >= b) a else b
        }

        fun max(a: Int, b: Int): Int{
            return if (a >= b) a else b
        }

        fun logIfDebug(priority: Int, tag: String, msg: String) {
        }

        val startingDate = 1483228800000L // 1 January 2017 00:00:00 UTC

        /**
         * Truncates toward zero, so startingDate + 90,500 ms gives 90. Times before startingDate
         * give negative values.
         */
        fun unixMillisecondsToAppSeconds(millis: Long): Int{
            val absoluteTime = millis - startingDate
            return TimeUnit.MILLISECONDS.toSeconds(absoluteTime).toInt()
        }

        /**
         * Reverses the conversion above, but the dropped sub-second part is not restored: 90
         * becomes startingDate + 90,000.
         */
        fun appSecondsToUnixMilliseconds(seconds: Long): Long{
            return TimeUnit.SECONDS.toMillis(seconds) + startingDate
        }

        /**
         * Cache for FAROLA_LOCATION that stays null until the first read.
         */
        private var farloc : Location? = null

        /**
         * Built on the first read and cached in farloc, so later reads return the same instance.
         */
        val FAROLA_LOCATION: Location
            get() = farloc ?: run{
                val out = Location("")
                out.latitude = 42.236601
                out.longitude = -8.7208151

                farloc = out

                out
            }
    }
}
