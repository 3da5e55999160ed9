/*
 * Base class of every test here. Before each test it installs the in-memory AndroidKeyStore,
 * starts a fresh OdooFalso on a new port with the driver ana, points Api at it and resets
 * TurnoService.corriendo, and after each test it closes the server. Its helpers build the activity
 * or the service, feed GPS fixes to the registered listener and pump the main looper until
 * background threads report back.
 */
package com.tallavio.chofer

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStore
import stubs.OdooFalso

// Base de las pruebas: el AndroidKeyStore de mentira y un Odoo de mentira con un chofer.
@RunWith(RobolectricTestRunner::class)
abstract class Prueba {
    lateinit var odoo: OdooFalso
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun preparar() {
        // Installed before anything touches Llave's storage.
        AndroidKeyStore.instalar()
        odoo = OdooFalso(BuildConfig.ODOO_DB).arrancar()
        odoo.usuario("ana", "secreta", "Ana Ruiz")
        // The port differs per test, so Api must be repointed each time.
        Api.BASE = odoo.base
        // A companion flag outlives each test within the JVM, so it is reset here.
        TurnoService.corriendo = false
    }

    @After
    fun terminar() = odoo.parar()

    /**
     * setup runs create, start and resume, so mostrar has already drawn the screen.
     */
    fun pantalla() = Robolectric.buildActivity(MainActivity::class.java).setup()

    fun MainActivity.texto(id: Int) = findViewById<TextView>(id).text.toString()
    fun MainActivity.tocar(id: Int) = findViewById<View>(id).performClick()
    fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    // Ana entra por Api, como lo hace la pantalla, con permiso de ubicación.
    fun entrar(): String {
        val (llave, chofer) = Api.entrar("ana", "secreta", "prueba")
        Llave.llave = llave
        Llave.chofer = chofer
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        return llave
    }

    /**
     * onStartCommand reads Llave, so tests set turnoAbierto beforehand or the service stops
     * itself.
     */
    fun servicio() = Robolectric.buildService(TurnoService::class.java).create().startCommand(0, 1)

    fun posicion(t: Long) = shadowOf(app.getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // The fix has no bearing. posicion(1000) reaches Odoo as t = 1000, lat -34.6 and vel
            // 12.
            time = t; elapsedRealtimeNanos = t * 1_000_000; latitude = -34.6; longitude = -58.4; accuracy = 5f; speed = 12f
        })

    // Corre lo que llega al hilo principal hasta que se cumpla `cond`.
    fun esperar(cond: () -> Boolean) {
        // 400 rounds of 25 ms allow about 10 s. idle runs tasks posted with runOnUiThread, and
        // sleep gives worker threads time.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(25)
        }
        fail("no llegó a tiempo")
    }
}
