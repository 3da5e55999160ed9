package com.tallavio.chofer

import android.os.Looper
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStore
import stubs.OdooFalso

// Base de las pruebas: el AndroidKeyStore de mentira y un Odoo de mentira con un chofer.
@RunWith(RobolectricTestRunner::class)
abstract class Prueba {
    lateinit var odoo: OdooFalso

    @Before
    fun preparar() {
        AndroidKeyStore.instalar()
        odoo = OdooFalso(BuildConfig.ODOO_DB).arrancar()
        odoo.usuario("ana", "secreta", "Ana Ruiz")
        Api.BASE = odoo.base
    }

    @After
    fun terminar() = odoo.parar()

    fun pantalla() = Robolectric.buildActivity(MainActivity::class.java).setup()

    // Corre lo que llega al hilo principal hasta que se cumpla `cond`.
    fun esperar(cond: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(25)
        }
        fail("no llegó a tiempo")
    }
}
