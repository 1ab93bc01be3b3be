/*
 * Builds once, then caches, a client authorization value: an HS512-signed JWT with scope and
 * platform claims, the switcher audience, a key id header and the issue time, prefixed with
 * "ClientToken ". The string is kept in jwtToken, so setting jwtToken to null makes the next
 * getJwt call build a new token.
 */
package com.garrilin.switcher.util

import com.garrilin.switcher.ui.fragment.gallery.GalleryFragment
import com.garrilin.switcher.util.constants.AppConfig

import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import io.jsonwebtoken.security.Keys

import java.util.Calendar

import kotlin.text.Charsets

object JWTGenerator {

    private val TAG = GalleryFragment::class.java.name
    var jwtToken: String? = null
    private const val AUDIENCE = "switcher"


    fun getJwt(): String? {
        if (jwtToken == null) {
            try {
                var claims = Jwts.claims()
                claims.put("scp", arrayOf("uaa:client"))
                claims.put("pid", "android")
                // If building or signing throws, jwtToken stays null and the next call tries
                // again. No expiry claim is set, and the issue time is fixed at first creation.
                jwtToken = "ClientToken ${Jwts.builder()
                    .setHeaderParam("typ", "JWT")
                    .setClaims(claims)
                    .setAudience(AUDIENCE)
                    .setHeaderParam("kid", AppConfig.JWT_SECRET_KEY_ID)
                    .setIssuedAt(Calendar.getInstance().time)
                    .signWith(Keys.hmacShaKeyFor(AppConfig.JWT_SECRET_KEY!!.toByteArray(Charsets.UTF_8)), SignatureAlgorithm.HS512)
                    .compact()}"
            }
            catch (e : Exception){
                e.printStackTrace()
            }
        }
        Logger.log(TAG, "JWWT jwtToken ${if (jwtToken != null) "generated" else "null"}")
        return jwtToken
    }


}
