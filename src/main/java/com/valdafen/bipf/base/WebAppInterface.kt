/*
 * Carries JavaScript calls from the page into the mediator. Each JSON string is parsed into a
 * WebEvent, stored as the latest event, and then forwarded through received.
 */
package com.valdafen.bipf.base

import android.util.Log
import android.webkit.JavascriptInterface

import com.google.gson.Gson
import com.valdafen.bipf.data.WebEvent

class WebAppInterface : IMainColleague {
    private var webEvent: WebEvent?=null
    /**
     * Defaults to the MainMediator object, and init registers this instance with it as soon as it
     * is constructed.
     */
    override var mMediator: IMainMediator = MainMediator
    init {
        mMediator.registerWebAppInterface(this)
    }
    override fun received() {
        // Does nothing until onWebEvent has parsed at least one event.
        webEvent?.let {
            mMediator.received(it)
        }
    }
    @JavascriptInterface
    fun onWebEvent(arg: String){
        webEvent = Gson().fromJson(arg, WebEvent::class.java)
        received()
        Log.d("ARTG", arg)
    }
}
