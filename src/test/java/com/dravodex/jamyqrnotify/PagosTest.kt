/*
 * Sends bank notifications and SMS through the real listener and receiver, then checks spoken
 * phrases, stored payments, log lines and queues. The voice service plays a 300 ms bell before
 * speaking, so alInstante, which does not advance time, sees nothing yet, while dicho first
 * advances the looper two seconds. Each test enables the program itself, except the one that
 * checks behaviour before enabling.
 */
package com.dravodex.jamyqrnotify

import com.dravodex.jamyqrnotify.Ayuda.aviso
import com.dravodex.jamyqrnotify.Ayuda.correr
import com.dravodex.jamyqrnotify.Ayuda.escuchar
import com.dravodex.jamyqrnotify.Ayuda.habilitar
import com.dravodex.jamyqrnotify.Ayuda.prefs
import com.dravodex.jamyqrnotify.Ayuda.sms
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pagos por aviso del banco y por SMS, hasta la voz. */
@RunWith(RobolectricTestRunner::class)
class PagosTest {

    private val banco = "com.nequi.MobileApp"
    private lateinit var voz: Ayuda.Voz

    @Before fun preparar() { Ayuda.sinServidor() }

    @After fun cerrar() { if (::voz.isInitialized) voz.cerrar() }

    @Test fun pagoDelBancoSeAnunciaTrasLaCampanaYElMismoPorSmsEsDuplicado() {
        habilitar()
        voz = Ayuda.voz()
        escuchar(aviso(banco, "Nequi", "JUAN PEREZ te envió \$25.000"))
        // alInstante runs only pending tasks without moving the clock, so an empty list shows
        // speech waits until the bell has played.
        assertEquals("mientras suena la campana no habla", emptyList<String>(), voz.alInstante)
        val frase = "Recibiste 25000 pesos de JUAN PEREZ"
        assertEquals(listOf(frase), voz.dicho)
        val p = prefs()
        assertEquals(frase, p.pagosNotificacion().single().texto)
        assertTrue(p.bitacora().contains("PAGO | $banco"))
        // The queue stores the amount as a pipe-separated field: "$25.000" becomes 25000.
        assertTrue(p.colaPagos().single().contains("|25000|"))

        // The same amount from a trusted SMS sender with a longer payer name still counts as a
        // duplicate, so nothing new is spoken.
        sms("891333", "Recibiste \$25.000 de Juan Perez Gomez")
        assertEquals(listOf(frase), voz.dicho)
        assertTrue(p.bitacora().lines().first().contains("DUPLICADO | sms"))
    }

    @Test fun pagoSinNombreEsperaYLoSueltaElTemporizadorDelServicio() {
        habilitar()
        prefs().segundosGracia = 2
        voz = Ayuda.voz()
        // This notice has no payer name, so it is held as RETENIDO. The 2100 ms sleep lets the
        // 2-second grace pass before dicho runs the looper, and the service timer then releases
        // it.
        escuchar(aviso(banco, "Nequi", "Te enviaron \$40.000"))
        assertEquals(emptyList<String>(), voz.dicho)
        assertTrue(prefs().bitacora().contains("RETENIDO"))
        Thread.sleep(2100)
        assertEquals(listOf("Recibiste 40000 pesos"), voz.dicho)
        assertTrue(prefs().retenidos().isEmpty())
    }

    @Test fun smsDeRemitenteConfiableNoConfiableYExcluido() {
        habilitar()
        // With leerDigitos on, the untrusted number is read digit by digit after
        // TEXTO_NO_CONFIABLE_DEF, without its +57; the excluded sender is only logged.
        prefs().leerDigitos = true
        prefs().excluidosTexto = "3115556677"
        voz = Ayuda.voz()
        sms("891333", "Recibiste \$12.500 de ANA RUIZ")
        sms("+573209998877", "Recibiste \$90.000 de LUIS DIAZ")
        sms("+573115556677", "Recibiste \$70.000 de PEDRO SOSA")
        assertEquals(listOf(
            "Recibiste 12500 pesos de ANA RUIZ",
            Prefs.TEXTO_NO_CONFIABLE_DEF + " Numero: 3, 2, 0, 9, 9, 9, 8, 8, 7, 7"
        ), voz.dicho)
        assertTrue(prefs().bitacora().lines().first().contains("EXCLUIDO"))
    }

    @Test fun enSilencioSeGuardaYAlTerminarSeDiceElResumen() {
        habilitar()
        // The window runs from the current hour to two hours later, mod 24 (23 gives 1), so now is
        // inside it and the payment is held.
        val hora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val p = prefs()
        p.silencioActivo = true
        p.silencioInicio = hora
        p.silencioFin = (hora + 2) % 24
        voz = Ayuda.voz()
        escuchar(aviso(banco, "Nequi", "MARIA LOPEZ te envió \$8.000"))
        assertEquals(emptyList<String>(), voz.dicho)
        // Turning silence off makes the next dicho speak a summary first and then the held
        // payment.
        p.silencioActivo = false
        assertEquals(listOf("Mientras estuvo en silencio recibiste un pago", "Recibiste 8000 pesos de MARIA LOPEZ"), voz.dicho)
    }

    @Test fun sinHabilitarOBloqueadoNoSeAnunciaNada() {
        // Before enabling, the bank notice is ignored, and after "off" the SMS is too; the only
        // phrase spoken is the activation notice.
        voz = Ayuda.voz()
        escuchar(aviso(banco, "Nequi", "JUAN PEREZ te envió \$1.000"))
        habilitar()
        sms(Ayuda.DUENO, "000000 off")
        sms("891333", "Recibiste \$2.000 de ANA RUIZ")
        Ayuda.esperarHilos()
        assertEquals(listOf("Programa activado"), voz.dicho)
        assertTrue(prefs().pagosNotificacion().isEmpty())
    }
}
