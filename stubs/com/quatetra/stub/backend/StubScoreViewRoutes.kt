// Stand-in for the app's REST backend, which can't be had here: the detail of one score
// (api/scores/view.php) that the score viewer opens, for the choir it is opened in.
package com.quatetra.stub.backend

internal fun StubRouter.scoreViewRoutes() {
    get("api/scores/view.php") { call ->
        val user = call.user
        val score = call.requireQueryInt("id").let { store.scores[it] } ?: throw StubError.notFound("esa partitura")
        // Without choir_id the detail is read in the user's active choir.
        val choirId = call.query["choir_id"]?.toIntOrNull()?.takeIf { it > 0 } ?: store.activeChoirIdOf(user)
        if (choirId > 0) store.requireMember(user, choirId)
        // Those in the choir whose library holds it or in a choir it is assigned to, and those it
        // was shared with, may open it.
        val allowed = store.membership(user.id, score.libraryChoirId) != null ||
            store.assignmentsOfScore(score.id).any { store.membership(user.id, it.choirId) != null } ||
            store.shares.any { it.scoreId == score.id && it.userId == user.id }
        if (!allowed) throw StubError.forbiddenRole("abrir esta partitura")
        ok(json("success" to true, "data" to store.scoreItemJson(call, score, user, choirId.takeIf { it > 0 })))
    }
}
