package com.dravodex.jamyqrnotify

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Arranque de la app con Robolectric como anfitrion (no es una prueba: no afirma nada).
 * Abre EntradaActivity, sigue la pantalla que ella abre, imprime sus textos y
 * guarda su imagen en target/pantalla.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {

    @Test
    fun arrancar() {
        val pantalla = Ayuda.abrir().act
        val raiz = pantalla.window.decorView
        println("== " + pantalla.javaClass.simpleName)
        imprimir(raiz)
        raiz.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        raiz.layout(0, 0, 720, 1280)
        val imagen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(imagen))
        val archivo = File("target/pantalla.png")
        archivo.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Imagen: " + archivo.absolutePath)
    }

    private fun imprimir(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) imprimir(v.getChildAt(i))
    }
}
