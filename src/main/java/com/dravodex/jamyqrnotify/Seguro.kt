package com.dravodex.jamyqrnotify

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.content.ContextCompat

// --- SEGURIDAD DEL TELÉFONO: FUENTE ÚNICA de "¿es el dueño?" -----------------
object Seguro {

    // Números autorizados. Se guardan SOLO los últimos 10 DÍGITOS.
    private val NUMEROS: List<String> = listOf(
        "3000000001",   // número principal
        "3000000002"
    )

    fun numeroPrincipal(): String = NUMEROS[0]

    // Deja solo los últimos 10 dígitos (para comparar sin importar el formato).
    fun soloDigitos(n: String?): String {
        val d = (n ?: "").filter { it.isDigit() }
        return if (d.length > 10) d.substring(d.length - 10) else d
    }

    // ¿El número pertenece al dueño? (solo por NÚMERO autorizado)
    fun esNumeroAutorizado(remitente: String?): Boolean {
        val d = soloDigitos(remitente)
        if (d.length < 10) return false
        return NUMEROS.any { soloDigitos(it) == d }
    }

    // --- ÓRDENES de control -------------------------------------------------
    // Un comando empieza con el código seguido de "ok" (ACTIVAR) u "off" (APAGAR).
    // Ej.:  "000000 ok"   /   "000000 off"   /   "000000 ok motivo"
    enum class Orden { ACTIVAR, DESACTIVAR, NINGUNA }
    const val CODIGO = "000000"

    fun empiezaConCodigo(texto: String): Boolean =
        texto.trimStart().startsWith(CODIGO)

    // Quita el código del inicio y los separadores que lo rodean.
    // Ej.: "000000 Q2300" -> "Q2300" ; "000000 ok" -> "ok"
    fun quitarCodigo(texto: String): String {
        val t = texto.trimStart()
        if (!t.startsWith(CODIGO)) return texto
        return t.substring(CODIGO.length).trim(' ', ':', '-', ',', '.')
    }

    // Devuelve la orden SOLO si el número es autorizado y el texto empieza con el código.
    // La palabra clave debe ir al inicio del resto del texto.
    // Normaliza el texto con MessageClassifier antes de comparar.
    fun ordenDe(remitente: String?, cuerpo: String): Orden {
        if (!esNumeroAutorizado(remitente)) return Orden.NINGUNA
        if (!empiezaConCodigo(cuerpo)) return Orden.NINGUNA
        val resto = MessageClassifier.limpiarTexto(quitarCodigo(cuerpo)).trim()
        return when {
            resto.startsWith("ok")  -> Orden.ACTIVAR
            resto.startsWith("off") -> Orden.DESACTIVAR
            else -> Orden.NINGUNA
        }
    }

    // --- TU NOMBRE (persona) ------------------------------------------------
    // El nombre con el que los números autorizados están guardados en los
    // contactos. Requiere READ_CONTACTS y se mantiene en memoria un tiempo.
    private var cacheNombres: List<String> = emptyList()
    private var cacheHora: Long = 0L
    private const val CACHE_MS = 10 * 60 * 1000L   // revisa tus contactos cada 10 min

    fun nombresDelDueno(ctx: Context): List<String> {
        val ahora = System.currentTimeMillis()
        if (ahora - cacheHora < CACHE_MS && cacheNombres.isNotEmpty()) return cacheNombres
        val res = ArrayList<String>()
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            for (num in NUMEROS) {
                try {
                    val uri = Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(num))
                    ctx.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME),
                        null, null, null)?.use { c ->
                        while (c.moveToNext()) {
                            val n = c.getString(0)
                            if (!n.isNullOrBlank()) res.add(n.trim())
                        }
                    }
                } catch (e: Exception) { /* error de consulta: se ignora */ }
            }
        }
        cacheNombres = res
        cacheHora = ahora
        return res
    }

    // ¿El "remitente" de la notificación es el dueño? por número o por tu nombre.
    fun tituloEsDelDueno(ctx: Context, titulo: String): Boolean {
        val t = titulo.trim()
        if (t.isEmpty()) return false
        // 1) por número autorizado (varían puntuación/espacios)
        if (esNumeroAutorizado(t)) return true
        // 2) por tu nombre guardado (texto normalizado y espacios extra unificados)
        val objetivo = MessageClassifier.limpiarTexto(t).replace(Regex("\\s+"), " ").trim()
        return nombresDelDueno(ctx).any {
            MessageClassifier.limpiarTexto(it).replace(Regex("\\s+"), " ").trim() == objetivo
        }
    }

    // Obliga a volver a leer los contactos en la próxima consulta.
    fun limpiarCache() { cacheNombres = emptyList(); cacheHora = 0L }
}
