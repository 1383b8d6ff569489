package com.dravodex.jamyqrnotify

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * ExtractorPago - Motor genérico (reglas en Prefs) para avisos de
 * ingreso. Reglas configurables sin tocar código:
 *
 *   - PALABRA DE INGRESO (p. ej. "te enviaron") o, en su defecto,
 *     etiquetas de pagador y de monto a la vez.
 *   - MONTO: se busca DESPUÉS de una etiqueta de monto o de una
 *     palabra de ingreso; como último recurso, un valor con $ / COP.
 *   - ESTADO validado cerca de la etiqueta "estado:" si existe; si no,
 *     en todo el texto.
 *   - PAGADOR: después de una etiqueta (p. ej. "usuario:"), tras "de"
 *     o antes de una firma verbal ("[Nombre] te envió").
 *   - FECHA: la del texto si se puede leer; si no, la del mensaje.
 */
object ExtractorPago {

    /**
     * monto and pagador are null when not found; fecha always holds a value, falling back to the
     * message time.
     */
    data class Ingreso(
        val monto: Long?,
        val pagador: String?,
        val fecha: Long,
        val estadoOk: Boolean,
        val crudo: String
    )

    private val MESES = listOf(
        "enero", "febrero", "marzo", "abril", "mayo", "junio",
        "julio", "agosto", "septiembre", "octubre", "noviembre", "diciembre"
    )
    private val ESTADOS_OK = listOf("aprobada", "aprobado", "exitosa", "exitoso", "completada", "completado")
    private val ESTADOS_MAL = listOf(
        "rechazada", "rechazado", "reversada", "reversado",
        "pendiente", "fallida", "fallido", "anulada"
    )

    private val REGEX_NUM = Regex("([0-9][0-9.,]*)")
    private val REGEX_MONTO_PESOS = Regex("""(?:\${'$'}|COP|cop)\s?([0-9][0-9.,]*)""")
    private val REGEX_MAYUSCULAS = Regex("""\bde\s+([A-ZÑÁÉÍÓÚ][A-ZÑÁÉÍÓÚ]+(?:\s+[A-ZÑÁÉÍÓÚ]+){0,3})""")
    /**
     * This also matches a capitalized month after "de" (as in "de Julio"), which is why
     * buscarPagador tries it last.
     */
    private val REGEX_CAPITALIZADO = Regex("""\bde\s+([A-ZÑÁÉÍÓÚ][a-zñáéíóú]+(?:\s+[A-ZÑÁÉÍÓÚ][a-zñáéíóú]+){0,3})""")
    private val REGEX_ANTES_VERBO = Regex("""([A-ZÑÁÉÍÓÚ][A-ZÑÁÉÍÓÚ]+(?:\s+[A-ZÑÁÉÍÓÚ]+){0,3})\s+te\s+envi""")

    /**
     * Groups are day, month, year, hour, minute and optional seconds.
     */
    private val REGEX_FECHA_NUM = Regex("""(\d{1,2})/(\d{1,2})/(\d{4})\s+(\d{1,2}):(\d{2})(?::(\d{2}))?""")
    private val REGEX_HORA_AMPM = Regex("""a\s+las\s+(\d{1,2}):(\d{2})\s*([ap])\.?\s*\.?m""")
    private val REGEX_FECHA_PROSA = Regex("""(\d{1,2})\s+de\s+([a-z]+)\s+de\s+(\d{4})""")

    fun extraer(texto: String, fechaMensaje: Long, p: Prefs): Ingreso? {
        val plano = MessageClassifier.limpiarTexto(texto)

        // 1. Exclusiones -> no es ingreso.
        if (p.exclusiones.any { plano.contains(it) }) return null

        // 2. Es ingreso si trae una palabra de ingreso ("te enviaron")
        //      O tiene a la vez etiquetas de pagador y de monto.
        val hayPalabraIngreso = p.ingresos.any { plano.contains(it) }
        // When no income word is present, both a payer label and an amount label followed by ":"
        // are required.
        val hayEtiquetas = tieneEtiqueta(plano, p.etiquetasPagador) &&
            tieneEtiqueta(plano, p.etiquetasMonto)
        if (!hayPalabraIngreso && !hayEtiquetas) return null

        return Ingreso(
            monto = buscarMonto(texto, plano, p),
            pagador = buscarPagador(texto, plano, p),
            fecha = buscarFecha(texto, plano, fechaMensaje),
            estadoOk = estadoValido(plano),
            crudo = texto
        )
    }

    private fun tieneEtiqueta(plano: String, etiquetas: List<String>): Boolean =
        etiquetas.any { plano.contains("$it:") }

    private fun buscarMonto(texto: String, plano: String, p: Prefs): Long? {
        // 1. Después de una etiqueta de monto (p. ej. "valor a pagar:")
        for (e in p.etiquetasMonto) {
            val i = plano.indexOf(e + ":")
            if (i < 0) continue
            // Offsets found in plano are reused on texto; minOf clamps both ends, so a shorter
            // texto gives a short or empty slice instead of throwing.
            val ini = minOf(i + e.length + 1, texto.length)
            // Only the 40 characters after the label are searched, so an unrelated number further
            // on is not taken as the amount.
            val fin = minOf(ini + 40, texto.length)
            val m = REGEX_NUM.find(texto.substring(ini, fin)) ?: continue
            val v = MessageClassifier.parsearMonto(m.groupValues[1])
            if (v != null) return v
        }
        // 2. Después de una palabra de ingreso (p. ej. "te enviaron")
        for (k in p.ingresos) {
            var i = plano.indexOf(k)
            while (i >= 0) {
                val ini = minOf(i + k.length, texto.length)
                val fin = minOf(ini + 40, texto.length)
                val m = REGEX_NUM.find(texto.substring(ini, fin))
                if (m != null) {
                    val v = MessageClassifier.parsearMonto(m.groupValues[1])
                    if (v != null) return v
                }
                // Moves on to the next occurrence of the same word, so a later "te enviaron
                // $50.000" is still found when the first occurrence has no parseable number.
                i = plano.indexOf(k, i + 1)
            }
        }
        // 3. Último recurso: un valor con signo de peso ($ / COP)
        val mp = REGEX_MONTO_PESOS.find(texto) ?: return null
        return MessageClassifier.parsearMonto(mp.groupValues[1])
    }

