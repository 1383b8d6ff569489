/*
 * Drives the main screen's Pagos, Correo, Equipos and Acerca tabs under Robolectric, checking both
 * the widgets' text and the preference values that the clicks leave behind. Each test sets
 * bienvenidaHecha before abrir(), then clicks tab buttons by id. Work that finishes off the test
 * thread is awaited with Ayuda.esperarHilos before anything is asserted. Tests that need a server
 * keep their Ayuda.Servidor in servidor so the @After hook can close it. The Equipos test
 * alternates between two Ayuda.Equipo instances through usar, carrying pairing codes from one
 * block to the next.
 */
package com.dravodex.jamyqrnotify

import android.widget.Spinner
import com.dravodex.jamyqrnotify.Ayuda.abrir
import com.dravodex.jamyqrnotify.Ayuda.ctx
import com.dravodex.jamyqrnotify.Ayuda.prefs
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Las pestañas Pagos, Correo, Equipos y Acerca. */
@RunWith(RobolectricTestRunner::class)
class PestanasTest {

    /**
     * Null unless a test builds a server; cerrar closes it only when it is set, through the safe
     * call.
     */
    private var servidor: Ayuda.Servidor? = null

    /**
     * Runs before every test. In ServidorTest, calling it makes the next update check end in an
     * Error.
     */
    @Before fun preparar() { Ayuda.sinServidor() }

    @After fun cerrar() { servidor?.close() }

    @Test fun pagosListaLeeYBorra() {
        Ayuda.habilitar()
        prefs().bienvenidaHecha = true
        val voz = Ayuda.voz()
        // Two payments from the same sender, the smaller one first. '$1.000' is later spoken as
        // '1000 pesos', so the dot groups thousands and is dropped from the spoken amount.
        Ayuda.sms("891333", "Recibiste \$1.000 de ANA RUIZ")
        Ayuda.sms("891333", "Recibiste \$2.000 de LUIS DIAZ")
        // Each payment was spoken once on arrival, which is why the readings checked below skip
        // these two entries with drop(2).
        assertEquals(2, voz.dicho.size)
        with(abrir()) {
            clic(R.id.btnTabPagos)
            assertEquals("Pagos", texto(R.id.tvTituloPestana))
            val lista = texto(R.id.tvPagos)
            // The later payment's name must come at a lower index than the earlier one, so the
            // list is newest first. A -1 from either indexOf fails the range check.
            assertTrue(lista.indexOf("LUIS DIAZ") in 0 until lista.indexOf("ANA RUIZ"))
            (v(R.id.spCantidad) as Spinner).setSelection(1)
            // With spCantidad at position 1, this button speaks two entries, newest first, as the
            // expected list below shows.
            clic(R.id.btnLeerUltimos)
            (v(R.id.spPosicion) as Spinner).setSelection(1)
            // Position 1 of spPosicion reads the second newest entry, so the earlier payment is
            // spoken a second time.
            clic(R.id.btnLeerPosicion)
            assertEquals(listOf("Recibiste 2000 pesos de LUIS DIAZ", "Recibiste 1000 pesos de ANA RUIZ", "Recibiste 1000 pesos de ANA RUIZ"),
                voz.dicho.drop(2))
            clic(R.id.btnLimpiarPagos)
            // After clearing, the list shows its empty text.
            assertEquals("Sin pagos todavia.", texto(R.id.tvPagos))
        }
        voz.cerrar()
    }

