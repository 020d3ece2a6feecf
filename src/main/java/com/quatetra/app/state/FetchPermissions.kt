/*
 * Fetches permissions only when asked; a skipped request and a failed one both yield null, so
 * callers cannot tell them apart.
 */
package com.quatetra.app.state

import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.ProfileResponse

internal suspend fun fetchPermissions(shouldFetch: Boolean): ProfileResponse? {
    if (!shouldFetch) {
        return null
    }

    return runCatching { ApiClient.apiService.getPermissions() }.getOrNull()
}
