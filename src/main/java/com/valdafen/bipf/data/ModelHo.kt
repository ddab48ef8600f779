/*
 * Ho record holding its id, the dong id it belongs to, and its label.
 */
package com.valdafen.bipf.data

class ModelHo constructor(
    val id:Int,
    val dong:Int,
    val ho:String
)
