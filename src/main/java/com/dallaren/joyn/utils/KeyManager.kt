/*
 * Keeps a device's registration ids and an EC key pair in shared preferences and uses them to sign
 * HTTP requests. init stores the device and partition ids, and generate creates a secp256r1 key
 * pair and stores both halves Base64-encoded. createToken reads all of these back and signs a
 * description of the request with SHA256withECDSA. Both init and generate must run before
 * createToken; without a stored key the private key cannot be decoded, and createToken returns an
 * empty string.
 */
package com.dallaren.joyn.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.dallaren.joyn.data.model.RegisterDeviceResponse
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.UUID
import kotlin.text.Charsets
import okhttp3.HttpUrl
import org.spongycastle.jce.provider.BouncyCastleProvider
import timber.log.Timber

class KeyManager(context: Context) {

    companion object {
        init {
            // Runs once when the class is first loaded, putting this provider at top priority
            // before the instance fields below ask for factories and generators by provider name.
            Security.insertProviderAt(BouncyCastleProvider(), 1)

        }

        fun md5(stringToHash: String): String {
            try {
                val messageDigest = MessageDigest.getInstance("MD5")
                messageDigest.update(stringToHash.toByteArray())
                val messageDigestMD5 = messageDigest.digest()
                val stringBuffer = StringBuilder()
                for (bytes in messageDigestMD5) {
                    // Masking with 0xFF drops the sign and setting 0x100 forces three hex digits,
                    // so the substring keeps two with a leading zero: byte 0x0A gives "10a", then
                    // "0a".
                    stringBuffer.append(Integer.toHexString(bytes.toInt() and 0xFF or 0x100).substring(1, 3))
                }
                return stringBuffer.toString()
            } catch (exception: NoSuchAlgorithmException) {
                exception.printStackTrace()
            }

            return ""
        }
    }

    private val ecdh: KeyFactory = KeyFactory.getInstance("ECDH", "SC")
    private val mPrefs: SharedPreferences = context.getSharedPreferences("com.dallaren.joyn", Context.MODE_PRIVATE)

    private val deviceId: String
        get() = mPrefs.getString("deviceId", "")!!.toUpperCase()

    val publicKeyAsBase64: String
        get() = mPrefs.getString("kpA_public", "")

    val privateKeyAsBase64: String
        get() = mPrefs.getString("kpA_private", "")

    /**
     * Decoded from preferences on every access, so a later generate call takes effect on the next
     * token; DEFAULT decoding skips the line breaks that DEFAULT encoding adds.
     */
    private val privateKey: PrivateKey
        get() {
            val privateKeySpec = PKCS8EncodedKeySpec(Base64.decode(privateKeyAsBase64, Base64.DEFAULT))
            return ecdh.generatePrivate(privateKeySpec)
        }

    private val partitionId: String
        get() = mPrefs.getString("partitionId", "")

    fun init(it: RegisterDeviceResponse, msisdn: String) {
        mPrefs.edit()
                .putString("deviceId", it.AppDeviceId)
                .putString("partitionId", it.PartitionId)
                .putString("DEVICE_MSISDN", msisdn)
                .apply()
    }

    fun generate() {

        val parameterSpec = ECGenParameterSpec("secp256r1")
        KeyPairGenerator.getInstance("EC", "SC").apply {
            initialize(parameterSpec, SecureRandom())
            val kpA = generateKeyPair()

            // The public half is X.509-encoded and the private half PKCS#8, the form the
            // privateKey getter decodes.
            val publicKeyAsBase64 = Base64.encodeToString(kpA.public.encoded, Base64.DEFAULT)
            val privateKeyAsBase64 = Base64.encodeToString(kpA.private.encoded, Base64.DEFAULT)

            mPrefs.edit()
                    .putString("kpA_public", publicKeyAsBase64)
                    .putString("kpA_private", privateKeyAsBase64)
                    .apply()
        }
    }

    fun createToken(url: HttpUrl, content: String, httpMethod: String): String {
        var urlLowerAndEncoded = url.toString().toLowerCase()
        try {
            urlLowerAndEncoded = URLEncoder.encode(urlLowerAndEncoded, "utf-8").toLowerCase()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        var md5Content = ""
        if (content.isNotEmpty()) {
            md5Content = md5(content).toUpperCase()
        }

        val unixTimestampS = System.currentTimeMillis() / 1000
        val deviceId = deviceId
        val partitionId = partitionId
        val nonceBytes = UUID.randomUUID().toString().toUpperCase()
        // The fields are joined without separators in this fixed order; an empty body leaves out
        // the MD5 part, so the message then ends with the nonce.
        val message = deviceId + partitionId + httpMethod + urlLowerAndEncoded + unixTimestampS + nonceBytes + md5Content

        try {
            return Signature.getInstance("SHA256WITHECDSA").apply {
                initSign(privateKey)
                update(message.toByteArray())
            }.sign().let {
                // The line breaks from DEFAULT encoding are stripped from the final token, which
                // carries the same id, nonce and timestamp values that were signed.
                Base64.encodeToString(it, Base64.DEFAULT)
            }.let {
                "$deviceId:$partitionId:$nonceBytes:$unixTimestampS:$it".replace("\n", "")
            }
        } catch (e: Exception) {
            // Any failure, including a missing key, ends in an empty token.
            Timber.e(e)
        }
        return ""

    }

}
