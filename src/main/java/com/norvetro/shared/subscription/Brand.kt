/*
 * Brand values passed into deep-link parsing and subscription request headers.
 */
package com.norvetro.shared.subscription

data class Brand(
    val name: String,
    val deepLinkScheme: String,
    val uaMarker: String,
    val siteUrl: String,
)
