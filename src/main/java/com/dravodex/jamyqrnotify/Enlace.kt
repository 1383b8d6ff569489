package com.dravodex.jamyqrnotify

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.SmsManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * El enlace entre el teléfono del negocio y los de los hijos.
 *
 * Cuando entra un pago, el negocio manda un SMS a cada hijo. El mensaje lleva
 * solo la información, con una marca al inicio para que el hijo lo reconozca.
 *
 * Formato del mensaje, siempre en este orden y separado por barras:
 *
 *   QRN|<consecutivo>|<monto sin comas>|<pagador>|<hora como HHMM>
 *
 * Un monto sin comas y el pagador en mayúsculas, sin acentos ni caracteres
 * raros.
 */
object Enlace {

    const val MARCA = "QRN"
    private const val MAX_NOMBRE_SMS = 20

    class Aviso(val consecutivo: Int, val monto: Long?, val pagador: String,
                val hora: String)

    fun armarSms(consecutivo: Int, monto: Long?, pagador: String?,
                 fecha: Long): String {
        val hora = SimpleDateFormat("HHmm", Locale.getDefault()).format(Date(fecha))
        val montoTxt = monto?.toString() ?: ""
        val nombre = limpiarParaSms(pagador ?: "")
        return "$MARCA|$consecutivo|$montoTxt|$nombre|$hora"
    }

    /**
     * Deja el nombre apto para el SMS: sin acentos, sin eñes, sin caracteres
     * raros, todo en mayúsculas y corto.
     */
    fun limpiarParaSms(n: String): String {
        var t = MessageClassifier.limpiarTexto(n).uppercase()
        t = t.replace(Regex("[^A-Z0-9 ]"), " ")
        t = t.replace(Regex("\\s+"), " ").trim()
        if (t.length > MAX_NOMBRE_SMS) t = t.substring(0, MAX_NOMBRE_SMS).trim()
        return t
    }

    /**
     * Lee un mensaje del enlace. Devuelve null si no es mensaje para este
     * sistema o si no tiene la forma esperada.
     */
    fun leerSms(cuerpo: String): Aviso? {
        val t = cuerpo.trim()
        if (!t.startsWith(MARCA + "|")) return null
        val partes = t.split("|")
        if (partes.size < 5) return null
        val consecutivo = partes[1].trim().toIntOrNull() ?: return null
        val monto = partes[2].trim().toLongOrNull()
        val pagador = partes[3].trim()
        val hora = partes[4].trim()
        return Aviso(consecutivo, monto, pagador, hora)
    }

    /**
     * Convierte la hora HHMM del SMS a un momento del día de hoy para guardar
     * el registro. Si algo anda mal usa el momento actual.
     */
    fun horaAMillis(hora: String): Long {
        if (hora.length != 4) return System.currentTimeMillis()
        val hh = hora.substring(0, 2).toIntOrNull() ?: return System.currentTimeMillis()
        val mm = hora.substring(2, 4).toIntOrNull() ?: return System.currentTimeMillis()
        val c = Calendar.getInstance()
        c.set(Calendar.HOUR_OF_DAY, hh)
        c.set(Calendar.MINUTE, mm)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    /**
     * Manda el aviso de un pago por SMS a los teléfonos de los hijos. Solo lo
     * hace un papá, y solo si el switch de SMS está prendido. Si todavía no hay
     * teléfonos, lo anota y vuelve a pedir la lista.
     */
    fun avisarHijos(ctx: Context, p: Prefs, consecutivo: Int, monto: Long?,
                    pagador: String?, fecha: Long) {
        if (p.rol != Prefs.ROL_PADRE) return
        val conHijos = p.resumenHijos.isNotEmpty() || p.hijosTexto.isNotEmpty()
        if (!p.avisarPorSms) {
            if (conHijos) p.registrarBitacora("AVISO OMITIDO", "hijos",
                "el aviso por SMS esta apagado")
            return
        }
        val destinos = p.telefonosHijos()
        if (destinos.isEmpty()) {
            if (conHijos) {
                p.registrarBitacora("AVISO OMITIDO", "hijos",
                    "sin telefonos de hijos, se vuelve a pedir la lista")
                // volver a pedir la lista en segundo plano
                Thread {
                    try { Asociacion.estado(ctx) } catch (_: Exception) {}
                }.start()
            }
            return
        }
        val cuerpo = armarSms(consecutivo, monto, pagador, fecha)
        try {
            val sms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                ctx.getSystemService(SmsManager::class.java)
            else {
                @Suppress("DEPRECATION")
                SmsManager.getDefault()
            }
            if (sms == null) {
                p.registrarBitacora("AVISO FALLIDO", "hijos",
                    "este celular no tiene servicio de SMS")
                return
            }
            for (n in destinos) {
                try {
                    // el acuse de envio lleva el numero del hijo
                    val intent = Intent(ctx, EnvioSmsReceiver::class.java)
                        .putExtra("numero", n)
                    val acuse = PendingIntent.getBroadcast(ctx, n.hashCode(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    sms.sendTextMessage(n, null, cuerpo, acuse, null)
                } catch (e: Exception) {
                    val detalle = e.message ?: e.javaClass.simpleName
                    p.registrarBitacora("AVISO FALLIDO", n, "$detalle | $cuerpo")
                }
            }
            p.registrarBitacora("AVISO A HIJOS", destinos.size.toString() + " equipos", cuerpo)
        } catch (e: Exception) {
            val detalle = e.message ?: e.javaClass.simpleName
            p.registrarBitacora("AVISO FALLIDO", "hijos", detalle)
        }
    }
}
