/*
 * Keeps the app's settings as properties backed by shared preferences. Only the key goes to an
 * encrypted file; every other value goes to a plain private file. init must run before any
 * property is used, because both files depend on the stored application context. The encrypted
 * file is opened lazily on the first read or write of llave. Setting llave also writes a plain
 * flag, so tieneLlave is answered without opening the encrypted file. Every setter saves with
 * apply, which writes asynchronously.
 */
package com.tallavio.chofer

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

// App settings: the key in encrypted prefs, everything else in plain prefs.
object Llave {

    private lateinit var claro: SharedPreferences

    fun init(context: Context) {
        // Only the application context is kept, so this long-lived object never holds an activity.
        ctx = context.applicationContext
        claro = ctx.getSharedPreferences("chofer", Context.MODE_PRIVATE)
    }

    private val cifrado: SharedPreferences by lazy {
        val nombre = "chofer_llave"
        try {
            crear(nombre)
        } catch (e: Exception) {
            // Unreadable encrypted prefs are deleted and created anew.
            ctx.deleteSharedPreferences(nombre)
            // A second failure here is not caught. It propagates to whoever first touched llave.
            crear(nombre)
        }
    }

    private lateinit var ctx: Context

    private fun crear(nombre: String): SharedPreferences {
        // The master key lives in the Android Keystore. AES256_SIV encrypts preference names
        // deterministically, so the same name maps to the same stored entry on every read.
        val clave = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            ctx, nombre, clave,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    var llave: String?
        get() = cifrado.getString("llave", null)
        set(v) {
            cifrado.edit().apply { if (v == null) remove("llave") else putString("llave", v) }
                .apply()
            // Plain marker, so tieneLlave can be read without the encrypted prefs.
            claro.edit().putBoolean("tiene_llave", v != null).apply()
        }

    /**
     * This is false until llave is set, and again after llave is set to null or olvidar runs.
     */
    val tieneLlave: Boolean get() = claro.getBoolean("tiene_llave", false)

    var chofer: String?
        get() = claro.getString("chofer", null)
        set(v) = claro.edit().putString("chofer", v).apply()

    var turnoAbierto: Boolean
        get() = claro.getBoolean("turno_abierto", false)
        set(v) = claro.edit().putBoolean("turno_abierto", v).apply()

    // Time of the automatic close; 0 = none.
    var cierreAutomatico: Long
        get() = claro.getLong("cierre", 0)
        set(v) = claro.edit().putLong("cierre", v).apply()

    // Until when the service is not restarted; 0 = no pause.
    var dormidoHasta: Long
        get() = claro.getLong("dormido_hasta", 0)
        set(v) = claro.edit().putLong("dormido_hasta", v).apply()

    var ultimoEnvio: Long
        get() = claro.getLong("ultimo_envio", 0)
        set(v) = claro.edit().putLong("ultimo_envio", v).apply()

    // Last error message, or null.
    var ultimoError: String?
        get() = claro.getString("ultimo_error", null)
        set(v) = claro.edit().putString("ultimo_error", v).apply()

    var tareasJson: String?
        get() = claro.getString("tareas_json", null)
        set(v) = claro.edit().putString("tareas_json", v).apply()

    var tareasBajadas: Long
        get() = claro.getLong("tareas_bajadas", 0)
        set(v) = claro.edit().putLong("tareas_bajadas", v).apply()

    var tareasVersionBajada: String?
        get() = claro.getString("tareas_version_bajada", null)
        set(v) = claro.edit().putString("tareas_version_bajada", v).apply()

    var versionTareas: String?
        get() = claro.getString("version_tareas", null)
        set(v) = claro.edit().putString("version_tareas", v).apply()

    fun olvidar() {
        // Clearing llave first removes the encrypted entry and sets the flag to false. Clearing
        // the plain file then also wipes the driver, the shift state, the pause time, the errors
        // and the tasks.
        llave = null
        claro.edit().clear().apply()
    }
}
