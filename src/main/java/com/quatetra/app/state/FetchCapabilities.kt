/*
 * Fetches capability data, yielding null when the call throws or the response is unsuccessful.
 */
package com.quatetra.app.state

import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.CapabilityData

internal suspend fun fetchCapabilities(): CapabilityData? {
    val response = runCatching { ApiClient.apiService.getCapabilities() }.getOrNull()
    // Also taken when the call threw, since response is then null.
    if (response?.isSuccessful() != true) {
        return null
    }

    return response.data
}
