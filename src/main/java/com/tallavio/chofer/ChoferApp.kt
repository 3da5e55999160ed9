package com.tallavio.chofer

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

// Canales de notificación. El canal "turno" lleva el aviso fijo mientras se
// manda la ubicación. El canal "avisos" lleva lo que el chofer tiene que leer
// (turno cerrado solo, teléfono dado de baja).
class ChoferApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Llave.init(this)

        // Low importance keeps the fixed notice silent.
        val turno = NotificationChannel(
            CANAL_TURNO, "Turno abierto", NotificationManager.IMPORTANCE_LOW
        ).apply { description = "Aviso fijo mientras se manda la ubicación del turno" }

        val avisos = NotificationChannel(
            CANAL_AVISOS, "Avisos del turno", NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = "Turno cerrado solo, teléfono dado de baja" }

        val nm = getSystemService(NotificationManager::class.java)
        // Re-creating an existing channel does not reset the importance the user chose, so this
        // can run on every start.
        nm.createNotificationChannel(turno)
        nm.createNotificationChannel(avisos)
    }

    companion object {
        const val CANAL_TURNO = "turno"
        const val CANAL_AVISOS = "avisos"
    }
}
