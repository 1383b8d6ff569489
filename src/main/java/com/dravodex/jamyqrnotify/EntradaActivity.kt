package com.dravodex.jamyqrnotify

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Pantalla de entrada. Decide a dónde va: a la bienvenida si es la primera
 * vez, o directo a la principal si ya está lista.
 */
class EntradaActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val p = Prefs(this)
        val destino = if (p.bienvenidaHecha) MainActivity::class.java else BienvenidaActivity::class.java
        startActivity(Intent(this, destino))
        finish()
    }
}
