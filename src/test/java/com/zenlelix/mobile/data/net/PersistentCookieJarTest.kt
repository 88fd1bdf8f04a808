/*
 * Tests PersistentCookieJar over a CookieStore that holds strings. Cookies from responses are sent
 * on later requests, written to the store, and read back by a new jar over the same store. The
 * stored entries used here are a domain, a tab, then the cookie text. Expired entries, entries
 * with no domain and entries with no tab are not reloaded. The namesFor and receive helpers call
 * the okhttp CookieJar methods directly, so no server is needed. The first test instead goes
 * through ApiClientFactory and MockWebServer to check the real Cookie headers sent. The last class
 * uses a store whose save throws.
 */
package com.zenlelix.mobile.data.net

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Returns the set of name=value pairs the jar would attach to a request for the URL.
 */
private fun PersistentCookieJar.namesFor(url: String) = loadForRequest(url.toHttpUrl()).map { "${it.name}=${it.value}" }.toSet()

/**
 * Parses each Set-Cookie string against the URL; the !! makes an unparseable string fail the test.
 */
private fun PersistentCookieJar.receive(url: String, vararg setCookies: String) =
    saveFromResponse(url.toHttpUrl(), setCookies.map { Cookie.parse(url.toHttpUrl(), it)!! })

class PersistentCookieJarTest {
    @Test
    fun responseCookiesAreSentBackAndReloadedByANewJarOverTheSameStore() {
        // Port 0 lets the system choose a free port on the loopback address.
        val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
        try {
            val url = "http://127.0.0.1:${server.port}/api/auth/status"
            fun OkHttpClient.get() = newCall(Request.Builder().url(url).build()).execute().close()
            // Waits up to 5 seconds for the next request. The Cookie header is split into a set
            // because its order is not fixed; a missing header gives null.
            fun cookieHeader() = server.takeRequest(5, TimeUnit.SECONDS)!!.getHeader("Cookie")?.split("; ")?.toSet()

            val store = InMemoryCookieStore()
            val client = ApiClientFactory.create(PersistentCookieJar(store))
            // The first response sets two cookies and the second sets none. The first request has
            // nothing to send, and the second must carry both.
            server.enqueue(MockResponse().addHeader("Set-Cookie", "sid=abc; Max-Age=3600; Path=/").addHeader("Set-Cookie", "anon=1; Path=/"))
            server.enqueue(MockResponse())
            client.get()
            assertEquals(null, cookieHeader())
            client.get()
            assertEquals(setOf("sid=abc", "anon=1"), cookieHeader())

            // A restart: a fresh jar and client over the same store send both cookies, session one included.
            server.enqueue(MockResponse())
            // sid has a Max-Age but anon has no expiry at all, yet both are still sent after the
            // reload.
            ApiClientFactory.create(PersistentCookieJar(store)).get()
            assertEquals(setOf("sid=abc", "anon=1"), cookieHeader())
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun hostOnlyAndDomainCookiesKeepTheirScopeAcrossReload() {
        val store = InMemoryCookieStore()
        // d is a domain cookie, h is host-only for api.example.com, and p is limited to the /jobs
        // path.
        PersistentCookieJar(store).receive(
            "https://api.example.com/login",
            "d=1; Domain=example.com; Path=/",
            "h=2; Path=/",
            "p=3; Path=/jobs",
        )
        val reloaded = PersistentCookieJar(store)
        // The root path gets d and h but not p.
        assertEquals(setOf("d=1", "h=2"), reloaded.namesFor("https://api.example.com/"))
        // A path under /jobs also gets p.
        assertEquals(setOf("d=1", "h=2", "p=3"), reloaded.namesFor("https://api.example.com/jobs/1"))
        // The www host gets only the domain cookie, because h is bound to api.example.com.
        assertEquals(setOf("d=1"), reloaded.namesFor("https://www.example.com/"))
        assertEquals(emptySet<String>(), reloaded.namesFor("https://example.org/"))

        // Same name, domain and path replaces; the same name at another path is a separate cookie.
        reloaded.receive("https://api.example.com/", "h=9; Path=/", "h=8; Path=/jobs")
        // Four cookies result: h=9 replaces h=2 at /, while h=8 at /jobs is stored beside it.
        assertEquals(setOf("d=1", "h=9", "h=8", "p=3"), PersistentCookieJar(store).namesFor("https://api.example.com/jobs"))
    }

    @Test
    fun anExpiredCookieRemovesTheStoredOneAndStaleEntriesAreNotReloaded() {
        val store = InMemoryCookieStore()
        val jar = PersistentCookieJar(store)
        jar.receive("https://example.com/", "sid=abc; Path=/", "keep=1; Path=/")
        // A cookie with Max-Age=0 removes the earlier sid from the jar and from the store.
        jar.receive("https://example.com/", "sid=; Max-Age=0; Path=/")
        // The text after the tab and before the first ';' is the stored name=value.
        assertEquals(listOf("keep=1"), store.load().map { it.substringAfter('\t').substringBefore(';') })
        assertEquals(setOf("keep=1"), jar.namesFor("https://example.com/"))
        assertEquals(setOf("keep=1"), PersistentCookieJar(store).namesFor("https://example.com/"))

        // Writes entries straight into the store, bypassing the jar, so that loading can be
        // checked against malformed and expired entries.
        store.save(
            listOf(
                "example.com\told=1; expires=Thu, 01 Jan 2015 00:00:00 GMT; path=/",
                "\tnodomain=1; path=/",
                "no tab at all",
                "example.com\tok=1; path=/",
            ),
        )
        assertEquals(setOf("ok=1"), PersistentCookieJar(store).namesFor("https://example.com/"))
    }
}

@RunWith(RobolectricTestRunner::class)
class PersistentCookieJarStoreFailureTest {
    @Test
    fun aStoreThatFailsToSaveLeavesCookiesInMemory() {
        // Loading yields nothing, and every save throws BadPaddingException.
        val failing = object : CookieStore {
            override fun load() = emptyList<String>()
            override fun save(entries: List<String>) = throw javax.crypto.BadPaddingException("keystore gone")
        }
        val jar = PersistentCookieJar(failing)
        jar.receive("https://example.com/", "sid=abc; Path=/")
        // receive did not throw, and the cookie is still served from memory even though the store
        // refused it.
        assertTrue("sid=abc" in jar.namesFor("https://example.com/"))
    }
}
