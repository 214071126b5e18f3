package com.ixsaria.apscout

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts the controller's password and API key on this phone (AES-256-GCM). The key is made at
 * random on first use and kept in the app's private preferences, apart from sites.json, which
 * holds only "enc1:" + Base64(IV + ciphertext).
 */
object Secret {
    private const val PREFIX = "enc1:"

    private fun key(): SecretKey {
        Prefs.sp.getString("secretKey", null)?.let { return SecretKeySpec(Base64.decode(it, Base64.NO_WRAP), "AES") }
        val k = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        Prefs.sp.edit().putString("secretKey", Base64.encodeToString(k.encoded, Base64.NO_WRAP)).commit()
        return k
    }

    /** An empty value stays empty, so "not set" needs no key. */
    fun enc(s: String): String {
        if (s.isEmpty()) return ""
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
        return PREFIX + Base64.encodeToString(iv + c.doFinal(s.toByteArray()), Base64.NO_WRAP)
    }

    /** What enc gave, back as it was; "" for an empty value or one this phone's key can't open. */
    fun dec(s: String): String {
        if (!s.startsWith(PREFIX)) return ""
        return runCatching {
            val b = Base64.decode(s.substring(PREFIX.length), Base64.NO_WRAP)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, b, 0, 12))
            String(c.doFinal(b, 12, b.size - 12))
        }.getOrDefault("")
    }
}
