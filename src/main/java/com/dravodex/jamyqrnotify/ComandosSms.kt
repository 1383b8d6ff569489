package com.dravodex.jamyqrnotify

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import androidx.core.content.ContextCompat

/**
 * Comandos recibidos por SMS.
 *
 *   1..14 on|off           -> activa/desactiva una opcion del panel   (ej: "1 on 11 off")
 *   reglas                 -> reglas de ingreso y exclusion
 *   estado / inf / info    -> un resumen de todo
 *   equipo / id            -> ID del equipo y version
 *   sync / sincronizar     -> fuerza la sincronizacion con el servidor
 *   lic / licencia <clave> -> instala la licencia
 *   reset                  -> restaura las reglas de fabrica
 *
 * Ademas, avisarIdSiHaceFalta envia una sola vez el ID del equipo y su estado de licencia.
 */
object ComandosSms {

    /**
     * An option's number is its position in this list, so OPCIONES[n - 1] is option n. leer and
     * escribir must use the same numbering.
     */
    private val OPCIONES = listOf(
        1  to "Servicio activo",
        2  to "Pagos por SMS",
        3  to "WhatsApp normal",
        4  to "WhatsApp Business",
        5  to "Notif. bancarias",
        6  to "Correo IMAP",
        7  to "(sin uso)",
        8  to "Leer mensajes de WhatsApp",
        9  to "Modo diagnostico",
        10 to "Leer digitos",
        11 to "Horario silencio",
        12 to "Avisar hijos por SMS",
        13 to "Recibir por servidor",
        14 to "(sin uso)"
    )

    fun leer(p: Prefs, n: Int): Boolean = when (n) {
        1 -> p.general
        2 -> p.sms
        3 -> p.whatsapp
        4 -> p.whatsappBusiness
        5 -> p.notificacionesBanco
        6 -> p.correoActivo
        // Option 8 is inverted: ON means MODO_WHATSAPP_COMPLETO. Any other mode reads as OFF.
        8 -> p.modoWhatsapp == Prefs.MODO_WHATSAPP_COMPLETO
        9 -> p.diagnostico
        10 -> p.leerDigitos
        11 -> p.silencioActivo
        12 -> p.avisarPorSms
        13 -> p.recibirPorServidor
        else -> false
    }

    fun escribir(p: Prefs, n: Int, v: Boolean): Boolean {
        when (n) {
            1 -> p.general = v
            2 -> p.sms = v
            3 -> p.whatsapp = v
            4 -> p.whatsappBusiness = v
            5 -> p.notificacionesBanco = v
            6 -> p.correoActivo = v
            // OFF stores MODO_WHATSAPP_AVISO, so switching off and on again always ends at
            // MODO_WHATSAPP_COMPLETO.
            8 -> p.modoWhatsapp = if (v) Prefs.MODO_WHATSAPP_COMPLETO else Prefs.MODO_WHATSAPP_AVISO
            9 -> p.diagnostico = v
            10 -> p.leerDigitos = v
            11 -> p.silencioActivo = v
            12 -> p.avisarPorSms = v
            13 -> p.recibirPorServidor = v
            else -> return false
        }
        return true
    }

    /** Procesa un comando recibido. Devuelve el texto de respuesta o null si no era un comando. */
    fun procesar(ctx: Context, p: Prefs, resto: String): String? {
        val texto = MessageClassifier.limpiarTexto(resto).trim()
        if (texto.isEmpty()) return null
        // Commas and semicolons also separate words, so "1 on,11;off" gives [1, on, 11, off].
        val partes = texto.split(Regex("[\\s,;]+")).filter { it.isNotEmpty() }
        // The first word decides whether this is a named command. Otherwise the whole text is read
        // as option pairs.
        val primera = partes.firstOrNull() ?: return null
        when (primera) {
            "equipo", "id" -> return buildString {
                append("ID del equipo: ").append(Licencia.idEquipo(ctx)).append("\n")
                append("Version: ").append(Actualizador.nombreInstalado(ctx))
            }
            "estado", "inf", "info" -> return informe(ctx, p)
            "reglas" -> return reglas(p)
            "reset" -> {
                p.restaurarReglas()
                return "Reglas restauradas de fabrica.\n\n" + reglas(p)
            }
            "lic", "licencia" -> {
                // la clave se toma del texto original, sin limpiar
                val clave = resto.trim().split(Regex("\\s+")).getOrNull(1) ?: ""
                return if (Licencia.instalar(ctx, p, clave))
                    "Licencia instalada. " + Licencia.estado(ctx, p)
                else "Licencia NO valida para este equipo.\nID: " + Licencia.idEquipo(ctx)
            }
            "sync", "sincronizar" -> {
                val r = Sincronizador.sincronizar(ctx, true)
                return "Sincronizacion: " + r.detalle + "\n" + Licencia.estado(ctx, p)
            }
        }
        // Secuencia de opciones: "1 on 2 off ..."
        val cambios = ArrayList<String>()
        var i = 0
        // Words are read in number/on-off pairs. A word that does not start a valid pair moves
        // ahead by one. For example, "x 1 on 7 on" applies 1 ON, while 7 is unused and is skipped
        // along with its "on".
        while (i < partes.size - 1) {
            val n = partes[i].toIntOrNull()
            val acc = partes[i + 1]
            // This check lets through only numbers that escribir handles, so its result is not
            // needed below.
            if (n != null && n in 1..OPCIONES.size && OPCIONES[n - 1].second != "(sin uso)"
                && (acc == "on" || acc == "off")) {
                escribir(p, n, acc == "on")
                val nombre = OPCIONES[n - 1].second
                cambios.add("$n $nombre: ${if (acc == "on") "ON" else "OFF"}")
                i += 2
            } else i++
        }
        // No valid pair means null (not a command), and nothing is saved or reloaded.
        if (cambios.isEmpty()) return null
        // Marked and reloaded once, after all changes, not once per pair.
        p.marcarConfigLocal()
        SpeakerService.recargar(ctx)
        return "Cambios aplicados:\n" + cambios.joinToString("\n")
    }

