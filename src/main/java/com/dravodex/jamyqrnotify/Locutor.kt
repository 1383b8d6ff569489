package com.dravodex.jamyqrnotify

/** Arma la frase que se dice por cada pago. */
object Locutor {

    fun frase(i: ExtractorPago.Ingreso, negocio: String = ""): String {
        val sb = StringBuilder()
        sb.append(if (i.monto != null) "Recibiste ${i.monto} pesos" else "Recibiste un pago")
        if (!i.pagador.isNullOrBlank()) sb.append(" de ").append(i.pagador.trim())
        if (negocio.isNotBlank()) sb.append(" en ").append(negocio.trim())
        return sb.toString()
    }
}
