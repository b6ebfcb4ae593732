/*
 * Encrypts and decrypts stored preference values with AES/GCM and keeps each value's IV and scheme
 * version in preferences, returning Base64 text. Only PREF_FORUM_EMAIL and PREF_FORUM_AUTH_P have
 * their IV and version recorded on encryption. decrypt reads the email IV for PREF_FORUM_EMAIL and
 * the password IV for every other key. When the stored version for either of those two keys
 * differs from encryptionVersion, decrypt uses the plain AES cipher instead and writes the value
 * back through encrypt.
 */
package com.belmetix.feed;

import android.content.Context;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

class PreferenceCrypto {

    // Version of the AES/GCM scheme stored alongside encrypted values; older values get migrated on read.
    static long encryptionVersion = 1;

    /**
     * The returned text must be stored under preferenceKey. aesGcmEncrypt replaces the saved IV
     * before returning, so the IV no longer matches any ciphertext stored earlier.
     */
    static String encrypt(String preferenceKey, String data)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException
    {
        Timber.d("encrypting %s", preferenceKey);
        byte[] keyBytes = generateKeyBytes();
        // getBytes here and new String in decrypt both use the platform default charset.
        byte[] dataBytes = data.getBytes();
        byte[] encryptedBytes = aesGcmEncrypt(preferenceKey, keyBytes, dataBytes);
        return encodeBase64(encryptedBytes);
    }

    static String decrypt(String preferenceKey, String encodedEncryptedData)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Timber.d("decrypting %s", preferenceKey);
        // Empty stored text returns an empty string before any version or IV lookup.
        if (encodedEncryptedData.isEmpty()) return "";

        String iv;
        // A missing version reads as 0, which differs from 1, so a value with no recorded version
        // takes the legacy path.
        if ( ((preferenceKey.equals("PREF_FORUM_EMAIL") && AppUtils.getPreferenceLong("ENCRYPTION_VERSION_EMAIL", 0L) != encryptionVersion)
                ||
             (preferenceKey.equals("PREF_FORUM_AUTH_P") && AppUtils.getPreferenceLong("ENCRYPTION_VERSION_PWD", 0L) != encryptionVersion))
                    ) {
            return migrateLegacyValue(preferenceKey, encodedEncryptedData);
        }

        String ivKey;
        // Every key other than PREF_FORUM_EMAIL uses the password IV.
        if (preferenceKey.equals("PREF_FORUM_EMAIL"))
            ivKey = "ENCRYPTION_IV_EMAIL";
        else
            ivKey = "ENCRYPTION_IV_PWD";

        iv = AppUtils.getPreferenceString(ivKey, "");
        Timber.d("decrypt ivVal: %s", iv);
        byte[] ivBytes = decodeBase64(iv);
        byte[] encryptedBytes = decodeBase64(encodedEncryptedData);
        byte[] decryptedBytes = aesGcmDecrypt(encryptedBytes, ivBytes);
        return new String(decryptedBytes);
    }

    // Decrypts a value stored with the legacy AES scheme and stores it again with the current scheme.
    private static String migrateLegacyValue(String preferenceKey, String encodedEncryptedData) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Timber.d("converting encryption for %s", preferenceKey);
        byte[] encryptedBytes = decodeBase64(encodedEncryptedData);
        byte[] decryptedBytes = aesDecrypt(encryptedBytes);
        String decryptedData = new String(decryptedBytes);
        // Re-encrypting also writes the new IV and version, so the next decrypt of this key takes
        // the GCM path.
        AppUtils.setPreferenceString(preferenceKey, encrypt(preferenceKey, decryptedData));
        return decryptedData;
    }

    private static byte[] decodeBase64(String encodedEncryptedData) {
        return Base64.decode(encodedEncryptedData, Base64.DEFAULT);
    }

    private static byte[] aesDecrypt(byte[] encryptedBytes)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] raw = loadKeyBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(encryptedBytes);
    }

    private static byte[] aesGcmDecrypt(byte[] encryptedBytes, byte[] iv)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        byte[] raw = loadKeyBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES/GCM/NoPadding");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        IvParameterSpec ivParams = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParams);
        return cipher.doFinal(encryptedBytes);
    }

    /**
     * Returns the bytes from loadKeyBytes, passed through a SecretKeySpec.
     */
    private static byte[] generateKeyBytes() {
        byte[] raw = loadKeyBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        return skeySpec.getEncoded();
    }

    /**
     * The key is the first 16 characters of a string resource, which gives a 128-bit key when each
     * character encodes to one byte. A resource shorter than 16 characters throws
     * StringIndexOutOfBoundsException.
     */
    private static byte[] loadKeyBytes() {
        Context appCtx = MMMApplication.getAppContext();
        String cC = appCtx.getString(R.string.mmm_cC);
        return cC.substring(0, 16).getBytes();
    }

    private static byte[] aesGcmEncrypt(String preferenceKey, byte[] raw, byte[] data)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES/GCM/NoPadding");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed in, so the cipher generates a fresh one. It is read back with getIV and
        // saved for decryption.
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        String ivValue = encodeBase64(cipher.getIV());
        Timber.d("encryption iv value: %s", ivValue);
        if (preferenceKey.equals("PREF_FORUM_EMAIL")) {
            AppUtils.setPreferenceString("ENCRYPTION_IV_EMAIL", ivValue);
            AppUtils.setPreferenceLong("ENCRYPTION_VERSION_EMAIL", encryptionVersion);
        } else
        if (preferenceKey.equals("PREF_FORUM_AUTH_P"))
        {
            AppUtils.setPreferenceString("ENCRYPTION_IV_PWD", ivValue);
            AppUtils.setPreferenceLong("ENCRYPTION_VERSION_PWD", encryptionVersion);
        }
        return cipher.doFinal(data);
    }

    private static String encodeBase64(byte[] array) {
        return Base64.encodeToString(array, Base64.DEFAULT);
    }

}
