/*
 * Tests the app's mailbox polling against a real IMAPS server from GreenMail on a free local port,
 * with MIME messages delivered straight into user mailboxes. configurar enables the program,
 * points the mail preferences at that server with a one-second interval and a sender filter, and
 * the voice service's timer does the polling. The tests wait on correoEstado: the first good
 * connection only fixes a starting point, so mail already in the box is not announced. Only later
 * arrivals are parsed and spoken.
 */
package com.dravodex.jamyqrnotify

import com.dravodex.jamyqrnotify.Ayuda.esperarHilos
import com.dravodex.jamyqrnotify.Ayuda.prefs
import com.icegreen.greenmail.user.GreenMailUser
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import java.net.ServerSocket
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/** Pagos por correo: un servidor IMAPS de verdad (GreenMail) con certificado para "localhost". */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CorreoTest {

    /**
     * Binding port 0 and closing the socket at once yields a free port number that GreenMail then
     * binds.
     */
    private val puerto = ServerSocket(0).use { it.localPort }
    /**
     * JUnit builds a new instance for each test, so each test gets its own started server, which
     * cerrar stops.
     */
    private val imap = GreenMail(ServerSetup(puerto, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS)).apply { start() }
    private val buzon = imap.setUser("caja@tienda.co", "caja@tienda.co", "clave")

    @After fun cerrar() { imap.stop() }

    /**
     * Puts the message straight into the user's mailbox without SMTP; tipo lets a test send HTML,
     * and a picks another account.
     */
    private fun llega(de: String, asunto: String, cuerpo: String, tipo: String = "text/plain; charset=utf-8", a: GreenMailUser = buzon) {
        a.deliver(MimeMessage(Session.getInstance(java.util.Properties())).apply {
            setFrom(InternetAddress(de))
            subject = asunto
            setContent(cuerpo, tipo)
        })
    }

    /** El buzon de la caja, revisado cada segundo por el temporizador del servicio de voz. */
    private fun configurar(): Prefs {
        Ayuda.sinServidor()
        Ayuda.habilitar()
        return prefs().apply {
            correoActivo = true
            correoServidor = "localhost"
            correoPuerto = puerto
            correoUsuario = "caja@tienda.co"
            correoClave = "clave"
            // The one-second interval lets the service timer run several checks within
            // esperarHilos's ten-second limit while the looper is advanced.
            correoIntervalo = 1
            correoRemitentesTexto = "banco.com"
        }
    }

    @Test fun elTemporizadorDelServicioRevisaElBuzonYAnunciaCadaPagoUnaVez() {
        val p = configurar()
        // Delivered before the first connection, this message lies behind the starting point and
        // must not be spoken.
        llega("avisos@banco.com", "Transferencia", "Recibiste \$10.000 de CORREO VIEJO")
        val voz = Ayuda.voz()
        esperarHilos { p.correoEstado == "Conexion correcta. Punto de partida fijado" }
        llega("avisos@banco.com", "Transferencia recibida", "Recibiste \$50.000 de CARLOS MESA")
        // The HTML body holds label cells; the expected phrase shows 75000 and Diana Rios taken
        // from the cells after Valor and Pagador.
        llega("avisos@banco.com", "Pago", "<table><tr><td>Valor:</td><td>\$75.000</td></tr>" +
            "<tr><td>Pagador:</td><td>Diana Rios</td></tr></table>", "text/html; charset=utf-8")
        llega("otro@spam.co", "Premio", "Recibiste \$90.000 de ALGUIEN RARO")
        // From an allowed sender but without a payment, so it is logged as CORREO IGNORADO with
        // subject and body and not spoken.
        llega("avisos@banco.com", "Extracto", "Su extracto mensual esta listo")
        esperarHilos { voz.dicho.size >= 2 && p.correoEstado == "Revision completa" }
        // Extra looper time lets any repeated announcement show up, so the exact list proves each
        // payment is spoken only once.
        Ayuda.correr(3)
        esperarHilos()
        assertEquals(listOf("Recibiste 50000 pesos de CARLOS MESA", "Recibiste 75000 pesos de Diana Rios"), voz.dicho)
        assertTrue(p.bitacora().contains("CORREO IGNORADO | imap | Extracto Su extracto mensual esta listo"))
        // A wrong password makes the next check fail; the looper is advanced one second per poll
        // until the state starts with Error.
        p.correoClave = "mala"
        esperarHilos { Ayuda.correr(1); p.correoEstado.startsWith("Error") }
        assertTrue(p.correoEstado, p.correoEstado.startsWith("Error: "))
        voz.cerrar()
    }

    @Test fun unBuzonVacioLeeSusPrimerosPagosYLosQueExcedenElLimiteEsperanLaSiguienteRevision() {
        val p = configurar()
        val voz = Ayuda.voz()
        esperarHilos { p.correoEstado == "Conexion correcta. Punto de partida fijado" }
        // Delivers MAX_POR_CICLO + 2 payments of 1.000, 2.000 and so on. One check takes at most
        // MAX_POR_CICLO of them, so the last two must still be spoken on a later check, in arrival
        // order.
        repeat(CorreoImap.MAX_POR_CICLO + 2) { llega("avisos@banco.com", "Pago", "Recibiste \$${it + 1}.000 de CLIENTE") }
        esperarHilos { voz.dicho.size > CorreoImap.MAX_POR_CICLO + 1 }
        assertEquals((1..CorreoImap.MAX_POR_CICLO + 2).map { "Recibiste ${it}000 pesos de CLIENTE" }, voz.dicho)
        voz.cerrar()
    }

    @Test fun otraCuentaFijaSuPropioPuntoDePartidaYNoPierdeSusPagos() {
        // Three non-payment messages sit in the first account, so its starting point is not at an
        // empty mailbox.
        repeat(3) { llega("avisos@banco.com", "Extracto", "Su extracto mensual esta listo") }
        val p = configurar()
        val voz = Ayuda.voz()
        esperarHilos { p.correoEstado == "Conexion correcta. Punto de partida fijado" }
        val otra = imap.setUser("pagos@tienda.co", "pagos@tienda.co", "otra")
        // Clearing the state lets the wait below see a new starting-point message for the second
        // account, not the old one.
        p.correoEstado = ""
        p.correoUsuario = "pagos@tienda.co"
        p.correoClave = "otra"
        esperarHilos { Ayuda.correr(1); p.correoEstado == "Conexion correcta. Punto de partida fijado" }
        // Arrives after the second account fixed its own starting point, so it must be spoken
        // whatever the first account's position was.
        llega("avisos@banco.com", "Pago", "Recibiste \$20.000 de LUIS PAZ", a = otra)
        esperarHilos { Ayuda.correr(1); voz.dicho.isNotEmpty() }
        assertEquals(listOf("Recibiste 20000 pesos de LUIS PAZ"), voz.dicho)
        voz.cerrar()
    }
}
