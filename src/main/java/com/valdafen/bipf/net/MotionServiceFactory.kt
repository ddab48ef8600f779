/*
 * Lazily creates and caches one Retrofit and one MotionService, returning the same instance on
 * every call, with raw string responses from the scalars converter.
 */
package com.valdafen.bipf.net

import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

object MotionServiceFactory {

    private var retrofit: Retrofit? = null
    private var service: MotionService? = null

    fun get(): MotionService {
        if (retrofit == null) {
            retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("bipf.motion.url", "http://192.168.4.1:8899/"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
        }
        if (service == null) {
            service = retrofit!!.create(MotionService::class.java)
        }
        return service!!
    }
}
