/*
 * Device and app details, gathered anew for each subscription fetch's headers.
 */
package com.norvetro.shared.subscription

data class ClientInfo(
    val os: String,
    val osVersion: String,
    val model: String,
    val hwid: String,
    val appVersion: String,
)
