/*
 * Response that carries only the status code of posting an invitation.
 */
package com.valdafen.bipf.data

class ModelPostInvitation constructor(
    val status_code:Int
)
