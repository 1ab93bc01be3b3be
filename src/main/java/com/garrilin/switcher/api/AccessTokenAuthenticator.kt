/*
 * Renews the user's access token when OkHttp reports an authentication challenge, then retries the
 * failed request with it. authenticate calls getNewAccessToken, which blocks on the refresh
 * endpoint and either stores both returned tokens in preferences and AppController or logs out.
 * newRequestWithAccessToken then rebuilds the original request with the new token.
 */
package com.garrilin.switcher.api

import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.model.RefreshTokenData
import com.garrilin.switcher.model.Token
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.PreferencesManager
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class AccessTokenAuthenticator : Authenticator {

    private val TAG: String = AccessTokenAuthenticator::class.java.name

    /**
     * Returning null tells OkHttp to stop retrying and hand the failed response to the caller;
     * with no refresh token stored there is nothing to try.
     */
    override fun authenticate(route: Route?, response: Response): Request? {
        val refreshToken = AppController.refreshToken
        // The lock on this instance makes concurrent challenges refresh one at a time; the inner
        // return exits authenticate directly.
        return if (refreshToken.isEmpty()) null else synchronized(this) {
            val updatedAndroidToken = getNewAccessToken()
            return if (updatedAndroidToken.isEmpty()) null else newRequestWithAccessToken(response.request, updatedAndroidToken)
        }
    }

    private fun getNewAccessToken(): String {
        // blockingFirst waits on the OkHttp thread for the result; the Response<Token> wrapper
        // makes a rejected refresh arrive with isSuccessful false.
        val refreshToken = AppController.retrofit.create<AuthApiInterface>(AuthApiInterface::class.java).refreshToken(RefreshTokenData(AppController.refreshToken, AppController.installationId)).blockingFirst()
        if (refreshToken.isSuccessful) {
            refreshToken.body()?.accessToken?.let { PreferencesManager.putAuthToken(it) }
            refreshToken.body()?.refreshToken?.let { PreferencesManager.putRefreshToken(it) }
            AppController.accessToken = refreshToken.body()?.accessToken ?: ""
            AppController.refreshToken = refreshToken.body()?.refreshToken ?: ""
        } else {
            //refresh failed
            AppController.mInstance.logout()
        }
        return refreshToken.body()?.accessToken ?: ""
    }

    private fun isRequestWithUserAccessToken(response: Response?): Boolean {
        // Only log whether the header is present, never the token itself
        Logger.log(TAG, "Authorization" + (response?.request?.header("Authorization") != null))
        return response != null && response.request.header("Authorization")?.startsWith("UserToken") ?: false
    }

    private fun newRequestWithAccessToken(request: Request, accessToken: String): Request {
        // header() replaces any existing Authorization value instead of adding a second one.
        return request.newBuilder().header("Authorization", "UserToken $accessToken").build()
    }
}
