/*
 * Three nullable strings, readable anywhere but assignable only inside this class.
 */
package com.garrilin.switcher.model

class LinkedInAuthParameters {

    var clientId: String? = null
        private set
    var redirectUri: String? = null
        private set
    var scope: String? = null
        private set
}
