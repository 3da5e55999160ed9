// Stand-in for the firm's Odoo with the add-on litografia_logistica, which can't be had here:
// an HTTP server on 127.0.0.1, at a port chosen when it starts, with only the routes Api calls.
// Users, tasks, pauses and removed keys are given by the tests; sessions, keys, shifts and the
// points received are its own state.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class OdooFalso(private val db: String, private val horasTurno: Long = 10) {
    class Usuario(val uid: Int, val clave: String, val nombre: String, val chofer: Boolean)

    private val usuarios = ConcurrentHashMap<String, Usuario>()
    private val sesiones = ConcurrentHashMap<String, String>() // session_id -> login
    private val llaves = ConcurrentHashMap<String, String>() // llave -> login
    private val pausas = ConcurrentHashMap<String, Long>() // login -> dormir hasta
    private val tareas = ConcurrentHashMap<String, Pair<Int, JSONArray>>() // login -> versión, lista

    val dispositivos = ConcurrentHashMap<String, String>() // llave -> dispositivo
    val turnos = ConcurrentHashMap<String, Long>() // llave -> cierre del turno abierto
    val puntos = ConcurrentHashMap<String, MutableList<JSONObject>>() // llave -> recibidos

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            try {
                responder(ex)
            } catch (e: Exception) {
                enviar(ex, 500, JSONObject().put("error", e.toString()))
            }
        }
    }

    fun arrancar() = apply { server.start() }
    fun parar() = server.stop(0)

    fun usuario(login: String, clave: String, nombre: String, chofer: Boolean = true) {
        usuarios[login] = Usuario(usuarios.size + 2, clave, nombre, chofer)
    }

    fun quitarLlave(llave: String) = llaves.remove(llave)
    fun pausar(login: String, hasta: Long) = pausas.put(login, hasta)
    fun tareas(login: String, lista: JSONArray) {
        tareas[login] = Pair((tareas[login]?.first ?: 0) + 1, lista)
    }

    private fun responder(ex: HttpExchange) {
        val texto = ex.requestBody.bufferedReader().readText()
        val cuerpo = if (texto.isBlank()) JSONObject() else JSONObject(texto)
        val params = cuerpo.optJSONObject("params") ?: JSONObject()
        val sesion = Regex("session_id=([^;]+)").find(ex.requestHeaders.getFirst("Cookie") ?: "")
            ?.groupValues?.get(1)
        when (val ruta = ex.requestURI.path) {
            "/web/session/authenticate" -> {
                val login = params.optString("login")
                val u = usuarios[login]
                if (params.optString("db") != db || u == null || u.clave != params.optString("password")) {
                    return rpc(ex, null, JSONObject().put("message", "Access Denied"))
                }
                val sid = UUID.randomUUID().toString()
                sesiones[sid] = login
                ex.responseHeaders.add("Set-Cookie", "session_id=$sid; Path=/; HttpOnly")
                rpc(ex, JSONObject().put("uid", u.uid).put("name", u.nombre).put("db", db), null)
            }
            "/web/session/destroy" -> {
                sesiones.remove(sesion)
                rpc(ex, JSONObject(), null)
            }
            "/litografia_logistica/llave" -> {
                val login = sesiones[sesion ?: ""]
                    ?: return rpc(ex, null, JSONObject().put("message", "Session expired"))
                val u = usuarios.getValue(login)
                if (!u.chofer) {
                    return rpc(ex, JSONObject().put("error", true).put("mensaje", "Este usuario no es chofer"), null)
                }
                val llave = UUID.randomUUID().toString().replace("-", "")
                llaves[llave] = login
                dispositivos[llave] = params.optString("dispositivo")
                rpc(ex, JSONObject().put("llave", llave).put("chofer", u.nombre), null)
            }
            else -> {
                val llave = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: ""
                val login = llaves[llave]
                    ?: return enviar(ex, 401, JSONObject().put("error", "Llave no válida"))
                val (version, lista) = tareas[login] ?: Pair(0, JSONArray())
                when (ruta) {
                    "/litografia_logistica/turno" -> when (cuerpo.optString("accion")) {
                        "abrir" -> {
                            val cierre = System.currentTimeMillis() + horasTurno * 3_600_000
                            turnos[llave] = cierre
                            enviar(ex, 200, JSONObject().put("abierto", true).put("cierre", fecha(cierre)))
                        }
                        "cerrar" -> {
                            turnos.remove(llave)
                            enviar(ex, 200, JSONObject().put("abierto", false).put("cierre", false))
                        }
                        else -> enviar(ex, 400, JSONObject().put("error", "Acción desconocida"))
                    }
                    "/litografia_logistica/posiciones" -> {
                        val recibidos = cuerpo.getJSONArray("posiciones")
                        val guardados = puntos.getOrPut(llave) { mutableListOf() }
                        for (i in 0 until recibidos.length()) guardados += recibidos.getJSONObject(i)
                        enviar(
                            ex, 200, JSONObject()
                                .put("recibidas", recibidos.length())
                                .put("dormir_hasta", pausas[login]?.let { fecha(it) } ?: false)
                                .put("version_tareas", version.toString())
                        )
                    }
                    "/litografia_logistica/tareas" ->
                        enviar(ex, 200, JSONObject().put("version", version.toString()).put("tareas", lista))
                    else -> enviar(ex, 404, JSONObject().put("error", "No existe"))
                }
            }
        }
    }

    // Respuesta JSON-RPC de Odoo: "result" o "error".
    private fun rpc(ex: HttpExchange, result: JSONObject?, error: JSONObject?) {
        val r = JSONObject().put("jsonrpc", "2.0").put("id", JSONObject.NULL)
        enviar(ex, 200, if (error != null) r.put("error", error) else r.put("result", result))
    }

    private fun enviar(ex: HttpExchange, codigo: Int, cuerpo: JSONObject) {
        val bytes = cuerpo.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(codigo, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // Fecha de Odoo: UTC, "yyyy-MM-dd HH:mm:ss".
    private fun fecha(ms: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(ms)
}
