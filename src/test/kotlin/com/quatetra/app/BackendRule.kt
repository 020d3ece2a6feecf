package com.quatetra.app

import com.quatetra.app.network.ApiClient
import com.quatetra.stub.backend.BackendStub
import java.net.ServerSocket
import org.junit.rules.ExternalResource

/**
 * Starts a freshly seeded backend stand-in (stubs/) before each test and points the app's
 * ApiClient at it. The port is chosen once per JVM, because ApiClient reads its base URL once per
 * class loader and Robolectric keeps one loader for many test classes.
 */
class BackendRule : ExternalResource() {
    lateinit var stub: BackendStub
        private set

    override fun before() {
        (System.getProperties()[RUNNING_KEY] as? AutoCloseable)?.close()
        val port = System.getProperty(BackendStub.PORT_PROPERTY)?.toIntOrNull()?.takeIf { it > 0 }
            ?: ServerSocket(0).use { it.localPort }.also {
                System.setProperty(BackendStub.PORT_PROPERTY, it.toString())
            }
        val started = BackendStub(requestedPort = port).start()
        System.getProperties()[RUNNING_KEY] = AutoCloseable { started.stop() }
        System.setProperty("quatetra.baseUrl", started.baseUrl)
        stub = started
        // A new process would start without a token or cookies.
        ApiClient.clearSession()
    }

    private companion object {
        const val RUNNING_KEY = "quatetra.test.runningStub"
    }
}
