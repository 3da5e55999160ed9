/*
 * Robolectric tests of the entry screen against the local OdooFalso server. They cover the
 * notification channels and the initial login panel, a driver logging in and out, rejected logins,
 * and the readiness line with its battery-settings shortcut.
 */
package com.tallavio.chofer

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ArranqueTest : Prueba() {
    @Test
    fun arrancaConCanalesYPantallaDeEntrada() {
        val nm = app.getSystemService(NotificationManager::class.java)
        // The channels must exist before anything posts on them, since TurnoService builds its
        // notices on both.
        assertNotNull(nm.getNotificationChannel(ChoferApp.CANAL_TURNO))
        assertNotNull(nm.getNotificationChannel(ChoferApp.CANAL_AVISOS))
        val a = pantalla().get()
        assertTrue(a.visible(R.id.panelEntrar))
        assertFalse(a.visible(R.id.panelTurno))
        // Tied to BuildConfig.VERSION_NAME of the build under test.
        assertEquals("Versión 0.3.0-qa", a.texto(R.id.version))
    }

    /**
     * MainActivity.entrar disables the button and re-enables it only after its worker thread
     * reports back, so waiting for isEnabled waits for the whole login.
     */
    private fun entrarPorPantalla(usuario: String, clave: String) = pantalla().get().apply {
        findViewById<EditText>(R.id.usuario).setText(usuario)
        findViewById<EditText>(R.id.clave).setText(clave)
        tocar(R.id.entrar)
        esperar { findViewById<android.view.View>(R.id.entrar).isEnabled }
    }

    @Test
    fun choferEntraYSale() {
        val a = entrarPorPantalla("ana", "secreta")
        assertTrue(a.visible(R.id.panelTurno))
        assertEquals("Hola, Ana Ruiz", a.texto(R.id.saludo))
        // Build.MODEL under Robolectric is "robolectric", which OdooFalso stores against the
        // issued key.
        assertEquals("robolectric", odoo.dispositivos[Llave.llave])
        // Queues a point so that salir can be seen emptying the queue.
        Cola(app).meter(Cola.Punto(1, 1.0, 2.0, null, null, null, null))
        a.tocar(R.id.salir)
        assertTrue(a.visible(R.id.panelEntrar))
        assertNull(Llave.llave)
        assertEquals(0, Cola(app).cuantos())
    }

    @Test
    fun claveMalaYNoChofer() {
        // The ErrorEntrada message reaches mensaje unchanged, first for a wrong password and then
        // for a user who is not a driver.
        assertEquals("Usuario o clave incorrectos", entrarPorPantalla("ana", "mala").texto(R.id.mensaje))
        odoo.usuario("luis", "clave", "Luis Gil", chofer = false)
        val a = entrarPorPantalla("luis", "clave")
        assertEquals("Este usuario no es chofer", a.texto(R.id.mensaje))
        assertTrue(a.visible(R.id.panelEntrar))
        assertFalse(Llave.tieneLlave)
    }

    @Test
    fun bateriaYPuesta() {
        entrar()
        // Revokes what entrar granted. Robolectric reports no battery exemption by default, so
        // both items are missing.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val a = pantalla().get()
        assertEquals("Falta el permiso de ubicación y quitar el ahorro de batería", a.texto(R.id.puesta))
        a.tocar(R.id.bateria)
        val i: Intent = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.action)
        assertEquals("package:com.tallavio.chofer", i.dataString)
    }
}
