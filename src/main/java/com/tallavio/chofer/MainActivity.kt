/*
 * Lets a driver trade Odoo credentials for a key through Api, then open or close the shift and
 * follow its status. Each network call runs on a plain Thread and comes back through
 * runOnUiThread, after which mostrar redraws the screen from Llave, Cola and the live permission
 * and battery state. Opening a shift needs location permission first, and the permission callback
 * retries the open. The sending itself belongs to TurnoService, which this screen starts only
 * through Despertador and otherwise stops or forgets.
 */
package com.tallavio.chofer

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.tallavio.chofer.databinding.ActivityMainBinding

// Pantalla única: entrar con el usuario de Odoo, o el panel del turno.
class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any listener or mostrar can touch it.
     */
    private lateinit var b: ActivityMainBinding
    /**
     * Lazy, so the Cola is built only when mostrar first counts queued points, by which time the
     * activity is a usable context.
     */
    private val cola by lazy { Cola(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.version.text = "Versión ${BuildConfig.VERSION_NAME}"
        b.entrar.setOnClickListener { entrar() }
        // One button does both jobs, choosing by Llave.turnoAbierto at tap time; mostrar changes
        // its label to match.
        b.turno.setOnClickListener { if (Llave.turnoAbierto) cerrarTurno() else abrirTurno() }
        // Opens the system dialog that exempts this package from battery optimization. On return,
        // onResume redraws the readiness line.
        b.bateria.setOnClickListener {
            startActivity(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName")
                )
            )
        }
        b.salir.setOnClickListener {
            // olvidar stops the service, cancels the alarm, empties the queue and drops the key,
            // so mostrar then shows the login panel.
            TurnoService.olvidar(this)
            mostrar()
        }
    }

    /**
     * Runs after onCreate and after every return from settings or the permission dialog, so the
     * panels always reflect the current state.
     */
    override fun onResume() {
        super.onResume()
        mostrar()
    }

    private fun entrar() {
        val usuario = b.usuario.text.toString().trim()
        val clave = b.clave.text.toString()
        // Disabled so a second tap cannot start a parallel login. It is re-enabled on the UI
        // thread whatever the outcome, and the tests wait for that.
        b.entrar.isEnabled = false
        // Hides the previous error while the new attempt runs.
        texto(b.mensaje, null)
        Thread {
            val error = try {
                // Build.MODEL goes to Odoo as the device name. The key and driver name are stored
                // on this worker thread, before the UI thread redraws.
                val (llave, chofer) = Api.entrar(usuario, clave, Build.MODEL)
                Llave.llave = llave
                Llave.chofer = chofer
                null
            } catch (e: Api.ErrorEntrada) {
                // ErrorEntrada carries text meant for the driver, such as a wrong password or a
                // user who is not a driver, and it is shown as is. Any other failure gets the
                // generic connection text.
                e.message
            } catch (e: Exception) {
                "No se pudo hablar con Odoo. Revise la conexión."
            }
            runOnUiThread {
                b.entrar.isEnabled = true
                texto(b.mensaje, error)
                mostrar()
            }
        }.start()
    }

    private fun abrirTurno() {
        // Without permission it asks and returns. Once permission is granted,
        // onRequestPermissionsResult calls abrirTurno again, so no second tap is needed.
        if (!Despertador.tienePermiso(this)) {
            val permisos = mutableListOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions leave
            // it out.
            if (Build.VERSION.SDK_INT >= 33) permisos += Manifest.permission.POST_NOTIFICATIONS
            ActivityCompat.requestPermissions(this, permisos.toTypedArray(), PEDIR_PERMISOS)
            return
        }
        llamar("abrir") { r ->
            Llave.turnoAbierto = true
            // Api.fechaOdoo turns Odoo's "cierre" text into epoch milliseconds. The "false" Odoo
            // gives for an empty field becomes 0, which mostrar treats as no close time.
            Llave.cierreAutomatico = Api.fechaOdoo(r.cuerpo.optString("cierre"))
            Despertador.programarVigilancia(this)
            Despertador.arrancarSiToca(this)
        }
    }

    /**
     * Local state is cleared only after Odoo accepts the close. On a failure the shift stays open
     * here and the error shows in detalle.
     */
    private fun cerrarTurno() = llamar("cerrar") {
        stopService(Intent(this, TurnoService::class.java))
        Despertador.cancelar(this)
        Llave.turnoAbierto = false
        Llave.cierreAutomatico = 0
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are ignored.
        if (requestCode != PEDIR_PERMISOS) return
        if (Despertador.tienePermiso(this)) {
            abrirTurno()
        } else {
            // mostrar shows this in detalle.
            Llave.ultimoError = "Sin permiso de ubicación no se puede abrir el turno."
            mostrar()
        }
    }

    // Api.turno fuera del hilo principal; `listo` corre en él cuando Odoo acepta.
    private fun llamar(accion: String, listo: (Api.Respuesta) -> Unit) {
        // The key is read on the UI thread before the worker starts.
        val llave = Llave.llave.orEmpty()
        // Blocks repeated taps while the request is in flight.
        b.turno.isEnabled = false
        Thread {
            val r = try {
                Api.turno(llave, accion)
            } catch (e: Exception) {
                null
            }
            runOnUiThread {
                b.turno.isEnabled = true
                // The branches are checked in order, and 401 must come before the generic check
                // because it is also ≥ 400. A 401 forgets the phone, a 500 shows "Odoo respondió
                // 500.", and listo runs only below 400.
                when {
                    r == null -> Llave.ultimoError = "Sin conexión con Odoo. Intente de nuevo."
                    r.codigo == 401 -> TurnoService.darDeBaja(this)
                    r.codigo >= 400 -> Llave.ultimoError = "Odoo respondió ${r.codigo}."
                    else -> {
                        Llave.ultimoError = null
                        listo(r)
                    }
                }
                // Runs after every branch, so after darDeBaja the login panel appears at once.
                mostrar()
            }
        }.start()
    }

    private fun mostrar() {
        // Without a key only the login panel shows and nothing below is computed.
        val dentro = Llave.tieneLlave
        b.panelEntrar.visibility = if (dentro) View.GONE else View.VISIBLE
        b.panelTurno.visibility = if (dentro) View.VISIBLE else View.GONE
        if (!dentro) return

        b.saludo.text = "Hola, ${Llave.chofer}"
        val abierto = Llave.turnoAbierto
        // A pause outranks the close time. A dormidoHasta in the future shows the pause even when
        // cierreAutomatico is set, and a past one is ignored.
        b.estado.text = when {
            !abierto -> "Turno cerrado"
            Llave.dormidoHasta > System.currentTimeMillis() ->
                "Turno abierto, en pausa hasta las ${hora(Llave.dormidoHasta)}"
            Llave.cierreAutomatico > 0 -> "Turno abierto hasta las ${hora(Llave.cierreAutomatico)}"
            else -> "Turno abierto"
        }
        b.turno.text = if (abierto) "Cerrar turno" else "Abrir turno"
        val envio = Llave.ultimoEnvio
        // For example, with ultimoEnvio at 0 and three points queued this reads "Nada enviado
        // todavía. Puntos por mandar: 3".
        b.envio.text = (if (envio > 0) "Último envío a las ${hora(envio)}" else "Nada enviado todavía") +
            ". Puntos por mandar: ${cola.cuantos()}"
        texto(b.detalle, Llave.ultimoError)

        // Each missing item adds one phrase. With both missing the line reads "Falta el permiso de
        // ubicación y quitar el ahorro de batería".
        val falta = listOfNotNull(
            if (Despertador.tienePermiso(this)) null else "el permiso de ubicación",
            if (getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName))
                null else "quitar el ahorro de batería",
        )
        b.puesta.text = if (falta.isEmpty()) "El teléfono está listo para mandar la ubicación"
            else "Falta ${falta.joinToString(" y ")}"

        // Holds the array text that TurnoService.bajarTareas stores. Null means nothing has been
        // downloaded yet.
        val lista = Llave.tareasJson?.let { JSONArray(it) }
        if (lista == null) {
            b.tareasTitulo.text = "Tareas del día"
            b.tareas.text = "Todavía no se bajaron las tareas."
        } else {
            b.tareasTitulo.text =
                "Tareas del día: ${lista.length()} (bajadas a las ${hora(Llave.tareasBajadas)})"
            // Each line is the task's Odoo fecha as HH:mm, two spaces, then nombre and direccion.
            // An empty array joins to "" and becomes "Sin tareas.".
            b.tareas.text = (0 until lista.length()).joinToString("\n") {
                val t = lista.getJSONObject(it)
                "${hora(Api.fechaOdoo(t.optString("fecha")))}  ${t.optString("nombre")}, " +
                    t.optString("direccion")
            }.ifEmpty { "Sin tareas." }
        }
    }

    private fun texto(v: TextView, s: String?) {
        v.text = s
        // A null or empty text hides the view, so no blank gap is left.
        v.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * SimpleDateFormat is not thread-safe, so a fresh one is built per call. It uses the default
     * locale and the device time zone.
     */
    private fun hora(t: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(t))

    companion object {
        // This is matched in onRequestPermissionsResult to recognise this screen's own request.
        private const val PEDIR_PERMISOS = 1
    }
}
