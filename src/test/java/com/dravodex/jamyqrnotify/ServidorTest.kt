/*
 * Runs the pairing, payment sync, update and license flows against an Ayuda.Servidor that is built
 * from a temporary version file, with two Ayuda.Equipo devices sharing its url. asociar pairs the
 * devices for the tests that need it. Each usar block runs calls for one device and hands that
 * device's Prefs to the block. escribirVersion rewrites the file during a test to change what an
 * update check finds, and the @After hook closes the server and deletes the file.
 */
package com.dravodex.jamyqrnotify

import android.content.Intent
import com.dravodex.jamyqrnotify.Ayuda.ctx
import com.dravodex.jamyqrnotify.Ayuda.esperarHilos
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Contra el stand-in del servidor: asociacion, sincronizacion, actualizacion y licencia. */
@RunWith(RobolectricTestRunner::class)
class ServidorTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own file, server
     * and devices.
     */
    private val version = File.createTempFile("version", ".json").apply { escribirVersion(2) }
    private val servidor = Ayuda.Servidor(version)
    private val padre = Ayuda.Equipo("padre-1", servidor.url, "3001112233")
    private val hijo = Ayuda.Equipo("hijo-2", servidor.url, "3204445566")

    @After fun cerrar() { servidor.close(); version.delete() }

    /**
     * Writes versionCode n with versionName 'n.0', so 2 gives '2.0'.
     */
    private fun File.escribirVersion(codigo: Int) =
        writeText("""{"versionCode": $codigo, "versionName": "$codigo.0", "url": "http://127.0.0.1/app.apk", "notas": "Mejoras"}""")

    private fun asociar() {
        padre.usar { assertTrue(Sincronizador.sincronizar(ctx, true).ok) }
        hijo.usar { assertTrue(Sincronizador.sincronizar(ctx, true).ok) }
        val codigoPadre = padre.usar { Asociacion.pedirCodigo(ctx)!!.codigo }
        val codigoHijo = hijo.usar { Asociacion.pedirCodigo(ctx)!!.codigo }
        // The parent proposes first and stays pendiente. The child's proposal of the parent's code
        // completes the pairing and sets the child's role and the parent's phone.
        assertEquals("pendiente", padre.usar { Asociacion.proponer(ctx, codigoHijo, true).estado })
        hijo.usar { p ->
            assertEquals("Equipos asociados", Asociacion.proponer(ctx, codigoPadre, false).detalle)
            assertEquals(Prefs.ROL_HIJO, p.rol)
            assertEquals("3001112233", p.telefonoPadre)
        }
    }

    @Test fun asociarConsultarYDesasociar() {
        asociar()
        padre.usar { p ->
            Asociacion.estado(ctx)
            assertEquals(listOf("3204445566"), p.telefonosHijos())
            assertTrue(p.resumenHijos.startsWith("hijo-2 · sin nombre · 3204445566"))
            assertEquals("Equipo desasociado", Asociacion.desasociar(ctx, "hijo-2").detalle)
            Asociacion.estado(ctx)
            assertEquals("", p.resumenHijos)
            assertEquals(emptyList<String>(), p.telefonosHijos())
            // Seven digits, unlike the six-digit codes the screen shows, and the server refuses
            // the code with this detail.
            assertEquals("Codigo desconocido o vencido", Asociacion.proponer(ctx, "1234567", true).detalle)
        }
    }

    @Test fun losPagosDelPadreLleganAlHijoPorElServidor() {
        asociar()
        padre.usar { p ->
            Asociacion.estado(ctx)
            Ayuda.habilitar()
            Ayuda.sms("891333", "Recibiste \$25.000 de ANA RUIZ")
            // The SMS income is queued and sent. The loop waits until the queue is empty again.
            esperarHilos { p.colaPagos().isEmpty() }
            assertEquals(emptyList<String>(), p.colaPagos())
        }
        hijo.usar { p ->
            Ayuda.habilitar()
            val voz = Ayuda.voz()
            esperarHilos { voz.dicho.isNotEmpty() }
            Sincronizador.sincronizar(ctx, true)
            esperarHilos()
            // After a further forced sync, the payment has still been spoken only once.
            assertEquals(listOf("Recibiste 25000 pesos de ANA RUIZ"), voz.dicho)
            // La pantalla solo sincroniza cuando ya pasaron sincMinutos.
            val antes = p.ultimaSincronizacion
            ctx.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
            esperarHilos()
            assertEquals(antes, p.ultimaSincronizacion)
            // sincMinutos * 60_000L turns minutes into milliseconds, so 15 becomes 900000. Moving
            // the last sync back by that much makes the next USER_PRESENT start a sync.
            p.ultimaSincronizacion = antes - p.sincMinutos * 60_000L
            ctx.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
            esperarHilos { p.ultimaSincronizacion > antes }
            assertTrue(p.ultimaSincronizacion > antes)
            voz.cerrar()
        }
    }

    @Test fun conOtraFirmaElServidorRechazaYLaColaQueda() {
        padre.usar { p ->
            assertTrue(Sincronizador.sincronizar(ctx, true).ok)
            p.encolarPago(System.currentTimeMillis(), 5000, "ANA", "sms", "5000#ana", 1)
            p.tokenServidor = "token-ajeno"
            // With a queued payment and a foreign token, the server answers 'Firma invalida', and
            // the failed sync leaves the entry in the queue.
            val r = Sincronizador.sincronizar(ctx, true)
            assertFalse(r.ok)
            assertEquals("Error: Firma invalida", r.detalle)
            assertEquals(1, p.colaPagos().size)
        }
    }

    @Test fun buscarActualizacion() {
        padre.usar { p ->
            val r = Actualizador.consultar(ctx)
            assertTrue(r.hayNueva)
            assertEquals("2.0", p.versionDisponible)
            assertEquals("http://127.0.0.1/app.apk", p.urlDescarga)
            version.escribirVersion(1)
            assertEquals("Esta al dia", Actualizador.consultar(ctx).detalle)
            assertEquals("", p.versionDisponible)
            version.escribirVersion(2)
            Actualizador.consultar(ctx)
            Ayuda.sinServidor()
            assertTrue(Actualizador.consultar(ctx).detalle.startsWith("Error"))
            assertEquals("2.0", p.versionDisponible)
        }
    }

    @Test fun laClaveDeLicenciaLaRechazaElServidor() {
        padre.usar { p ->
            Sincronizador.sincronizar(ctx, true)
            Ayuda.habilitar()
            // The 'lic' order replies with the rejection and the device id, and it logs a LICENCIA
            // line from the server. No key is stored, habilitada stays true and instalar returns
            // false.
            assertEquals("Licencia NO valida para este equipo.\nID: padre-1", Ayuda.orden("lic ABC-123"))
            assertTrue(p.bitacora().contains("LICENCIA | servidor | Clave de licencia no valida para este equipo"))
            assertEquals("", p.licencia)
            assertTrue(Licencia.habilitada(ctx, p))
            assertFalse(Licencia.instalar(ctx, p, "ABC-123"))
        }
    }
}
