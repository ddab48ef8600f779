/*
 * Gson maps the JSON keys namespace, from and id onto the overridden EventHeader members.
 */
package com.valdafen.bipf.data

import com.google.gson.annotations.SerializedName

data class WebEventHeader(
    @SerializedName("namespace")
    override val namespace: String,
    @SerializedName("from")
    override val from: String,
    @SerializedName("id")
    override val id: String
) : EventHeader()
