package com.belmerix.onappdroid.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored passwords with AES. The key is made once, on first use, and kept in the
 * app's private preferences on the device.
 */
public class OnAppKeychain {

    private static final String PREFERENCES = "OnAppKeychain";
    private static final String PREFERENCE_KEY = "key";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int KEY_BITS = 256;
    /**
     * AES block size: CBC needs an IV of exactly one block, whatever the key length.
     */
    private static final int IV_LENGTH = 16;

    /**
     * Returns Base64 text of a fresh random IV followed by the cipher text, so the same password
     * encrypts differently each time; null stays null.
     */
    public static String encrypt(String plainText, Context context) {
        if (plainText == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV per call; reusing one would make equal passwords encrypt to equal text.
            new SecureRandom().nextBytes(iv);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(context), new IvParameterSpec(iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));

            // Layout is IV then cipher text. An 8-character ASCII password pads to 16 bytes of
            // cipher text, so 32 bytes are stored, giving 44 Base64 characters.
            byte[] stored = new byte[IV_LENGTH + cipherText.length];
            System.arraycopy(iv, 0, stored, 0, IV_LENGTH);
            System.arraycopy(cipherText, 0, stored, IV_LENGTH, cipherText.length);
            return Base64.encodeToString(stored, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Storing the password in the clear instead would be worse than failing.
            throw new IllegalStateException("Could not encrypt", e);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported on every Java platform, so this is not expected to happen.
            throw new IllegalStateException("Could not encrypt", e);
        }
    }

    /**
     * Reverses encrypt. Null, or text this device's key cannot open, gives null: the account then
     * fails to sign in and the user is asked for the password again.
     */
    public static String decrypt(String encoded, Context context) {
        if (encoded == null) {
            return null;
        }
        try {
            byte[] stored = Base64.decode(encoded, Base64.NO_WRAP);
            // Padding makes real cipher text at least one block long, so anything no longer than
            // the IV alone holds none.
            if (stored.length <= IV_LENGTH) {
                Log.w("OnApp", "Stored password is too short to decrypt");
                return null;
            }

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(context), new IvParameterSpec(stored, 0, IV_LENGTH));
            byte[] plainText = cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
            return new String(plainText, "UTF-8");
        } catch (IllegalArgumentException e) {
            // not Base64
            Log.w("OnApp", "Stored password is not readable", e);
            return null;
        } catch (GeneralSecurityException e) {
            // A key that differs from the one used to encrypt usually fails here as a padding
            // error.
            Log.w("OnApp", "Stored password could not be decrypted", e);
            return null;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("Could not decrypt", e);
        }
    }

    /**
     * Reads the key from the private preferences, making and saving one first if there is none.
     * Synchronized so that two first uses cannot make two keys.
     */
    private static synchronized SecretKey getKey(Context context) throws GeneralSecurityException {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        String storedKey = preferences.getString(PREFERENCE_KEY, null);
        if (storedKey != null) {
            return new SecretKeySpec(Base64.decode(storedKey, Base64.NO_WRAP), "AES");
        }

        // Also reached when the stored key has been removed; a new key then makes every earlier
        // stored password decrypt to null.
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(KEY_BITS, new SecureRandom());
        SecretKey key = generator.generateKey();
        // commit, not apply: the key must be on disk before anything encrypted with it is.
        preferences.edit().putString(PREFERENCE_KEY, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
        return key;
    }
}
