/*
 * Carries ten read-only boolean enable flags, one per named feature, plus an integer status code,
 * and none of them can change after construction.
 */
package com.valdafen.bipf.data

class ModelUserapp(
    val enabled_sound: Boolean,
    val enabled_push: Boolean,
    val enabled_gasbreaker: Boolean,
    val enabled_notice: Boolean,
    val enabled_air_quality: Boolean,
    val enabled_air_quality_bad: Boolean,
    val enabled_floor_noise: Boolean,
    val enabled_motion_sensor: Boolean,
    val enabled_parking_guide: Boolean,
    val enabled_tts: Boolean,
    val status_code: Int
)
