/*
 * Pairs a social media account id with its view count, which defaults to zero.
 */
package com.garrilin.switcher.model

data class SocialMediaView(var socialMediaAccountId: String? = null, var views: Long? = 0)
