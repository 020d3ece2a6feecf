/*
 * Carries a device token and a platform, which defaults to android.
 */
package com.quatetra.app.push

data class FcmDeviceRequest(
    val token: String,
    val platform: String = "android"
)
