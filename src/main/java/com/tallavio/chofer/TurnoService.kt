/*
 * Runs while a shift is open. It registers for GPS fixes, queues each fix with the battery level
 * in Cola, and on one background thread sends the queue to Odoo batch by batch, removing only what
 * Odoo accepted. Odoo's replies steer it: a 401 forgets the phone, dormir_hasta stops it for a
 * pause, and a changed version_tareas downloads the task list. A past cierreAutomatico closes the
 * shift even offline. All shared status goes into Llave, which MainActivity reads.
 */
package com.tallavio.chofer

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.IBinder
import android.os.Looper
import java.util.concurrent.Executors

import androidx.core.app.NotificationCompat

// Servicio en primer plano mientras el turno está abierto: mete cada posición
// del GPS en Cola y la manda a Odoo por lotes, fuera del hilo principal.
class TurnoService : Service(), LocationListener {

    /**
     * Lateinit because Cola needs the service as context, which is available from onCreate on.
     */
    private lateinit var cola: Cola
    /**
     * A single thread, so sends run one after another and never overlap. Fixes arrive on the main
     * thread and only queue work here.
     */
    private val hilo = Executors.newSingleThreadExecutor()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // True from onCreate until onDestroy. It is volatile so other threads see the latest
        // value.
        corriendo = true
        cola = Cola(this)
        val aviso = NotificationCompat.Builder(this, ChoferApp.CANAL_TURNO)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle("Turno abierto")
            .setContentText("Se está mandando la ubicación")
            .setOngoing(true)
            .build()
        // Called in onCreate, before onStartCommand may decide to stop, so every start posts the
        // ongoing notice.
        startForeground(AVISO_TURNO, aviso)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The decision rests only on Llave, since a sticky restart may bring a null intent. A
        // restart after the shift closed or the key was forgotten stops at once.
        if (!Llave.tieneLlave || !Llave.turnoAbierto) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Every start registers again, and the same listener replaces its earlier request. Fixes
        // come from GPS at most every 30 s, with no minimum distance, on the main looper.
        getSystemService(LocationManager::class.java).requestLocationUpdates(
            LocationManager.GPS_PROVIDER, INTERVALO_MS, 0f, this, Looper.getMainLooper()
        )
        // Lo que quedó en cola, y el cierre automático si ya pasó.
        hilo.execute { enviar() }
        return START_STICKY
    }

    override fun onDestroy() {
        corriendo = false
        getSystemService(LocationManager::class.java).removeUpdates(this)
        // shutdown lets a send already queued finish but takes no new tasks.
        hilo.shutdown()
        super.onDestroy()
    }

    override fun onLocationChanged(l: Location) {
        // Accuracy, speed and bearing become null when the fix lacks them. The test without a
        // bearing sees no rumbo key in the sent point.
        cola.meter(
            Cola.Punto(
                l.time, l.latitude, l.longitude,
                if (l.hasAccuracy()) l.accuracy else null,
                if (l.hasSpeed()) l.speed else null,
                if (l.hasBearing()) l.bearing else null,
                bateria(),
            )
        )
        hilo.execute { enviar() }
    }

    /**
     * Values outside 0..100 become null, such as the Integer.MIN_VALUE that BatteryManager returns
     * for an unsupported property.
     */
    private fun bateria(): Int? = getSystemService(BatteryManager::class.java)
        .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).takeIf { it in 0..100 }

    private fun enviar() {
        // After olvidar there is no key and nothing is sent.
        val llave = Llave.llave ?: return
        // False means the service is already stopping after a 401 or a pause, so no close is
        // tried.
        if (!vaciarCola(llave)) return
        // Zero means no close time, hence the range starts at 1. A close time 1000 ms in the past
        // falls inside it and closes the shift.
        if (Llave.cierreAutomatico in 1..System.currentTimeMillis()) {
            // Odoo también cierra solo; si no se le puede avisar, el turno se cierra aquí igual.
            try {
                Api.turno(llave, "cerrar")
            } catch (_: Exception) {}
            Llave.turnoAbierto = false
            Llave.cierreAutomatico = 0
            Despertador.cancelar(this)
            avisar(this, "Turno cerrado solo", "Pasó la hora de cierre del turno.")
            stopSelf()
        }
    }

    // Manda la cola por lotes hasta vaciarla. False si el servicio se detiene (baja o pausa).
    private fun vaciarCola(llave: String): Boolean {
        while (true) {
            // Null means the queue is empty. ultimo marks the last point of this batch.
            val (ultimo, puntos) = cola.lote() ?: return true
            val r = try {
                Api.posiciones(llave, puntos)
            } catch (e: Exception) {
                Llave.ultimoError = "Sin conexión con Odoo. Las posiciones quedan guardadas."
                // Returning true still lets enviar check the close time while offline. The points
                // wait for the next fix or start.
                return true
            }
            if (r.codigo == 401) {
                darDeBaja(this)
                return false
            }
            if (r.codigo >= 400) {
                Llave.ultimoError =
                    "Odoo respondió ${r.codigo}. Las posiciones quedan guardadas."
                return true
            }
            // Removes only up to ultimo, so points queued by onLocationChanged during the request
            // stay for the next round.
            cola.quitarHasta(ultimo)
            Llave.ultimoEnvio = System.currentTimeMillis()
            Llave.ultimoError = null
            if (r.cuerpo.has("version_tareas")) bajarTareas(llave, r.cuerpo.getString("version_tareas"))
            // Without a pause Odoo sends false, which gives 0 and is never in the future.
            val dormir = Api.fechaOdoo(r.cuerpo.optString("dormir_hasta"))
            if (dormir > System.currentTimeMillis()) {
                // Pausa pedida por Odoo: la alarma de Despertador lo vuelve a arrancar.
                Llave.dormidoHasta = dormir
                Despertador.programarVigilancia(this)
                stopSelf()
                return false
            }
        }
    }

    private fun bajarTareas(llave: String, version: String) {
        // Recorded even when no download follows.
        Llave.versionTareas = version
        if (version == Llave.tareasVersionBajada) return
        try {
            val r = Api.tareas(llave)
            // Error codes go to the same catch as network failures, so the previous list is kept.
            if (r.codigo >= 400) throw Exception("HTTP ${r.codigo}")
            Llave.tareasJson = r.cuerpo.getJSONArray("tareas").toString()
            Llave.tareasBajadas = System.currentTimeMillis()
            // Prefers the version in the task reply and falls back to the one the position reply
            // announced.
            Llave.tareasVersionBajada = r.cuerpo.optString("version", version)
        } catch (e: Exception) {
            // Queda la lista anterior.
            Llave.ultimoError = "No se pudieron bajar las tareas del día."
        }
    }

    companion object {
        /**
         * The ids differ, so alerts never replace the ongoing notice. Each avisar reuses AVISO, so
         * a newer alert replaces the previous one.
         */
        private const val AVISO_TURNO = 1
        private const val AVISO = 2
        private const val INTERVALO_MS = 30_000L

        @Volatile
        var corriendo = false

        fun avisar(ctx: Context, titulo: String, texto: String) {
            val n = NotificationCompat.Builder(ctx, ChoferApp.CANAL_AVISOS)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setAutoCancel(true)
                .build()
            ctx.getSystemService(NotificationManager::class.java).notify(AVISO, n)
        }

        // Salir de este teléfono: sin envío, sin alarma, sin cola y sin llave.
        fun olvidar(ctx: Context) {
            // The service is stopped before the queue is emptied and the key dropped.
            ctx.stopService(Intent(ctx, TurnoService::class.java))
            Despertador.cancelar(ctx)
            Cola(ctx).vaciar()
            Llave.olvidar()
        }

        // Un 401 a la llave: el teléfono fue dado de baja en Odoo.
        fun darDeBaja(ctx: Context) {
            // Called from the send thread and from the UI thread alike.
            olvidar(ctx)
            avisar(ctx, "Teléfono dado de baja", "Odoo ya no acepta este teléfono. Entre de nuevo.")
        }
    }
}
