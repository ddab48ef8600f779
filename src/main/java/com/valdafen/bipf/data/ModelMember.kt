/*
 * Member details in which only the email may be null.
 */
package com.valdafen.bipf.data

class ModelMember constructor(
    val address:String,
    val type_service:String,
    val type_member:String,
    val email:String?
)
