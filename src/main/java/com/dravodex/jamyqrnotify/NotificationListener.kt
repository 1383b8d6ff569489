package com.dravodex.jamyqrnotify

import android.app.Notification
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Escucha las notificaciones del celular y anuncia por voz:
 *   - pagos detectados en las notificaciones de las apps de pago configuradas;
 *   - mensajes de WhatsApp y WhatsApp Business.
 */
class NotificationListener : NotificationListenerService() {

    // Anti-duplicados: clave (paquete|titulo|texto) -> momento en que se vio.
    private val recientes = HashMap<String, Long>()

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val p = Prefs(this)

        // These checks run before anything else, so nothing is logged while the license, the
        // general switch or the role blocks announcements.
        if (!Licencia.habilitada(this, p)) return // sin licencia: no anuncia nada
        if (!p.general) return
        // El rol hijo no anuncia.
        if (p.rol == Prefs.ROL_HIJO) return

        val n = sbn.notification ?: return
        val ex = n.extras ?: return
        val pkg = sbn.packageName ?: return

        val titulo = ex.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim() ?: ""
        var texto = ex.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.trim() ?: ""

        if (p.diagnostico) p.registrarBitacora("NOTIF", pkg, "$titulo / $texto")

        // --- Rechazos ---
        if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return // resumen de grupo
        if (n.flags and Notification.FLAG_ONGOING_EVENT != 0) return // aviso en curso
        if (n.flags and Notification.FLAG_FOREGROUND_SERVICE != 0) return // servicio en primer plano
        if (sbn.isOngoing) return // aviso que queda pegado
        if (n.category == Notification.CATEGORY_SERVICE) return // servicio
        if (n.category == Notification.CATEGORY_CALL) return // llamada

        val esWhatsapp = pkg == PAQUETE_WHATSAPP
        val esBusiness = pkg == PAQUETE_WHATSAPP_BUSINESS
        // The payment route is checked first. A package that is both a payment app and WhatsApp
        // only reaches the WhatsApp route when bank notifications are off.
        val esBanco = pkg in p.paquetesPago

        // --- Ruta BANCO: busca un ingreso en el aviso y lo anuncia ---
        if (esBanco && p.notificacionesBanco) {
            val completo = "$titulo $texto".trim()
            if (completo.isBlank()) return
            // This records the key even when no payment is found, so the same text is not parsed
            // again for 8 s.
            if (repetida(pkg, titulo, texto)) return
            val ingreso = ExtractorPago.extraer(completo, sbn.postTime, p)
            if (ingreso == null) {
                // diagnostico: que vio y no cuajo como pago
                p.registrarBitacora("IGNORADO", pkg, completo)
                return
            }
            Anunciador.anunciar(this, ingreso, pkg)
            return
        }

        // --- Ruta WHATSAPP ---
        if (!esWhatsapp && !esBusiness) return
        if (esWhatsapp && !p.whatsapp) return
        if (esBusiness && !p.whatsappBusiness) return
        // This uses the notification text before MessagingStyle replaces it, so an empty
        // EXTRA_TEXT skips the message even if a history exists.
        if (titulo.isEmpty() || texto.isEmpty()) return

        val claveChat = "$pkg|$titulo"
        val leidoHasta = p.ultimoMensaje(claveChat)

        // --- El MENSAJE REAL desde MessagingStyle ---
        // Con notificaciones agrupadas, "texto" trae el resumen ("N mensajes de
        // M chats") y el timestamp es del GRUPO. MessagingStyle trae el mensaje
        // real de ESTA conversacion con su timestamp propio: eso es lo confiable.
        var tiempoMensaje = sbn.postTime
        // Each entry is a Bundle with "text" and "time". The loop keeps the latest one, and on
        // equal times the later entry wins.
        val historial = ex.getParcelableArray(Notification.EXTRA_MESSAGES)
        if (historial != null && historial.isNotEmpty()) {
            var ultimoTexto: String? = null
            var ultimoHora = 0L
            for (entrada in historial) {
                val b = entrada as? Bundle ?: continue
                val t = b.getCharSequence("text")?.toString()?.trim() ?: continue
                if (t.isEmpty()) continue
                val h = b.getLong("time") // milisegundos; mayor = mas reciente
                if (h >= ultimoHora) { ultimoHora = h; ultimoTexto = t }
            }
            // If every time is 0, the notification text and postTime are kept.
            if (ultimoTexto != null && ultimoHora > 0) {
                texto = ultimoTexto // EL MENSAJE REAL
                tiempoMensaje = ultimoHora
            }
        }

        // --- Filtro por HORA REAL del mensaje (no del post) ---
        if (tiempoMensaje <= leidoHasta) return // ya leido
        // Anything older than 2 min by the message time is dropped, even if it was never read.
        if (System.currentTimeMillis() - tiempoMensaje > MAX_ANTIGUEDAD_MS) return
        if (esRuido(titulo, texto)) return
        if (repetida(pkg, titulo, texto)) return

        // Marca el mensaje para no repetirlo.
        p.marcarMensaje(claveChat, tiempoMensaje)

