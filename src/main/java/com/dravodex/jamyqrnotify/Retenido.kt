/*
 * Immutable record of a moment, key, origin, payer and spoken text.
 */
package com.dravodex.jamyqrnotify

class Retenido(
    val momento: Long,
    val clave: String,
    val origen: String,
    val pagador: String,
    val locucion: String
)
