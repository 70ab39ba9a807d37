/*
 * Declares the portal's auth endpoints for Retrofit, which turns each suspend method into an HTTP
 * call returning the raw Response, so callers can read the status and body themselves. The
 * companion object builds the implementation with Gson converting bodies. Each answer is a
 * WebViewResult, typed UserResult for the sign-in and register routes and Any for the password
 * routes.
 */
package com.cytedor.android.app.features.login.data.api

import com.cytedor.android.app.features.login.data.models.ResetPasswordData
import com.cytedor.android.app.features.login.data.models.UserResult
import com.cytedor.android.app.features.login.data.models.WebViewResult
import com.cytedor.android.app.utils.UriConstants
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The portal's auth API.
 */
interface WebViewAuthAPI {
    /**
     * FormUrlEncoded sends each Field as a form parameter instead of a JSON body.
     */
    @FormUrlEncoded
    @POST(UriConstants.LOGIN_ROUTE)
    suspend fun attemptLogin(
        @Field("email") email: String,
        @Field("password") password: String
    ): Response<WebViewResult<UserResult>>

    @FormUrlEncoded
    @POST(UriConstants.GOOGLE_LOGIN_ROUTE)
    suspend fun attemptGoogleLogin(
        @Field("email") email: String,
        @Field("name") name: String,
        @Field("id") id: String
    ): Response<WebViewResult<UserResult>>

    /**
     * The username travels under the form key "name"; the key, not the parameter's position, is
     * what the server reads.
     */
    @FormUrlEncoded
    @POST(UriConstants.REGISTER_ROUTE)
    suspend fun attemptRegister(
        @Field("name") username: String,
        @Field("password") password: String,
        @Field("email") email: String,
        @Field("password_confirmation") confirmPassword: String
    ): Response<WebViewResult<UserResult>>

    @FormUrlEncoded
    @POST(UriConstants.FORGOT_PASSWORD_ROUTE)
    suspend fun forgotPassword(@Field("email") email: String): Response<WebViewResult<Any>>

    /**
     * Without FormUrlEncoded, Gson writes ResetPasswordData as a JSON body keyed by its property
     * names, e.g. confirmPassword.
     */
    @POST(UriConstants.RESET_PASSWORD_ROUTE)
    suspend fun resetPassword(@Body data: ResetPasswordData): Response<WebViewResult<Any>>

    /**
     * Same route as resetPassword but read with GET, carrying token and email in the query string.
     */
    @GET(UriConstants.RESET_PASSWORD_ROUTE)
    suspend fun checkResetToken(
        @Query("token") token: String,
        @Query("email") email: String
    ): Response<WebViewResult<Any>>

    /**
     * getAPI builds a new Retrofit instance every time it is called.
     */
    companion object {
        /**
         * The API's address: the system property "portal.api.url" where it is set (a portal on
         * this machine, say), else UriConstants.BASE_URL.
         */
        fun getAPI(): WebViewAuthAPI = Retrofit.Builder()
            .baseUrl(System.getProperty("portal.api.url", UriConstants.BASE_URL)!!)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(WebViewAuthAPI::class.java)
    }
}
