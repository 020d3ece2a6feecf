/*
 * Request body sharing one library item with a list of users.
 */
package com.quatetra.app.network

data class LibraryShareRequest(
    val item_type: String,
    val item_id: Int,
    val user_ids: List<Int>,
    val permission: String = "assign",
    val send_notification: Boolean = true
)
