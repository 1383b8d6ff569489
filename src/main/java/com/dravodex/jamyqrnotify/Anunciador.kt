package com.dravodex.jamyqrnotify

import android.content.Context
import kotlin.math.min

/**
 * Punto unico por donde entra un pago reconocido (venga de notificacion, correo o SMS).
 * Aplica todas las reglas:
 *   - licencia habilitada y pago aprobado
 *   - pago reciente (no leer historial)
 *   - sin duplicados entre canales (ventana de 5 minutos)
 *   - esperar brevemente el nombre si la notificacion llego sin el (locucion completa)
 *   - modo silencio: se guarda en el buzon y al final se dice el resumen
 *   - avisa a los equipos hijos y sincroniza el pago
 */
object Anunciador {

    const val ORIGEN_SMS = "sms"
    const val ORIGEN_CORREO = "correo"

    /** Ventana en que un mismo pago por distintos canales se considera repetido. */
    private const val VENTANA_MS = 5 * 60 * 1000L

    /** Cuanto esperar el nombre si la notificacion llego sin el (en milisegundos). */
    private fun esperaNombreMs(p: Prefs): Long {
        // The wait is capped at 5 s. For example, 30 becomes 30,000 and then 5,000. A value of 0
        // or less turns the wait off.
        return min(p.segundosGracia.coerceIn(0, 120) * 1000L, Prefs.ESPERA_NOMBRE_MS)
    }

    fun anunciar(ctx: Context, i: ExtractorPago.Ingreso, origen: String): Boolean {
        val p = Prefs(ctx)
        // Licencia: si no esta habilitada, no se anuncia nada.
        if (!Licencia.habilitada(ctx, p)) {
            p.registrarBitacora("SIN LICENCIA", origen, i.crudo)
            return false
        }
        // El banco debe haber confirmado que quedo aprobado.
        if (!i.estadoOk) {
            p.registrarBitacora("NO APROBADO", origen, i.crudo)
            return false
        }
        // Pago reciente (no leemos historial antiguo).
        val edadMs = System.currentTimeMillis() - i.fecha
        // For example, 10 minutes gives 600,000 ms. A fecha in the future gives a negative age and
        // passes this check.
        val maxMs = p.maxEdadMinutos.coerceIn(1, 240) * 60 * 1000L
        if (edadMs > maxMs) {
            p.registrarBitacora("VIEJO", origen, i.crudo)
            return false
        }

        val clave = claveDe(i)
        if (p.yaAnunciado(clave, VENTANA_MS)) {
            p.registrarBitacora("DUPLICADO", origen, i.crudo)
            // Held copies of a payment that was already announced would otherwise be spoken later
            // by liberarPendientes.
            p.quitarRetenidosSimilares(clave)
            return false
        }

        val frase = Locutor.frase(i, p.negocio)
        val sinNombre = i.pagador.isNullOrBlank()
        val debeEsperar = sinNombre && esperaNombreMs(p) > 0

        // A held payment is not marked as announced and gets no consecutive number here.
        // liberarPendientes speaks it once the grace time has passed.
        if (debeEsperar) {
            p.registrarBitacora("RETENIDO", origen, i.crudo)
            p.retener(clave, frase, origen, i.pagador ?: "")
            return false
        }

        // Se anuncia ahora (trae nombre o no hubo que esperar).
        p.quitarRetenidosSimilares(clave)
        // The key is marked before speaking, so the same payment arriving on another channel is
        // caught as a duplicate.
        p.marcarAnunciado(clave)
        p.registrarBitacora(
            if (i.monto == null) "SIN DETALLE" else "PAGO", origen, i.crudo
        )
        p.registrarPagoNotificacion(i.fecha, frase, origen)
        val consecutivo = p.siguienteConsecutivo()
        p.encolarPago(i.fecha, i.monto, i.pagador, origen, clave, consecutivo)
        emitir(ctx, p, frase)
        // El consecutivo va en el aviso a los equipos hijos.
        Enlace.avisarHijos(ctx, p, consecutivo, i.monto, i.pagador, i.fecha)
        Sincronizador.sincronizarPorPago(ctx)
        return true
    }

