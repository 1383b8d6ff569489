/*
 * Checks the rules behind spoken announcements without the UI: what ExtractorPago reads from a
 * message, which incomes Anunciador accepts and how it logs them, which SMS option pairs
 * ComandosSms applies, and Prefs' rule migration, quiet hours and tracking of child announcements.
 * All tests read and write the shared prefs() from Ayuda.
 */
package com.dravodex.jamyqrnotify

import com.dravodex.jamyqrnotify.Ayuda.ctx
import com.dravodex.jamyqrnotify.Ayuda.prefs
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Las reglas de las que dependen los anuncios. */
@RunWith(RobolectricTestRunner::class)
class ReglasTest {

    /**
     * Passes 0L and the current prefs, so each case supplies only the text.
     */
    private fun extraer(t: String) = ExtractorPago.extraer(t, 0L, prefs())

    @Test fun extractorExclusionesEtiquetasCentavosFechaYEstado() {
        // An outgoing payment ('Pagaste') yields null, because it is not an income.
        assertNull(extraer("Pagaste \$20.000 en la tienda"))
        val etiquetas = extraer("Valor: \$1.234.567,89\nPagador: Diana Rios")!!
        // In '$1.234.567,89' the dots group thousands and the comma starts the cents. The cents
        // are dropped, which gives 1234567.
        assertEquals(1234567L, etiquetas.monto)
        assertEquals("Diana Rios", etiquetas.pagador)
        val prosa = extraer("Recibiste \$5.000 el 10 de julio de 2025 a las 2:15 p.m.")!!
        // '2:15 p.m.' becomes hour 14, minute 15 on the date written in the message.
        val c = Calendar.getInstance().apply { timeInMillis = prosa.fecha }
        assertEquals(listOf(2025, Calendar.JULY, 10, 14, 15),
            listOf(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH], c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE]))
        // A 'reversada' status is still extracted, but estadoOk is false.
        assertFalse(extraer("Transferencia recibida \$9.000 estado: reversada")!!.estadoOk)
    }

    @Test fun anunciadorRechazaViejoYNoAprobadoYDistingueNombres() {
        Ayuda.sinServidor()
        Ayuda.habilitar()
        val ahora = System.currentTimeMillis()
        fun pago(nombre: String, fecha: Long = ahora, ok: Boolean = true) =
            ExtractorPago.Ingreso(30000, nombre, fecha, ok, "pago de $nombre")
        // Eleven minutes old is too old and gets logged as VIEJO. The unapproved income that
        // follows is logged as NO APROBADO.
        assertFalse(Anunciador.anunciar(ctx, pago("ANA RUIZ", ahora - 11 * 60_000L), "sms"))
        assertFalse(Anunciador.anunciar(ctx, pago("ANA RUIZ", ok = false), "sms"))
        assertTrue(Anunciador.anunciar(ctx, pago("ANA RUIZ"), "sms"))
        assertTrue(Anunciador.anunciar(ctx, pago("LUIS DIAZ"), "correo"))
        // Same amount, and the name keeps the first payer's words with one more in the middle.
        // This counts as a duplicate, unlike the wholly different name before it.
        assertFalse(Anunciador.anunciar(ctx, pago("ANA MARIA RUIZ"), "correo"))
        val lineas = prefs().bitacora().lines()
        // Every log line starts with a bracketed day/month and time stamp.
        assertTrue(lineas.all { it.matches(Regex("""\[\d\d/\d\d \d\d:\d\d:\d\d] .*""")) })
        val tipos = lineas.map { it.substringAfter("] ").substringBefore(" |") }
        // The log is newest first, so its five entries run in reverse order of the calls above.
        assertEquals(listOf("DUPLICADO", "PAGO", "PAGO", "NO APROBADO", "VIEJO"), tipos.take(5))
        // Only the two accepted incomes are queued, and the fields after their last '|' read 1 and
        // 2 in order.
        assertEquals(listOf(1, 2), prefs().colaPagos().map { it.substringAfterLast('|').toInt() })
    }

    @Test fun opcionesPorSmsSoloConParesValidos() {
        val p = prefs()
        assertEquals("Cambios aplicados:\n8 Leer mensajes de WhatsApp: OFF",
            ComandosSms.procesar(ctx, p, "x 7 on 8 off"))
        assertEquals(Prefs.MODO_WHATSAPP_AVISO, p.modoWhatsapp)
        // Here no pair yields a reported change, so procesar returns null.
        assertNull(ComandosSms.procesar(ctx, p, "7 on 14 off"))
    }

    @Test fun migracionSilencioYHuecosDelHijo() {
        val p = prefs()
        p.ingresosTexto = "recibiste,me pagaron"
        // Migration keeps the two saved words and appends the defaults after them. The list ends
        // up one longer than INGRESOS_DEF, so only one saved word is missing from the defaults.
        p.migrarReglas()
        assertTrue(p.ingresosTexto.startsWith("recibiste,me pagaron,recibió,"))
        assertEquals(Prefs.INGRESOS_DEF.split(",").size + 1, p.ingresos.size)
        val hora = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
        p.silencioActivo = true
        // The end hour is exclusive. At hour 10, a window from 11 to 10 is not silent, but 9 to 12
        // is. At hour 0 the windows 1 to 0 and 23 to 2 show that the range wraps past midnight.
        p.silencioInicio = (hora + 1) % 24
        p.silencioFin = hora
        assertFalse(p.enSilencio())
        p.silencioFin = (hora + 2) % 24
        p.silencioInicio = (hora + 23) % 24
        assertTrue(p.enSilencio())
        for (n in listOf(4, 5, 7)) p.marcarAnunciadoHijo(n)
        assertEquals(5, p.primerPendiente())
        assertTrue(p.yaAnuncio(7))
    }
}
