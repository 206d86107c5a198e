package testing

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import server.ApiServer

/**
 * Runs the tests against the replacement API server ([ApiServer.shared], started before the app).
 * Robolectric instruments every class under `android.`, which would take in the app's own package
 * too (and duplicate annotated methods that Moshi then rejects); the app's classes run as written.
 * The server's classes are shared with the sandbox, so tests see the one running server.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    /**
     * Touching the lazy server starts it and sets api.base.url before any test loads the app.
     */
    init {
        ApiServer.shared
    }

    /**
     * Builds on the default config, so Robolectric's other settings stay as they are.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotInstrumentPackage("android.radioparadise.com")
            .doNotAcquirePackage("server")
            .build()
}
