/*
 * Pairs a validation code string with an integer status code, both read-only.
 */
package com.valdafen.bipf.data

class ModelPostValidation(val validation_code: String, val status_code: Int)
