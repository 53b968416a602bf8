package com.m.vigoenbus.detail.horarios

/**
 * Day types of the timetables.
 */
object Horarios {
    const val TIPODIALABORABLE = 0
    const val TIPODIASABADO = 1
    const val TIPODIADOMINGO = 2

    /**
     * In list order.
     */
    val TIPOS_DIA = listOf(TIPODIALABORABLE, TIPODIASABADO, TIPODIADOMINGO)
}
