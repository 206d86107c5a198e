package app

import android.radioparadise.com.core.app.App
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import testing.AppTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class SmokeTest {
    @Test
    fun appStarts() {
        assertNotNull(RuntimeEnvironment.getApplication() as App)
    }
}
