/*
 * Declares the Retrofit endpoints of the main backend. They cover master lookups for apt, dong and
 * ho lists, login and member registration, FCM token upload, invitations, and terms and privacy
 * texts. They also register, list and remove gas breakers and motion, air-quality and floor-noise
 * sensors. Most calls take the Authorization header value verbatim from the caller, and form posts
 * are URL-encoded. Each call returns a typed model and runs only when the returned Call is
 * executed or enqueued.
 */
package com.valdafen.bipf.net

import com.valdafen.bipf.data.ModelApt
import com.valdafen.bipf.data.ModelDeleteAirSensor
import com.valdafen.bipf.data.ModelDeleteGasbreaker
import com.valdafen.bipf.data.ModelDeleteNoiseSensor
import com.valdafen.bipf.data.ModelDeleteUser
import com.valdafen.bipf.data.ModelDeleteUserGasbreaker
import com.valdafen.bipf.data.ModelDeleteUserMotion
import com.valdafen.bipf.data.ModelDong
import com.valdafen.bipf.data.ModelGasbreaker
import com.valdafen.bipf.data.ModelHo
import com.valdafen.bipf.data.ModelLogin
import com.valdafen.bipf.data.ModelMember
import com.valdafen.bipf.data.ModelMotionSensors
import com.valdafen.bipf.data.ModelPostAirSensor
import com.valdafen.bipf.data.ModelPostGasbreaker
import com.valdafen.bipf.data.ModelPostInvitation
import com.valdafen.bipf.data.ModelPostMember
import com.valdafen.bipf.data.ModelPostMotionSensor
import com.valdafen.bipf.data.ModelPostNoiseSensor
import com.valdafen.bipf.data.ModelPostTokenFCM
import com.valdafen.bipf.data.ModelPostUserEmail
import com.valdafen.bipf.data.ModelPostUserapp
import com.valdafen.bipf.data.ModelPostValidation
import com.valdafen.bipf.data.ModelPrivate
import com.valdafen.bipf.data.ModelTerms
import com.valdafen.bipf.data.ModelUser
import com.valdafen.bipf.data.ModelUserGasbreaker
import com.valdafen.bipf.data.ModelUserMotion
import com.valdafen.bipf.data.ModelUserapp
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

public interface IoTService {

    /**
     * Needs no Authorization header and takes no filter, so it returns the whole list.
     */
    @GET("master/apt")
    fun getMasterAptList() : Call<List<ModelApt>>

    /**
     * Sends the apt id as a query, so apt=3 requests master/dong?apt=3.
     */
    @GET("master/dong")
    fun getMasterDongList(@Query("apt") apt: Int) : Call<List<ModelDong>>

    /**
     * Same pattern one level down, filtered by the dong id.
     */
    @GET("master/ho")
    fun getMasterHoList(@Query("dong") dong: Int) : Call<List<ModelHo>>

    /**
     * The token argument is sent unchanged as the Authorization header, so any scheme prefix must
     * already be part of it.
     */
    @GET("api/member")
    @Headers("Accept: */*")
    fun getMember(@Header("Authorization") token: String): Call<ModelMember>

    /**
     * Registration with no Authorization header; ho, phone and token_fcm go as form fields, and
     * this path keeps a trailing slash unlike the GET above.
     */
    @POST("api/member/")
    @FormUrlEncoded
    @Headers("Accept: */*")
    fun postMember(
        @Field("ho") ho: Int,
        @Field("phone") phone: String,
        @Field("token_fcm") token_fcm: String
    ): Call<ModelPostMember>

    /**
     * The token is sent twice, once as the Authorization header and once as the form field named
     * token, next to the FCM token.
     */
    @POST("api/token_fcm/")
    @FormUrlEncoded
    @Headers("Accept: */*")
    fun postTokenFCM(
        @Header("Authorization") token: String,
        @Field("token") fieldToken: String,
        @Field("token_fcm") token_fcm: String
    ): Call<ModelPostTokenFCM>

    /**
     * Removal is a form POST keyed by phone, not an HTTP DELETE.
     */
    @POST("api/user/delete/")
    @Headers("Accept: */*")
    @FormUrlEncoded
    fun deleteApiUser(
        @Header("Authorization") token: String,
        @Field("phone") phone: String
    ): Call<ModelDeleteUser>

    /**
     * The guest is identified only by phone_guest.
     */
    @POST("api/invitation/request/")
    @Headers("Accept: */*")
    @FormUrlEncoded
    fun postInvitationRequest(
        @Header("Authorization") token: String,
        @Field("phone_guest") phone_guest: String
    ): Call<ModelPostInvitation>

    /**
     * Also unauthenticated, and takes the same ho and phone fields as postMember.
     */
    @POST("api/validation/request/")
    @FormUrlEncoded
    @Headers("Accept: */*")
    fun postValidation(
        @Field("ho") ho: Int,
        @Field("phone") phone: String
    ): Call<ModelPostValidation>

    /**
     * Plain GET with no headers, so the phone number travels in the URL query string.
     */
    @GET("api/login")
    fun getLogin(@Query("phone") phone: String):  Call<ModelLogin>