    private fun buscarPagador(texto: String, plano: String, p: Prefs): String? {
        // 1. Después de etiqueta de pagador (p. ej. "usuario:")
        for (e in p.etiquetasPagador) {
            val i = plano.indexOf(e + ":")
            if (i < 0) continue
            val ini = minOf(i + e.length + 1, texto.length)
            val fin = minOf(ini + 60, texto.length)
            val tramo = texto.substring(ini, fin)
                .substringBefore('\n')
                .trim(' ', '\t', ':', '-', '\u00A0')
                .substringBefore('\t')
                .substringBefore('|')
                .trim()
            // Values shorter than 3 characters are skipped, and the next label is tried.
            if (tramo.length in 3..60) return limpiarNombre(tramo)
        }
        // 2. Un nombre en mayúsculas tras "de"
        REGEX_MAYUSCULAS.find(texto)?.let { return limpiarNombre(it.groupValues[1]) }
        // 3. El nombre ANTES del verbo, para "Nombre Completo te envió..."
        REGEX_ANTES_VERBO.find(texto)?.let { m ->
            val n = limpiarNombre(m.groupValues[1])
            if (n.length >= 3) return n
        }
        // 4. Un nombre capitalizado tras "de"
        REGEX_CAPITALIZADO.find(texto)?.let { return limpiarNombre(it.groupValues[1]) }
        return null
    }

    private fun limpiarNombre(n: String): String =
        n.trim().replace(Regex("\\s+"), " ").take(60)

    // Si el texto no trae fecha legible se usa la fecha del mensaje (respaldo).
    private fun buscarFecha(texto: String, plano: String, respaldo: Long): Long {
        // dd/MM/yyyy HH:mm(:ss)
        REGEX_FECHA_NUM.find(texto)?.let { m ->
            val c = Calendar.getInstance()
            // Day comes first and Calendar months are zero-based: "05/03/2025 14:30" gives 5 March
            // 2025 14:30:00, and missing seconds become 0.
            c.set(
                m.groupValues[3].toInt(), m.groupValues[2].toInt() - 1,
                m.groupValues[1].toInt(), m.groupValues[4].toInt(),
                m.groupValues[5].toInt(), m.groupValues[6].toIntOrNull() ?: 0
            )
            c.set(Calendar.MILLISECOND, 0)
            return c.timeInMillis
        }
        // "10 de Julio de 2025 a las 2:15 p.m." + hora (sin segundos)
        REGEX_HORA_AMPM.find(plano)?.let { m ->
            var hora = m.groupValues[1].toInt()
            val min = m.groupValues[2].toInt()
            val franja = m.groupValues[3]
            // 12-hour to 24-hour: 2 p.m. becomes 14, 12 a.m. becomes 0, and 12 p.m. stays 12.
            if (franja == "p" && hora < 12) hora += 12
            if (franja == "a" && hora == 12) hora = 0
            // Sin fecha en prosa (o con mes desconocido) se conserva el día del mensaje.
            val c = Calendar.getInstance()
            c.timeInMillis = respaldo
            REGEX_FECHA_PROSA.find(plano)?.let { mDia ->
                val mes = MESES.indexOf(mDia.groupValues[2])
                // The MESES index is zero-based like Calendar months; an unknown month name keeps
                // the message's own date.
                if (mes >= 0) c.set(mDia.groupValues[3].toInt(), mes, mDia.groupValues[1].toInt())
            }
            c.set(Calendar.HOUR_OF_DAY, hora)
            c.set(Calendar.MINUTE, min)
            c.set(Calendar.SECOND, 0)
            c.set(Calendar.MILLISECOND, 0)
            return c.timeInMillis
        }
        return respaldo
    }

    private fun estadoValido(plano: String): Boolean {
        val i = plano.indexOf("estado:")
        // With no "estado:" label, a negative word anywhere in the text marks the state invalid.
        if (i < 0) return ESTADOS_MAL.none { plano.contains(it) }
        // Skips the 7 characters of "estado:" and reads only the next 40, so status words
        // elsewhere in the text do not override the labelled one.
        val ventana = plano.substring(i + 7, minOf(i + 47, plano.length))
        if (ESTADOS_MAL.any { ventana.contains(it) }) return false
        return ESTADOS_OK.any { ventana.contains(it) } || true
    }

    fun describir(i: Ingreso?): String {
        if (i == null) return "No se reconocio como aviso de ingreso.\n" +
            "Revise las palabras de ingreso y de exclusion."
        val f = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(i.fecha))
        return "Monto: ${i.monto ?: "NO DETECTADO"}\n" +
            "Pagador: ${i.pagador ?: "NO DETECTADO"}\n" +
            "Fecha: $f\n" +
            "Estado valido: ${if (i.estadoOk) "SI" else "NO"}\n\n" +
            "Locucion: ${Locutor.frase(i)}"
    }
}
