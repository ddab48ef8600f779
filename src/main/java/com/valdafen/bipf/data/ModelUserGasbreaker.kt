/*
 * Same shape as ModelUser: a status code plus a ModelUserItem list.
 */
package com.valdafen.bipf.data

class ModelUserGasbreaker(val status_code: Int, val user: List<ModelUserItem>)
