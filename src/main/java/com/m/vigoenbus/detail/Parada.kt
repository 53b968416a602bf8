/*
 * Holds a mutable stop number alongside private error state fields.
 */
package com.m.vigoenbus.detail

import android.content.Context

class Parada(var numero: String, context: Context) {
    private var error: Boolean = false
    private var errorType: String? = null
}
