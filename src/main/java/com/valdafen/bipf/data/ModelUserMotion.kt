/*
 * Status code plus a ModelUserItem list, structurally identical to ModelUser and
 * ModelUserGasbreaker.
 */
package com.valdafen.bipf.data

class ModelUserMotion(val status_code: Int, val user: List<ModelUserItem>)
