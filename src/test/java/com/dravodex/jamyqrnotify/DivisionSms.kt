package com.dravodex.jamyqrnotify

import android.telephony.SmsManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

/**
 * Parte del anfitrion: Robolectric no tiene servicio de SMS y su SmsManager no sabe dividir
 * un texto. Aqui se divide en partes de 160 caracteres, como la red GSM.
 */
@Implements(SmsManager::class)
class DivisionSms : ShadowSmsManager() {
    @Implementation
    fun divideMessage(texto: String): ArrayList<String> = ArrayList(texto.chunked(160))
}
