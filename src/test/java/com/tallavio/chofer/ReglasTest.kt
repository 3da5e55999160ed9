/*
 * Rules that hold without the screen: which points a sent batch removes from Cola, how Odoo's date
 * text is read, and when a short pause alarm fires.
 */
package com.tallavio.chofer

import android.app.AlarmManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ReglasTest : Prueba() {
    @Test
    fun colaQuitaSoloElLoteMandado() {
        val cola = Cola(app)
        // Points with t 0, 1 and 2. The batch of two ends at t = 1, and the point queued
        // afterwards with t = 9 survives quitarHasta, leaving 2 and 9.
        repeat(3) { cola.meter(Cola.Punto(it.toLong(), 1.0, 2.0, null, null, null, 50)) }
        val (ultimo, puntos) = cola.lote(2)!!
        assertEquals(1L, puntos.getJSONObject(1).getLong("t"))
        cola.meter(Cola.Punto(9, 1.0, 2.0, null, null, null, null))
        cola.quitarHasta(ultimo)
        assertEquals(2, cola.cuantos())
        assertEquals(2L, cola.lote()!!.second.getJSONObject(0).getLong("t"))
    }

    @Test
    fun fechasDeOdooEnUtc() {
        // Pins that the text is read as UTC rather than the device zone, and that "false" gives 0.
        assertEquals(1_781_622_000_000L, Api.fechaOdoo("2026-06-16 15:00:00"))
        assertEquals(0L, Api.fechaOdoo("false"))
    }

    @Test
    fun pausaCortaDespiertaAlTerminar() {
        entrar()
        Llave.dormidoHasta = System.currentTimeMillis() + 5 * 60_000
        Despertador.programarVigilancia(app)
        val alarma = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // A 5-minute pause sets the alarm exactly at dormidoHasta.
        assertEquals(Llave.dormidoHasta, alarma.triggerAtTime)
    }
}
