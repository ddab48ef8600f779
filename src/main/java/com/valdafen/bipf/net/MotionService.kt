/*
 * Like AirService's call, except that the password query parameter is named pw.
 */
package com.valdafen.bipf.net

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

public interface MotionService {

    @GET("ap_connect")
    fun getApConnect(@Query("ssid") ssid: String, @Query("pw") pw: String): Call<String>

}