    @Test fun correoGuardaYPruebaLaConexion() {
        prefs().bienvenidaHecha = true
        with(abrir()) {
            clic(R.id.btnTabCorreo)
            // Before anything is saved, the server field holds its default host.
            assertEquals("imap.gmail.com", texto(R.id.etCorreoServidor))
            marcar(R.id.swCorreo, true)
            escribir(R.id.etCorreoServidor, "127.0.0.1")
            // The loopback address on port 9 is expected to refuse the connection, so the later
            // test must end in an error.
            escribir(R.id.etCorreoPuerto, "9")
            escribir(R.id.etCorreoUsuario, "caja@tienda.co")
            escribir(R.id.etCorreoClave, "clave")
            // An empty interval is saved as Prefs.CORREO_INTERVALO_DEF, as checked below.
            escribir(R.id.etCorreoIntervalo, "")
            escribir(R.id.etCorreoRemitentes, "banco.com")
            // Saving maps the switch to correoActivo, parses the port to 9 and turns the senders
            // field into a one-entry list.
            clic(R.id.btnGuardarCorreo)
            val p = prefs()
            assertTrue(p.correoActivo)
            assertEquals(9, p.correoPuerto)
            assertEquals(Prefs.CORREO_INTERVALO_DEF, p.correoIntervalo)
            assertEquals(listOf("banco.com"), p.correoRemitentes)
            clic(R.id.btnProbarCorreo)
            // The status text must start with 'Error: ', and the same text is stored in
            // correoEstado.
            Ayuda.esperarHilos { texto(R.id.tvCorreoEstado).startsWith("Error") }
            assertTrue(texto(R.id.tvCorreoEstado).startsWith("Error: "))
            assertEquals(texto(R.id.tvCorreoEstado), p.correoEstado)
        }
    }

    @Test fun equiposCodigoAsociacionHijosYSincronizacion() {
        servidor = Ayuda.Servidor()
        val padre = Ayuda.Equipo("padre-1", servidor!!.url, "3001112233")
        val hijo = Ayuda.Equipo("hijo-2", servidor!!.url, "3204445566")
        // usar returns its block's last value, so codigoHijo holds the child's own code. As in
        // ServidorTest.asociar, the device syncs before it asks for a code.
        val codigoHijo = hijo.usar { Sincronizador.sincronizar(ctx, true); Asociacion.pedirCodigo(ctx)!!.codigo }
        val codigoPadre = padre.usar { p ->
            p.bienvenidaHecha = true
            with(abrir()) {
                clic(R.id.btnTabEquipos)
                clic(R.id.btnSincronizar)
                Ayuda.esperarHilos { texto(R.id.tvSincronizacion).startsWith("Sincronizado") }
                // The parent's first sync, with nothing queued, reports 0 payments sent.
                assertTrue(texto(R.id.tvSincronizacion).startsWith("Sincronizado, 0 pagos enviados"))
                assertEquals("ID del equipo: padre-1", texto(R.id.tvCuenta))
                clic(R.id.btnCompartirId)
                // Sharing sends the same line that tvCuenta shows.
                assertEquals("ID del equipo: padre-1", compartido())
                // Choosing the child role writes Prefs.ROL_HIJO at once and hides the parent-only
                // group. Choosing the parent role shows the group again.
                clic(R.id.rbHijo)
                assertEquals(Prefs.ROL_HIJO, p.rol)
                assertFalse(visible(R.id.grupoSoloPrincipal))
                clic(R.id.rbPadre)
                assertTrue(visible(R.id.grupoSoloPrincipal))
                clic(R.id.btnCodigoNuevo)
                Ayuda.esperarHilos { texto(R.id.tvCodigo).startsWith("Codigo") }
                // The six digits are taken out of the code text. This is the block's value, so it
                // becomes codigoPadre.
                Regex("Codigo: (\\d{6}) \\(vale 600 segundos\\)").find(texto(R.id.tvCodigo))!!.groupValues[1]
            }
        }
        // The child proposes the parent's code first and stays pendiente until the parent enters
        // the child's code below.
        hijo.usar { assertEquals("pendiente", Asociacion.proponer(ctx, codigoPadre, false).estado) }
        padre.usar {
            with(abrir()) {
                clic(R.id.btnTabEquipos)
                escribir(R.id.etCodigoOtro, codigoHijo)
                clic(R.id.btnAsociar)
                Ayuda.esperarHilos { texto(R.id.tvEstadoAsoc).isNotEmpty() }
                assertEquals("Equipos asociados", texto(R.id.tvEstadoAsoc))
                clic(R.id.btnRefrescarHijos)
                Ayuda.esperarHilos { texto(R.id.tvHijos).startsWith("hijo-2") }
                // A child line joins id, name ('sin nombre' when there is none) and phone with ' ·
                // '.
                assertEquals("hijo-2 · sin nombre · 3204445566", texto(R.id.tvHijos))
            }
        }
        hijo.usar { p ->
            p.bienvenidaHecha = true
            with(abrir()) {
                clic(R.id.btnTabEquipos)
                clic(R.id.btnRefrescar)
                // After refreshing, the child shows its role and holds the parent's phone number.
                Ayuda.esperarHilos { texto(R.id.tvRol) == "Rol: hijo" }
                assertEquals("3001112233", p.telefonoPadre)
            }
        }
        padre.usar {
            with(abrir()) {
                clic(R.id.btnTabEquipos)
                escribir(R.id.etHijoQuitar, "hijo-2")
                // Unpairing is done by child id. Afterwards the children list shows its empty
                // text.
                clic(R.id.btnDesasociar)
                Ayuda.esperarHilos { texto(R.id.tvEstadoAsoc) == "Equipo desasociado" }
                assertEquals("Sin hijos asociados", texto(R.id.tvHijos))
            }
        }
    }

