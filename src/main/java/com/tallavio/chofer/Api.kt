/*
 * Talks to an Odoo server over HTTP. entrar signs in with a user session over JSON-RPC, trades
 * that session for a device key, then ends the session. turno, posiciones and tareas send that key
 * as a Bearer token on plain JSON requests. abrir builds the POST connection that post and jsonrpc
 * share. Each request reads the error stream for codes 400 and up, and turns a missing or
 * unreadable body into an empty JSONObject, so callers check codes and fields instead of catching
 * parse errors. BASE is mutable and read on every call, and fechaOdoo turns Odoo UTC timestamps
 * into epoch milliseconds.
 */
package com.tallavio.chofer

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Cliente HTTP contra el addon litografia_logistica de Odoo.
// Solo java.net y org.json.
object Api {
    // Los del flavor; las pruebas apuntan BASE al stand-in de Odoo.
    var BASE = BuildConfig.ODOO_BASE
    /**
     * DB is sent only as the db field of the authenticate call.
     */
    private val DB = BuildConfig.ODOO_DB

    class ErrorEntrada(mensaje: String) : Exception(mensaje)
    /**
     * codigo is the HTTP status, and cuerpo is the parsed body, which is empty when the body was
     * missing or not JSON.
     */
    class Respuesta(val codigo: Int, val cuerpo: JSONObject)

    // Flujo completo de entrada: login por sesión, pedir llave, cerrar sesión.
    // Devuelve la llave y el nombre del chofer.
    fun entrar(login: String, clave: String, dispositivo: String): Pair<String, String> {
        val auth = jsonrpc(
            "/web/session/authenticate",
            JSONObject().put("db", DB).put("login", login).put("password", clave),
            null
        )
        /**
         * A response with no session_id cookie counts as a failed login before the body is even
         * read.
         */
        val cookie = auth.second
            ?: throw ErrorEntrada("Usuario o clave incorrectos")
        val result = auth.first.optJSONObject("result")
        /**
         * An error member, or a uid that is missing or 0, gets the same message as a missing
         * cookie, so every refused login looks the same.
         */
        if (auth.first.has("error") || (result?.optInt("uid", 0) ?: 0) == 0) {
            throw ErrorEntrada("Usuario o clave incorrectos")
        }
        /**
         * The finally block closes the user session whether the key request returns or throws.
         */
        try {
            val llave = jsonrpc(
                "/litografia_logistica/llave",
                JSONObject().put("dispositivo", dispositivo)
                    .put("version_app", BuildConfig.VERSION_NAME),
                cookie
            ).first.optJSONObject("result")
                ?: throw ErrorEntrada("Odoo no respondió bien. Intente de nuevo.")
            // An error member inside result means the server refused the key, and its mensaje is
            // passed on to the caller.
            if (llave.has("error")) {
                throw ErrorEntrada(llave.optString("mensaje", "Este usuario no es chofer"))
            }
            // getString throws JSONException when llave is absent, while the driver name falls
            // back to the login.
            return Pair(llave.getString("llave"), llave.optString("chofer", login))
        } finally {
            // Cerrar la sesión de usuario.
            try {
                // Errors while closing the session are swallowed so they cannot hide the key or
                // the exception already in flight.
                jsonrpc("/web/session/destroy", JSONObject(), cookie)
            } catch (_: Exception) {}
        }
    }

    fun turno(llave: String, accion: String): Respuesta {
        return post(
            "/litografia_logistica/turno",
            JSONObject().put("accion", accion),
            llave
        )
    }

    @Throws(IOException::class, JSONException::class)
    fun posiciones(llave: String, puntos: JSONArray): Respuesta {
        return post(
            "/litografia_logistica/posiciones",
            JSONObject().put("posiciones", puntos),
            llave
        )
    }

    fun tareas(llave: String): Respuesta {
        // abrir is not used here because it forces POST with doOutput, and this endpoint is read
        // with GET.
        val conn = URL("$BASE/litografia_logistica/tareas").openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("Authorization", "Bearer $llave")
        try {
            val code = conn.responseCode
            // errorStream can be null, and in that case the text becomes "{}".
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: "{}"
            return Respuesta(code, try { JSONObject(text) } catch (e: Exception) { JSONObject() })
        } finally {
            conn.disconnect()
        }
    }

    // Odoo devuelve fechas en UTC con formato "yyyy-MM-dd HH:mm:ss".
    fun fechaOdoo(texto: String?): Long {
        // The literal text "null" is treated like a blank value and gives 0.
        if (texto.isNullOrBlank() || texto == "null") return 0L
        return try {
            // A new formatter is created on each call. A parse failure also gives 0, and
            // "1970-01-01 00:00:01" gives 1000.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(texto)?.time ?: 0L
        } catch (e: Exception) {
            0L
        }
    }

    // ---------- internos ----------

    @Throws(IOException::class)
    private fun abrir(ruta: String): HttpURLConnection {
        val conn = URL(BASE + ruta).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept", "application/json")
        return conn
    }

    @Throws(IOException::class)
    private fun post(ruta: String, cuerpo: JSONObject, llave: String): Respuesta {
        val conn = abrir(ruta)
        conn.setRequestProperty("Authorization", "Bearer $llave")
        try {
            // Kotlin's toByteArray encodes the body as UTF-8.
            conn.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
            val code = conn.responseCode
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: "{}"
            return Respuesta(code, try { JSONObject(text) } catch (e: Exception) { JSONObject() })
        } finally {
            conn.disconnect()
        }
    }

    // JSON-RPC de Odoo. Devuelve el cuerpo y la cookie de sesión (si hubo).
    @Throws(IOException::class, JSONException::class)
    private fun jsonrpc(ruta: String, params: JSONObject, cookie: String?): Pair<JSONObject, String?> {
        val conn = abrir(ruta)
        if (cookie != null) {
            conn.setRequestProperty("Cookie", "session_id=$cookie")
        }
        try {
            val cuerpo = JSONObject()
                .put("jsonrpc", "2.0")
                .put("method", "call")
                .put("params", params)
            conn.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
            val code = conn.responseCode
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: "{}"

            // Primera cookie session_id que traiga la respuesta.
            val nueva: String? = conn.headerFields["Set-Cookie"]?.firstNotNullOfOrNull { h ->
                Regex("session_id=([^;]+)").find(h)?.groupValues?.get(1)
            }
            val obj = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
            // When no new cookie arrives, the one that was sent is returned, so later calls stay
            // on the same session.
            return Pair(obj, nueva ?: cookie)
        } finally {
            conn.disconnect()
        }
    }
}
