/*
 * Wraps the library endpoints of ApiClient.apiService: loading the workspace, toggling favourites,
 * reading a choir's repertoire, assigning a score to a choir, searching users and sharing a work.
 * Most calls check the response's success flag and throw IllegalStateException carrying the server
 * message, or a fallback key when that is blank. getChoirRepertoire is the exception and returns
 * its response unchecked. Ids that are zero or negative are sent as null or filtered out before a
 * request is built. The class holds no state, so calls can happen in any order.
 */
package com.quatetra.app.library

import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.ChoirRepertoireResponse
import com.quatetra.app.network.LibraryAssignmentEntry
import com.quatetra.app.network.LibraryAssignmentToggleRequest
import com.quatetra.app.network.LibraryAssignmentToggleResponse
import com.quatetra.app.network.LibraryShareRequest
import com.quatetra.app.network.LibraryShareResponse
import com.quatetra.app.network.LibraryShareUser
import com.quatetra.app.network.LibraryWorkspaceResponse
import com.quatetra.app.network.RepertoireFavoriteRequest
import com.quatetra.app.network.RepertoireFavoriteResponse

class LibraryRepository {

    suspend fun loadLibrary(): LibraryWorkspaceResponse {
        val response = ApiClient.apiService.getLibraryWorkspace()
        // A null success counts as failure, and the thrown message may be empty.
        if (response.success != true) {
            throw IllegalStateException(response.message.orEmpty())
        }
        return response
    }

    suspend fun setFavorite(
        assignmentId: Int,
        favorite: Boolean,
        choirId: Int
    ): Boolean {
        // A choir id of zero or below is sent as null: 0 gives choir_id = null, while 5 stays 5.
        val safeChoirId = choirId.takeIf { it > 0 }
        val response = ApiClient.apiService.toggleRepertoireFavorite(
            RepertoireFavoriteRequest(
                assignment_id = assignmentId,
                favorite = favorite,
                choir_id = safeChoirId
            )
        )
        // Either flag being true is enough to pass, so the call throws only when neither success
        // nor ok is true.
        if (response.success != true && response.ok != true) {
            throw IllegalStateException(response.message.orEmpty())
        }
        // The server's favourite value wins, and the requested value is returned only when the
        // response omits it.
        return response.favorite ?: favorite
    }

    /**
     * The success flag is not checked here, so callers must inspect the response themselves.
     */
    suspend fun getChoirRepertoire(choirId: Int): ChoirRepertoireResponse =
        ApiClient.apiService.getChoirRepertoire(choirId)

    suspend fun assignScoreToChoir(
        scoreId: Int,
        choirId: Int,
        repertoireId: Int?,
        sendNotification: Boolean
    ): LibraryAssignmentToggleResponse {
        val response = ApiClient.apiService.libraryAssignmentToggle(
            LibraryAssignmentToggleRequest(
                score_id = scoreId,
                assignments = listOf(
                    LibraryAssignmentEntry(
                        choir_id = choirId,
                        assigned = true,
                        repertoire_id = repertoireId?.takeIf { it > 0 }
                    )
                ),
                send_notification = sendNotification
            )
        )
        if (response.success != true) {
            throw IllegalStateException(response.message.orEmpty().ifBlank { "assignment_toggle_failed" })
        }
        return response
    }

    suspend fun searchShareUsers(query: String): List<LibraryShareUser> {
        val q = query.trim()
        val response = ApiClient.apiService.libraryShareSearchUsers(q)
        if (response.success != true) {
            throw IllegalStateException(response.message.orEmpty().ifBlank { "share_users_failed" })
        }
        // A missing user list yields an empty result, and users with non-positive ids are dropped.
        return (response.users ?: emptyList()).filter { it.id > 0 }
    }

    suspend fun shareLibraryWork(
        scoreId: Int,
        userIds: List<Int>,
        sendNotification: Boolean
    ): LibraryShareResponse {
        val response = ApiClient.apiService.libraryShareItem(
            LibraryShareRequest(
                item_type = "work",
                item_id = scoreId,
                user_ids = userIds.distinct().filter { it > 0 },
                permission = "assign",
                send_notification = sendNotification
            )
        )
        if (response.success != true) {
            throw IllegalStateException(response.message.orEmpty().ifBlank { "share_failed" })
        }
        return response
    }
}
