/*
 * Builds one Retrofit client with a Gson converter on the first call to get, and returns that same
 * IoTService proxy on every later call. The base URL comes from the system property bipf.iot.url
 * and is read only once, so a later change to the property has no effect.
 */
package com.valdafen.bipf.net

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object IoTServiceFactory {

    private var retrofit: Retrofit? = null
    private var service: IoTService? = null

    fun get(): IoTService {
        if (retrofit == null) {
            retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("bipf.iot.url", "https://iot.example/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
        if (service == null) {
            service = retrofit!!.create(IoTService::class.java)
        }
        return service!!
    }
}
