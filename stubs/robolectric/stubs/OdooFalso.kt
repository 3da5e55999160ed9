// Stand-in for the firm's Odoo with the add-on litografia_logistica, which can't be had here:
// a small HTTP/1.1 server on 127.0.0.1, at a port chosen when it starts, with only the routes Api
// calls. A plain socket, since the JDK's HttpServer sends "Set-cookie" and Api reads "Set-Cookie".
// Users, tasks, pauses and removed keys are given by the tests; sessions, keys, shifts and the
// points received are its own state.
package stubs

import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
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

    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    val base get() = "http://127.0.0.1:${server.localPort}"

    // Un pedido por conexión, de a uno.
    fun arrancar() = apply {
        Thread {
            while (!server.isClosed) try {
                server.accept().use { s ->
                    val ent = s.getInputStream()
                    val ruta = linea(ent).split(" ")[1]
                    val cab = generateSequence { linea(ent).ifEmpty { null } }
                        .associate { it.substringBefore(":").lowercase() to it.substringAfter(":").trim() }
                    val texto = String(ent.readNBytes(cab["content-length"]?.toInt() ?: 0))
                    val r = try {
                        responder(ruta, cab, texto)
                    } catch (e: Exception) {
                        Respuesta(500, JSONObject().put("error", e.toString()))
                    }
                    val cuerpo = r.cuerpo.toString().toByteArray()
                    s.getOutputStream().write(
                        ("HTTP/1.1 ${r.codigo} X\r\nContent-Type: application/json\r\n" +
                            "Content-Length: ${cuerpo.size}\r\nConnection: close\r\n${r.cabeceras}\r\n")
                            .toByteArray() + cuerpo
                    )
                }
            } catch (_: Exception) {}
        }.apply { isDaemon = true }.start()
    }

    fun parar() = server.close()

    private fun linea(ent: InputStream) = generateSequence { ent.read().takeIf { it >= 0 && it != 10 } }
        .map { it.toChar() }.joinToString("").trimEnd('\r')

    class Respuesta(val codigo: Int, val cuerpo: JSONObject, val cabeceras: String = "")

    fun usuario(login: String, clave: String, nombre: String, chofer: Boolean = true) {
        usuarios[login] = Usuario(usuarios.size + 2, clave, nombre, chofer)
    }

    fun quitarLlave(llave: String) = llaves.remove(llave)
    fun pausar(login: String, hasta: Long) = pausas.put(login, hasta)
    fun tareas(login: String, lista: JSONArray) {
        tareas[login] = Pair((tareas[login]?.first ?: 0) + 1, lista)
    }

    private fun responder(ruta: String, cab: Map<String, String>, texto: String): Respuesta {
        val cuerpo = if (texto.isBlank()) JSONObject() else JSONObject(texto)
        val params = cuerpo.optJSONObject("params") ?: JSONObject()
        val sesion = Regex("session_id=([^;]+)").find(cab["cookie"] ?: "")
            ?.groupValues?.get(1) ?: ""
        return when (ruta) {
            "/web/session/authenticate" -> {
                val login = params.optString("login")
                val u = usuarios[login]
                if (params.optString("db") != db || u == null || u.clave != params.optString("password")) {
                    return rpc(null, JSONObject().put("message", "Access Denied"))
                }
                val sid = UUID.randomUUID().toString()
                sesiones[sid] = login
                // The result holds only uid, name and db, where Odoo returns a much fuller session
                // info.
                rpc(JSONObject().put("uid", u.uid).put("name", u.nombre).put("db", db), null,
                    "Set-Cookie: session_id=$sid; Path=/; HttpOnly\r\n")
            }
            "/web/session/destroy" -> {
                sesiones.remove(sesion)
                rpc(JSONObject(), null)
            }
            "/litografia_logistica/llave" -> {
                val login = sesiones[sesion]
                    ?: return rpc(null, JSONObject().put("message", "Session expired"))
                val u = usuarios.getValue(login)
                if (!u.chofer) {
                    return rpc(JSONObject().put("error", true).put("mensaje", "Este usuario no es chofer"), null)
                }
                val llave = UUID.randomUUID().toString().replace("-", "")
                llaves[llave] = login
                dispositivos[llave] = params.optString("dispositivo")
                rpc(JSONObject().put("llave", llave).put("chofer", u.nombre), null)
            }
            else -> {
                val llave = cab["authorization"]?.removePrefix("Bearer ") ?: ""
                val login = llaves[llave]
                    ?: return Respuesta(401, JSONObject().put("error", "Llave no válida"))
                val (version, lista) = tareas[login] ?: Pair(0, JSONArray())
                when (ruta) {
                    "/litografia_logistica/turno" -> when (cuerpo.optString("accion")) {
                        "abrir" -> {
                            val cierre = System.currentTimeMillis() + horasTurno * 3_600_000
                            turnos[llave] = cierre
                            Respuesta(200, JSONObject().put("abierto", true).put("cierre", fecha(cierre)))
                        }
                        "cerrar" -> {
                            turnos.remove(llave)
                            Respuesta(200, JSONObject().put("abierto", false).put("cierre", false))
                        }
                        else -> Respuesta(400, JSONObject().put("error", "Acción desconocida"))
                    }
                    "/litografia_logistica/posiciones" -> {
                        val recibidos = cuerpo.getJSONArray("posiciones")
                        val guardados = puntos.getOrPut(llave) { mutableListOf() }
                        for (i in 0 until recibidos.length()) guardados += recibidos.getJSONObject(i)
                        Respuesta(
                            200, JSONObject()
                                .put("recibidas", recibidos.length())
                                .put("dormir_hasta", pausas[login]?.let { fecha(it) } ?: false)
                                .put("version_tareas", version.toString())
                        )
                    }
                    "/litografia_logistica/tareas" ->
                        Respuesta(200, JSONObject().put("version", version.toString()).put("tareas", lista))
                    else -> Respuesta(404, JSONObject().put("error", "No existe"))
                }
            }
        }
    }

    // Respuesta JSON-RPC de Odoo: "result" o "error".
    private fun rpc(result: JSONObject?, error: JSONObject?, cabeceras: String = ""): Respuesta {
        // The id is always null, where Odoo echoes the request's id. Errors carry only a message,
        // without the code and data fields of Odoo's JSON-RPC errors.
        val r = JSONObject().put("jsonrpc", "2.0").put("id", JSONObject.NULL)
        return Respuesta(200, if (error != null) r.put("error", error) else r.put("result", result), cabeceras)
    }

    // Fecha de Odoo: UTC, "yyyy-MM-dd HH:mm:ss".
    private fun fecha(ms: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(ms)
}
