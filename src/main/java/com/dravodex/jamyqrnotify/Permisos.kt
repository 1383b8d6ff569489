/*
 * Checks and requests the SMS, contacts, notification-access and battery-optimization permissions
 * the app relies on. The check functions read the current state on every call, and faltantes
 * combines them into one readable list. The request functions only show the runtime dialog or open
 * the matching system settings screen, so the outcome arrives later and is not a return value.
 */
package com.dravodex.jamyqrnotify

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** Que permisos faltan por darse. */
object Permisos {

    /** Los que se piden juntos: recibir, leer y enviar SMS, y contactos. */
    val SMS_Y_CONTACTOS = arrayOf(
        Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
        Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS
    )

    /**
     * Asks for all four permissions at once with request code 1, which comes back to the
     * activity's permission-result callback.
     */
    fun pedirSmsYContactos(act: Activity) = ActivityCompat.requestPermissions(act, SMS_Y_CONTACTOS, 1)

    fun abrirNotificaciones(act: Activity) =
        act.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))

    fun pedirBateria(act: Activity) = act.startActivity(
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + act.packageName)))

    fun tiene(ctx: Context, permiso: String): Boolean {
        return ContextCompat.checkSelfPermission(ctx, permiso) == PackageManager.PERMISSION_GRANTED
    }

    fun accesoNotificaciones(ctx: Context): Boolean {
        // Reads the secure setting that lists enabled notification listeners and looks for this
        // app's package name in it; null means no listener is enabled.
        val activos = Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners")
        return activos != null && activos.contains(ctx.packageName)
    }

    fun bateriaLibre(ctx: Context): Boolean {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }

    /** Lista legible de lo que falta. */
    fun faltantes(ctx: Context): String {
        val faltan = mutableListOf<String>()
        if (!tiene(ctx, Manifest.permission.RECEIVE_SMS)) faltan += "SMS"
        if (!tiene(ctx, Manifest.permission.READ_SMS)) faltan += "leer SMS"
        if (!tiene(ctx, Manifest.permission.SEND_SMS)) faltan += "enviar SMS"
        if (!tiene(ctx, Manifest.permission.READ_CONTACTS)) faltan += "contactos"
        if (!accesoNotificaciones(ctx)) faltan += "notificaciones"
        if (!bateriaLibre(ctx)) faltan += "bateria"
        // Gives an empty string when nothing is missing, otherwise labels joined by commas, for
        // example "SMS, bateria".
        return faltan.joinToString(", ")
    }
}