    @Test fun acercaVersionActualizacionLicenciaYCompartir() {
        val version = File.createTempFile("version", ".json")
        // A version file with versionCode 2, a download url and notes, handed to the server built
        // next.
        version.writeText("""{"versionCode": 2, "versionName": "2.0", "url": "http://127.0.0.1/app.apk", "notas": "Mejoras"}""")
        servidor = Ayuda.Servidor(version)
        val p = prefs()
        p.urlActualizacion = servidor!!.url
        p.bienvenidaHecha = true
        Sincronizador.sincronizar(ctx, true)
        with(abrir()) {
            clic(R.id.btnTabAcerca)
            // The app reports version 1.0, so versionCode 2 in the file counts as newer.
            assertEquals("Version 1.0", texto(R.id.tvVersion))
            clic(R.id.btnBuscarActualizacion)
            Ayuda.esperarHilos { texto(R.id.tvActualizacion).startsWith("Hay") }
            // The message is the versionName followed by the notes on a new line.
            assertEquals("Hay version nueva: 2.0\nMejoras", texto(R.id.tvActualizacion))
            assertTrue(visible(R.id.btnDescargar))
            clic(R.id.btnDescargar)
            // Download opens the file's url, read back from the data of the launched intent.
            assertEquals("http://127.0.0.1/app.apk", abierta().dataString)
            // Rewriting the file to versionCode 1 makes the same button report the app as current
            // and hide the download button.
            version.writeText("""{"versionCode": 1, "versionName": "1.0", "url": "", "notas": ""}""")
            clic(R.id.btnBuscarActualizacion)
            Ayuda.esperarHilos { texto(R.id.tvActualizacion) == "Esta al dia" }
            assertFalse(visible(R.id.btnDescargar))
            escribir(R.id.etLicencia, "ABC-123")
            // The server rejects this key. A toast says so and the license line stays at
            // demostracion.
            clic(R.id.btnInstalarLicencia)
            Ayuda.esperarHilos { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("Licencia NO valida para este equipo", ShadowToast.getTextOfLatestToast())
            assertEquals("Licencia: demostracion", texto(R.id.tvLicencia))
            clic(R.id.btnCompartir)
            val resumen = compartido()!!
            // The shared summary starts with a fixed header, and it lists the program as not
            // activated while the service shows as active.
            assertTrue(resumen.startsWith("JAMY QR NOTIFY - ESTADO"))
            assertTrue(resumen.contains("Programa activado: no\nServicio activo: si\n"))
        }
        version.delete()
    }
}
