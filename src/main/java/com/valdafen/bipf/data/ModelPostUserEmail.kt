/*
 * Holds a single immutable integer status code as its only field.
 */
package com.valdafen.bipf.data

class ModelPostUserEmail(val status_code: Int)