    /**
     * Revisa los pagos retenidos: si ya paso la gracia y nadie mas los cubrio, se anuncian.
     * Tambien suelta el resumen del buzon si ya termino el silencio.
     */
    fun liberarPendientes(ctx: Context) {
        val p = Prefs(ctx)
        if (!Licencia.habilitada(ctx, p)) return
        val retenidos = p.retenidos()
        if (retenidos.isNotEmpty()) {
            val ahora = System.currentTimeMillis()
            val espera = esperaNombreMs(p)
            for (r in retenidos) {
                // With a wait of 0, every held entry can be released at once.
                val antiguo = ahora - r.momento >= espera
                if (!antiguo) continue
                if (p.yaAnunciado(r.clave, VENTANA_MS)) {
                    p.quitarRetenidosSimilares(r.clave)
                    continue
                }
                // Elegir la mejor version del pago retenido: con nombre, canal mas confiable y la mas antigua.
                val similares = p.retenidos().filter { p.mismoPago(it.clave, r.clave) }
                // Order: entries with a name first, then SMS, email, others, and the oldest last.
                // r is used if no entry matches.
                val mejor = similares.minWithOrNull(
                    compareBy({ if (it.pagador.isBlank()) 1 else 0 }, { rangoCanal(it.origen) }, { it.momento })
                ) ?: r
                val nombre = mejor.pagador.ifBlank { similares.map { it.pagador }.firstOrNull { it.isNotBlank() } ?: "" }
                // A blank name is passed on as null.
                val nombreFinal: String? = nombre.ifBlank { null }
                p.quitarRetenidosSimilares(r.clave)
                p.marcarAnunciado(mejor.clave)
                p.registrarBitacora("PAGO", "retenido liberado (${mejor.origen})", mejor.locucion)
                p.registrarPagoNotificacion(mejor.momento, mejor.locucion, mejor.origen)
                val consecutivo = p.siguienteConsecutivo()
                // The amount comes from the key prefix. A "sinmonto" key gives null.
                p.encolarPago(mejor.momento, montoDeClave(mejor.clave),
                    nombreFinal, "retenido", mejor.clave, consecutivo)
                emitir(ctx, p, mejor.locucion)
                Enlace.avisarHijos(ctx, p, consecutivo, montoDeClave(mejor.clave),
                    nombreFinal, mejor.momento)
                Sincronizador.sincronizarPorPago(ctx)
            }
        }
        soltarSilenciados(ctx, p)
    }

    /** Si se acabo el modo silencio, dice el resumen y lee los pagos del buzon. */
    private fun soltarSilenciados(ctx: Context, p: Prefs) {
        if (p.enSilencio()) return
        val frases = p.silenciados()
        if (frases.isEmpty()) return
        // The mailbox is cleared before speaking, so a later call does not repeat the summary.
        p.limpiarSilenciados()
        val n = frases.size
        val encabezado = if (n == 1) "Mientras estuvo en silencio recibiste un pago"
                         else "Mientras estuvo en silencio recibiste $n pagos"
        SpeakerService.hablar(ctx, encabezado, 2)
        for (f in frases) SpeakerService.hablar(ctx, f, 0)
    }

    private fun emitir(ctx: Context, p: Prefs, frase: String) {
        if (p.enSilencio()) {
            p.acumularSilencio(frase)
        } else {
            SpeakerService.hablar(ctx, frase, 2)
        }
    }

    /**
     * Anunciar en el celular hijo un pago que aviso el principal por el puente.
     * El consecutivo es la clave unica: si el aviso llega repetido no vuelve a numerar.
     */
    fun anunciarEnHijo(
        ctx: Context,
        consecutivo: Int,
        monto: Long?,
        pagador: String?,
        fecha: Long,
        via: String
    ): Boolean {
        val p = Prefs(ctx)
        if (!Licencia.habilitada(ctx, p)) return false
        if (!p.general) return false
        if (p.yaAnuncio(consecutivo)) {
            p.registrarBitacora("DUPLICADO", via, "consecutivo $consecutivo")
            return false
        }
        // Hueco en la numeracion: si el consecutivo salta, pedir los faltantes.
        val ultimo = p.ultimoLeido
        // For example, if the last one read is 7 and 9 arrives, the missing ones are requested.
        // This one is still announced. A last value of 0 skips the check.
        if (ultimo > 0 && consecutivo > ultimo + 1) {
            Sincronizador.pedirPagosPendientes(ctx, p.primerPendiente())
        }
        val ingreso = ExtractorPago.Ingreso(
            monto = monto, pagador = pagador, fecha = fecha,
            estadoOk = true, crudo = "aviso del equipo principal"
        )
        val frase = Locutor.frase(ingreso, p.negocio)
        // It is marked before speaking, so a repeated relay of the same number is rejected.
        p.marcarAnunciadoHijo(consecutivo)
        p.registrarPagoNotificacion(fecha, frase, "equipo principal por $via")
        p.registrarBitacora("PAGO", via, "consecutivo $consecutivo - $frase")
        emitir(ctx, p, frase)
        return true
    }

    /** Canal mas confiable primero: SMS, correo y por ultimo los demas. */
    private fun rangoCanal(origen: String): Int {
        return when (origen) {
            ORIGEN_SMS -> 0
            ORIGEN_CORREO -> 1
            else -> 2
        }
    }

    // ====== clave de deduplicacion entre canales ======
    // Une monto y nombre normalizado en una clave, p. ej. "278500#nombre apellido",
    // que distingue montos y nombres sin depender de la redaccion.
    fun claveDe(i: ExtractorPago.Ingreso): String {
        // For example, an amount of 278500 with no payer gives "278500#sinnombre". Same amount and
        // same name inside the window collapse into one payment.
        val montoTxt = i.monto?.toString() ?: "sinmonto"
        val nombre = MessageClassifier.limpiarTexto(i.pagador ?: "sinnombre")
            .replace(Regex("[^a-z0-9 ]"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
        return "$montoTxt#$nombre"
    }

    private fun montoDeClave(clave: String): Long? {
        return clave.substringBefore('#').toLongOrNull()
    }
}
