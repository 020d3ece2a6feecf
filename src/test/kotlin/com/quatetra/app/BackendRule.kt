package com.quatetra.app

import com.quatetra.app.network.ApiClient
import com.quatetra.stub.backend.BackendStub
import org.junit.rules.ExternalResource

/**
 * Starts a freshly seeded backend stand-in (stubs/) before each test, on the port that the build
 * reserved (quatetra.stub.port; the app's quatetra.baseUrl points there), stopping the one that
 * an earlier test left running.
 */
class BackendRule : ExternalResource() {
    lateinit var stub: BackendStub
        private set

    override fun before() {
        (System.getProperties()[RUNNING_KEY] as? AutoCloseable)?.close()
        val started = BackendStub().start()
        System.getProperties()[RUNNING_KEY] = AutoCloseable { started.stop() }
        stub = started
        // A new process would start without a token or cookies.
        ApiClient.clearSession()
    }

    private companion object {
        const val RUNNING_KEY = "quatetra.test.runningStub"
    }
}
