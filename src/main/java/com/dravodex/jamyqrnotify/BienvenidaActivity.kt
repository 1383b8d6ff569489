package com.dravodex.jamyqrnotify

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

/** Pasos de la primera vez: que hace la app y los permisos que necesita. */
class BienvenidaActivity : AppCompatActivity() {

    private var paso = 0

    private val textos = listOf(
        "Este programa lee en voz alta los pagos que llegan a su celular: avisos del banco, SMS, " +
            "correo y mensajes de WhatsApp.",
        "Para leer los SMS de pago y reconocer al dueño necesita los permisos de SMS y contactos.",
        "Para leer los avisos del banco y de WhatsApp, active el acceso a las notificaciones.",
        "Para que siga escuchando con la pantalla apagada, quite el ahorro de bateria.",
        "Resumen"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bienvenida)
        vista<Button>(R.id.btnPermisoSms).setOnClickListener { Permisos.pedirSmsYContactos(this) }
        vista<Button>(R.id.btnPermisoNotif).setOnClickListener { Permisos.abrirNotificaciones(this) }
        vista<Button>(R.id.btnPermisoBateria).setOnClickListener { Permisos.pedirBateria(this) }
        vista<Button>(R.id.btnAtras).setOnClickListener { if (paso > 0) { paso--; mostrar() } }
        vista<Button>(R.id.btnSiguiente).setOnClickListener { siguiente() }
        mostrar()
    }

    override fun onResume() {
        super.onResume()
        mostrar()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (Permisos.tiene(this, android.Manifest.permission.READ_CONTACTS)) Seguro.limpiarCache()
        mostrar()
    }

    private fun siguiente() {
        if (paso < textos.size - 1) { paso++; mostrar(); return }
        Prefs(this).bienvenidaHecha = true
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun mostrar() {
        vista<TextView>(R.id.tvPaso).text = "Paso ${paso + 1} de ${textos.size}"
        vista<ProgressBar>(R.id.pbPaso).apply { max = textos.size; progress = paso + 1 }
        vista<TextView>(R.id.tvTexto).text = textos[paso]
        visible(R.id.btnPermisoSms, paso == 1)
        visible(R.id.btnPermisoNotif, paso == 2)
        visible(R.id.btnPermisoBateria, paso == 3)
        visible(R.id.tvResumenFinal, paso == 4)
        visible(R.id.btnAtras, paso > 0)
        if (paso == 4) {
            val faltan = Permisos.faltantes(this)
            vista<TextView>(R.id.tvResumenFinal).text =
                if (faltan.isEmpty()) "No falta nada: todo listo." else "Todavia falta: $faltan"
        }
        vista<Button>(R.id.btnSiguiente).text = if (paso == 4) "Empezar" else "Siguiente"
    }

    private fun visible(id: Int, si: Boolean) {
        vista<View>(id).visibility = if (si) View.VISIBLE else View.GONE
    }

    private fun <T : View> vista(id: Int): T = ActivityCompat.requireViewById(this, id)
}
