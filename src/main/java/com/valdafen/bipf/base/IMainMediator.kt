/*
 * Contract for the hub that registers the JavaScript bridge and the activity, takes in events, and
 * routes named commands to a target.
 */
package com.valdafen.bipf.base

import com.valdafen.bipf.MainActivity
import com.valdafen.bipf.data.Event

interface IMainMediator {
    fun registerWebAppInterface(_webAppInterface:WebAppInterface)
    fun received(event: Event)
    fun registerActivity(_activity:MainActivity)
    fun sendCommand(command:String, to: String)
}
