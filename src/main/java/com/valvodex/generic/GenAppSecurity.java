/*
 * Holds static helpers that turn text or device data into keys and digests. MD5 and SHA1 hash a
 * string and pass the bytes to convertToHex. AES and PBKD build raw keys and pass them to
 * encodeString. PBKD also calls getDeviceId for its salt, so it needs the application context to
 * be ready first.
 */
package com.valvodex.generic;

import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class GenAppSecurity {

    public static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            // Each byte gives two lowercase hex digits, high nibble first. For example, 0x3A gives
            // "3" and then "a". The mask after the unsigned shift keeps negative bytes in the
            // range 0 to 15.
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9)) {
                    buf.append((char) ('0' + halfbyte));
                } else {
                    buf.append((char) ('a' + (halfbyte - 10)));
                }
                // The do-while runs exactly twice, because two_halfs++ < 1 is true only on its
                // first check. An empty array returns "".
                halfbyte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String MD5(String text) throws NoSuchAlgorithmException {
        MessageDigest md;
        md = MessageDigest.getInstance("MD5");
        byte[] md5hash;

        // getBytes() uses the platform default charset, so the same text could hash differently
        // where that charset differs.
        md.update(text.getBytes());
        md5hash = md.digest();

        return convertToHex(md5hash);
    }

    public static String SHA1(String text) throws NoSuchAlgorithmException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1Hash;

        md.update(text.getBytes());
        sha1Hash = md.digest();

        return convertToHex(sha1Hash);
    }

    public static String AES() throws NoSuchAlgorithmException {
        SecureRandom keyGen = new SecureRandom();
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // The key size falls back from 256 to 192 to 128 bits if the generator refuses the larger
        // size. An error at 128 is passed on to the caller.
        try {
            generator.init(256, keyGen);
        } catch (Exception e) {
            try {
                generator.init(192, keyGen);
            } catch (Exception e1) {
                generator.init(128, keyGen);
            }
        }
        return encodeString(generator.generateKey().getEncoded());
    }

    public static String PBKD(String password) throws InvalidKeySpecException, NoSuchAlgorithmException {
        char[] chars = password.toCharArray();
        // The salt is the device's ANDROID_ID, so the same password gives different keys on
        // different devices, and the key changes if that ID changes.
        byte[] salt = getDeviceId().getBytes();
        // 256 bits gives 32 bytes, which encodeString turns into 43 characters. The iteration
        // count is the one recommended for PBKDF2-HMAC-SHA1, so that each guess costs as much.
        PBEKeySpec spec = new PBEKeySpec(chars, salt, 1300000, 256);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        return encodeString(skf.generateSecret(spec).getEncoded());
    }

    /**
     * decodeString uses the same flags as encodeString, so it reverses that output.
     */
    public static byte[] decodeString(String encodedKey) {
        return Base64.decode(encodedKey, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static String encodeString(byte[] keyBytes) {
        return Base64.encodeToString(keyBytes, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * This reads GenericApplication.getAppContext(), so it fails if no context has been set yet.
     */
    public static String getDeviceId() {
        return Settings.Secure.getString(
                GenericApplication.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
