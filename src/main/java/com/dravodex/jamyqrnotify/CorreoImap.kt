package com.dravodex.jamyqrnotify

import android.content.Context
import com.sun.mail.imap.IMAPFolder
import java.util.Properties
import javax.mail.Folder
import javax.mail.Message
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.Session
import javax.mail.Store
import javax.mail.internet.InternetAddress

/**
 * Lector de correo por IMAP.
 * Usa la dirección de correo y una contraseña de aplicación.
 */
object CorreoImap {

    class Resultado(val ok: Boolean, val detalle: String, val nuevos: Int)

    /** solo probar: dice si entra y fija el punto de partida, sin procesar correos. */
    fun revisar(ctx: Context, soloProbar: Boolean): Resultado {
        val prefs = Prefs(ctx)
        val usuario = prefs.correoUsuario.trim()
        val clave = prefs.correoClave.trim()
        if (usuario.isEmpty() || clave.isEmpty())
            return Resultado(false, "Falta el correo o la contrasena de aplicacion", 0)

        var store: Store? = null
        var carpeta: IMAPFolder? = null
        try {
            val props = Properties()
            props.put("mail.store.protocol", "imaps")
            props.put("mail.imaps.host", prefs.correoServidor)
            props.put("mail.imaps.port", prefs.correoPuerto.toString())
            props.put("mail.imaps.ssl.enable", "true")
            props.put("mail.imaps.connectiontimeout", "15000")
            props.put("mail.imaps.timeout", "15000")
            props.put("mail.imaps.ssl.checkserveridentity", "true")

            val sesion = Session.getInstance(props)
            store = sesion.getStore("imaps")
            store.connect(prefs.correoServidor, usuario, clave)
            carpeta = store.getFolder("INBOX") as IMAPFolder
            carpeta.open(Folder.READ_ONLY)
            val siguienteUid = carpeta.uidNext
            val ultimo = prefs.correoUltimoUid

            // primera vez, o un punto guardado de otra cuenta (igual o mayor que el siguiente UID
            // de este buzon): marcar el punto de partida (no leer el correo viejo)
            if (ultimo < 0L || ultimo >= siguienteUid) {
                prefs.correoUltimoUid = siguienteUid - 1L
                return Resultado(true, "Conexion correcta. Punto de partida fijado", 0)
            }

            if (soloProbar)
                return Resultado(true, "Conexion correcta con $usuario", 0)

            // correos nuevos desde la ultima revision
            val mensajes = carpeta.getMessagesByUID(ultimo + 1, -1) ?: arrayOf()
            var procesados = 0
            var maxUid = ultimo
            for (m in mensajes) {
                val uid = carpeta.getUID(m).toLong()
                if (procesados >= MAX_POR_CICLO) break
                if (uid > maxUid) maxUid = uid
                if (uid <= ultimo) continue
                procesados++

                // filtro por remitente si se configuro
                if (!remitenteAutorizado(m, prefs)) continue
                val texto = (asunto(m) + "\n" + textoDe(m)).trim()
                if (texto.isBlank()) continue
                val fecha = (m.receivedDate ?: m.sentDate)?.time ?: System.currentTimeMillis()
                val ingreso = ExtractorPago.extraer(texto, fecha, prefs)
                if (ingreso == null) {
                    prefs.registrarBitacora("CORREO IGNORADO", "imap", recorte(texto))
                } else {
                    Anunciador.anunciar(ctx, ingreso, Anunciador.ORIGEN_CORREO)
                }
            }
            // avanza el punto de partida hasta el correo mas nuevo de esta vuelta
            prefs.correoUltimoUid = maxUid
            return Resultado(true, "Revision completa", procesados)
        } catch (e: Exception) {
            return Resultado(false, "Error: " + (e.message ?: e.javaClass.simpleName), 0)
        } finally {
            try { carpeta?.close(false) } catch (_: Exception) {}
            try { store?.close() } catch (_: Exception) {}
        }
    }

    private fun remitenteAutorizado(m: Message, prefs: Prefs): Boolean {
        val lista = prefs.correoRemitentes
        if (lista.isEmpty()) return true
        val de = m.from ?: return false
        for (d in de) {
            val dir = (d as? InternetAddress)?.address ?: d.toString()
            val baja = dir.lowercase()
            if (lista.any { baja.contains(it) }) return true
        }
        return false
    }

    private fun asunto(m: Message): String = try { m.subject ?: "" } catch (e: Exception) { "" }

    fun textoDe(part: Part): String {
        return try {
            when {
                part.isMimeType("text/plain") -> part.content?.toString() ?: ""
                part.isMimeType("text/html") -> limpiarHtml(part.content?.toString() ?: "")
                part.isMimeType("multipart/*") -> {
                    val mp = part.content as? Multipart ?: return ""
                    val texto = StringBuilder()
                    var plano = ""
                    for (i in 0 until mp.count) {
                        val hijo = mp.getBodyPart(i)
                        if (hijo.isMimeType("text/plain")) plano = hijo.content?.toString() ?: ""
                        else texto.append(textoDe(hijo)).append("\n")
                    }
                    if (plano.isNotBlank()) plano else texto.toString()
                }
                else -> ""
            }
        } catch (e: Exception) { "" }
    }

    /**
     * Quita las etiquetas HTML para que un correo en formato HTML tambien se
     * pueda leer. Conserva los saltos de renglon de tablas y parrafos, asi el
     * monto y el consecutivo quedan cada uno en su renglon.
     */
    fun limpiarHtml(html: String): String {
        var t = html
        t = t.replace(Regex("(?is)<(script|style)[^>]*>.*?</\\1>"), " ")
        t = t.replace(Regex("(?i)</t[dh]>"), "\t")
        t = t.replace(Regex("(?i)</tr>"), "\n")
        t = t.replace(Regex("(?i)<br\\s*/?>"), "\n")
        t = t.replace(Regex("(?i)</p>|</div>|</li>"), "\n")
        t = t.replace(Regex("<[^>]+>"), " ")
        t = t.replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<")
            .replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
        t = t.replace(Regex("[ \\u00a0]{2,}"), " ")
        t = t.replace(Regex("\\n{3,}"), "\n\n")
        return t.trim()
    }

    private fun recorte(t: String) = t.replace("\n", " ").trim().take(180)

    const val MAX_POR_CICLO = 15
}
