/*
 * Entry with fixed type and phone strings; only isChecked can change afterward.
 */
package com.valdafen.bipf.data

class ModelUserItem(
    val type: String,
    val phone : String,
    var isChecked: Boolean
)
