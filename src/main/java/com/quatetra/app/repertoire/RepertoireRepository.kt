/*
 * Wraps the two repertoire API calls so that a response either yields its useful value or throws
 * an IllegalStateException carrying the server message. Callers only see returned values or thrown
 * failures.
 */
package com.quatetra.app.repertoire

import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.RepertoireFavoriteRequest
import com.quatetra.app.network.RepertoireWorkspaceData

class RepertoireRepository {
    suspend fun loadRepertoire(choirId: Int): RepertoireWorkspaceData {
        val response = ApiClient.apiService.getRepertoireWorkspace(choirId)
        // A null success flag counts as failure, the same as false.
        if (response.success != true) throw IllegalStateException(response.message.orEmpty())
        return response.data ?: throw IllegalStateException("")
    }

    suspend fun setFavorite(assignmentId: Int, favorite: Boolean, choirId: Int): Boolean {
        // A non-positive choir id is sent as null.
        val response = ApiClient.apiService.toggleRepertoireFavorite(
            RepertoireFavoriteRequest(assignmentId, favorite, choirId.takeIf { it > 0 })
        )
        // The request fails only when neither flag is exactly true.
        if (response.success != true && response.ok != true) throw IllegalStateException(response.message.orEmpty())
        // Falls back to the requested state when the server does not echo it.
        return response.favorite ?: favorite
    }
}
