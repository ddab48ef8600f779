/*
 * Holds an apt's numeric id and its name, both fixed at construction.
 */
package com.valdafen.bipf.data

class ModelApt constructor(
    val id:Int,
    val name:String
)
