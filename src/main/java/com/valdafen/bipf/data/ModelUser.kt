/*
 * Pairs a status code with a read-only list of ModelUserItem entries.
 */
package com.valdafen.bipf.data

class ModelUser(val status_code: Int, val user: List<ModelUserItem>)
