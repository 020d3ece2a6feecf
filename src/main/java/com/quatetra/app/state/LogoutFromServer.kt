package com.quatetra.app.state

import com.quatetra.app.network.ApiClient
import com.quatetra.app.push.PushRegistrationManager

internal suspend fun logoutFromServer(token: String) {
    // Server-side logout failures are ignored; the local session is always cleared.
    runCatching {
        // If unregistering throws, the server logout is skipped, but clearSession below still
        // runs.
        ApiClient.token = token
        PushRegistrationManager.unregisterCurrentDevice(token)
        ApiClient.apiService.logout()
    }
    ApiClient.clearSession()
}
