/*
 * Keeps a repeating wake-up alarm that restarts the location service after it stops. Each alarm
 * broadcast schedules the next alarm before it tries to start TurnoService, so the chain continues
 * even when the start is skipped or fails. Both steps read their state from Llave. Without a key,
 * no alarm is scheduled and the service is not started. dormidoHasta holds back the start, and it
 * can move the next alarm earlier so that it fires when the pause ends.
 */
package com.tallavio.chofer

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

// Alarm receiver: reschedules itself every VIGILANCIA_MS and starts
// TurnoService again when it is not running and nothing forbids it.
class Despertador : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        programarVigilancia(ctx)
        arrancarSiToca(ctx)
    }

    companion object {
        private const val ACCION = "com.tallavio.chofer.DESPERTAR"
        /**
         * This is 15 × 60 × 1000 = 900000 ms.
         */
        private const val VIGILANCIA_MS = 15 * 60L * 1000

        fun tienePermiso(ctx: Context): Boolean = ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Starts the service unless it is paused until dormidoHasta
        // (with a one-minute margin).
        fun arrancarSiToca(ctx: Context) {
            if (!Llave.tieneLlave || !tienePermiso(ctx) || TurnoService.corriendo) return
            // For example, with dormidoHasta at 10:00, a call at 9:59:30 starts the service and a
            // call at 9:58 does not.
            if (System.currentTimeMillis() < Llave.dormidoHasta - 60_000) return
            try {
                ContextCompat.startForegroundService(
                    ctx, Intent(ctx, TurnoService::class.java)
                )
            } catch (e: Exception) {
                // The failure is not rethrown out of onReceive. The message is kept in Llave
                // instead.
                Llave.ultimoError =
                    "Android no dejó arrancar el envío. Abra la app y quite el " +
                        "ahorro de batería."
            }
        }

        private fun pendiente(ctx: Context): PendingIntent {
            // The same class, action and request code 0 make each call return the same
            // PendingIntent. So a new schedule replaces the pending alarm, and cancelar matches
            // it.
            val i = Intent(ctx, Despertador::class.java).setAction(ACCION)
            return PendingIntent.getBroadcast(
                ctx, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        fun programarVigilancia(ctx: Context) {
            if (!Llave.tieneLlave) return
            val ahora = System.currentTimeMillis()
            var cuando = ahora + VIGILANCIA_MS
            val dormido = Llave.dormidoHasta
            // For example, at 10:00 with a pause until 10:05, the alarm is set for 10:05. A pause
            // already over, or one ending after 10:15, leaves the alarm at 10:15.
            if (dormido in (ahora + 1)..cuando) cuando = dormido
            val am = ctx.getSystemService(AlarmManager::class.java)
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cuando, pendiente(ctx))
        }

        fun cancelar(ctx: Context) {
            ctx.getSystemService(AlarmManager::class.java).cancel(pendiente(ctx))
        }
    }
}
