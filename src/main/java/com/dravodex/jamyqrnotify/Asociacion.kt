/*
 * Pairs a parent and a child device through signed calls to asociar.php, and copies the server's
 * answers into Prefs. Every public call goes through llamar, which needs a stored server token and
 * adds the extra fields to the base request body. A missing response or ok=false becomes either
 * null or a failed Resultado. proponer and estado update the local role, the parent phone and the
 * child lists.
 */
package com.dravodex.jamyqrnotify

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Asociacion Padre-Hijo mediante llamadas firmadas a asociar.php.
 *
 *   pedirCodigo()                   -> pide al servidor un codigo para este equipo y su duracion
 *   proponer(codigoOtro, soyPadre)  -> propone la asociacion con el equipo que tiene ese codigo
 */
object Asociacion {

    class Codigo(val codigo: String, val segundos: Int)
    class Resultado(val ok: Boolean, val estado: String, val detalle: String)

    fun pedirCodigo(ctx: Context): Codigo? {
        /**
         * Gives null when there is no token, no response or ok is false.
         */
        val j = llamar(ctx, "codigo", null) ?: return null
        if (!j.optBoolean("ok", false)) return null
        return Codigo(j.optString("codigo", ""), j.optInt("segundos", 0))
    }

    fun proponer(ctx: Context, codigoOtro: String, soyPadre: Boolean): Resultado {
        val p = Prefs(ctx)
        val extra = JSONObject().apply {
            put("codigo", codigoOtro)
            put("soy_padre", soyPadre)
            put("telefono", p.telefono)
        }
        val j = llamar(ctx, "proponer", extra) ?: return Resultado(false, "", "Sin conexion con el servidor")
        if (!j.optBoolean("ok", false)) {
            return Resultado(false, "", j.optString("error", "No se pudo asociar"))
        }
        val estado = j.optString("estado", "")
        // Only the "asociados" state changes local data; the role comes from soyPadre, not from
        // the server.
        if (estado == "asociados") {
            p.rol = if (soyPadre) Prefs.ROL_PADRE else Prefs.ROL_HIJO
            val tel = j.optString("telefono", "")
            if (soyPadre) {
                if (tel.isNotEmpty()) p.agregarHijo(tel)
            } else {
                if (tel.isNotEmpty()) p.telefonoPadre = tel
                // A child also resets ultimoLeido to 0 and clears its announced list.
                p.ultimoLeido = 0
                p.limpiarAnunciadosHijo()
            }
            p.registrarBitacora("ASOCIACION", if (soyPadre) "padre" else "hijo", tel)
            return Resultado(true, estado, "Equipos asociados")
        }
        if (estado == "ya_asociados") return Resultado(true, estado, "Estos equipos ya estaban asociados")
        // Any other state, including an empty one, is still reported as ok=true.
        return Resultado(true, estado, "Falta que el otro equipo escriba este codigo")
    }

    /** Consulta el estado asociado del equipo (hijos, padre). */
    fun estado(ctx: Context): JSONObject? {
        val j = llamar(ctx, "estado", null) ?: return null
        if (!j.optBoolean("ok", false)) return null
        // refresca el local
        val p = Prefs(ctx)
        val rol = j.optString("rol", "")
        // The role is replaced only by one of the two known values, and an empty telefono_padre
        // keeps the stored one.
        if (rol == Prefs.ROL_PADRE || rol == Prefs.ROL_HIJO) p.rol = rol
        val tel = j.optString("telefono_padre", "")
        if (tel.isNotEmpty()) p.telefonoPadre = tel
        // Without a "hijos" array, resumenHijos and hijosTexto keep their previous values.
        j.optJSONArray("hijos")?.let { arr ->
            val sb = StringBuilder()
            val tels = ArrayList<String>()
            for (i in 0 until arr.length()) {
                val h = arr.optJSONObject(i) ?: continue
                val t = h.optString("telefono", "")
                if (t.isNotEmpty()) tels.add(t)
                // For example, id "h1" with an empty negocio, telefono "700" and no vence gives
                // the line "h1 · sin nombre · 700".
                sb.append(h.optString("id", "")).append(" · ")
                    .append(if (h.optString("negocio", "").isEmpty()) "sin nombre" else h.optString("negocio", ""))
                if (t.isNotEmpty()) sb.append(" · ").append(t)
                val vence = h.optString("vence", "")
                // A JSON null vence comes back as the text "null", so it is skipped.
                if (vence.isNotEmpty() && vence != "null") sb.append(" · vence ").append(vence)
                sb.append("\n")
            }
            p.resumenHijos = sb.toString().trim()
            // hijosTexto follows the server's list, an empty one included.
            p.hijosTexto = tels.joinToString(",")
        }
        return j
    }

    fun desasociar(ctx: Context, idHijo: String): Resultado {
        val extra = JSONObject().apply { put("hijo", idHijo) }
        val j = llamar(ctx, "desasociar", extra) ?: return Resultado(false, "", "Sin conexion con el servidor")
        if (!j.optBoolean("ok", false)) return Resultado(false, "", j.optString("error", "No se pudo desasociar"))
        // Only logs the change; the local child lists are refreshed by the next estado call.
        Prefs(ctx).registrarBitacora("DESASOCIACION", idHijo, "hijo desasociado")
        return Resultado(true, "desasociado", "Equipo desasociado")
    }

    private fun llamar(ctx: Context, accion: String, extra: JSONObject?): JSONObject? {
        val p = Prefs(ctx)
        // Without a token nothing is sent, and callers report "Sin conexion con el servidor".
        if (p.tokenServidor.isEmpty()) return null
        val cuerpo = Sincronizador.cuerpoBase(ctx, accion).apply {
            extra?.let {
                val k = it.keys()
                // An extra key with the same name as a base field replaces that field.
                while (k.hasNext()) { val key = k.next(); put(key, it.get(key)) }
            }
        }
        return Sincronizador.enviarFirmado("asociar.php", cuerpo, p.tokenServidor)
    }
}
