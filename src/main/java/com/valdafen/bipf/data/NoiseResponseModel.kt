/*
 * Wraps an optional NoiseResponseResult, so callers must handle result being null.
 */
package com.valdafen.bipf.data

class NoiseResponseModel(val result: NoiseResponseResult?)
