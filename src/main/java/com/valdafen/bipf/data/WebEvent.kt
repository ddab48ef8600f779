/*
 * Gson-mapped event whose header and payload override Event's members, and whose payload may be
 * null.
 */
package com.valdafen.bipf.data

import com.google.gson.annotations.SerializedName

data class WebEvent(
    @SerializedName("header")
    override val header: WebEventHeader,
    @SerializedName("payload")
    override val payload: WebEventPayload?
) : Event()
