package com.calnevia.internal.network;

import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Encrypts a body for the server: AES with a fresh key (the IV first, then the ciphertext), and
 * that key encrypted with the server's RSA public key (base64 X.509) as the secret.
 */
public final class Encryptor {

    private Encryptor() {
    }

    public static EncryptedBody encrypt(String publicKey, byte[] data) throws IOException {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            SecretKey key = generator.generateKey();
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = aes.getIV();
            byte[] encrypted = aes.doFinal(data);
            byte[] body = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, body, 0, iv.length);
            System.arraycopy(encrypted, 0, body, iv.length, encrypted.length);

            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            return new EncryptedBody(Base64.encodeToString(rsa.doFinal(key.getEncoded()), Base64.NO_WRAP), body);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("Unable to encrypt body", e);
        }
    }
}
