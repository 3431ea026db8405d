// STAND-IN for the Android Keystore (the phone's secure element, a device). Robolectric has no
// "AndroidKeyStore" JCA provider; this one keeps the keys in memory (they live as long as the test
// process, like keys on a phone outlive the app's screens). It serves what the app asks of it:
// KeyStore "AndroidKeyStore" (load(null), containsAlias, getEntry, getCertificate for an EC key's
// public half), KeyPairGenerator "EC" and KeyGenerator "AES" initialized with the app's
// KeyGenParameterSpec (alias, EC curve / AES key size). This phone has no StrongBox: a spec that
// asks for one fails with StrongBoxUnavailableException, as on a TEE-only device. Keys are ordinary
// software keys, so Signature / Cipher / KeyAgreement of the default providers work on them; the
// user-authentication and purpose bounds of the spec are not enforced (the biometric prompt is).
// It issues no key-attestation chain (only the unwired AndroidAttestor would read one).
// Install with AndroidKeyStoreProvider.install() (idempotent); reset() empties it.
package keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.SignatureException
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreProvider {
    const val NAME = "AndroidKeyStore"

    private class Held(val key: Key, val certificate: Certificate?, val created: Date = Date())

    private val held = ConcurrentHashMap<String, Held>()

    /** Registers the provider; a copy left by another Robolectric sandbox is replaced. */
    @Synchronized
    fun install() {
        val present = Security.getProvider(NAME)
        if (present is StandInProvider) return
        if (present != null) Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    /** Forgets every key (a fresh phone). */
    fun reset() = held.clear()

    private class StandInProvider : Provider(NAME, "1.0", "Android Keystore stand-in (in memory)") {
        init {
            putService(Svc(this, "KeyStore", NAME) { StandInKeyStore() })
            putService(Svc(this, "KeyPairGenerator", "EC") { EcKeyPairGenerator() })
            putService(Svc(this, "KeyGenerator", "AES") { AesKeyGenerator() })
        }
    }

    // Constructs the SPI directly, so the lookup does not depend on the sandbox's class loader.
    private class Svc(p: Provider, type: String, algorithm: String, val make: () -> Any) :
        Provider.Service(p, type, algorithm, "keystore.AndroidKeyStoreProvider", null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    /** The spec's alias, and the StrongBox refusal this TEE-only phone gives. */
    private fun KeyGenParameterSpec.aliasOnThisPhone(): String {
        if (isStrongBoxBacked) throw StrongBoxUnavailableException("this device has no StrongBox")
        return keystoreAlias
    }

    private class EcKeyPairGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw IllegalArgumentException("$NAME needs a KeyGenParameterSpec")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params !is KeyGenParameterSpec) {
                throw InvalidAlgorithmParameterException("$NAME needs a KeyGenParameterSpec")
            }
            if (params.keySize != -1 && params.keySize != 256 && params.algorithmParameterSpec == null) {
                throw InvalidAlgorithmParameterException("unsupported EC key size ${params.keySize}")
            }
            spec = params
            this.random = random
        }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("not initialized")
            val alias = spec.aliasOnThisPhone()
            // The default P-256 of the Android Keystore, unless the spec names a curve.
            val curve = spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1")
            val software = Security.getProviders("KeyPairGenerator.EC").first { it.name != NAME }
            val pair = KeyPairGenerator.getInstance("EC", software).run {
                if (random != null) initialize(curve, random) else initialize(curve)
                generateKeyPair()
            }
            held[alias] = Held(pair.private, KeyCertificate(pair.public))
            return pair
        }
    }

    private class AesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("$NAME needs a KeyGenParameterSpec")

        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params !is KeyGenParameterSpec) {
                throw InvalidAlgorithmParameterException("$NAME needs a KeyGenParameterSpec")
            }
            if (params.keySize !in setOf(-1, 128, 192, 256)) {
                throw InvalidAlgorithmParameterException("unsupported AES key size ${params.keySize}")
            }
            spec = params
            if (random != null) this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("not initialized")
            val alias = spec.aliasOnThisPhone()
            // 128 bits is the Android Keystore's AES default.
            val bytes = ByteArray((if (spec.keySize == -1) 128 else spec.keySize) / 8).also(random::nextBytes)
            val key = SecretKeySpec(bytes, "AES")
            held[alias] = Held(key, null)
            return key
        }
    }

    /** The certificate the Keystore keeps beside a private key; only its public key is real. */
    private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey(): PublicKey = key
        override fun getEncoded(): ByteArray =
            throw CertificateEncodingException("the keystore stand-in issues no certificate encoding")
        override fun verify(key: PublicKey?) = throw SignatureException("stand-in certificate is unsigned")
        override fun verify(key: PublicKey?, sigProvider: String?) = verify(key)
        override fun toString(): String = "KeyCertificate(${key.algorithm})"
    }

    private class StandInKeyStore : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            if (stream != null) throw IllegalArgumentException("$NAME loads from null only")
        }

        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("$NAME cannot be stored")

        override fun engineGetKey(alias: String, password: CharArray?): Key? = held[alias]?.key
        override fun engineGetCertificate(alias: String): Certificate? = held[alias]?.certificate
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCreationDate(alias: String): Date? = held[alias]?.created
        override fun engineContainsAlias(alias: String): Boolean = held.containsKey(alias)
        override fun engineAliases() = Collections.enumeration(held.keys.toList())
        override fun engineSize(): Int = held.size
        override fun engineIsKeyEntry(alias: String): Boolean = held.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            held.entries.firstOrNull { it.value.certificate === cert }?.key
        override fun engineDeleteEntry(alias: String) {
            held.remove(alias)
        }

        // Keys come from the generators only.
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw KeyStoreException("$NAME stand-in: generate keys with KeyPairGenerator/KeyGenerator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException("$NAME stand-in: generate keys with KeyPairGenerator/KeyGenerator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw KeyStoreException("$NAME stand-in: generate keys with KeyPairGenerator/KeyGenerator")

        // As on Android, entries are read without a protection parameter.
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
            val h = held[alias] ?: return null
            return when (val key = h.key) {
                is PrivateKey -> KeyStore.PrivateKeyEntry(key, arrayOf(h.certificate!!))
                is SecretKey -> KeyStore.SecretKeyEntry(key)
                else -> null
            }
        }
    }
}
