package com.dravodex.jamyqrnotify

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.reflect.KMutableProperty1

/** Pantalla principal: cabecera con el estado y las pestañas Config, Pagos, Correo, Equipos y Acerca. */
class MainActivity : AppCompatActivity() {

    private val pestanas = listOf(
        R.id.btnTabConfig to "Configuracion", R.id.btnTabPagos to "Pagos",
        R.id.btnTabCorreo to "Correo", R.id.btnTabEquipos to "Equipos", R.id.btnTabAcerca to "Acerca"
    )
    private val minutosSinc = listOf(1, 5, 15, 30, 60)
    private var tts: TextToSpeech? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Prefs(this).migrarReglas()
        SpeakerService.iniciar(this)
        Actualizador.consultarSiToca(this)
        pestanas.forEachIndexed { i, (boton, _) -> clic(boton) { mostrarPestana(i) } }
        ponerLista(R.id.spSonidoCampana, listOf("Campana actual", "Campana nueva"))
        ponerLista(R.id.spCantidad, (1..10).map { it.toString() })
        ponerLista(R.id.spPosicion, (1..10).map { it.toString() })
        ponerLista(R.id.spSincronizacion, minutosSinc.map { "Sincronizar cada $it min" })
        tts = TextToSpeech(this) { estado -> if (estado == TextToSpeech.SUCCESS) runOnUiThread { llenarVoces() } }
        prepararConfig()
        prepararPagos()
        prepararCorreo()
        prepararEquipos()
        prepararAcerca()
        mostrarPestana(0)
    }

    override fun onResume() {
        super.onResume()
        llenarCabecera()
    }

    override fun onDestroy() {
        tts?.shutdown()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (Permisos.tiene(this, android.Manifest.permission.READ_CONTACTS)) Seguro.limpiarCache()
        llenarCabecera()
        llenarConfig()
    }

    // ===== Cabecera y pestañas =====

    private fun llenarCabecera() {
        val p = Prefs(this)
        texto(R.id.tvTitulo, p.negocio.ifEmpty { getString(R.string.app_name) })
        val faltan = Permisos.faltantes(this)
        val habilitada = Licencia.habilitada(this, p)
        vista<View>(R.id.franjaEstado).setBackgroundResource(
            if (habilitada && faltan.isEmpty()) R.drawable.franja_bien else R.drawable.franja_mal)
        texto(R.id.tvFranja, when {
            !habilitada -> "Programa bloqueado: no anuncia pagos" + if (faltan.isEmpty()) "" else ". Falta: $faltan"
            faltan.isNotEmpty() -> "Falta: $faltan"
            else -> "Todo listo: escuchando pagos"
        })
        texto(R.id.tvEstado, Licencia.estado(this, p))
    }

    private fun mostrarPestana(i: Int) {
        vista<ViewFlipper>(R.id.vfPestanas).displayedChild = i
        pestanas.forEachIndexed { j, (boton, _) ->
            vista<View>(boton).setBackgroundResource(if (j == i) R.drawable.pestana_activa else R.drawable.pestana_inactiva)
        }
        texto(R.id.tvTituloPestana, pestanas[i].second)
        when (i) {
            0 -> llenarConfig()
            1 -> llenarPagos()
            2 -> llenarCorreo()
            3 -> llenarEquipos()
            else -> llenarAcerca()
        }
    }

    // ===== Config =====

    /** Cada campo con su ajuste de Prefs: la misma lista llena la pantalla y guarda. */
    private class Campos(
        val textos: List<Pair<Int, KMutableProperty1<Prefs, String>>>,
        val numeros: List<Pair<Int, KMutableProperty1<Prefs, Int>>>,
        val interruptores: List<Pair<Int, KMutableProperty1<Prefs, Boolean>>>
    )

    private val camposConfig = Campos(
        listOf(R.id.etIngresos to Prefs::ingresosTexto, R.id.etExclusiones to Prefs::exclusionesTexto,
            R.id.etEtqMonto to Prefs::etiquetasMontoTexto, R.id.etEtqPagador to Prefs::etiquetasPagadorTexto,
            R.id.etPaquetes to Prefs::paquetesPagoTexto, R.id.etTextoNoConfiable to Prefs::textoNoConfiable,
            R.id.etExcluidos to Prefs::excluidosTexto, R.id.etNegocio to Prefs::negocio,
            R.id.etResponsable to Prefs::responsable, R.id.etTelefono to Prefs::telefono, R.id.etCiudad to Prefs::ciudad),
        listOf(R.id.etSilencioInicio to Prefs::silencioInicio, R.id.etSilencioFin to Prefs::silencioFin,
            R.id.etGracia to Prefs::segundosGracia, R.id.etMaxEdad to Prefs::maxEdadMinutos),
        listOf(R.id.swGeneral to Prefs::general, R.id.swSms to Prefs::sms, R.id.swWhatsapp to Prefs::whatsapp,
            R.id.swWhatsappBusiness to Prefs::whatsappBusiness, R.id.swNotifBanco to Prefs::notificacionesBanco,
            R.id.swDigitos to Prefs::leerDigitos, R.id.swDiagnostico to Prefs::diagnostico,
            R.id.swSilencio to Prefs::silencioActivo, R.id.swSubirPagador to Prefs::subirPagador)
    )

    private fun prepararConfig() {
        clic(R.id.btnNotificaciones) { Permisos.abrirNotificaciones(this) }
        clic(R.id.btnPermisos) { Permisos.pedirSmsYContactos(this) }
        clic(R.id.btnBateria) { Permisos.pedirBateria(this) }
        clic(R.id.btnRestaurarReglas) { Prefs(this).restaurarReglas(); llenarConfig() }
        clic(R.id.btnGuardar) { guardarConfig() }
        clic(R.id.btnProbar) {
            val i = ExtractorPago.extraer(leer(R.id.etPrueba), System.currentTimeMillis(), Prefs(this))
            texto(R.id.tvResultadoPrueba, ExtractorPago.describir(i))
        }
        clic(R.id.btnLimpiar) { Prefs(this).limpiarBitacora(); texto(R.id.tvBitacora, Prefs(this).bitacora()) }
        clic(R.id.btnProbarVoz) { SpeakerService.hablar(this, "Hola, asi se escucha la voz del lector de pagos", 0) }
        clic(R.id.btnProbarCampana) {
            val ejemplo = ExtractorPago.Ingreso(15000, "Cliente de prueba", System.currentTimeMillis(), true, "")
            SpeakerService.hablar(this, Locutor.frase(ejemplo, Prefs(this).negocio), 2)
        }
    }

    private fun llenarConfig() {
        val p = Prefs(this)
        texto(R.id.tvEstadoNotif, "Acceso a notificaciones: " + siNo(Permisos.accesoNotificaciones(this)))
        texto(R.id.tvEstadoSms, "SMS y contactos: " + siNo(Permisos.SMS_Y_CONTACTOS.all { Permisos.tiene(this, it) }))
        texto(R.id.tvEstadoBateria, "Sin ahorro de bateria: " + siNo(Permisos.bateriaLibre(this)))
        mostrar(p, camposConfig)
        interruptor(R.id.swModoAviso).isChecked = p.modoWhatsapp == Prefs.MODO_WHATSAPP_AVISO
        llenarVoces()
        texto(R.id.etVolumen, (p.volumen * 100).roundToInt().toString())
        texto(R.id.etVelocidad, p.velocidad.toString())
        vista<Spinner>(R.id.spSonidoCampana).setSelection(p.sonidoIngreso)
        texto(R.id.tvBitacora, p.bitacora())
    }

    /** La primera entrada, "", es la voz del sistema. */
    private fun llenarVoces() {
        val voz = Prefs(this).voz
        val nombres = listOf("") + ((try { tts?.voices } catch (_: Exception) { null })
            ?.map { it.name }?.sorted() ?: emptyList())
        val lista = if (voz in nombres) nombres else nombres + voz
        ponerLista(R.id.spVoz, lista)
        vista<Spinner>(R.id.spVoz).setSelection(lista.indexOf(voz))
    }

    private fun guardarConfig() {
        val p = Prefs(this)
        guardar(p, camposConfig)
        p.modoWhatsapp = if (interruptor(R.id.swModoAviso).isChecked) Prefs.MODO_WHATSAPP_AVISO
            else Prefs.MODO_WHATSAPP_COMPLETO
        p.voz = vista<Spinner>(R.id.spVoz).selectedItem?.toString() ?: ""
        p.volumen = numero(R.id.etVolumen, (p.volumen * 100).roundToInt()) / 100f
        p.velocidad = leer(R.id.etVelocidad).toFloatOrNull() ?: p.velocidad
        p.sonidoIngreso = vista<Spinner>(R.id.spSonidoCampana).selectedItemPosition
        p.marcarConfigLocal()
        SpeakerService.recargar(this)
        val choques = ComandosSms.choques(p)
        aviso(if (choques.isEmpty()) "Guardado" else "Guardado. OJO, palabras en las dos listas: " + choques.joinToString(", "))
        llenarCabecera()
        llenarConfig()
    }

    // ===== Pagos =====

    private fun prepararPagos() {
        clic(R.id.btnLeerUltimos) {
            val n = vista<Spinner>(R.id.spCantidad).selectedItemPosition + 1
            for (pago in Prefs(this).pagosNotificacion().take(n)) SpeakerService.hablar(this, pago.texto, 0)
        }
        clic(R.id.btnLeerPosicion) {
            val n = vista<Spinner>(R.id.spPosicion).selectedItemPosition + 1
            val pago = Prefs(this).pagosNotificacion().getOrNull(n - 1)
            if (pago == null) aviso("No hay pago en la posicion $n") else SpeakerService.hablar(this, pago.texto, 0)
        }
        clic(R.id.btnLimpiarPagos) { Prefs(this).limpiarPagos(); llenarPagos() }
    }

    private fun llenarPagos() = texto(R.id.tvPagos, HistorialPagos.texto(Prefs(this).pagosNotificacion()))

    // ===== Correo =====

    private fun prepararCorreo() {
        clic(R.id.btnGuardarCorreo) { guardarCorreo(); aviso("Correo guardado") }
        clic(R.id.btnProbarCorreo) {
            guardarCorreo()
            texto(R.id.tvCorreoEstado, "Probando...")
            enFondo({ CorreoImap.revisar(this, true).detalle }) { detalle ->
                Prefs(this).correoEstado = detalle
                texto(R.id.tvCorreoEstado, detalle)
            }
        }
    }

    private val camposCorreo = Campos(
        listOf(R.id.etCorreoServidor to Prefs::correoServidor, R.id.etCorreoUsuario to Prefs::correoUsuario,
            R.id.etCorreoClave to Prefs::correoClave, R.id.etCorreoRemitentes to Prefs::correoRemitentesTexto),
        listOf(R.id.etCorreoPuerto to Prefs::correoPuerto, R.id.etCorreoIntervalo to Prefs::correoIntervalo),
        listOf(R.id.swCorreo to Prefs::correoActivo)
    )

    private fun llenarCorreo() {
        val p = Prefs(this)
        mostrar(p, camposCorreo)
        texto(R.id.tvCorreoEstado, p.correoEstado)
    }

    private fun guardarCorreo() {
        val p = Prefs(this)
        guardar(p, camposCorreo)
        p.marcarConfigLocal()
    }

    // ===== Equipos =====

    private fun prepararEquipos() {
        clic(R.id.btnCompartirId) { compartir("ID del equipo: " + Licencia.idEquipo(this)) }
        vista<RadioButton>(R.id.rbPadre).setOnClickListener { Prefs(this).rol = Prefs.ROL_PADRE; llenarEquipos() }
        vista<RadioButton>(R.id.rbHijo).setOnClickListener { Prefs(this).rol = Prefs.ROL_HIJO; llenarEquipos() }
        clic(R.id.btnCodigoNuevo) {
            enFondo({ Asociacion.pedirCodigo(this) }) { c ->
                texto(R.id.tvCodigo, if (c == null) "Sin conexion con el servidor"
                    else "Codigo: ${c.codigo} (vale ${c.segundos} segundos)")
            }
        }
        clic(R.id.btnAsociar) {
            val codigo = leer(R.id.etCodigoOtro)
            val soyPadre = vista<RadioButton>(R.id.rbPadre).isChecked
            enFondo({ Asociacion.proponer(this, codigo, soyPadre) }) { r ->
                llenarEquipos()
                texto(R.id.tvEstadoAsoc, r.detalle)
            }
        }
        clic(R.id.btnRefrescarHijos) {
            enFondo({ Asociacion.estado(this) }) { j ->
                llenarEquipos()
                if (j == null) texto(R.id.tvEstadoAsoc, "Sin conexion con el servidor")
            }
        }
        clic(R.id.btnDesasociar) {
            val hijo = leer(R.id.etHijoQuitar)
            enFondo({ Asociacion.desasociar(this, hijo).also { Asociacion.estado(this) } }) { r ->
                llenarEquipos()
                texto(R.id.tvEstadoAsoc, r.detalle)
            }
        }
        interruptor(R.id.swAvisarSms).setOnCheckedChangeListener { _, v -> Prefs(this).avisarPorSms = v }
        interruptor(R.id.swRecibirServidor).setOnCheckedChangeListener { _, v -> Prefs(this).recibirPorServidor = v }
        vista<Spinner>(R.id.spSincronizacion).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                Prefs(this@MainActivity).sincMinutos = minutosSinc[pos]
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        clic(R.id.btnSincronizar) {
            texto(R.id.tvSincronizacion, "Sincronizando...")
            enFondo({ Sincronizador.sincronizar(this, true) }) { llenarEquipos() }
        }
        clic(R.id.btnRefrescar) { enFondo({ Asociacion.estado(this) }) { llenarEquipos() } }
    }

    private fun llenarEquipos() {
        val p = Prefs(this)
        val padre = p.rol == Prefs.ROL_PADRE
        texto(R.id.tvCuenta, "ID del equipo: " + Licencia.idEquipo(this))
        texto(R.id.tvRol, "Rol: " + if (padre) "principal (padre)" else "hijo")
        vista<RadioButton>(if (padre) R.id.rbPadre else R.id.rbHijo).isChecked = true
        vista<View>(R.id.grupoSoloPrincipal).visibility = if (padre) View.VISIBLE else View.GONE
        texto(R.id.tvHijos, p.resumenHijos.ifEmpty { "Sin hijos asociados" })
        interruptor(R.id.swAvisarSms).isChecked = p.avisarPorSms
        interruptor(R.id.swRecibirServidor).isChecked = p.recibirPorServidor
        vista<Spinner>(R.id.spSincronizacion).setSelection(minutosSinc.indexOf(p.sincMinutos).coerceAtLeast(0))
        val ultima = if (p.ultimaSincronizacion <= 0L) "nunca"
            else SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(Date(p.ultimaSincronizacion))
        texto(R.id.tvSincronizacion, p.estadoServidor.ifEmpty { "Sin sincronizar" } + "\nUltima sincronizacion: " + ultima)
    }

    // ===== Acerca =====

    private fun prepararAcerca() {
        clic(R.id.btnBuscarActualizacion) {
            texto(R.id.tvActualizacion, "Buscando...")
            enFondo({ Actualizador.consultar(this) }) { r ->
                llenarAcerca()
                texto(R.id.tvActualizacion, if (r.notas.isEmpty()) r.detalle else r.detalle + "\n" + r.notas)
            }
        }
        clic(R.id.btnDescargar) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Prefs(this).urlDescarga))) }
        clic(R.id.btnInstalarLicencia) {
            val clave = leer(R.id.etLicencia)
            enFondo({ Licencia.instalar(this, Prefs(this), clave) }) { ok ->
                llenarAcerca()
                aviso(if (ok) "Licencia instalada" else "Licencia NO valida para este equipo")
                llenarCabecera()
            }
        }
        clic(R.id.btnCompartir) { compartir(Prefs(this).resumenConfiguracion()) }
    }

    private fun llenarAcerca() {
        val p = Prefs(this)
        texto(R.id.tvVersion, "Version " + Actualizador.nombreInstalado(this))
        vista<View>(R.id.btnDescargar).visibility = if (p.versionDisponible.isEmpty()) View.GONE else View.VISIBLE
        texto(R.id.tvLicencia, Licencia.estado(this, p))
    }

    // ===== Ayudas =====

    private fun mostrar(p: Prefs, c: Campos) {
        c.textos.forEach { (id, ajuste) -> texto(id, ajuste.get(p)) }
        c.numeros.forEach { (id, ajuste) -> texto(id, ajuste.get(p).toString()) }
        c.interruptores.forEach { (id, ajuste) -> interruptor(id).isChecked = ajuste.get(p) }
    }

    /** Un numero vacio o ilegible deja el valor que habia. */
    private fun guardar(p: Prefs, c: Campos) {
        c.textos.forEach { (id, ajuste) -> ajuste.set(p, leer(id)) }
        c.numeros.forEach { (id, ajuste) -> ajuste.set(p, numero(id, ajuste.get(p))) }
        c.interruptores.forEach { (id, ajuste) -> ajuste.set(p, interruptor(id).isChecked) }
    }

    private fun clic(id: Int, accion: () -> Unit) = vista<View>(id).setOnClickListener { accion() }

    private fun texto(id: Int, t: String) { vista<TextView>(id).text = t }

    private fun leer(id: Int): String = vista<EditText>(id).text.toString().trim()

    private fun numero(id: Int, anterior: Int): Int = leer(id).toIntOrNull() ?: anterior

    private fun interruptor(id: Int): CompoundButton = vista(id)

    private fun siNo(v: Boolean) = if (v) "dado" else "falta"

    private fun aviso(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()

    private fun ponerLista(id: Int, lista: List<String>) {
        vista<Spinner>(id).adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, lista)
    }

    private fun compartir(t: String) {
        val envio = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, t)
        startActivity(Intent.createChooser(envio, "Compartir"))
    }

    /** Las llamadas a la red van fuera del hilo principal; el resultado vuelve a la pantalla. */
    private fun <T> enFondo(trabajo: () -> T, luego: (T) -> Unit) {
        Thread {
            val r = trabajo()
            runOnUiThread { if (!isFinishing) luego(r) }
        }.start()
    }

    private fun <T : View> vista(id: Int): T = ActivityCompat.requireViewById(this, id)
}
