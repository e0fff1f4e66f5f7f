package com.qualevia.tapngosdk.security.cipher.spi;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption with a Base64 X.509 public key; the result is Base64 text.
 */
public class RsaCipher {
    public enum Transformation {
        RSA_ECB_OAEP_WITH_SHA1_AND_MGF1_PADDING("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");

        final String name;

        Transformation(String name) {
            this.name = name;
        }
    }

    private final Transformation transformation;
    private final String publicKey;

    /**
     * Only encryption is done here, so the private key may be null.
     */
    public RsaCipher(Transformation transformation, String publicKey, String privateKey) {
        this.transformation = transformation;
        this.publicKey = publicKey;
    }

    public String encrypt(String msg) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance(transformation.name);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(msg.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
