package com.dravodex.jamyqrnotify

import java.util.Locale

/**
 * Utilidades de texto para clasificar avisos: limpieza de tildes, normalizacion
 * de remitentes, lectura de montos y nombre legible del contacto.
 */
object MessageClassifier {

    // Letras con tilde/dieresis/enie y su reemplazo sin marca, en la misma posicion.
    private const val CON = "\u00e1\u00e9\u00ed\u00f3\u00fa\u00fc\u00f1\u00c1\u00c9\u00cd\u00d3\u00da\u00dc\u00d1"
    /**
     * Must keep the same length and order as CON, because a letter's index in CON picks its
     * replacement here.
     */
    private const val SIN = "aeiouunAEIOUUN"

    // "T<torre>A<apartamento>" despues de compactar el titulo.
    private val REGEX_TORRE = Regex("""^T(\d{1,2})A(\d{1,4})$""")
    // Titulo que es solo un numero de telefono.
    private val REGEX_TELEFONO = Regex("""^\+?[0-9\s\-()]{7,}$""")

    /** Quita tildes y pasa a minusculas. */
    fun limpiarTexto(t: String): String {
        val sb = StringBuilder(t.length)
        for (c in t) {
            val i = CON.indexOf(c)
            sb.append(if (i >= 0) SIN[i] else c)
        }
        // Locale.ROOT keeps the case mapping independent of the device language.
        return sb.toString().lowercase(Locale.ROOT)
    }

    /** Remitente en mayusculas, sin espacios, guiones ni parentesis y sin el prefijo de pais 57. */
    fun normalizarRemitente(r: String?): String {
        var s = (r ?: "").uppercase(Locale.ROOT).replace(Regex("""[\s\-()]"""), "")
        if (s.startsWith("+57")) {
            s = s.substring(3)
        } else if (s.startsWith("57") && s.length == 12) {
            s = s.substring(2)
        }
        return s
    }

    /** Confiable si trae letras (nombre de remitente) o si es un numero corto. */
    fun esRemitenteConfiable(remitenteNormalizado: String): Boolean {
        if (remitenteNormalizado.isEmpty()) return false
        if (remitenteNormalizado.any { Character.isLetter(it) }) return true
        // A sender that is only digits counts only if it is short: "85954" yes, "3001234567" no.
        return remitenteNormalizado.length <= 6
    }

    /** Lee un monto quitando centavos y separadores de miles; null si no es un numero. */
    fun parsearMonto(bruto: String): Long? {
        // Trailing separators go first, so "50.000." is read as "50.000".
        var s = bruto.trim().trimEnd('.', ',')
        // Only a separator followed by exactly two final digits counts as cents: "1.234.567,89"
        // gives 1234567, while "1.234" gives 1234.
        s = Regex("""[.,]\d{2}$""").replace(s, "")
        return s.replace(".", "").replace(",", "").toLongOrNull()
    }

    /**
     * Nombre a anunciar para el titulo del chat: "Cliente nuevo" si esta vacio o es un
     * telefono, "Torre X, apartamento Y" si se reconoce una torre y apartamento, y si no
     * el titulo tal cual.
     */
    fun normalizarContacto(titulo: String): String {
        val t = titulo.trim()
        if (t.isEmpty()) return "Cliente nuevo"
        if (REGEX_TELEFONO.matches(t)) return "Cliente nuevo"

        // Longer words are replaced first so "APARTAMENTO" and "APTO" are not broken by "AP", e.g.
        // "Torre 2 Apto 301" becomes "T2A301".
        var s = limpiarTexto(t).uppercase(Locale.ROOT)
            .replace("TORRE", "T")
            .replace("APARTAMENTO", "A")
            .replace("APTO", "A")
            .replace("APT", "A")
            .replace("AP", "A")
        s = Regex("""[\s.\-_#]""").replace(s, "")

        // If there is no match, the trimmed original is returned, not the compacted form.
        val m = REGEX_TORRE.find(s) ?: return t
        // Leading zeros are dropped, so "T02A0101" gives 2 and 101, and an all-zero value stays
        // "0".
        val torre = m.groupValues[1].trimStart('0').ifEmpty { "0" }
        val apto = m.groupValues[2].trimStart('0').ifEmpty { "0" }
        return "Torre $torre, apartamento $apto"
    }
}
