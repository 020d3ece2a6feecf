/*
 * A JUnit rule that, before each test, replaces any running backend stub with a newly started one
 * and resets process-wide state: API session, key store provider, Firebase instances and screen
 * memory caches. The stub's stop handle is kept in the system properties rather than in the rule.
 * That way it outlives the test class instance, and the next test's before() can stop it. No
 * after() is defined, so each stub runs until the next test begins.
 */
package com.quatetra.app

import com.quatetra.app.network.ApiClient
import com.google.firebase.FirebaseApp
import com.quatetra.stub.backend.BackendStub
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment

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
        // Only the stop action is stored, as an AutoCloseable, which is all the next test needs.
        System.getProperties()[RUNNING_KEY] = AutoCloseable { started.stop() }
        stub = started
        // A new process would start without a token or cookies, with a key store of no keys, and
        // with its own FirebaseApp (Robolectric keeps Firebase's static instances from one test to
        // the next).
        ApiClient.clearSession()
        // install removes any earlier provider and starts from an empty key map, so stored
        // credentials from an earlier test cannot be decrypted.
        FakeAndroidKeyStore.install()
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        // ... and with the screens' in-memory caches empty.
        MEMORY_CACHES.forEach { name ->
            val cache = Class.forName("com.quatetra.app.screens.$name")
            // Each cache is a Kotlin object, so its static INSTANCE field holds the singleton.
            // Every field typed as a Map on it is cleared. Class.forName throws if a listed name
            // is absent, which fails the test early.
            val instance = cache.getField("INSTANCE").get(null)
            cache.declaredFields.filter { Map::class.java.isAssignableFrom(it.type) }.forEach { field ->
                field.isAccessible = true
                (field.get(instance) as MutableMap<*, *>).clear()
            }
        }
    }

    /**
     * RUNNING_KEY names the system property that holds the stop handle. MEMORY_CACHES lists simple
     * class names under the screens package.
     */
    private companion object {
        const val RUNNING_KEY = "quatetra.test.runningStub"
        val MEMORY_CACHES = listOf(
            "AttendanceMemoryCache", "AgendaMemoryCache", "HomeEventMemoryCache", "TeamContextMemoryCache",
            "ScoreDocumentMemoryCache", "RenderedPdfMemoryCache", "RenderedPdfPageMemoryCache", "ScoreMixMemoryCache",
        )
    }
}
