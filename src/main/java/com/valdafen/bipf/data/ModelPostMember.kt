/*
 * Holds an integer status code with a token string, both read-only.
 */
package com.valdafen.bipf.data

class ModelPostMember(val status_code: Int, val token: String)
