/*
 * Keeps the running Application in a static field so code without a Context can reach the
 * application context.
 */
package com.valdafen.bipf.base

import android.app.Application
import android.content.Context

class MainApplication :Application(){
    companion object{
        private var instance : MainApplication? = null
        /**
         * Throws if it is called before the Application has been constructed, because instance is
         * still null at that point.
         */
        fun applicationContext() : Context = instance!!.applicationContext
    }
    init {
        instance = this
    }
}
