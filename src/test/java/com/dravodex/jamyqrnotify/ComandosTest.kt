/*
 * Drives the owner's SMS commands end to end: Ayuda.sms sends PDUs through the real receiver, and
 * the app's reply is read back from the shadow SmsManager. After that it checks the
 * parent-to-child payment relay, the child's one-time announcement and the boot receiver. Before
 * each test the update URL is pointed at a port where nothing listens, so sync reports no
 * connection instead of waiting on a network. Tests that start the voice service keep it in voz,
 * so the After hook destroys it even when an assertion fails midway.
 */
package com.dravodex.jamyqrnotify

import android.app.Activity
import android.content.Intent
import android.telephony.SmsManager
import com.dravodex.jamyqrnotify.Ayuda.DUENO
import com.dravodex.jamyqrnotify.Ayuda.ctx
import com.dravodex.jamyqrnotify.Ayuda.esperarHilos
import com.dravodex.jamyqrnotify.Ayuda.orden
import com.dravodex.jamyqrnotify.Ayuda.prefs
import com.dravodex.jamyqrnotify.Ayuda.sms
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Ordenes del dueño por SMS, el enlace padre-hijo y el arranque del celular. */
@RunWith(RobolectricTestRunner::class)
class ComandosTest {

    /**
     * Nullable because only some tests start the voice service; cerrar skips the destroy while it
     * stays null.
     */
    private var voz: Ayuda.Voz? = null

    @Before fun preparar() { Ayuda.sinServidor() }

    @After fun cerrar() { voz?.cerrar() }

    /**
     * The order matters: "ok" comes first so the program is enabled for the commands after it, and
     * "off" comes last to block it again, which Licencia.habilitada confirms.
     */
    @Test fun ordenesDelDueno() {
        assertTrue(orden("ok").startsWith("Programa habilitado.\nID equipo: "))
        assertTrue(Licencia.habilitada(ctx, prefs()))
        // One SMS can carry several numbered switches, and the reply lists each applied change
        // with its number; the next assertion shows that switch 1 is the general preference.
        assertEquals("Cambios aplicados:\n1 Servicio activo: OFF\n11 Horario silencio: ON", orden("1 off 11 on"))
        assertFalse(prefs().general)
        val estado = orden("estado")
        assertTrue(estado.contains("1 Servicio activo: OFF"))
        // The status reply ends with a ready command that undoes the current switches: after "1
        // off 11 on" it suggests "1 on 11 off".
        assertTrue(estado.endsWith("\n\nEnvie: 000000 1 on 11 off\nO: 000000 sync"))
        assertTrue(orden("reglas").startsWith("INGRESO:"))
        // The income words are changed first so the reset can be seen: afterwards they must equal
        // INGRESOS_DEF again.
        prefs().ingresosTexto = "abono"
        assertTrue(orden("reset").startsWith("Reglas restauradas de fabrica."))
        assertEquals(Prefs.INGRESOS_DEF, prefs().ingresosTexto)
        assertTrue(orden("id").startsWith("ID del equipo: "))
        assertTrue(orden("lic CLAVE-1").startsWith("Licencia NO valida"))
        assertTrue(orden("sync").startsWith("Sincronizacion: Sin conexion"))
        voz = Ayuda.voz()
        // A prefixed message that is no known command is spoken without the prefix; the wait polls
        // because the owner's SMS is handled on a background thread.
        sms(DUENO, "000000 traigan mas pan")
        esperarHilos { voz!!.dicho.isNotEmpty() }
        assertEquals(listOf("traigan mas pan"), voz!!.dicho)
        assertEquals("Programa bloqueado.", orden("off"))
        assertFalse(Licencia.habilitada(ctx, prefs()))
    }

    /**
     * The shadow keeps only the last SMS sent, so with two children registered the destination
     * seen is the second child, while the log counts both.
     */
    @Test fun elPadreAvisaACadaHijoYRegistraElEnvio() {
        Ayuda.habilitar()
        prefs().agregarHijo("3201112233")
        prefs().agregarHijo("3204445566")
        sms("891333", "Recibiste \$25.000 de JUAN PEREZ")
        val sm = shadowOf(ctx.getSystemService(SmsManager::class.java))
        val envio = sm.lastSentTextMessageParams
        assertEquals("3204445566", envio.destinationAddress)
        assertTrue(envio.text.startsWith("QRN|1|25000|JUAN PEREZ|"))
        assertTrue(prefs().bitacora().contains("AVISO A HIJOS | 2 equipos"))
        // The saved sent-intent is replayed twice as an ordered broadcast, first with RESULT_OK
        // and then with a radio-off error, so both delivery-report branches run.
        val acuse = shadowOf(envio.sentIntent).savedIntent
        ctx.sendOrderedBroadcast(acuse, null, null, null, Activity.RESULT_OK, null, null)
        esperarHilos()
        ctx.sendOrderedBroadcast(acuse, null, null, null, SmsManager.RESULT_ERROR_RADIO_OFF, null, null)
        esperarHilos()
        val lineas = prefs().bitacora().lines()
        assertTrue(lineas[0].contains("AVISO FALLIDO | 3204445566 | codigo 2: radio apagada"))
        assertTrue(lineas[1].contains("AVISO ENVIADO | 3204445566"))
    }

    @Test fun elHijoAnunciaElAvisoDelPadreUnaSolaVez() {
        Ayuda.habilitar()
        prefs().rol = Prefs.ROL_HIJO
        prefs().telefonoPadre = "3001112233"
        voz = Ayuda.voz()
        // The sender has a +57 prefix that telefonoPadre lacks, and the test still expects the
        // relay to be accepted; the same relay sent twice is spoken once, and the newest log line
        // marks it DUPLICADO.
        sms("+573001112233", "QRN|7|30000|ANA RUIZ|1015")
        sms("+573001112233", "QRN|7|30000|ANA RUIZ|1015")
        assertEquals(listOf("Recibiste 30000 pesos de ANA RUIZ"), voz!!.dicho)
        assertTrue(prefs().bitacora().lines().first().contains("DUPLICADO"))
    }

    /**
     * nextStartedService removes the start it returns, so the null after the second boot proves
     * nothing started while general is false.
     */
    @Test fun alEncenderArrancaElServicioSoloConElSwitchGeneral() {
        val app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(SpeakerService::class.java.name, app.nextStartedService.component!!.className)
        prefs().general = false
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(app.nextStartedService)
    }
}
