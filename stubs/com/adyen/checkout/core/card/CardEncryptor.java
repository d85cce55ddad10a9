// Stand-in for Adyen Checkout 2.x (payment SDK; see Cards): encrypts each given card field on its
// own with the payment session's RSA public key ("<exponent hex>|<modulus hex>"), RSA with PKCS#1
// v1.5 padding, Base64-encoded. The expiry month is sent as two digits, the year as four.
package com.adyen.checkout.core.card;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;

public class CardEncryptor {

    CardEncryptor() {}

    public Callable<EncryptedCard> encryptFields(final Card card, final Date generationTime, final String publicKey) {
        return new Callable<EncryptedCard>() {
            @Override
            public EncryptedCard call() throws EncryptionException {
                // Here generationTime is only checked for null. Adyen's encryptor also writes it
                // into each field's JSON payload, encrypts that payload with AES, and RSA-encrypts
                // only the AES key.
                if (card == null || generationTime == null) {
                    throw new EncryptionException("Card and generation time are required", null);
                }
                PublicKey key = parseKey(publicKey);
                return new EncryptedCard(
                        encrypt(key, card.getNumber()),
                        card.getExpiryMonth() == null ? null : encrypt(key, String.format(Locale.US, "%02d", card.getExpiryMonth())),
                        card.getExpiryYear() == null ? null : encrypt(key, String.valueOf(card.getExpiryYear())),
                        encrypt(key, card.getSecurityCode()));
            }
        };
    }

    private static PublicKey parseKey(String publicKey) throws EncryptionException {
        try {
            String[] parts = publicKey.split("\\|");
            RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(parts[1], 16), new BigInteger(parts[0], 16));
            return KeyFactory.getInstance("RSA").generatePublic(spec);
        } catch (RuntimeException | GeneralSecurityException e) {
            throw new EncryptionException("Invalid public key", e);
        }
    }

    private static String encrypt(PublicKey key, String value) throws EncryptionException {
        if (value == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Encryption failed", e);
        }
    }
}
