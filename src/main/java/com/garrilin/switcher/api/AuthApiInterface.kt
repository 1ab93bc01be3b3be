package com.garrilin.switcher.api

import com.garrilin.switcher.model.ForgotPasswordData
import com.garrilin.switcher.model.RefreshTokenData
import com.garrilin.switcher.model.RegisterData
import com.garrilin.switcher.model.ResetPasswordData
import com.garrilin.switcher.model.Token
import com.garrilin.switcher.model.UserProfile
import com.garrilin.switcher.model.login.AutoLoginData
import com.garrilin.switcher.model.login.LoginData
import com.garrilin.switcher.model.login.SocialLoginData
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * POST and PUT share /uaa-service/token: POST logs in with credentials, while PUT exchanges a
 * refresh token. The login calls return Observable<Token>, so a rejected login surfaces as an
 * HttpException. refreshToken returns Response<Token> instead, so a rejected refresh is emitted as
 * an item with isSuccessful false. AccessTokenAuthenticator relies on that to log out rather than
 * throw from blockingFirst. userProfile is a getter property; each read creates a fresh call. The
 * activation code is placed in the URL path, where Retrofit rejects a null value. ResponseBody
 * results must be consumed or closed by the subscriber.
 */
interface AuthApiInterface {

    /**
     * Register
     *
     * @param registerData the data for register
     * @return the response
     */
    @POST("/uaa-service/register")
    fun register(@Body registerData: RegisterData): Observable<ResponseBody>


    /**
     * Login with username and password
     *
     * @param loginData the login data
     * @return the response with the login information
     */
    @POST("/uaa-service/token")
    fun loginWithUsernameAndPassword(@Body loginData: LoginData): Observable<Token>


    /**
     * Login with facebook
     *
     * @param loginData the login data
     * @return the response with the login information
     */
    @POST("/uaa-service/token/facebook")
    fun loginWithFacebook(@Body loginData: SocialLoginData): Observable<Token>


    /**
     * Login with google
     *
     * @param loginData the login data
     * @return the response with the login information
     */
    @POST("/uaa-service/token/google")
    fun loginWithGoogle(@Body loginData: SocialLoginData): Observable<Token>

    /**
     * Login anonymous
     *
     * @param loginData the auto login data
     * @return the response with the anonymous login information
     */
    @POST("/uaa-service/token/device")
    fun loginAnonymous(@Body loginData: AutoLoginData): Observable<Token>


    /**
     * Login auto
     *
     * @param loginData the auto login data
     * @return the response with the login information
     */
    @POST("/uaa-service/token/skip")
    fun loginAuto(@Body loginData: AutoLoginData): Observable<Token>

    /**
     * Refresh the token
     *
     * @param refreshTokenData the refresh token data
     * @return the response
     */
    @PUT("/uaa-service/token")
    fun refreshToken(@Body refreshTokenData: RefreshTokenData): Observable<Response<Token>>

    /**
     * Get connected users profile
     *
     * @return the response with the user profile
     */
    @get:GET("/uaa-service/user/profile")
    val userProfile: Observable<UserProfile>

    /**
     * Update user profile
     *
     * @param userProfile the user profile
     * @return the response
     */
    @PUT("/uaa-service/user/profile")
    fun updateUserProfile(@Body userProfile: UserProfile): Observable<ResponseBody>

    /**
     * Activate account
     *
     * @param activationCode the activation code
     *
     * @return the response
     */
    @POST("/uaa-service/register/{value}/activate")
    fun activateAccount(@Path("value") activationCode: String): Observable<ResponseBody>

    /**
     * Forgot password
     *
     * @param forgotPasswordData the forgot password data
     * @return the response
     */
    @POST("/uaa-service/password/forgot")
    fun forgotPassword(@Body forgotPasswordData: ForgotPasswordData): Observable<ResponseBody>

    /**
     * Reset password
     *
     * @param registerData the reset password data
     * @return the response
     */
    @POST("/uaa-service/password/reset")
    fun resetPassword(@Body registerData: ResetPasswordData): Observable<ResponseBody>

}
