package com.dravodex.jamyqrnotify

import android.app.Activity
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech
import android.telephony.SmsManager
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

/** Lo que las pruebas hacen como el anfitrion: SMS entrantes, avisos y el servicio de voz. */
object Ayuda {

    const val DUENO = "+573000000001"

    val ctx: Context get() = RuntimeEnvironment.getApplication()

    fun prefs() = Prefs(ctx)

    /** Sin servidor a la vista: un puerto de esta maquina donde no escucha nadie. */
    fun sinServidor() { prefs().urlActualizacion = "http://127.0.0.1:9/licencia/version.json" }

    /** SMS entrante tal como lo entrega el sistema (PDU en UCS-2, 70 caracteres por parte). */
    fun sms(remitente: String, cuerpo: String) {
        val pdus = cuerpo.chunked(70).map { pdu(remitente, it) }.toTypedArray<Any>()
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", pdus).putExtra("format", "3gpp")
        ctx.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun pdu(remitente: String, texto: String): ByteArray {
        val digitos = remitente.filter { it.isDigit() }
        val bcd = (if (digitos.length % 2 == 1) digitos + "F" else digitos).chunked(2)
            .map { (it[1].digitToInt(16) shl 4 or it[0].digitToInt()).toByte() }
        val cuerpo = texto.toByteArray(Charsets.UTF_16BE)
        val tipo = if (remitente.startsWith("+")) 0x91 else 0x81
        return (listOf<Byte>(0, 4, digitos.length.toByte(), tipo.toByte()) + bcd +
            listOf<Byte>(0, 8, 0x62, 0x21, 0x71, 0x21, 0x43, 0, 0, cuerpo.size.toByte()) + cuerpo.toList()).toByteArray()
    }

    /** El dueño habilita el programa con "<codigo> ok". */
    fun habilitar() {
        sms(DUENO, "000000 ok")
        esperarHilos()
    }

    /** Aviso de una app, con la hora de ahora. */
    fun aviso(paquete: String, titulo: String, texto: String): StatusBarNotification {
        val n = Notification.Builder(ctx, "c").setContentTitle(titulo).setContentText(texto)
            .setSmallIcon(android.R.drawable.ic_dialog_info).build()
        return StatusBarNotification(paquete, paquete, 1, null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis())
    }

    fun escuchar(vararg avisos: StatusBarNotification) {
        val oyente = Robolectric.buildService(NotificationListener::class.java).create().get()
        for (a in avisos) oyente.onNotificationPosted(a)
    }

    /** El servicio de voz, con su TextToSpeech listo y la campana de 300 ms. */
    class Voz(val servicio: ServiceController<SpeakerService>, val tts: TextToSpeech) {
        val dicho: List<String> get() { correr(); return alInstante }
        val alInstante: List<String> get() { shadowOf(Looper.getMainLooper()).idle(); return shadowOf(tts).spokenTextList }
        fun cerrar() = servicio.destroy()
    }

    fun voz(): Voz {
        for (raw in listOf(R.raw.campana, R.raw.campana2))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${ctx.packageName}/$raw"),
                ShadowMediaPlayer.MediaInfo(300, 0))
        val s = Robolectric.buildService(SpeakerService::class.java).create()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        return Voz(s, tts)
    }

    /** Deja correr el hilo principal el tiempo dado (los tiempos del servicio y la campana). */
    fun correr(segundos: Long = 2) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos))

    /** Espera a los hilos de fondo (SMS del dueño, sincronizacion) y corre lo que dejan. */
    fun esperarHilos(condicion: () -> Boolean = { true }) {
        val fin = System.currentTimeMillis() + 10_000
        do { Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle() } while (!condicion() && System.currentTimeMillis() < fin)
    }

    /** El dueño manda la orden y se espera la respuesta por SMS. */
    fun orden(texto: String): String {
        val sm = shadowOf(ctx.getSystemService(SmsManager::class.java))
        sm.clearLastSentTextMessageParams()
        sm.clearLastSentMultipartTextMessageParams()
        sms(DUENO, "000000 $texto")
        esperarHilos { smsEnviado() != null }
        return smsEnviado() ?: ""
    }

    /** El stand-in del servidor (stubs/servidor.py) en un puerto libre de esta maquina. */
    class Servidor(archivoVersion: File? = null) : AutoCloseable {
        private val puerto = ServerSocket(0).use { it.localPort }
        val url = "http://127.0.0.1:$puerto/licencia/version.json"
        private val proceso = ProcessBuilder(listOf("python3", "stubs/servidor.py", "$puerto") +
            listOfNotNull(archivoVersion?.path)).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(File("target/servidor.log"))).start()

        init {
            val fin = System.currentTimeMillis() + 10_000
            while (runCatching { Socket("127.0.0.1", puerto).close() }.isFailure && System.currentTimeMillis() < fin)
                Thread.sleep(100)
        }

        override fun close() { proceso.destroy() }
    }

    /** Otro celular en la misma prueba: su propio ID y sus preferencias, guardadas mientras actua otro. */
    class Equipo(private val id: String, private val url: String, private val telefono: String) {
        private var guardado: Map<String, Any?> = mapOf("url_actualizacion" to url, "telefono" to telefono)

        fun <T> usar(bloque: (Prefs) -> T): T {
            Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, id)
            val sp = ctx.getSharedPreferences("lector_prefs", Context.MODE_PRIVATE)
            val ed = sp.edit().clear()
            for ((k, v) in guardado) when (v) {
                is Boolean -> ed.putBoolean(k, v)
                is Int -> ed.putInt(k, v)
                is Long -> ed.putLong(k, v)
                is Float -> ed.putFloat(k, v)
                else -> ed.putString(k, v as String?)
            }
            ed.commit()
            try { return bloque(prefs()) } finally { guardado = HashMap(sp.all) }
        }
    }

    /** La pantalla que abre EntradaActivity, y lo que una persona hace en ella. */
    class Pantalla(val act: Activity) {
        fun v(id: Int): View = act.findViewById<View>(id)!!
        fun clic(id: Int) { v(id).performClick(); esperarHilos() }
        fun texto(id: Int) = (v(id) as TextView).text.toString()
        fun escribir(id: Int, t: String) = (v(id) as EditText).setText(t)
        fun marcar(id: Int, si: Boolean) { (v(id) as CompoundButton).isChecked = si }
        fun visible(id: Int) = v(id).visibility == View.VISIBLE
        fun abierta(): Intent = shadowOf(act).nextStartedActivity
        /** El texto que se compartio con ACTION_SEND. */
        fun compartido(): String? = abierta().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            ?.getStringExtra(Intent.EXTRA_TEXT)
    }

    fun abrir(): Pantalla {
        val entrada = Robolectric.buildActivity(EntradaActivity::class.java).setup().get()
        val siguiente = shadowOf(entrada).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val clase = Class.forName(siguiente.component!!.className) as Class<Activity>
        return Pantalla(Robolectric.buildActivity(clase, siguiente).setup().get())
    }

    fun smsEnviado(): String? {
        val sm = shadowOf(ctx.getSystemService(SmsManager::class.java))
        return sm.lastSentTextMessageParams?.text ?: sm.lastSentMultipartTextMessageParams?.parts?.joinToString("")
    }
}
