/*
 * Registers a JCA provider named AndroidKeyStore with two services. One is a KeyStore whose
 * entries live in an in-memory alias map. The other is an AES KeyGenerator that stores every key
 * it makes under the alias read from its init spec. Both services share that map, so a key
 * generated for an alias is exactly what the store returns for it. install must run before code
 * asks for the provider. Calling it again removes the earlier provider and empties the map.
 */
package com.quatetra.app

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

/**
 * The device's "AndroidKeyStore" provider, which Robolectric lacks: AES keys made by alias and kept
 * in memory, so that EncryptedSharedPreferences (CredentialStore) runs as on a device. Each install
 * starts with no keys, like the new app data of each test.
 */
object FakeAndroidKeyStore {
    private const val NAME = "AndroidKeyStore"
    /**
     * Shared by Generator and Store. synchronizedMap guards single calls, and engineAliases copies
     * the key set before enumerating it.
     */
    private val keys = Collections.synchronizedMap(mutableMapOf<String, SecretKey>())

    fun install() {
        // addProvider does nothing if a provider with the same name is already installed, so the
        // old one is removed first.
        uninstall()
        keys.clear()
        Security.addProvider(object : Provider(NAME, "1.0", "Keys in memory for tests") {
            init {
                // newInstance hands out a fresh Store each time, but every Store reads the same
                // map.
                putService(object : Service(this, "KeyStore", NAME, KeyStoreSpi::class.java.name, null, null) {
                    override fun newInstance(constructorParameter: Any?): Any = Store()
                })
                putService(object : Service(this, "KeyGenerator", "AES", KeyGeneratorSpi::class.java.name, null, null) {
                    override fun newInstance(constructorParameter: Any?): Any = Generator()
                })
            }
        })
    }

    fun uninstall() = Security.removeProvider(NAME)

    private class Generator : KeyGeneratorSpi() {
        private var alias = ""

        // The spec is android.security.keystore.KeyGenParameterSpec, read by name: Robolectric's
        // class loader may differ from this object's.
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // The spec is read by reflection rather than cast. A spec without a getKeystoreAlias
            // method throws here.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        }

        // Init calls without a spec leave the alias from the last spec in place.
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit

        // addProvider put this provider last, so getInstance("AES") picks an earlier AES generator
        // rather than this one. The key is always 256 bits, whatever size the spec asked for.
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also { keys[alias] = it }
    }

    private class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * No creation time is kept: any existing key reports the current time.
         */
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.let { Date() }
        /**
         * Imported keys must be secret keys; any other key type fails the cast.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        /**
         * Enumerates a copy of the aliases, so later changes to the map do not affect an
         * enumeration already handed out.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in keys
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * The map is the whole store: there is nothing to write out, and load leaves the map as it
         * is.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

        private fun unsupported(): Nothing = throw UnsupportedOperationException()
    }
}
