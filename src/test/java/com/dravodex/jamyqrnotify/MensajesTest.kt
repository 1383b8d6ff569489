/*
 * Feeds posted notifications from the messaging packages to the notification listener, and checks
 * what the voice service speaks under exclusions and modes.
 */
package com.dravodex.jamyqrnotify

import com.dravodex.jamyqrnotify.Ayuda.aviso
import com.dravodex.jamyqrnotify.Ayuda.escuchar
import com.dravodex.jamyqrnotify.Ayuda.prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** WhatsApp y WhatsApp Business. */
@RunWith(RobolectricTestRunner::class)
class MensajesTest {

    private lateinit var voz: Ayuda.Voz

    @After fun cerrar() { voz.cerrar() }

    @Test fun mensajesCompletosAvisosExcluidosDelDuenoYRuido() {
        Ayuda.sinServidor()
        Ayuda.habilitar()
        val p = prefs()
        p.whatsapp = true
        // Exclusions match by name and by number: the title with extra spaces and the +57 number
        // are both dropped, giving two EXCLUIDO log lines.
        p.excluidosTexto = "Vecino Molesto, 310 444 5566"
        voz = Ayuda.voz()
        // The business package is off in this batch, so Rosa is not spoken. The owner's number is
        // spoken without its code prefix, and the "3 mensajes nuevos" summary is not read.
        escuchar(
            aviso("com.whatsapp", "Carlos", "Me guarda dos panes"),
            aviso("com.whatsapp.w4b", "Rosa", "Business apagado"),
            aviso("com.whatsapp", "Vecino   Molesto", "Por nombre excluido"),
            aviso("com.whatsapp", "+57 310 444 5566", "Por numero excluido"),
            aviso("com.whatsapp", "+57 300 000 0001", "000000 apague la musica"),
            aviso("com.whatsapp", "Marta", "3 mensajes nuevos")
        )
        p.whatsappBusiness = true
        // In notice mode only the sender is spoken, not the text, and "Apto" in the title is read
        // as "apartamento".
        p.modoWhatsapp = Prefs.MODO_WHATSAPP_AVISO
        escuchar(aviso("com.whatsapp.w4b", "Torre 2 Apto 301", "Solo se avisa"))
        assertEquals(listOf(
            "Tienes un mensaje de Carlos, dice: Me guarda dos panes",
            "apague la musica",
            "Tienes un mensaje de Torre 2, apartamento 301"
        ), voz.dicho)
        assertEquals(2, p.bitacora().lines().count { it.contains("EXCLUIDO") })
    }
}