    private fun informe(ctx: Context, p: Prefs): String = buildString {
        append("JAMY QR NOTIFY\n")
        append(if (p.activada) "Habilitado" else "BLOQUEADO").append("\n")
        append(Licencia.estado(ctx, p)).append("\n")
        if (p.negocio.isNotEmpty()) append("Negocio: ").append(p.negocio).append("\n")
        append("ID equipo: ").append(Licencia.idEquipo(ctx)).append("\n")
        append("Version: ").append(Actualizador.nombreInstalado(ctx)).append("\n\n")
        // Unused options are left out of the report.
        for (n in 1..OPCIONES.size) {
            if (OPCIONES[n - 1].second == "(sin uso)") continue
            append(n).append(" ").append(OPCIONES[n - 1].second).append(": ")
                .append(if (leer(p, n)) "ON" else "OFF").append("\n")
        }
        append("\nSilencio ").append(p.silencioInicio).append(" a ").append(p.silencioFin).append(" h")
        append("\nCorreo: ").append(p.correoEstado)
        append("\nConfiguracion version: ").append(p.versionConfig)
        append("\n\nEnvie: ${Seguro.CODIGO} 1 on 11 off")
        append("\nO: ${Seguro.CODIGO} sync")
    }

    /** Reglas en texto plano. */
    private fun reglas(p: Prefs): String {
        val sb = StringBuilder()
        sb.append("INGRESO:\n").append(p.ingresosTexto).append("\n\n")
        sb.append("EXCLUSION:\n").append(p.exclusionesTexto).append("\n\n")
        sb.append("EXCLUIDOS:\n").append(if (p.excluidosTexto.isEmpty()) "ninguno" else p.excluidosTexto)
        val choque = choques(p)
        if (choque.isNotEmpty())
            sb.append("\n\nOJO, palabras en las dos listas: ").append(choque.joinToString(", "))
        return sb.toString()
    }

    /** Palabras que estan a la vez en ingreso y exclusion. */
    fun choques(p: Prefs): List<String> {
        // A set makes lookups fast. The result keeps ingreso order and repeats any duplicates in
        // ingresos.
        val exc = p.exclusiones.toSet()
        return p.ingresos.filter { it in exc }
    }

    /**
     * Envia una sola vez al numero principal el ID del equipo, la version y el estado de
     * licencia. Solo lo envia si hay permiso SEND_SMS.
     */
    fun avisarIdSiHaceFalta(ctx: Context, p: Prefs) {
        // Without SEND_SMS permission the flag stays unset, so the notice is tried again on a
        // later call.
        if (p.avisoIdEnviado) return
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.SEND_SMS)
            != PackageManager.PERMISSION_GRANTED) return
        val cuerpo = "JAMY QR NOTIFY instalado\n" +
            "ID equipo: " + Licencia.idEquipo(ctx) + "\n" +
            "Version: " + Actualizador.nombreInstalado(ctx) + "\n" +
            (if (p.negocio.isNotEmpty()) "Negocio: " + p.negocio + "\n" else "") +
            Licencia.estado(ctx, p)
        responder(ctx, Seguro.numeroPrincipal(), cuerpo)
        // The flag is set after the send attempt, whether or not the SMS went out, because
        // responder swallows errors.
        p.avisoIdEnviado = true
        p.registrarBitacora("AVISO ID", "instalacion", Licencia.idEquipo(ctx))
    }

    /** Responde por SMS (en partes si es largo). Nunca revienta: tragado. */
    fun responder(ctx: Context, destino: String?, texto: String) {
        // A null or blank number, or empty text, sends nothing.
        if (destino.isNullOrBlank() || texto.isBlank()) return
        try {
            val sm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                ctx.getSystemService(SmsManager::class.java)
            else @Suppress("DEPRECATION") SmsManager.getDefault()
            if (sm == null) return
            val partes = sm.divideMessage(texto)
            // A short text goes out as one SMS. A longer one is split by SmsManager and sent as a
            // multipart message.
            if (partes.size == 1) sm.sendTextMessage(destino, null, partes[0], null, null)
            else sm.sendMultipartTextMessage(destino, null, partes, null, null)
        } catch (e: Exception) { }
    }
}
