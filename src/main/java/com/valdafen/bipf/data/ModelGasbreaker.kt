/*
 * Gas breaker state in which every field is nullable and mutable, so partial data can be held and
 * edited in place.
 */
package com.valdafen.bipf.data

class ModelGasbreaker(
    var name: String?,
    var serial: String?,
    var enabled: Boolean?,
    var contact: String?,
    var valve: String?,
    var timer_lock: String?,
    var timer_lock_remaining: String?,
    var default_timer_lock: String?,
    var volume: Int?
)
