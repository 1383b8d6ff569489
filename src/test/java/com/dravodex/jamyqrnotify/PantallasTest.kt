package com.dravodex.jamyqrnotify

import android.os.PowerManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.widget.CompoundButton
import android.widget.Spinner
import com.dravodex.jamyqrnotify.Ayuda.abrir
import com.dravodex.jamyqrnotify.Ayuda.ctx
import com.dravodex.jamyqrnotify.Ayuda.prefs
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** La bienvenida y la pantalla principal con su pestaña Config, como las usa una persona. */
@RunWith(RobolectricTestRunner::class)
class PantallasTest {

    private var voz: Ayuda.Voz? = null

    @Before fun preparar() { Ayuda.sinServidor() }

    @After fun cerrar() { voz?.cerrar() }

    /**
     * bateria changes only the battery exemption, so the header can be checked with exactly one
     * item missing.
     */
    private fun todoDado(bateria: Boolean) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*Permisos.SMS_Y_CONTACTOS)
        // The secure setting holds "package/class" component names; listing the app's listener
        // marks notification access as given.
        Settings.Secure.putString(ctx.contentResolver, "enabled_notification_listeners",
            "${ctx.packageName}/${NotificationListener::class.java.name}")
        shadowOf(ctx.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(ctx.packageName, bateria)
    }

    @Test fun bienvenidaPasoAPasoYDespuesDirectoALaPrincipal() {
        // The welcome flow has five steps; each permission button is checked by what it requests
        // or opens, not by a real grant.
        with(abrir()) {
        assertTrue(act is BienvenidaActivity)
        assertEquals("Paso 1 de 5", texto(R.id.tvPaso))
        clic(R.id.btnSiguiente)
        clic(R.id.btnPermisoSms)
        assertArrayEquals(Permisos.SMS_Y_CONTACTOS, shadowOf(act).lastRequestedPermission.requestedPermissions)
        clic(R.id.btnSiguiente)
        clic(R.id.btnPermisoNotif)
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, abierta().action)
        clic(R.id.btnSiguiente)
        clic(R.id.btnPermisoBateria)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, abierta().action)
        // Only the SMS permissions are granted before the summary, so it still lists notifications
        // and battery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*Permisos.SMS_Y_CONTACTOS)
        clic(R.id.btnSiguiente)
        assertEquals("Todavia falta: notificaciones, bateria", texto(R.id.tvResumenFinal))
        clic(R.id.btnSiguiente)
        // Finishing starts MainActivity, and the second abrir goes straight there, so completion
        // is saved.
        assertEquals(MainActivity::class.java.name, abierta().component!!.className)
        }
        assertTrue(abrir().act is MainActivity)
    }

    @Test fun configMuestraGuardaYRestaura() {
        prefs().bienvenidaHecha = true
        with(abrir()) {
        assertEquals(Prefs.INGRESOS_DEF, texto(R.id.etIngresos))
        assertEquals("15", texto(R.id.etGracia))
        assertTrue((v(R.id.swGeneral) as CompoundButton).isChecked)
        escribir(R.id.etNegocio, "Tienda Jamy")
        // An empty grace field is saved as 15, the value the form showed.
        escribir(R.id.etGracia, "")
        escribir(R.id.etMaxEdad, "30")
        // "pagaste" is saved even though it appears in both word lists; the toast warns about it.
        escribir(R.id.etIngresos, "abono,pagaste")
        marcar(R.id.swWhatsapp, true)
        marcar(R.id.swModoAviso, true)
        clic(R.id.btnGuardar)
        val p = prefs()
        assertEquals("Tienda Jamy", p.negocio)
        assertEquals("Tienda Jamy", texto(R.id.tvTitulo))
        assertEquals(15, p.segundosGracia)
        assertEquals(30, p.maxEdadMinutos)
        assertTrue(p.whatsapp)
        assertEquals(Prefs.MODO_WHATSAPP_AVISO, p.modoWhatsapp)
        assertTrue(p.cambiosLocales)
        assertEquals("Guardado. OJO, palabras en las dos listas: pagaste", ShadowToast.getTextOfLatestToast())
        // Restoring rules resets both the stored income words and the field on screen.
        clic(R.id.btnRestaurarReglas)
        assertEquals(Prefs.INGRESOS_DEF, p.ingresosTexto)
        assertEquals(Prefs.INGRESOS_DEF, texto(R.id.etIngresos))
        }
    }

    @Test fun probarElExtractor() {
        prefs().bienvenidaHecha = true
        with(abrir()) {
        // The extractor turns "$12.000" into 12000 and also finds payer, date, validity and the
        // phrase; text without a payment gets the not-recognized message.
        escribir(R.id.etPrueba, "ANA RUIZ te envió \$12.000 el 05/03/2025 14:30")
        clic(R.id.btnProbar)
        assertEquals("Monto: 12000\nPagador: ANA RUIZ\nFecha: 05/03/2025 14:30\nEstado valido: SI\n\n" +
            "Locucion: Recibiste 12000 pesos de ANA RUIZ", texto(R.id.tvResultadoPrueba))
        escribir(R.id.etPrueba, "Hola, como estas")
        clic(R.id.btnProbar)
        assertTrue(texto(R.id.tvResultadoPrueba).startsWith("No se reconocio como aviso de ingreso."))
        }
    }

    @Test fun bitacoraYCabecera() {
        prefs().bienvenidaHecha = true
        with(abrir()) {
            // Before enabling, the header reports a blocked program, and createdFromResId shows
            // its background is franja_mal.
            assertTrue(texto(R.id.tvFranja).startsWith("Programa bloqueado"))
            assertEquals(R.drawable.franja_mal, shadowOf(v(R.id.franjaEstado).background).createdFromResId)
        }
        Ayuda.habilitar()
        todoDado(bateria = false)
        // Enabled with everything but the battery exemption, the header names only that missing
        // item.
        assertEquals("Falta: bateria", abrir().texto(R.id.tvFranja))
        todoDado(bateria = true)
        with(abrir()) {
        assertEquals("Todo listo: escuchando pagos", texto(R.id.tvFranja))
        assertEquals(R.drawable.franja_bien, shadowOf(v(R.id.franjaEstado).background).createdFromResId)
        assertEquals("Licencia: demostracion", texto(R.id.tvEstado))
        assertTrue(texto(R.id.tvBitacora).contains("ACTIVACION | ${Ayuda.DUENO} | programa habilitado"))
        clic(R.id.btnLimpiar)
        assertEquals("Sin registros todavia.", texto(R.id.tvBitacora))
        }
    }

    @Test fun vozVolumenVelocidadYCampana() {
        prefs().bienvenidaHecha = true
        // The voice is added before the screen is built, and its spinner then lists an empty entry
        // first and this voice second.
        ShadowTextToSpeech.addVoice(Voice("es-co-femenina", Locale("es", "CO"), 400, 200, false, emptySet()))
        voz = Ayuda.voz()
        with(abrir()) {
        // The screen makes its own TextToSpeech, which is initialized by hand here so its voice
        // list loads.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        Ayuda.esperarHilos()
        val voces = v(R.id.spVoz) as Spinner
        assertEquals(listOf("", "es-co-femenina"), (0 until voces.count).map { voces.getItemAtPosition(it) })
        voces.setSelection(1)
        // Volume is typed as a percent: 53 is stored as 0.53f and sent to the engine as
        // KEY_PARAM_VOLUME.
        escribir(R.id.etVolumen, "53")
        // Two saves: the second keeps the voice and volume saved by the first while adding speed
        // and bell.
        clic(R.id.btnGuardar)
        escribir(R.id.etVelocidad, "1.5")
        (v(R.id.spSonidoCampana) as Spinner).setSelection(1)
        clic(R.id.btnGuardar)
        val p = prefs()
        assertEquals("es-co-femenina", p.voz)
        assertEquals(Prefs.ROL_PADRE, p.rol)
        assertEquals(0.53f, p.volumen)
        assertEquals(1.5f, p.velocidad)
        assertEquals(Prefs.SONIDO_INGRESO_NUEVO, p.sonidoIngreso)
        // Both test buttons speak through the service's TextToSpeech, with the saved voice and
        // volume.
        clic(R.id.btnProbarVoz)
        clic(R.id.btnProbarCampana)
        assertEquals(listOf("Hola, asi se escucha la voz del lector de pagos", "Recibiste 15000 pesos de Cliente de prueba"),
            voz!!.dicho)
        assertEquals(0.53f, ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME))
        assertEquals("es-co-femenina", shadowOf(voz!!.tts).currentVoice.name)
        clic(R.id.btnTabAcerca)
        clic(R.id.btnCompartir)
        // Sharing from the About tab sends the settings as ACTION_SEND text, with volume shown as
        // 53%.
        assertTrue(compartido()!!.contains("Volumen: 53%\n"))
        }
    }
}
