/*
 * Immutable position and text pair, compared by value because it is a data class.
 */
package com.valdafen.bipf.data

data class Button(
    val position:String, val text:String
)
