package com.dravodex.jamyqrnotify

import android.content.Context
import android.provider.Settings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Licencia del programa. El dueño lo habilita por SMS ("<codigo> ok") y la
 * clave solo la valida el servidor (licencia.php) para este equipo.
 */
object Licencia {

    /** Habilitado por el dueño y con la licencia sin vencer (si tiene fecha). */
    fun habilitada(ctx: Context, p: Prefs): Boolean = p.activada && !vencida(p)

    /** ID de este equipo. */
    fun idEquipo(ctx: Context): String =
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** Manda la clave al servidor; solo su respuesta afirmativa la guarda. */
    fun instalar(ctx: Context, p: Prefs, clave: String): Boolean {
        val c = clave.trim()
        if (c.isEmpty()) return false
        val cuerpo = Sincronizador.cuerpoBase(ctx, "licencia").put("clave", c)
        val j = Sincronizador.enviarFirmado("licencia.php", cuerpo, p.tokenServidor) ?: return false
        if (!j.optBoolean("ok", false)) {
            p.registrarBitacora("LICENCIA", "servidor", j.optString("error", "clave rechazada"))
            return false
        }
        p.licencia = c
        p.licenciaVence = j.optString("vence", "")
        val negocio = j.optString("negocio", "")
        if (negocio.isNotEmpty()) p.negocio = negocio
        p.registrarBitacora("LICENCIA", "servidor", "instalada, vence ${p.licenciaVence}")
        return true
    }

    /** Una linea: demostracion, la clave con su vencimiento, o vencida. */
    fun estado(ctx: Context, p: Prefs): String = when {
        p.licencia.isEmpty() -> "Licencia: demostracion"
        vencida(p) -> "Licencia VENCIDA el ${p.licenciaVence}"
        p.licenciaVence.isEmpty() -> "Licencia: ${p.licencia}, sin vencimiento"
        else -> "Licencia: ${p.licencia}, vence ${p.licenciaVence}"
    }

    // Vence al terminar el dia indicado (yyyy-MM-dd); sin fecha legible no vence.
    private fun vencida(p: Prefs): Boolean {
        val vence = p.licenciaVence.trim()
        if (vence.isEmpty()) return false
        val fin = try {
            SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(vence)
        } catch (_: Exception) { null } ?: return false
        return Date().time >= fin.time + 24 * 60 * 60 * 1000L
    }
}
