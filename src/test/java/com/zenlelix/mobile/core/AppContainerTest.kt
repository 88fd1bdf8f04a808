/*
 * Checks the container ZenlelixApplication builds: its server URL, shared analytics, encrypted
 * cookie storage, and that a second container shares the guest identity. Also checks that without
 * the keystore provider, cookies fall back to memory with a warning.
 */
package com.zenlelix.mobile.core

import com.zenlelix.mobile.TestBackend
import com.zenlelix.mobile.FakeAndroidKeyStore
import com.zenlelix.mobile.ZenlelixApplication
import com.zenlelix.mobile.data.home.HomeTaskType
import java.security.Security
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppContainerTest {
    @Test
    fun applicationBuildsTheContainerAgainstTheConfiguredServerWithOneIdentity() = runBlocking {
        val app = RuntimeEnvironment.getApplication() as ZenlelixApplication
        // TestBackend.container first makes one listJobs call, so the guest session exists before
        // the upload.
        val container = TestBackend.container()
        assertEquals(TestBackend.server.baseUrl, container.apiBaseUrl)
        assertSame(app.analytics, container.analytics)
        assertNull(container.cookieStorageWarning)
        assertEquals("加密持久化已启用", container.cookieStorageLabel)

        // The upload is made with the first container's cookies.
        val job = container.uploadRepository.submit(TestBackend.importedWav(), HomeTaskType.Vocal) {}
        // A second container, as the upload worker builds one, reads the same encrypted cookies and
        // so sees the job as its own.
        assertEquals(job.id, AppContainer(app).connectivityRepository.getJob(job.id).id)
        assertFalse(container.authRepository.loadStatus().authenticated)
    }

    @Test
    fun withoutTheKeystoreCookiesStayInMemoryAndTheScreenIsWarned() {
        TestBackend.server
        // Removing the provider makes encrypted cookie storage unavailable. The finally block
        // restores it so later tests in this JVM keep their keystore.
        Security.removeProvider("AndroidKeyStore")
        try {
            val container = AppContainer(RuntimeEnvironment.getApplication())
            // The label and a non-null warning report the in-memory fallback.
            assertEquals("仅本次运行保存", container.cookieStorageLabel)
            assertNotNull(container.cookieStorageWarning)
        } finally {
            FakeAndroidKeyStore.install()
        }
    }
}
