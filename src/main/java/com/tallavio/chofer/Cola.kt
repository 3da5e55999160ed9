/*
 * Keeps location points in one SQLite table in the order they were added, so they can be read in
 * batches starting with the oldest and deleted once sent. meter adds a row. lote reads up to max
 * rows by ascending id and returns the highest id it read together with a JSON array. quitarHasta
 * then deletes every row up to that id, so calling lote and then quitarHasta removes only what was
 * read. cuantos counts the waiting rows and vaciar deletes all of them.
 */
package com.tallavio.chofer

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import org.json.JSONArray
import org.json.JSONObject

// Local SQLite queue of location points waiting to be sent.
class Cola(context: Context) : SQLiteOpenHelper(context, "cola.db", null, 1) {

    /**
     * Null fields are left out of the row and later out of the JSON object, so they are never
     * stored as zero.
     */
    data class Punto(
        val t: Long,
        val lat: Double,
        val lon: Double,
        val prec: Float?,
        val vel: Float?,
        val rumbo: Float?,
        val bat: Int?,
    )

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE punto (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "t INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, " +
                "prec REAL, vel REAL, rumbo REAL, bat INTEGER)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, viejo: Int, nuevo: Int) {}

    fun meter(p: Punto) {
        writableDatabase.insert(
            "punto", null,
            ContentValues().apply {
                put("t", p.t); put("lat", p.lat); put("lon", p.lon)
                p.prec?.let { put("prec", it) }
                p.vel?.let { put("vel", it) }
                p.rumbo?.let { put("rumbo", it) }
                p.bat?.let { put("bat", it) }
            },
        )
    }

    fun cuantos(): Int = readableDatabase
        .rawQuery("SELECT COUNT(*) FROM punto", null)
        .use { c -> c.moveToFirst(); c.getInt(0) }

    // The oldest `max` points plus the last id for marking them sent.
    fun lote(max: Int = 500): Pair<Long, JSONArray>? {
        val arr = JSONArray()
        // This value stays -1 only when the query returns no rows, because SQLite AUTOINCREMENT
        // ids start at 1.
        var ultimo = -1L
        val s = "SELECT id, t, lat, lon, prec, vel, rumbo, bat FROM punto " +
            "ORDER BY id LIMIT $max"
        readableDatabase.rawQuery(s, null).use { c ->
            while (c.moveToNext()) {
                ultimo = c.getLong(0)
                val o = JSONObject()
                o.put("t", c.getLong(1))
                o.put("lat", c.getDouble(2))
                o.put("lon", c.getDouble(3))
                if (!c.isNull(4)) o.put("prec", c.getDouble(4))
                if (!c.isNull(5)) o.put("vel", c.getDouble(5))
                if (!c.isNull(6)) o.put("rumbo", c.getDouble(6))
                if (!c.isNull(7)) o.put("bat", c.getInt(7))
                arr.put(o)
            }
        }
        // For example, rows with ids 4, 5 and 6 and max 500 give Pair(6, an array of three
        // objects).
        return if (ultimo >= 0) Pair(ultimo, arr) else null
    }

    fun quitarHasta(id: Long) {
        // Rows added after lote ran have higher ids, so they stay queued for the next batch.
        writableDatabase.delete("punto", "id <= ?", arrayOf(id.toString()))
    }

    fun vaciar() {
        writableDatabase.delete("punto", null, null)
    }
}
