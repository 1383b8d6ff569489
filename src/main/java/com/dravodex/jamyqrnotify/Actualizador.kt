/*
 * Checks a server for a newer build of the app and caches what it finds in Prefs. consultar reads
 * the JSON endpoint, compares its versionCode with the installed one, stores or clears the offered
 * version, link and notes, and records when the check ran. consultarSiToca uses that timestamp to
 * start at most one background check per day. Network errors, parse errors and non-200 replies
 * come back as a Resultado with ok false instead of being thrown.
 */
package com.dravodex.jamyqrnotify

import android.content.Context
import android.content.pm.PackageManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Revisa si hay una version nueva de la app en el servidor. */
object Actualizador {

    /** Codigo de la version instalada en este celular. */
    fun versionInstalada(ctx: Context): Int {
        // A failed lookup yields 0, so any positive versionCode from the server counts as newer.
        return try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
        } catch (_: PackageManager.NameNotFoundException) { 0 }
    }

    fun nombreInstalado(ctx: Context): String {
        return try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?"
        } catch (_: Exception) { "?" }
    }

    class Resultado(
        val ok: Boolean,
        val hayNueva: Boolean,
        val versionName: String,
        val url: String,
        val notas: String,
        val detalle: String
    )

    /** Consulta el servidor de actualizaciones. Debe llamarse fuera del hilo principal. */
    fun consultar(ctx: Context): Resultado {
        val prefs = Prefs(ctx)
        val direccion = prefs.urlActualizacion.trim()
        if (direccion.isEmpty()) {
            return Resultado(false, false, "", "", "", "Sin URL de actualizacion")
        }
        /**
         * Declared outside the try so that finally can disconnect even when the request fails
         * partway.
         */
        var con: HttpURLConnection? = null
        return try {
            con = (URL(direccion).openConnection() as HttpURLConnection).apply {
                connectTimeout = 12000
                readTimeout = 12000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
            }
            if (con.responseCode != HttpURLConnection.HTTP_OK) {
                return Resultado(false, false, "", "", "",
                    "El servidor respondio ${con.responseCode}")
            }
            val texto = BufferedReader(InputStreamReader(con.inputStream, Charsets.UTF_8))
                .use { it.readText() }
            val j = JSONObject(texto)
            // A missing versionCode becomes 0, which never exceeds the installed code, so no
            // update is reported.
            val codigo = j.optInt("versionCode", 0)
            val nombre = j.optString("versionName", "")
            val url = j.optString("url", "")
            val notas = j.optString("notas", "")

            val instalada = versionInstalada(ctx)
            // For example, server 14 against installed 12 gives true, while 12 against 12 gives
            // false.
            val hay = codigo > instalada
            // This is written only after a successful parse, so a failed check leaves
            // consultarSiToca free to retry on its next call.
            prefs.ultimaConsultaActualizacion = System.currentTimeMillis()
            if (hay) {
                prefs.versionDisponible = nombre
                prefs.urlDescarga = url
                prefs.notasVersion = notas
            } else {
                prefs.versionDisponible = ""
                prefs.urlDescarga = ""
                prefs.notasVersion = ""
            }
            val det = if (hay) "Hay version nueva: $nombre" else "Esta al dia"
            Resultado(true, hay, nombre, url, notas, det)
        } catch (e: Exception) {
            Resultado(false, false, "", "", "",
                "Error: ${e.message ?: e.javaClass.simpleName}")
        } finally {
            try { con?.disconnect() } catch (_: Exception) {}
        }
    }

    /**
     * Revisa el servidor como mucho una vez al dia, sin bloquear nada.
     */
    fun consultarSiToca(ctx: Context) {
        val prefs = Prefs(ctx)
        val ahora = System.currentTimeMillis()
        // A day is 86,400,000 ms, measured from the last successful check.
        if (ahora - prefs.ultimaConsultaActualizacion < 24 * 60 * 60 * 1000L) return
        // The network call runs on its own thread, as consultar requires, and any exception it
        // throws is dropped.
        Thread {
            try { consultar(ctx) } catch (_: Exception) {}
        }.start()
    }
}
