/*
 * Gives JVM tests a keystore provider named AndroidKeyStore that holds AES secret keys in memory
 * only. install registers one provider with a KeyGenerator service and a KeyStore service.
 * Generator files each new key under its spec's alias in the shared keys map. Store reads,
 * replaces, lists and deletes entries in that same map, so a key generated once is found by any
 * later KeyStore instance.
 */
package com.zenlelix.mobile

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * The device's "AndroidKeyStore", which the JVM lacks: AES keys made by KeyGenerator under the
 * alias of their KeyGenParameterSpec and found again by KeyStore. One provider serves the whole
 * JVM, so the spec is read by reflection (each Robolectric sandbox loads its own Android classes).
 */
object FakeAndroidKeyStore {
    /**
     * Every Generator and Store reads and writes this one map, and each call on it is
     * synchronized. Entries last until they are deleted or the object is unloaded.
     */
    private val keys = Collections.synchronizedMap(HashMap<String, Key>())

    fun install() {
        // Returns at once if a provider with this name is already registered, so repeated installs
        // add it once. After Security.removeProvider, a new one is registered.
        if (Security.getProvider(NAME) != null) return
        Security.addProvider(object : Provider(NAME, "1.0", "test keystore") {
            init {
                // newInstance builds the engine directly rather than loading the named class, and
                // each lookup gets a new Store over the shared map.
                putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
                    override fun newInstance(parameter: Any?): Any = Store()
                })
                putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
                    override fun newInstance(parameter: Any?): Any = Generator()
                })
            }
        })
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        /**
         * Only the init that takes a spec sets the alias. These two ignore their arguments and
         * keep any alias set earlier.
         */
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Reflection lets a spec from any sandbox's Android classes work. A spec without
            // getKeystoreAlias makes getMethod throw NoSuchMethodException.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        }
        /**
         * The key is 32 bytes (256 bits) from SunJCE, rewrapped as a SecretKeySpec. Generating
         * twice for alias a leaves only the second key under a.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(KeyGenerator.getInstance("AES", "SunJCE").apply { init(256) }.generateKey().encoded, "AES")
                .also { keys[alias] = it }
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        /**
         * Entries carry no certificates, so this lookup and the next two always return null.
         */
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date? = null
        /**
         * Overwrites any entry with that alias, and the chain is dropped.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Copies the aliases when called, so later inserts or deletes do not show in this
         * enumeration.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        /**
         * Nothing is written or read, so load(null) succeeds and the entries live only in memory.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    private const val NAME = "AndroidKeyStore"
}
