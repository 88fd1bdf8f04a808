/*
 * Stores cookie entries as strings. save declares key, cipher and padding exceptions through
 * @Throws, so Java callers must handle those failures.
 */
package com.zenlelix.mobile.data.net

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface CookieStore {
    fun load(): List<String>

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun save(entries: List<String>)
}
