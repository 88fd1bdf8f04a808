package com.zenlelix.mobile.data.net

import android.util.Log
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Keeps the cookies of every response in memory and writes the unexpired ones to [store], so the
 * anonymous identity survives a restart. Each stored entry is the cookie's domain, a tab, then the
 * cookie in Set-Cookie form; the domain is kept apart because a host-only cookie does not write it.
 */
class PersistentCookieJar(private val store: CookieStore) : CookieJar {
    private val cookies: MutableList<Cookie> = store.load().mapNotNull(::decode).toMutableList()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // A new cookie replaces the one with the same name, domain and path; an expired one only
        // removes it.
        cookies.forEach { cookie ->
            this.cookies.removeAll { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
            this.cookies += cookie
        }
        persist()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        if (cookies.removeAll { it.expiresAt < now }) persist()
        return cookies.filter { it.matches(url) }
    }

    private fun persist() {
        val now = System.currentTimeMillis()
        // A store that fails to encrypt leaves the cookies in memory for this run.
        runCatching { store.save(cookies.filter { it.expiresAt >= now }.map { "${it.domain}\t$it" }) }
            .onFailure { Log.w(TAG, "Cookie store save failed; cookies stay in memory") }
    }

    private fun decode(entry: String): Cookie? {
        val domain = entry.substringBefore('\t', "")
        if (domain.isBlank()) return null
        val url = runCatching { HttpUrl.Builder().scheme("https").host(domain).build() }.getOrNull() ?: return null
        return Cookie.parse(url, entry.substringAfter('\t'))?.takeIf { it.expiresAt >= System.currentTimeMillis() }
    }

    private companion object {
        const val TAG = "ZenlelixCookies"
    }
}
