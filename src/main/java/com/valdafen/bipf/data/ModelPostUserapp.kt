/*
 * Read-only holder for one integer status code, with no other fields.
 */
package com.valdafen.bipf.data

class ModelPostUserapp(val status_code: Int)
