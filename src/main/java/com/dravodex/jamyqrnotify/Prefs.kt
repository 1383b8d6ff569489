package com.dravodex.jamyqrnotify

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Preferencias y registro local.
 */
class Prefs(ctx: Context) {

    private val sp: SharedPreferences = ctx.applicationContext
        .getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)

    init { contexto = ctx.applicationContext }

    // ===== Canales =====
    var general: Boolean
        get() = sp.getBoolean("general", true)
        set(v) = sp.edit().putBoolean("general", v).apply()

    var sms: Boolean
        get() = sp.getBoolean("sms", true)
        set(v) = sp.edit().putBoolean("sms", v).apply()

    var whatsapp: Boolean
        get() = sp.getBoolean("whatsapp", false)
        set(v) = sp.edit().putBoolean("whatsapp", v).apply()

    var whatsappBusiness: Boolean
        get() = sp.getBoolean("whatsapp_business", false)
        set(v) = sp.edit().putBoolean("whatsapp_business", v).apply()

    var notificacionesBanco: Boolean
        get() = sp.getBoolean("notif_banco", true)
        set(v) = sp.edit().putBoolean("notif_banco", v).apply()

    /** Modo diagnostico. */
    var diagnostico: Boolean
        get() = sp.getBoolean("diagnostico", false)
        set(v) = sp.edit().putBoolean("diagnostico", v).apply()

    /** Programa activado. */
    var activada: Boolean
        get() = sp.getBoolean("activada", false)
        set(v) = sp.edit().putBoolean("activada", v).apply()

    /** Edad maxima (minutos) de un pago para anunciarlo. */
    var maxEdadMinutos: Int
        get() = sp.getInt("max_edad_min", MAX_EDAD_MIN_DEF)
        set(v) = sp.edit().putInt("max_edad_min", v).apply()

    /** Modo silencio, entre silencioInicio y silencioFin (horas). */
    var silencioActivo: Boolean
        get() = sp.getBoolean("silencio_activo", false)
        set(v) = sp.edit().putBoolean("silencio_activo", v).apply()

    var silencioInicio: Int
        get() = sp.getInt("silencio_inicio", SILENCIO_INICIO_DEF)
        set(v) = sp.edit().putInt("silencio_inicio", v).apply()

    var silencioFin: Int
        get() = sp.getInt("silencio_fin", SILENCIO_FIN_DEF)
        set(v) = sp.edit().putInt("silencio_fin", v).apply()

    /** Volumen propio. */
    var volumen: Float
        get() = sp.getFloat("volumen", 1.0f)
        set(v) = sp.edit().putFloat("volumen", v).apply()

    /** Voz elegida. Vacio = la que tenga el sistema. */
    var voz: String
        get() = sp.getString("voz", "") ?: ""
        set(v) = sp.edit().putString("voz", v).apply()

    /** true si AHORA estamos dentro del horario de silencio. */
    fun enSilencio(): Boolean {
        if (!silencioActivo) return false
        val hora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val ini = silencioInicio
        val fin = silencioFin
        if (ini == fin) return false
        return if (ini < fin) hora in ini until fin else hora >= ini || hora < fin
    }

    // ===== Anti duplicados =====
    var segundosGracia: Int
        get() = sp.getInt("gracia", GRACIA_DEF)
        set(v) = sp.edit().putInt("gracia", v).apply()

    // ===== Anunciar =====
    /** Como se anuncia lo que llega por WhatsApp: completo o solo un aviso. */
    var modoWhatsapp: Int
        get() = sp.getInt("modo_whatsapp", MODO_WHATSAPP_COMPLETO)
        set(v) = sp.edit().putInt("modo_whatsapp", v).apply()

    /** Sonido al ingresar: 0 = actual, 1 = nuevo. */
    var sonidoIngreso: Int
        get() = sp.getInt("sonido_ingreso", SONIDO_INGRESO_ACTUAL)
        set(v) = sp.edit().putInt("sonido_ingreso", v).apply()

    /** Palabras o numeros que no se deben anunciar (separados por coma). */
    var excluidosTexto: String
        get() = sp.getString("excluidos", "") ?: ""
        set(v) = sp.edit().putString("excluidos", v).apply()

    /** Lista ya limpia para comparar. */
    val excluidos: List<String>
        get() = excluidosTexto.split(",")
            .map { MessageClassifier.limpiarTexto(it).replace("\\s+".toRegex(), " ").trim() }
            .filter { it.isNotEmpty() }

    /** Leer la cantidad digito por digito. */
    var leerDigitos: Boolean
        get() = sp.getBoolean("leer_digitos", false)
        set(v) = sp.edit().putBoolean("leer_digitos", v).apply()

    /** 1.0 es el natural. */
    var velocidad: Float
        get() = sp.getFloat("velocidad", 1.0f)
        set(v) = sp.edit().putFloat("velocidad", v).apply()

    // ===== Reglas que decide la persona (separadas por coma) =====
    var ingresosTexto: String
        get() = sp.getString("ingresos", INGRESOS_DEF) ?: INGRESOS_DEF
        set(v) = sp.edit().putString("ingresos", v).apply()

    var exclusionesTexto: String
        get() = sp.getString("exclusiones", EXCLUSIONES_DEF) ?: EXCLUSIONES_DEF
        set(v) = sp.edit().putString("exclusiones", v).apply()

    var etiquetasMontoTexto: String
        get() = sp.getString("etq_monto", ETIQUETAS_MONTO_DEF) ?: ETIQUETAS_MONTO_DEF
        set(v) = sp.edit().putString("etq_monto", v).apply()

    var etiquetasPagadorTexto: String
        get() = sp.getString("etq_pagador", ETIQUETAS_PAGADOR_DEF) ?: ETIQUETAS_PAGADOR_DEF
        set(v) = sp.edit().putString("etq_pagador", v).apply()

    /** Texto para un mensaje sin confirmar. */
    var textoNoConfiable: String
        get() = sp.getString("texto_no_confiable", TEXTO_NO_CONFIABLE_DEF) ?: TEXTO_NO_CONFIABLE_DEF
        set(v) = sp.edit().putString("texto_no_confiable", v).apply()

    var paquetesPagoTexto: String
        get() = sp.getString("paquetes_pago", PAQUETES_PAGO_DEF) ?: PAQUETES_PAGO_DEF
        set(v) = sp.edit().putString("paquetes_pago", v).apply()

    // ===== Casa / Trabajo =====

    /** Modo de uso: ROL_PADRE o ROL_HIJO. */
    var rol: String
        get() = sp.getString("rol", ROL_PADRE) ?: ROL_PADRE
        set(v) = sp.edit().putString("rol", v).apply()

    /** Contador de pagos; cada uno toma el siguiente numero. */
    var consecutivo: Int
        get() = sp.getInt("consecutivo", 0)
        set(v) = sp.edit().putInt("consecutivo", v).apply()

    fun siguienteConsecutivo(): Int {
        val n = consecutivo + 1
        consecutivo = n
        return n
    }

    // ================================================================
    // CONTROL DEL HIJO
    // ----------------------------------------------------------------
    // El hijo recuerda que consecutivos ya anuncio.
    // ================================================================

    /** Ultimo consecutivo leido. */
    var ultimoLeido: Int
        get() = sp.getInt("ultimo_leido", 0)
        set(v) = sp.edit().putInt("ultimo_leido", v).apply()

    /** Ya anuncio este consecutivo. */
    fun yaAnuncio(consecutivo: Int): Boolean {
        val b = sp.getString("anunciados_hijo", "") ?: ""
        if (b.isEmpty()) return false
        return b.split(",").any { it.trim().toIntOrNull() == consecutivo }
    }

    /** Marca como hecha. Guarda las mas recientes para no crecer sin limite. */
    fun marcarAnunciadoHijo(consecutivo: Int) {
        val b = sp.getString("anunciados_hijo", "") ?: ""
        val lista = ArrayList<Int>()
        if (b.isNotEmpty()) lista.addAll(b.split(",").mapNotNull { it.trim().toIntOrNull() })
        if (consecutivo !in lista) lista.add(consecutivo)
        while (lista.size > 80) lista.removeAt(0)
        sp.edit().putString("anunciados_hijo", lista.joinToString(",")).apply()
        // Al marcar una, tambien aseguro que ultimoLeido nunca quede atras.
        if (consecutivo > ultimoLeido) ultimoLeido = consecutivo
    }

    /** Borra el historial de anunciados. */
    fun limpiarAnunciadosHijo() {
        sp.edit().putString("anunciados_hijo", "").apply()
    }

    /**
     * Ultimo consecutivo de la serie continua de anunciados, contando desde
     * el menor guardado. Sin anunciados, devuelve ultimoLeido.
     */
    fun primerPendiente(): Int {
        val b = sp.getString("anunciados_hijo", "") ?: ""
        if (b.isEmpty()) return ultimoLeido
        val lista = b.split(",").mapNotNull { it.trim().toIntOrNull() }.sorted()
        if (lista.isEmpty()) return ultimoLeido
        // Se parte del menor guardado, no de 1.
        var esperado = lista.first()
        for (clave in lista) {
            if (clave > esperado) return esperado - 1
            if (clave == esperado) esperado++
        }
        return esperado - 1
    }

    // ================================================================
    // HIJOS
    // ================================================================

    /** Telefonos de los hijos (separados por coma). */
    var hijosTexto: String
        get() = sp.getString("hijos", "") ?: ""
        set(v) = sp.edit().putString("hijos", v).apply()

    fun telefonosHijos(): List<String> =
        hijosTexto.split(",").map { it.trim() }.filter { it.length >= 10 }

    /** Agrega un telefono (solo digitos, minimo 10). */
    fun agregarHijo(telefono: String) {
        val t = telefono.filter { it.isDigit() }
        if (t.length < 10) return
        val lista = telefonosHijos().toMutableList()
        if (t in lista) return
        lista.add(t)
        hijosTexto = lista.joinToString(",")
    }

    /** Quita un telefono de la lista. */
    fun quitarHijo(telefono: String) {
        val t = telefono.filter { it.isDigit() }
        hijosTexto = telefonosHijos().filter { it != t }.joinToString(",")
    }

    // ================================================================
    // FAMILIA / SERVIDOR
    // ================================================================

    /** Telefono del padre. */
    var telefonoPadre: String
        get() = sp.getString("telefono_padre", "") ?: ""
        set(v) = sp.edit().putString("telefono_padre", v).apply()

    /** Avisar por SMS. */
    var avisarPorSms: Boolean
        get() = sp.getBoolean("avisar_sms", true)
        set(v) = sp.edit().putBoolean("avisar_sms", v).apply()

    /** Recibir por el servidor. */
    var recibirPorServidor: Boolean
        get() = sp.getBoolean("recibir_servidor", true)
        set(v) = sp.edit().putBoolean("recibir_servidor", v).apply()

    /** Resumen de control de cada hijo. */
    var resumenHijos: String
        get() = sp.getString("resumen_hijos", "") ?: ""
        set(v) = sp.edit().putString("resumen_hijos", v).apply()

    var tokenServidor: String
        get() = sp.getString("token_servidor", "") ?: ""
        set(v) = sp.edit().putString("token_servidor", v).apply()

    /** Texto corto del estado de la sincronizacion (visible en la app). */
    var estadoServidor: String
        get() = sp.getString("estado_servidor", "") ?: ""
        set(v) = sp.edit().putString("estado_servidor", v).apply()

    /** Cuando se sincronizo por ultima vez (milisegundos). 0 = nunca. */
    var ultimaSincronizacion: Long
        get() = sp.getLong("ultima_sinc", 0L)
        set(v) = sp.edit().putLong("ultima_sinc", v).apply()

    /** Cada cuantos minutos sincronizar. */
    var sincMinutos: Int
        get() = sp.getInt("sinc_minutos", SINC_MINUTOS_DEF)
        set(v) = sp.edit().putInt("sinc_minutos", v).apply()

    /** Ultima version de configuracion vista. */
    var versionConfig: Int
        get() = sp.getInt("version_config", 0)
        set(v) = sp.edit().putInt("version_config", v).apply()

    /** El celular cambio algo de la configuracion por su cuenta. */
    var cambiosLocales: Boolean
        get() = sp.getBoolean("cambios_locales", false)
        set(v) = sp.edit().putBoolean("cambios_locales", v).apply()

    fun marcarConfigLocal() { cambiosLocales = true }

    var avisoIdEnviado: Boolean
        get() = sp.getBoolean("aviso_id", false)
        set(v) = sp.edit().putBoolean("aviso_id", v).apply()

    var ultimaConsultaActualizacion: Long
        get() = sp.getLong("ultima_consulta", 0L)
        set(v) = sp.edit().putLong("ultima_consulta", v).apply()

    /** Version disponible. "" = al dia. */
    var versionDisponible: String
        get() = sp.getString("version_disponible", "") ?: ""
        set(v) = sp.edit().putString("version_disponible", v).apply()

    var urlDescarga: String
        get() = sp.getString("url_descarga", "") ?: ""
        set(v) = sp.edit().putString("url_descarga", v).apply()

    var notasVersion: String
        get() = sp.getString("notas_version", "") ?: ""
        set(v) = sp.edit().putString("notas_version", v).apply()

    private var reglasVersion: Int
        get() = sp.getInt("reglas_version", 0)
        set(v) = sp.edit().putInt("reglas_version", v).apply()

    /**
     * Si las reglas guardadas son de una version anterior a REGLAS_VERSION,
     * se fusionan las listas de fabrica con las que ya tenia cada uno.
     */
    fun migrarReglas() {
        if (reglasVersion >= REGLAS_VERSION) return
        ingresosTexto = fusionar(ingresosTexto, INGRESOS_DEF)
        exclusionesTexto = fusionar(exclusionesTexto, EXCLUSIONES_DEF)
        etiquetasMontoTexto = fusionar(etiquetasMontoTexto, ETIQUETAS_MONTO_DEF)
        etiquetasPagadorTexto = fusionar(etiquetasPagadorTexto, ETIQUETAS_PAGADOR_DEF)
        correoRemitentesTexto = fusionar(correoRemitentesTexto, CORREO_REMITENTES_DEF)
        paquetesPagoTexto = fusionar(paquetesPagoTexto, PAQUETES_PAGO_DEF)
        reglasVersion = REGLAS_VERSION
    }

    /**
     * Vuelve las listas a como salieron de fabrica.
     */
    fun restaurarReglas() {
        ingresosTexto = INGRESOS_DEF
        exclusionesTexto = EXCLUSIONES_DEF
        etiquetasMontoTexto = ETIQUETAS_MONTO_DEF
        etiquetasPagadorTexto = ETIQUETAS_PAGADOR_DEF
        correoRemitentesTexto = CORREO_REMITENTES_DEF
        paquetesPagoTexto = PAQUETES_PAGO_DEF
        reglasVersion = REGLAS_VERSION
    }

    /**
     * Agrega a la lista que ya tiene el usuario SOLO las entradas nuevas de la
     * de fabrica. No reemplaza la actual para no borrar lo que cada uno agrego.
     */
    private fun fusionar(actual: String, porDefecto: String): String {
        val yaEstan = actual.split(",")
            .map { MessageClassifier.limpiarTexto(it).trim() }
            .filter { it.isNotEmpty() }.toMutableSet()
        val resultado = StringBuilder(actual.trim().trimEnd(','))
        for (parte in porDefecto.split(",")) {
            val clave = MessageClassifier.limpiarTexto(parte).trim()
            if (clave.isEmpty() || clave in yaEstan) continue
            if (resultado.isNotEmpty()) resultado.append(",")
            resultado.append(parte.trim())
            yaEstan.add(clave)
        }
        return resultado.toString()
    }

    val ingresos: List<String> get() = separar(ingresosTexto)
    val exclusiones: List<String> get() = separar(exclusionesTexto)
    val etiquetasMonto: List<String> get() = separar(etiquetasMontoTexto)
    val etiquetasPagador: List<String> get() = separar(etiquetasPagadorTexto)

    val paquetesPago: List<String>
        get() = paquetesPagoTexto.split(",").map { it.trim() }.filter { it.isNotEmpty() }

    private fun separar(t: String): List<String> =
        t.split(",").map { MessageClassifier.limpiarTexto(it).trim() }.filter { it.isNotEmpty() }

    // ===== Identificacion =====
    var responsable: String
        get() = sp.getString("responsable", "") ?: ""
        set(v) = sp.edit().putString("responsable", v).apply()

    var telefono: String
        get() = sp.getString("telefono", "") ?: ""
        set(v) = sp.edit().putString("telefono", v).apply()

    var ciudad: String
        get() = sp.getString("ciudad", "") ?: ""
        set(v) = sp.edit().putString("ciudad", v).apply()

    var subirPagador: Boolean
        get() = sp.getBoolean("subir_pagador", false)
        set(v) = sp.edit().putBoolean("subir_pagador", v).apply()

    var bienvenidaHecha: Boolean
        get() = sp.getBoolean("bienvenida_hecha", false)
        set(v) = sp.edit().putBoolean("bienvenida_hecha", v).apply()

    // ===== Licencia =====
    var negocio: String
        get() = sp.getString("negocio", "") ?: ""
        set(v) = sp.edit().putString("negocio", v).apply()

    var licencia: String
        get() = sp.getString("licencia", "") ?: ""
        set(v) = sp.edit().putString("licencia", v).apply()

    var licenciaVence: String
        get() = sp.getString("licencia_vence", "") ?: ""
        set(v) = sp.edit().putString("licencia_vence", v).apply()

    /** Cuando encendio por primera vez. 0 = aun no. */
    var primeraEjecucion: Long
        get() = sp.getLong("primera_ejecucion", 0L)
        set(v) = sp.edit().putLong("primera_ejecucion", v).apply()

    fun marcarPrimeraEjecucion() {
        if (primeraEjecucion <= 0L) primeraEjecucion = System.currentTimeMillis()
    }

    /** Archivo de version del servidor; su carpeta es la del servidor de la app. */
    var urlActualizacion: String
        get() = sp.getString("url_actualizacion", URL_ACTUALIZACION) ?: URL_ACTUALIZACION
        set(v) = sp.edit().putString("url_actualizacion", v).apply()



    // ================================================================
    // CORREO (IMAP)
    // ================================================================

    var correoActivo: Boolean
        get() = sp.getBoolean("correo_activo", false)
        set(v) = sp.edit().putBoolean("correo_activo", v).apply()

    var correoUsuario: String
        get() = sp.getString("correo_usuario", "") ?: ""
        set(v) = sp.edit().putString("correo_usuario", v).apply()

    var correoClave: String
        get() = sp.getString("correo_clave", "") ?: ""
        set(v) = sp.edit().putString("correo_clave", v).apply()

    var correoServidor: String
        get() = sp.getString("correo_servidor", CORREO_SERVIDOR_DEF) ?: CORREO_SERVIDOR_DEF
        set(v) = sp.edit().putString("correo_servidor", v).apply()

    var correoPuerto: Int
        get() = sp.getInt("correo_puerto", CORREO_PUERTO_DEF)
        set(v) = sp.edit().putInt("correo_puerto", v).apply()

    var correoIntervalo: Int
        get() = sp.getInt("correo_intervalo", CORREO_INTERVALO_DEF)
        set(v) = sp.edit().putInt("correo_intervalo", v).apply()

    /** Remitentes de correo (coma separada). */
    var correoRemitentesTexto: String
        get() = sp.getString("correo_remitentes", "") ?: ""
        set(v) = sp.edit().putString("correo_remitentes", v).apply()

    val correoRemitentes: List<String>
        get() = correoRemitentesTexto.split(",").map { it.trim().lowercase(Locale.ROOT) }.filter { it.isNotEmpty() }

    /** Ultimo correo ya revisado (UID). -1 = aun no hay punto de partida. */
    var correoUltimoUid: Long
        get() = sp.getLong("correo_uid", -1L)
        set(v) = sp.edit().putLong("correo_uid", v).apply()

    /** Estado de la ultima revision, para mostrarlo en pantalla. */
    var correoEstado: String
        get() = sp.getString("correo_estado", "Sin conectar") ?: "Sin conectar"
        set(v) = sp.edit().putString("correo_estado", v).apply()

    // ===== Registro de lo anunciado (anti duplicados) =====
    fun yaAnunciado(clave: String, ventanaMs: Long): Boolean {
        val ahora = System.currentTimeMillis()
        val guardado = sp.getString("anunciados", "") ?: ""
        for (linea in guardado.split("\n")) {
            if (linea.isBlank()) continue
            val corte = linea.indexOf('|')
            if (corte <= 0) continue
            val t = linea.substring(0, corte).toLongOrNull() ?: continue
            val otra = linea.substring(corte + 1)
            val edad = ahora - t
            if (edad >= ventanaMs) continue   // ya salio del margen de espera
            if (otra == clave) return true
            // El mismo pago reciente, o con nombre en ambos, NO es otra venta.
            if (mismoPago(otra, clave) &&
                (edad < LAPSO_SIN_NOMBRE_MS || ambosConNombre(otra, clave))
            ) return true
        }
        return false
    }

    /** Las dos llevan nombre de pagador: ya pudieron compararse. */
    private fun ambosConNombre(a: String, b: String): Boolean {
        val ea = a.substringAfter('#', "")
        val eb = b.substringAfter('#', "")
        if (ea.isBlank() || eb.isBlank() || ea == "sinnombre" || eb == "sinnombre") return false
        return true
    }

    /**
     * Mismo prefijo (antes de '#'). Si las dos traen nombre de pagador,
     * coinciden cuando la primera palabra es igual o comparten al menos dos
     * palabras; si alguna no lo trae, se toma como el mismo pago.
     */
    fun mismoPago(a: String, b: String): Boolean {
        if (a == b) return true
        val canalA = a.substringBefore('#')
        val canalB = b.substringBefore('#')
        if (canalA != canalB) return false
        val na = a.substringAfter('#', "")
        val nb = b.substringAfter('#', "")
        val conNombre = na.isNotBlank() && nb.isNotBlank() &&
            na != "sinnombre" && nb != "sinnombre"
        if (conNombre) {
            val pa = na.split(' ').filter { it.length >= 3 }
            val pb = nb.split(' ').filter { it.length >= 3 }
            if (pa.isEmpty() || pb.isEmpty()) return false
            if (pa.first() == pb.first()) return true
            return pa.count { it in pb } >= 2
        }
        // Sin nombre de un lado no hay con que desempatar: mismo monto y misma
        // hora SI es el mismo pago visto por dos caminos. 
        return true
    }

    fun marcarAnunciado(clave: String) {
        val ahora = System.currentTimeMillis()
        val guardado = sp.getString("anunciados", "") ?: ""
        val lineas = ArrayList<String>()
        lineas.add("$ahora|$clave")
        if (guardado.isNotEmpty()) lineas.addAll(guardado.split("\n").filter { it.isNotBlank() })
        // mantener solo los mas recientes para no crecer sin fin
        while (lineas.size > MAX_ANUNCIADOS) lineas.removeAt(lineas.size - 1)
        sp.edit().putString("anunciados", lineas.joinToString("\n")).apply()
    }

    // ===== Avisos retenidos =====

    /** Guarda un aviso retenido (los 20 mas recientes). */
    fun retener(clave: String, locucion: String, origen: String, pagador: String) {
        val texto = locucion.replace("\n"," ").replace("|"," ").trim()
        if (texto.isEmpty()) return
        val org = origen.replace("|"," ").replace("\n"," ").trim()
        val nombre = pagador.replace("|"," ").replace("\n"," ").trim()
        val actual = sp.getString("retenidos", "") ?: ""
        val nuevo = ArrayList<String>()
        nuevo.add("${System.currentTimeMillis()}|$clave|$org|$nombre|$texto")
        if (actual.isNotEmpty()) nuevo.addAll(actual.split("\n").filter { it.isNotBlank() })
        while (nuevo.size > 20) nuevo.removeAt(nuevo.size - 1)
        sp.edit().putString("retenidos", nuevo.joinToString("\n")).apply()
    }

    fun retenidos(): List<Retenido> {
        val b = sp.getString("retenidos", "") ?: ""
        if (b.isEmpty()) return emptyList()
        val salida = ArrayList<Retenido>()
        for (l in b.split("\n")) {
            if (l.isBlank()) continue
            val p = l.split("|", limit = 5)
            if (p.size < 5) continue
            val t = p[0].toLongOrNull() ?: continue
            salida.add(Retenido(t, p[1], p[2], p[3], p[4]))
        }
        return salida
    }

    /** Se libera o se descarto: sale de la fila. */
    fun quitarRetenido(clave: String) {
        val b = sp.getString("retenidos", "") ?: ""
        if (b.isEmpty()) return
        val quedan = b.split("\n").filter { l ->
            !l.isBlank() && l.split("|", limit = 5).getOrNull(1) != clave
        }
        sp.edit().putString("retenidos", quedan.joinToString("\n")).apply()
    }

    /** Quita tambien los que mismoPago toma como el mismo pago. */
    fun quitarRetenidosSimilares(clave: String) {
        val b = sp.getString("retenidos", "") ?: ""
        if (b.isEmpty()) return
        val quedan = b.split("\n").filter { l ->
            if (l.isBlank()) return@filter false
            val otra = l.split("|", limit = 5).getOrNull(1) ?: return@filter false
            !mismoPago(otra, clave)
        }
        sp.edit().putString("retenidos", quedan.joinToString("\n")).apply()
    }

    // ===== Silenciados =====

    /** Guarda la locucion que no se dijo por el silencio. */
    fun acumularSilencio(locucion: String) {
        val texto = locucion.replace("\n"," ").trim()
        if (texto.isEmpty()) return
        val actual = sp.getString("silenciados", "") ?: ""
        val nuevo = ArrayList<String>()
        if (actual.isNotEmpty()) nuevo.addAll(actual.split("\n").filter { it.isNotBlank() })
        nuevo.add(texto)
        while (nuevo.size > MAX_ANUNCIADOS) nuevo.removeAt(0)
        sp.edit().putString("silenciados", nuevo.joinToString("\n")).apply()
    }

    fun silenciados(): List<String> {
        val b = sp.getString("silenciados", "") ?: ""
        if (b.isEmpty()) return emptyList()
        return b.split("\n").filter { it.isNotBlank() }
    }

    fun limpiarSilenciados() {
        sp.edit().putString("silenciados", "").apply()
    }

    // ===== Ultimo mensaje por clave =====

    private fun normalizarClave(clave: String): String =
        clave.replace("=", " ").replace("\n", " ")

    fun ultimoMensaje(clave: String): Long {
        val k = normalizarClave(clave)
        val b = sp.getString("ultimos_msg", "") ?: ""
        for (l in b.split("\n")) {
            val corte = l.lastIndexOf('=')
            if (corte <= 0) continue
            if (l.substring(0, corte) == k) return l.substring(corte + 1).toLongOrNull() ?: 0L
        }
        return 0L
    }

    fun marcarMensaje(clave: String, tiempo: Long) {
        val k = normalizarClave(clave)
        val b = sp.getString("ultimos_msg", "") ?: ""
        val nuevo = ArrayList<String>()
        nuevo.add("$k=$tiempo")
        for (l in b.split("\n")) {
            if (l.isBlank()) continue
            val corte = l.lastIndexOf('=')
            if (corte > 0 && l.substring(0, corte) == k) continue
            nuevo.add(l)
        }
        while (nuevo.size > 50) nuevo.removeAt(nuevo.size - 1)
        sp.edit().putString("ultimos_msg", nuevo.joinToString("\n")).apply()
    }

    // ===== Ultimo anuncio completo por clave =====

    fun ultimoAnuncioCompleto(clave: String): Long {
        val k = normalizarClave(clave)
        val b = sp.getString("anuncios_completos", "") ?: ""
        for (l in b.split("\n")) {
            val corte = l.lastIndexOf('=')
            if (corte <= 0) continue
            if (l.substring(0, corte) == k) return l.substring(corte + 1).toLongOrNull() ?: 0L
        }
        return 0L
    }

    fun marcarAnuncioCompleto(clave: String, tiempo: Long) {
        val k = normalizarClave(clave)
        val b = sp.getString("anuncios_completos", "") ?: ""
        val nuevo = ArrayList<String>()
        nuevo.add("$k=$tiempo")
        for (l in b.split("\n")) {
            if (l.isBlank()) continue
            val corte = l.lastIndexOf('=')
            if (corte > 0 && l.substring(0, corte) == k) continue
            nuevo.add(l)
        }
        while (nuevo.size > 50) nuevo.removeAt(nuevo.size - 1)
        sp.edit().putString("anuncios_completos", nuevo.joinToString("\n")).apply()
    }

    // ===== Cola de pagos =====

    /**
     * Guarda un pago en la cola (los 60 mas recientes). No manda nada ni
     * anuncia nada: solo lo recuerda. El nombre del pagador solo se guarda si
     * subirPagador esta activo o hay telefonos de hijos.
     */
    fun encolarPago(fecha: Long, monto: Long?, pagador: String?,
                    canal: String, clave: String, consecutivo: Int) {
        val nombre = if ((subirPagador || telefonosHijos().isNotEmpty()) && pagador != null) pagador else ""
        val linea = "$fecha|${monto ?: ""}|${nombre.replace("|"," ").trim()}|${canal.replace("|"," ").trim()}|${clave.replace("|"," ").trim()}|$consecutivo"
        val actual = sp.getString("cola_pagos", "") ?: ""
        val nuevo = ArrayList<String>()
        if (actual.isNotEmpty()) nuevo.addAll(actual.split("\n").filter { it.isNotBlank() })
        nuevo.add(linea)
        while (nuevo.size > 60) nuevo.removeAt(0)
        sp.edit().putString("cola_pagos", nuevo.joinToString("\n")).apply()
    }

    fun colaPagos(): List<String> {
        val b = sp.getString("cola_pagos", "") ?: ""
        if (b.isEmpty()) return emptyList()
        return b.split("\n").filter { it.isNotBlank() }
    }

    fun limpiarColaPagos() {
        sp.edit().putString("cola_pagos", "").apply()
    }

    // ===== Bitacora de eventos =====

    fun registrarBitacora(tipo: String, origen: String, texto: String) {
        val hora = SimpleDateFormat("dd/MM HH:mm:ss", Locale.getDefault())
            .format(Date())
        val plano = texto.replace("\n"," ").trim().take(220)
        val linea = "[$hora] $tipo | $origen | $plano"
        val actual = sp.getString("bitacora", "") ?: ""
        val nuevo = ArrayList<String>()
        nuevo.add(linea)
        if (actual.isNotEmpty()) nuevo.addAll(actual.split("\n"))
        while (nuevo.size > MAX_BITACORA) nuevo.removeAt(nuevo.size - 1)
        sp.edit().putString("bitacora", nuevo.joinToString("\n")).apply()
    }

    fun bitacora(): String {
        val b = sp.getString("bitacora", "") ?: ""
        return if (b.isEmpty()) "Sin registros todavia." else b
    }

    /**
     * Resumen del estado y la configuracion, seguido de la bitacora.
     */
    fun resumenConfiguracion(): String {
        val sb = StringBuilder()
        sb.append("JAMY QR NOTIFY - ESTADO\n")
        sb.append("Fecha: ").append(
            SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                .format(Date())
        ).append("\n\n")
        if (negocio.isNotEmpty()) sb.append("Negocio: ").append(negocio).append("\n")
        sb.append("Licencia: ").append(if (licencia.isEmpty()) "demostracion" else licencia).append("\n")
        sb.append("Vence: ").append(if (licenciaVence.isEmpty()) "-" else licenciaVence).append("\n")
        sb.append("Programa activado: ").append(if (activada) "si" else "no").append("\n")
        sb.append("Servicio activo: ").append(if (general) "si" else "no").append("\n")
        sb.append("SMS: ").append(if (sms) "si" else "no").append("\n")
        sb.append("WhatsApp: ").append(if (whatsapp) "si" else "no").append("\n")
        sb.append("WhatsApp Business: ").append(if (whatsappBusiness) "si" else "no").append("\n")
        sb.append("Notificaciones de banco: ").append(if (notificacionesBanco) "si" else "no").append("\n")
        sb.append("Correo IMAP: ").append(if (correoActivo) "si" else "no").append("\n")
        sb.append("Estado del correo: ").append(correoEstado).append("\n")
        sb.append("Cuenta de correo: ").append(if (correoUsuario.isEmpty()) "sin configurar" else correoUsuario).append("\n")
        sb.append("Servidor: ").append(correoServidor).append(":").append(correoPuerto).append("\n")
        sb.append("Intervalo: ").append(correoIntervalo).append(" s\n")
        sb.append("Prioridad de canal: el que trae el nombre del pagador (espera max. ")
            .append(minOf(segundosGracia * 1000L, ESPERA_NOMBRE_MS) / 1000).append(" s)\n")
        sb.append("Edad maxima del pago: ").append(maxEdadMinutos).append(" min\n")
        sb.append("Modo WhatsApp: ").append(if (modoWhatsapp == MODO_WHATSAPP_AVISO) "solo aviso" else "mensaje completo").append("\n")
        sb.append("Silencio: ").append(if (silencioActivo) "${silencioInicio} a ${silencioFin} h" else "no").append("\n")
        sb.append("Volumen: ").append((volumen * 100).roundToInt()).append("%\n")
        sb.append("Velocidad: ").append(velocidad).append("\n")
        sb.append("Voz: ").append(if (voz.isEmpty()) "la del sistema" else voz).append("\n")
        sb.append("Paquetes de banco: ").append(paquetesPagoTexto).append("\n")
        sb.append("Remitentes de correo: ").append(correoRemitentesTexto).append("\n")
        sb.append("Excluidos: ").append(if (excluidosTexto.isEmpty()) "ninguno" else excluidosTexto).append("\n")
        sb.append("\n--- BITACORA ---\n")
        sb.append(bitacora())
        return sb.toString()
    }

    fun limpiarBitacora() {
        sp.edit().putString("bitacora", "").apply()
    }

    // ===== Historial de locuciones armadas desde notificaciones del banco =====

    /**
     * Guarda cada locucion armada a partir de una notificacion de banco
     * (las 10 mas recientes), en una clave aparte de "anunciados" y "bitacora".
     */
    fun registrarPagoNotificacion(fecha: Long, locucion: String, origen: String) {
        val texto = locucion.replace("\n"," ").replace("|"," ").trim()
        if (texto.isEmpty()) return
        val org = origen.replace("\n"," ").replace("|"," ").trim()
        val actual = sp.getString("pagos", "") ?: ""
        val nuevo = ArrayList<String>()
        nuevo.add("$fecha|$org|$texto")
        if (actual.isNotEmpty()) nuevo.addAll(actual.split("\n"))
        while (nuevo.size > MAX_PAGOS) nuevo.removeAt(nuevo.size - 1)
        sp.edit().putString("pagos", nuevo.joinToString("\n")).apply()
    }

    fun pagosNotificacion(): List<HistorialPagos.Pago> {
        val b = sp.getString("pagos", "") ?: ""
        if (b.isEmpty()) return emptyList()
        val lista = ArrayList<HistorialPagos.Pago>()
        for (l in b.split("\n")) {
            if (l.isBlank()) continue
            val corte = l.indexOf('|')
            if (corte <= 0) continue
            val f = l.substring(0, corte).toLongOrNull() ?: continue
            // Formato fecha|origen|texto; las lineas sin origen se marcan "guardado".
            val partes = l.split("|", limit = 3)
            if (partes.size == 3) {
                lista.add(HistorialPagos.Pago(f, partes[2], partes[1]))
            } else {
                lista.add(HistorialPagos.Pago(f, l.substring(corte + 1), "guardado"))
            }
        }
        return lista
    }

    fun limpiarPagos() {
        sp.edit().putString("pagos", "").apply()
    }

    companion object {
        private const val ARCHIVO = "lector_prefs"
        /** Contexto de la app: Sincronizador.enviarFirmado lee con el la direccion del servidor. */
        @Volatile var contexto: Context? = null
            private set
        private const val MAX_ANUNCIADOS = 30
        private const val MAX_PAGOS = 10
        private const val MAX_BITACORA = 100

        const val MODO_WHATSAPP_COMPLETO = 0
        const val MODO_WHATSAPP_AVISO = 1

        const val GRACIA_DEF = 15
        /** Espera maxima por el nombre del pagador. */
        const val ESPERA_NOMBRE_MS = 5_000L
        const val CORREO_INTERVALO_DEF = 20
        /** Dentro de este lapso, el mismo pago se toma como ya anunciado aunque no traiga nombre. */
        const val LAPSO_SIN_NOMBRE_MS = 120_000L
        const val VENTANA_ANUNCIO_COMPLETO_MS = 10 * 60_000L
        const val CORREO_PUERTO_DEF = 993
        const val CORREO_SERVIDOR_DEF = "imap.gmail.com"
        const val CORREO_REMITENTES_DEF = ""

        const val SONIDO_INGRESO_ACTUAL = 0
        const val SONIDO_INGRESO_NUEVO = 1

        /** Subirlo cuando cambien las listas de fabrica, para que migrarReglas las fusione. */
        const val REGLAS_VERSION = 2

        const val URL_ACTUALIZACION = "https://actualizaciones.example/licencia/version.json"

        const val SILENCIO_INICIO_DEF = 22
        const val SILENCIO_FIN_DEF = 6

        const val TEXTO_NO_CONFIABLE_DEF = "Mensaje sin confirmar. Verifique en la aplicacion del banco."

        const val SINC_MINUTOS_DEF = 5

        const val MAX_EDAD_MIN_DEF = 10

        const val ROL_PADRE = "padre"
        const val ROL_HIJO = "hijo"
        const val INGRESOS_DEF = "recibiste,recibió,te envió,envío,te enviaron,te llegaron,te consignaron,te transfirieron,transferencia recibida,abono,consignacion,ingreso,entraron,venta exitosa,pago recibido,pago exitoso"
        const val PAQUETES_PAGO_DEF = "com.nequi.MobileApp"
        const val EXCLUSIONES_DEF = "pagaste,compraste,enviaste,retiraste,transferiste,codigo,otp,clave dinamica," +
            "clave temporal,promocion,publicidad,cupo,no autorizado,intento de,rechazada,verificacion"
        const val ETIQUETAS_MONTO_DEF = "monto,valor,total,importe"
        const val ETIQUETAS_PAGADOR_DEF = "pagador,remitente,enviado por,de parte de"
    }
}
