/*
 * On first use, builds an OkHttp client with 30-second connect, read and write timeouts and wraps
 * it in Retrofit with Gson conversion. It then caches the resulting NoiseService and returns it on
 * every later call, with the base URL taken from a system property.
 */
package com.valdafen.bipf.net

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NoiseServiceFactory {

    private var retrofit: Retrofit? = null
    private var service: NoiseService? = null

    fun get(): NoiseService {
        if (retrofit == null) {
            // The client is created only inside the first build, so its timeouts cannot change
            // afterwards.
            var client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()
            retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("bipf.noise.url", "http://192.168.2.1/"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
        if (service == null) {
            service = retrofit!!.create(NoiseService::class.java)
        }
        return service!!
    }
}
