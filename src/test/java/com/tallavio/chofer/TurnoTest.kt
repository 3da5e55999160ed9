/*
 * Robolectric tests of the shift lifecycle end to end against OdooFalso. They cover opening and
 * closing from the screen, sending fixes and downloading tasks, losing the key on the server, the
 * automatic close, and a pause requested in a reply to a batch.
 */
package com.tallavio.chofer

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TurnoTest : Prueba() {
    private val alarmas get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * The titles come from the notification extras key "android.title".
     */
    private fun avisos() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString("android.title") }

    @Test
    fun abrirYCerrarTurno() {
        val llave = entrar()
        val a = pantalla().get()
        a.tocar(R.id.turno)
        esperar { Llave.turnoAbierto }
        // Odoo sends the close time only to the second, so the local value can trail the server's
        // by up to 999 ms.
        assertTrue(Math.abs(odoo.turnos.getValue(llave) - Llave.cierreAutomatico) < 1000)
        // abrirTurno starts no service itself, so this start comes from its Despertador calls.
        assertEquals(TurnoService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The alarm scheduled on opening is gone after the close, because cerrarTurno cancels it.
        assertEquals(1, alarmas.scheduledAlarms.size)
        assertEquals("Cerrar turno", a.texto(R.id.turno))
        a.tocar(R.id.turno)
        esperar { !Llave.turnoAbierto }
        assertTrue(odoo.turnos.isEmpty())
        assertEquals(0L, Llave.cierreAutomatico)
        assertEquals(0, alarmas.scheduledAlarms.size)
        assertEquals("Turno cerrado", a.texto(R.id.estado))
    }

    @Test
    fun posicionesYTareas() {
        val llave = entrar()
        Llave.turnoAbierto = true
        // The first list gets version 1 on the server, so the first reply to a batch triggers a
        // download.
        odoo.tareas("ana", JSONArray().put(JSONObject().put("nombre", "Folletos").put("direccion", "Sucre 12")))
        servicio()
        posicion(1000)
        // Waits until the point arrived, the queue emptied and the task list was stored.
        esperar { odoo.puntos[llave]?.size == 1 && Cola(app).cuantos() == 0 && Llave.tareasJson != null }
        val p = odoo.puntos.getValue(llave)[0]
        assertEquals(1000L, p.getLong("t"))
        assertEquals(-34.6, p.getDouble("lat"), 1e-9)
        assertEquals(12.0, p.getDouble("vel"), 1e-6)
        assertFalse(p.has("rumbo"))
        assertTrue(pantalla().get().texto(R.id.tareas).endsWith("Folletos, Sucre 12"))

        // Bumps the server version to 2, so the next reply announces a new version and the list is
        // downloaded again.
        odoo.tareas("ana", JSONArray().put(JSONObject().put("nombre", "Afiches")))
        posicion(61_000)
        esperar { odoo.puntos.getValue(llave).size == 2 && Llave.tareasJson!!.contains("Afiches") }
        assertTrue(pantalla().get().texto(R.id.tareasTitulo).startsWith("Tareas del día: 1 "))

        // With the server gone the send fails, the error is set and the new point stays queued.
        odoo.parar()
        posicion(121_000)
        esperar { Llave.ultimoError != null }
        assertEquals(1, Cola(app).cuantos())
    }

    @Test
    fun llaveQuitadaOlvidaElTelefono() {
        // Removing the key on the server makes the next batch get a 401, which runs darDeBaja.
        odoo.quitarLlave(entrar())
        Llave.turnoAbierto = true
        servicio()
        posicion(1000)
        esperar { "Teléfono dado de baja" in avisos() }
        assertNull(Llave.llave)
        assertEquals(0, Cola(app).cuantos())
        assertTrue(pantalla().get().visible(R.id.panelEntrar))
    }

    @Test
    fun cierreAutomaticoCierraSolo() {
        val llave = entrar()
        // Opens the shift on the server as well, so the close can be seen as turnos emptying.
        Api.turno(llave, "abrir")
        Llave.turnoAbierto = true
        // A close time one second in the past makes the first enviar close the shift after an
        // empty queue.
        Llave.cierreAutomatico = System.currentTimeMillis() - 1000
        val s = servicio().get()
        esperar { shadowOf(s).isStoppedBySelf }
        assertTrue("Turno cerrado solo" in avisos())
        assertFalse(Llave.turnoAbierto)
        assertTrue(odoo.turnos.isEmpty())
    }

    @Test
    fun despertadorYPausa() {
        val llave = entrar()
        Llave.turnoAbierto = true
        // With the shift open, the receiver starts the service and sets the next alarm 14 to 15
        // minutes ahead.
        Despertador().onReceive(app, Intent())
        assertEquals(TurnoService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val cuando = alarmas.nextScheduledAlarm!!.triggerAtTime - System.currentTimeMillis()
        assertTrue(cuando in 14 * 60_000L..15 * 60_000L)

        // Odoo pide una pausa en la respuesta a un lote.
        odoo.pausar("ana", System.currentTimeMillis() + 3_600_000)
        val s = servicio().get()
        posicion(1000)
        esperar { Llave.dormidoHasta > 0 && shadowOf(s).isStoppedBySelf }
        // The batch is stored before the pause takes effect.
        assertEquals(1, odoo.puntos.getValue(llave).size)
        // Under Robolectric, stopSelf only records the stop and onDestroy does not run, so the
        // flag is cleared by hand.
        TurnoService.corriendo = false
        Despertador().onReceive(app, Intent())
        // The pause is still in the future, so the receiver starts nothing.
        assertNull(shadowOf(app).nextStartedService)
    }
}
