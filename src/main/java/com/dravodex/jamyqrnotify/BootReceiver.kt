package com.dravodex.jamyqrnotify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Vuelve a lanzar el servicio de voz cuando el celular arranca o la app se actualiza.
 * Solo arranca el servicio si el switch general esta prendido.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val accion = intent.action ?: return
        // All other broadcasts are ignored.
        if (accion != Intent.ACTION_BOOT_COMPLETED && accion != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val p = Prefs(context)
        // With the general switch off, the device stays silent after a reboot.
        if (!p.general) return
        SpeakerService.iniciar(context)
    }
}
