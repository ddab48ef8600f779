/*
 * Read-only wrapper around a single integer status code and nothing else.
 */
package com.valdafen.bipf.data

class ModelPostNoiseSensor(val status_code: Int)
