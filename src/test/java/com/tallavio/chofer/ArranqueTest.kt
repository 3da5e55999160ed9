package com.tallavio.chofer

import android.app.NotificationManager
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class ArranqueTest : Prueba() {
    @Test
    fun arrancaConCanalesYPantallaDeEntrada() {
        val app = RuntimeEnvironment.getApplication()
        val nm = app.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel(ChoferApp.CANAL_TURNO))
        assertNotNull(nm.getNotificationChannel(ChoferApp.CANAL_AVISOS))

        val a = pantalla().get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.panelEntrar).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.panelTurno).visibility)
        assertEquals("Versión 0.3.0-qa", a.findViewById<android.widget.TextView>(R.id.version).text.toString())
    }
}
