package com.dravodex.jamyqrnotify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Al encenderse la pantalla o desbloquear el telefono dispara una sincronizacion.
 */
class PantallaReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val accion = intent.action ?: return
        // Only screen-on and unlock trigger a sync. Any other action that reaches this receiver is
        // ignored.
        if (accion != Intent.ACTION_SCREEN_ON && accion != Intent.ACTION_USER_PRESENT) return
        Sincronizador.sincronizarPorPantalla(context)
    }
}
