package com.dravodex.jamyqrnotify

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Historial de pagos anunciados, como lo muestra la pestaña Pagos. */
object HistorialPagos {

    class Pago(val fecha: Long, val texto: String, val origen: String)

    /** Un renglon por pago, el mas nuevo primero: fecha, origen y frase. */
    fun texto(pagos: List<Pago>): String {
        if (pagos.isEmpty()) return "Sin pagos todavia."
        val f = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())
        return pagos.joinToString("\n") { "${f.format(Date(it.fecha))} · ${it.origen}\n${it.texto}" }
    }
}
