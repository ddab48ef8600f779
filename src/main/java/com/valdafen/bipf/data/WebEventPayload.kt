/*
 * Gson-mapped payload of five fields; as a data class, its equals compares buttons by array
 * reference, not by contents.
 */
package com.valdafen.bipf.data

import com.google.gson.annotations.SerializedName

data class WebEventPayload(
    @SerializedName("data")
    val data: String,
    @SerializedName("key")
    val key: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("title")
    val title: String,
    @SerializedName("buttons")
    val buttons: Array<Button>
) : EventPayload()
