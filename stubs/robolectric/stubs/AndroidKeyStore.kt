// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider under that
// name with a KeyStore and an AES KeyGenerator that takes a KeyGenParameterSpec, keys kept in
// memory. Llave's encrypted prefs (MasterKey, Tink) need it. The tests install it.
package stubs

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
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "Stand-in del AndroidKeyStore") {
    init {
        put("KeyStore.AndroidKeyStore", Almacen::class.java.name)
        put("KeyGenerator.AES", Generador::class.java.name)
    }

    class Almacen : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = claves[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(a: String, k: Key, p: CharArray?, c: Array<Certificate>?) {
            claves[a] = k
        }
        override fun engineSetKeyEntry(a: String, k: ByteArray, c: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(a: String, c: Certificate) =
            throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { claves.remove(alias) }
        override fun engineAliases() = Collections.enumeration(claves.keys)
        override fun engineContainsAlias(alias: String) = claves.containsKey(alias)
        override fun engineSize() = claves.size
        override fun engineIsKeyEntry(alias: String) = claves.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /**
     * Only the alias and key size are read from the spec. Purposes, block modes and padding are
     * ignored, which the device keystore enforces.
     */
    class Generador : KeyGeneratorSpi() {
        private var alias = ""
        private var bits = 256

        // android.security.keystore.KeyGenParameterSpec, read by reflection.
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            bits = params.javaClass.getMethod("getKeySize").invoke(params) as Int
        }
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize }
        override fun engineGenerateKey(): SecretKey {
            val bytes = ByteArray((if (bits > 0) bits else 256) / 8).also { SecureRandom().nextBytes(it) }
            // The key is a SecretKeySpec whose raw bytes can be read, unlike a device keystore
            // key.
            return SecretKeySpec(bytes, "AES").also { claves[alias] = it }
        }
    }

    companion object {
        /**
         * One static map shared by every instance. It outlives reinstalls within the JVM.
         */
        private val claves = ConcurrentHashMap<String, Key>()

        fun instalar() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStore())
        }
    }
}
