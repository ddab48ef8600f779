/*
 * Dong record holding its id, the apt id it belongs to, and its label.
 */
package com.valdafen.bipf.data

class ModelDong constructor(
    val id:Int,
    val apt:Int,
    val dong:String
)
