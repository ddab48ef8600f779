/*
 * Lazily builds one Retrofit with the scalars converter and one AirService, then returns the
 * cached service on each later call.
 */
package com.valdafen.bipf.net

import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

object AirServiceFactory {

    private var retrofit: Retrofit? = null
    private var service: AirService? = null

    fun get(): AirService {
        if (retrofit == null) {
            retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("bipf.air.url", "http://192.168.6.1/"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
        }
        if (service == null) {
            service = retrofit!!.create(AirService::class.java)
        }
        return service!!
    }
}
