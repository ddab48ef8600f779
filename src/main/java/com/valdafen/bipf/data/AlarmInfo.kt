/*
 * Holds the user's alarm and notification switches as process-wide state. set copies all of them
 * from a ModelUserapp, and getParams turns them into a map from switch name to a string flag.
 */
package com.valdafen.bipf.data

object AlarmInfo {
    /**
     * All flags start false until set is called.
     */
    var enabled_sound: Boolean = false;
    var enabled_push:Boolean = false;
    var enabled_gasbreaker:Boolean = false;
    var enabled_notice:Boolean = false;
    var enabled_air_quality:Boolean = false;
    var enabled_air_quality_bad:Boolean = false;
    var enabled_floor_noise:Boolean = false;
    var enabled_motion_sensor:Boolean = false;
    var enabled_parking_guide:Boolean = false;
    var enabled_tts:Boolean = false;

    /**
     * Overwrites all ten flags from the model at once; it merges and skips nothing.
     */
    fun set (modelUserapp: ModelUserapp) {
        enabled_sound = modelUserapp.enabled_sound
        enabled_push = modelUserapp.enabled_push
        enabled_gasbreaker = modelUserapp.enabled_gasbreaker
        enabled_notice = modelUserapp.enabled_notice
        enabled_air_quality = modelUserapp.enabled_air_quality
        enabled_air_quality_bad = modelUserapp.enabled_air_quality_bad
        enabled_floor_noise = modelUserapp.enabled_floor_noise
        enabled_motion_sensor = modelUserapp.enabled_motion_sensor
        enabled_parking_guide = modelUserapp.enabled_parking_guide
        enabled_tts = modelUserapp.enabled_tts
    }

    /**
     * Builds a new map on every call, keyed by the field names. For example, enabled_sound set to
     * true gives "enabled_sound" mapped to "True".
     */
    fun getParams():Map<String, String>{
        val params:MutableMap<String, String> = mutableMapOf()
        params["enabled_sound"] = boolToStr(enabled_sound)
        params["enabled_push"] = boolToStr(enabled_push)
        params["enabled_gasbreaker"] = boolToStr(enabled_gasbreaker)
        params["enabled_notice"] = boolToStr(enabled_notice)
        params["enabled_air_quality"] = boolToStr(enabled_air_quality)
        params["enabled_air_quality_bad"] = boolToStr(enabled_air_quality_bad)
        params["enabled_floor_noise"] = boolToStr(enabled_floor_noise)
        params["enabled_motion_sensor"] = boolToStr(enabled_motion_sensor)
        params["enabled_parking_guide"] = boolToStr(enabled_parking_guide)
        params["enabled_tts"] = boolToStr(enabled_tts)
        return params
    }

    /**
     * Writes capitalised True and False, unlike Kotlin's toString, which gives lowercase true and
     * false.
     */
    private fun boolToStr(value:Boolean):String{
        return if(value)"True" else "False"
    }
}
