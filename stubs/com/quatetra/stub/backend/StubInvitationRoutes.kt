// Stand-in for the app's REST backend, which can't be had here: the signed-in user's own
// invitations (api/invitations/), the ones addressed to their e-mail that they can still answer.
package com.quatetra.stub.backend

internal fun StubRouter.invitationRoutes() {
    get("api/invitations/") { call ->
        val user = call.user
        val now = store.now()
        val mine = store.invitations
            .filter { it.email != null && it.email.equals(user.email, ignoreCase = true) }
            .onEach { if (it.status == "pending" && now.isAfter(it.expiresAt)) it.status = "expired" }
            .filter { it.status == "pending" && store.membership(user.id, it.choirId) == null }
            .sortedByDescending { it.createdAt }
        jsonReply(200, mine.map { store.invitationJson(it, user) })
    }
}
