/*
 * Holds sender details attached to a notification; every field is optional.
 */
package com.quatetra.app.push

data class NotificationSender(
    val id: Int? = null,
    val name: String? = null,
    val display_name: String? = null,
    val profile_image: String? = null,
    val profile_image_url: String? = null
)