        // --- Interpreta el mensaje ---
        // 1) Mensaje del dueno que empieza con el codigo: se dice el texto sin el codigo.
        val desdeElDueno = Seguro.tituloEsDelDueno(this, titulo)
        // This is checked before the exclusion list, so the owner's coded messages are spoken even
        // if the owner is excluded.
        if (desdeElDueno && Seguro.empiezaConCodigo(texto)) {
            val indicacion = Seguro.quitarCodigo(texto)
            if (indicacion.isBlank()) return
            p.registrarBitacora("MENSAJE AUTORIZADO", titulo, indicacion)
            SpeakerService.hablar(this, indicacion, 0)
            return
        }
        // 2) Contactos excluidos: nunca se anuncian. Se compara por digitos (de 7
        // para arriba) o por nombre.
        if (contactoExcluido(titulo, p)) {
            p.registrarBitacora("EXCLUIDO", titulo, texto)
            return
        }
        // 3) LO NORMAL: se anuncia "mensaje de <quien>" y, segun el modo, el texto.
        val quien = MessageClassifier.normalizarContacto(titulo)
        val locucion: String
        if (p.modoWhatsapp == Prefs.MODO_WHATSAPP_AVISO) {
            // SOLO AVISAR: nunca se lee el texto del mensaje.
            locucion = "Tienes un mensaje de $quien"
        } else {
            // LEER TODO: anuncio completo si no hubo uno en los 10 min anteriores
            // de este chat; si no, se nombra a quien y se dice lo que dijo.
            val ultimoCompleto = p.ultimoAnuncioCompleto(claveChat)
            // The window is 10 min. The mark moves only on a full announcement, so messages 5 min
            // apart get the full form only on every third one.
            locucion = if (tiempoMensaje - ultimoCompleto > Prefs.VENTANA_ANUNCIO_COMPLETO_MS) {
                p.marcarAnuncioCompleto(claveChat, tiempoMensaje)
                "Tienes un mensaje de $quien, dice: $texto"
            } else {
                "$quien dice: $texto"
            }
        }

        p.registrarBitacora("PEDIDO", quien, texto)
        SpeakerService.hablar(this, locucion, 0)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        // No se usa.
    }

    /** true si el contacto de esta notificacion esta en la lista de excluidos: por
     *  coincidencia de digitos (7 o mas) o por nombre exacto normalizado. */
    private fun contactoExcluido(titulo: String, p: Prefs): Boolean {
        val excluidos = p.excluidos
        if (excluidos.isEmpty()) return false
        // Accents are removed, text is lowercased and spaces are collapsed. Each exclusion entry
        // must already be in this form to match by name.
        val nombre = Regex("""\s+""").replace(MessageClassifier.limpiarTexto(titulo), " ").trim()
        val digitos = Seguro.soloDigitos(titulo)
        // Entries with fewer than 7 digits can only match by name.
        return excluidos.any { ex ->
            ex == nombre || (Seguro.soloDigitos(ex).length >= 7 && Seguro.soloDigitos(ex) == digitos)
        }
    }

    /**
     * true si el mismo (paquete, titulo, texto) ya se vio en la ventana anti-rebote.
     */
    private fun repetida(pkg: String, titulo: String, texto: String): Boolean {
        val clave = "$pkg|$titulo|$texto"
        val ahora = System.currentTimeMillis()

        val ultimo = recientes[clave]
        if (ultimo != null && ahora - ultimo < VENTANA_MS) return true

        // The time is stored only when the key is not a repeat. A notice repeated every 5 s is
        // spoken at 0 s, skipped at 5 s and spoken again at 10 s.
        recientes[clave] = ahora
        // Poda del mapa para que no crezca infinito.
        if (recientes.size > 60) {
            val viejas = recientes.filterValues { ahora - it > VENTANA_MS }.keys.toList()
            for (k in viejas) recientes.remove(k)
        }
        return false
    }

    // true si el aviso es ruido de WhatsApp y no un mensaje real.
    private fun esRuido(titulo: String, texto: String): Boolean {
        val m = MessageClassifier.limpiarTexto(texto)
        val tt = MessageClassifier.limpiarTexto(titulo)

        if (m.isEmpty()) return true

        // Los avisos propios de WhatsApp.
        if (tt.startsWith("whatsapp")) return true
        // Whole-text match on the accentless lowercase form, e.g. "3 mensajes nuevos".
        if (m.matches(Regex("""\d+ mensajes( nuevos)?"""))) return true
        if (m.matches(Regex("""\d+ mensajes de \d+ chats"""))) return true

        // Avisos de estado, llamadas y "escribiendo".
        val ruido = listOf(
            "mensajes nuevos", "mensaje nuevo de",
            "verificando", "comprobando", "buscando mensajes", "revisando mensajes",
            "sincronizando", "copia de seguridad",
            "llamada de voz", "videollamada", "llamada perdida",
            "escribiendo"
        )
        // This is a substring match, so a real message containing any of these words is also
        // dropped.
        return ruido.any { m.contains(it) }
    }

    companion object {
        private const val PAQUETE_WHATSAPP = "com.whatsapp"
        private const val PAQUETE_WHATSAPP_BUSINESS = "com.whatsapp.w4b"

        // Anti-duplicado corto (el mismo aviso repetido).
        private const val VENTANA_MS = 8_000L

        // Mensaje mas viejo que esto -> no se anuncia.
        private const val MAX_ANTIGUEDAD_MS = 120_000L // 2 min
    }
}
