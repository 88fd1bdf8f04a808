package com.zenlelix.mobile.data.net

/**
 * Keeps the entries for this process only; used when the encrypted store cannot be built.
 */
class InMemoryCookieStore : CookieStore {
    private var entries: List<String> = emptyList()

    @Synchronized
    override fun load(): List<String> = entries

    @Synchronized
    override fun save(entries: List<String>) {
        this.entries = entries.toList()
    }
}
