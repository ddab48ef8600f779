/*
 * Sends ssid and pwd to a CGI path and returns a parsed NoiseResponseModel rather than raw text.
 */
package com.valdafen.bipf.net

import com.valdafen.bipf.data.NoiseResponseModel
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

public interface NoiseService {

    @GET("cgi-bin/ap_connect.cgi")
    fun getApConnect(@Query("ssid") ssid: String, @Query("pwd") pwd: String): Call<NoiseResponseModel>

}