    @GET("api/gasbreaker/")
    @Headers("Accept: */*")
    fun getGasbreaker(@Header("Authorization") token: String):  Call<ModelGasbreaker>

    /**
     * Registers a gas breaker from a name and a serial.
     */
    @POST("api/gasbreaker/")
    @Headers("Accept: */*")
    @FormUrlEncoded
    fun postGasbreaker(
        @Header("Authorization") token: String,
        @Field("name") name: String,
        @Field("serial") serial: String
    ): Call<ModelPostGasbreaker>

    /**
     * Deletion here is a GET carrying only the Authorization header, so nothing but the token
     * identifies what is removed.
     */
    @GET("api/gasbreaker/delete/")
    @Headers("Accept: */*")
    fun deleteGasbreaker(@Header("Authorization") token: String):  Call<ModelDeleteGasbreaker>

    @GET("api/user")
    @Headers("Accept: */*")
    fun getApiUser(@Header("Authorization") token: String): Call<ModelUser>

    @GET("api/userapp/")
    @Headers("Accept: */*")
    fun getUserapp(@Header("Authorization") token: String):  Call<ModelUserapp>

    /**
     * Fields come from a map, so the caller chooses the keys, and each entry becomes one
     * URL-encoded form field.
     */
    @POST("api/userapp/")
    @Headers("Accept: */*")
    @FormUrlEncoded
    fun postUserapp(
        @Header("Authorization") token: String,
        @FieldMap params: Map<String, String>
    ): Call<ModelPostUserapp>

    /**
     * The terms text is fetched without authentication, as is the privacy text below.
     */
    @GET("api/userapp/termsservice/")
    fun getApiTerms():  Call<ModelTerms>

    @GET("api/userapp/privatepolicy/")
    fun getApiPrivate():  Call<ModelPrivate>

    /**
     * Sends a single email field alongside the Authorization header.
     */
    @POST("api/user/email/")
    @Headers("Accept: */*")
    @FormUrlEncoded
    fun postUserEmail(
        @Header("Authorization") token: String,
        @Field("email") email: String
    ): Call<ModelPostUserEmail>

    /**
     * Differs from getUserMotion only in lacking the user/ path segment and in its result type.
     */
    @GET("api/motion_sensor/")
    @Headers("Accept: */*")
    fun getMotionSensors(@Header("Authorization") token: String):  Call<ModelMotionSensors>

    /**
     * Registers a sensor from device_id and a free-text location.
     */
    @POST("api/motion_sensor/")
    @FormUrlEncoded
    @Headers("Accept: */*")
    fun postMotionSensor(
        @Header("Authorization") token: String,
        @Field("device_id") device_id: String,
        @Field("location") location: String
    ): Call<ModelPostMotionSensor>

    @GET("api/user/motion_sensor/")
    @Headers("Accept: */*")
    fun getUserMotion(@Header("Authorization") token: String):  Call<ModelUserMotion>

    /**
     * Removal by phone under the user/ prefix, shaped like deleteUserGasbreaker.
     */
    @POST("api/user/motion_sensor/delete/")
    @Headers("Accept: */*")
    @FormUrlEncoded
    fun deleteUserMotion(
        @Header("Authorization") token: String,
        @Field("phone") phone: String
    ): Call<ModelDeleteUserMotion>

    @GET("api/user/gasbreaker/")
    @Headers("Accept: */*")
    fun getUserGasbreaker(@Header("Authorization") token: String):  Call<ModelUserGasbreaker>

    /**
     * Same shape as deleteUserMotion, but for gas breakers.
     */
    @POST("api/user/gasbreaker/delete/")
    @Headers("Accept: */*")
    @FormUrlEncoded
    fun deleteUserGasbreaker(
        @Header("Authorization") token: String,
        @Field("phone") phone: String
    ): Call<ModelDeleteUserGasbreaker>

    /**
     * Another GET-based delete that carries only the token.
     */
    @GET("api/air_quality/delete/")
    @Headers("Accept: */*")
    fun deleteAirSensor(@Header("Authorization") token: String):  Call<ModelDeleteAirSensor>

    /**
     * Air-quality registration sends device_id only, with no location field, unlike
     * postMotionSensor.
     */
    @POST("api/air_quality/")
    @Headers("Accept: */*")
    @FormUrlEncoded
    fun postAirSensor(
        @Header("Authorization") token: String,
        @Field("device_id") device_id: String
    ): Call<ModelPostAirSensor>

    /**
     * Floor-noise registration uses the same single-field form as postAirSensor.
     */
    @POST("api/floor_noise/")
    @Headers("Accept: */*")
    @FormUrlEncoded
    fun postNoiseSensor(
        @Header("Authorization") token: String,
        @Field("device_id") device_id: String
    ): Call<ModelPostNoiseSensor>

    /**
     * GET-based delete that mirrors deleteAirSensor.
     */
    @GET("api/floor_noise/delete/")
    @Headers("Accept: */*")
    fun deleteNoiseSensor(@Header("Authorization") token: String):  Call<ModelDeleteNoiseSensor>
}
