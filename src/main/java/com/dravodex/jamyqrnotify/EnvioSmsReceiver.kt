/*
 * Logs the outcome of an SMS send, reported by the broadcast's result code, to the log kept by
 * Prefs. The number is read from the intent's "numero" extra, with "?" if absent, and the result
 * code chooses between an "AVISO ENVIADO" entry and an "AVISO FALLIDO" entry that carries the
 * numeric code and a readable cause.
 */
package com.dravodex.jamyqrnotify

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager

class EnvioSmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val numero = intent.getStringExtra("numero") ?: "?"
        val prefs = Prefs(context)
        // Any code other than RESULT_OK, including codes not listed in describir, is logged as a
        // failure.
        when (resultCode) {
            Activity.RESULT_OK -> prefs.registrarBitacora("AVISO ENVIADO", numero, "salio a la red")
            else -> prefs.registrarBitacora(
                "AVISO FALLIDO", numero,
                "codigo $resultCode: ${describir(resultCode)}"
            )
        }
    }

    /**
     * Both short-code errors share one message, and unlisted codes fall to "error desconocido".
     */
    private fun describir(codigo: Int): String = when (codigo) {
        SmsManager.RESULT_ERROR_GENERIC_FAILURE ->
            "falla general: revise saldo, senal o el permiso de SMS"
        SmsManager.RESULT_ERROR_RADIO_OFF ->
            "radio apagada o modo avion"
        SmsManager.RESULT_ERROR_NULL_PDU ->
            "mensaje vacio"
        SmsManager.RESULT_ERROR_NO_SERVICE ->
            "sin servicio de red"
        SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED,
        SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED -> "el sistema bloqueo ese numero"
        SmsManager.RESULT_ERROR_LIMIT_EXCEEDED ->
            "limite de SMS del sistema alcanzado"
        else -> "error desconocido"
    }
}
