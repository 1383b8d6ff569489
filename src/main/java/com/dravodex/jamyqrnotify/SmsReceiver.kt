package com.dravodex.jamyqrnotify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

class SmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val mensajes = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        if (mensajes.isEmpty()) return

        var remitente: String? = null
        val sb = StringBuilder()
        for (m in mensajes) {
            if (remitente == null) remitente = m.originatingAddress
            sb.append(m.messageBody ?: "")
        }
        val cuerpo = sb.toString()
        if (cuerpo.isBlank()) return

        val prefs = Prefs(context)

        // --- ENLACE: aviso del recibo del PRINCIPAL (si soy hijo). Pasa ANTES de todo.
        if (prefs.rol == Prefs.ROL_HIJO) {
            val aviso = Enlace.leerSms(cuerpo)
            if (aviso != null && esDelPadre(remitente, prefs)) {
                Anunciador.anunciarEnHijo(
                    context, aviso.consecutivo, aviso.monto,
                    aviso.pagador.ifBlank { null },
                    Enlace.horaAMillis(aviso.hora), "sms del principal")
                return
            }
        }

        // --- COMANDOS desde número autorizado ---
        //   "<código> ok" / "<código> off" -> encender/apagar el lector
        //   cualquier otro resto           -> lo procesa ComandosSms o se lee en voz alta
        if (Seguro.esNumeroAutorizado(remitente) && Seguro.empiezaConCodigo(cuerpo)) {
            val resto = Seguro.quitarCodigo(cuerpo)
            when (Seguro.ordenDe(remitente, cuerpo)) {
                Seguro.Orden.ACTIVAR -> {
                    prefs.activada = true
                    prefs.registrarBitacora("ACTIVACION", remitente ?: "?", "programa habilitado")
                    SpeakerService.iniciar(context)
                    SpeakerService.hablar(context, "Programa activado", 2)
                    // Confirmación con el ID para este equipo y el estado de la licencia.
                    ComandosSms.responder(context, remitente,
                        "Programa habilitado.\nID equipo: ${Licencia.idEquipo(context)}\n" +
                        Licencia.estado(context, prefs))
                }
                Seguro.Orden.DESACTIVAR -> {
                    prefs.activada = false
                    prefs.registrarBitacora("APAGADO", remitente ?: "?", "programa bloqueado")
                    ComandosSms.responder(context, remitente, "Programa bloqueado.")
                }
                Seguro.Orden.NINGUNA -> {
                    // Procesar el comando fuera del hilo principal.
                    val pendiente = goAsync()
                    Thread {
                        try {
                            val respuesta = ComandosSms.procesar(context, prefs, resto)
                            if (respuesta != null) {
                                prefs.registrarBitacora("COMANDO", remitente ?: "?", resto)
                                ComandosSms.responder(context, remitente, respuesta)
                            } else if (resto.isNotBlank() && Licencia.habilitada(context, prefs)) {
                                // Mensaje LIBRE: se habla por el celular.
                                prefs.registrarBitacora("MENSAJE AUTORIZADO", remitente ?: "?", resto)
                                SpeakerService.hablar(context, resto, 0)
                            }
                        } catch (_: Exception) {
                        } finally { pendiente.finish() }
                    }.start()
                }
            }
            return
        }

        // --- LECTURA AUTOMÁTICA ---
        // Si el programa no está habilitado, no se avisa ningún pago. Si está, se
        // requiere que estén encendidos el aviso general y el de SMS.
        if (!Licencia.habilitada(context, prefs)) return
        if (prefs.general && prefs.sms) {
            if (excluido(remitente, prefs)) {
                prefs.registrarBitacora("EXCLUIDO", remitente ?: "?", cuerpo)
                return
            }
            val ingreso = ExtractorPago.extraer(cuerpo, System.currentTimeMillis(), prefs) ?: run {
                prefs.registrarBitacora("IGNORADO", remitente ?: "?", cuerpo)
                return
            }
            val numeroRaw = MessageClassifier.normalizarRemitente(remitente)
            if (!MessageClassifier.esRemitenteConfiable(numeroRaw)) {
                // Remitente no confiable: se dice el texto configurado (y los dígitos si se pide).
                var locucion = prefs.textoNoConfiable
                if (prefs.leerDigitos && numeroRaw.isNotEmpty()) {
                    val digitos = numeroRaw.toCharArray().joinToString(", ")
                    locucion = "$locucion Numero: $digitos"
                }
                prefs.registrarBitacora("POR VERIFICAR", remitente ?: "?", cuerpo)
                SpeakerService.hablar(context, locucion, 1)
                return
            }
            Anunciador.anunciar(context, ingreso, Anunciador.ORIGEN_SMS)
        }
    }

    // ¿El SMS viene del teléfono del padre configurado? (al menos 10 dígitos)
    private fun esDelPadre(remitente: String?, p: Prefs): Boolean {
        val pad = Seguro.soloDigitos(p.telefonoPadre)
        if (pad.length < 10) return false
        return Seguro.soloDigitos(remitente) == pad
    }

    // ¿El remitente de este pago debe ignorarse? Se compara por número
    // (al menos 7 dígitos) y por nombre.
    private fun excluido(remitente: String?, p: Prefs): Boolean {
        val lista = p.excluidos
        if (lista.isEmpty()) return false
        val digitos = Seguro.soloDigitos(remitente)
        val nombre  = MessageClassifier.limpiarTexto(remitente ?: "").trim()
        for (e in lista) {
            val eDig = Seguro.soloDigitos(e)
            if (eDig.length >= 7 && eDig == digitos) return true
            if (e.isNotEmpty() && e == nombre) return true
        }
        return false
    }
}
