/*
 * Gives one shared wrapper around a private SharedPreferences file, with typed getters and setters
 * and an encrypted string store. getInstance needs a Context on its first call, which binds the
 * application's preferences and reads ANDROID_ID for the key material. Secure strings store both
 * the preference name and the value as Base64 password-based DES ciphertext. Decrypted values are
 * cached in memory, keyed by the plain key. Encryption and decryption return their input unchanged
 * on any failure.
 */
package jp.quamerix.mobilecall.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class MCIPreferences {

    private static final String TAG = MCIPreferences.class .getSimpleName();

    /**
     * Shared Preferences (preference) 設定情報 ファイル名
     */
    private final static String SHARED_PREFERENCES_NAME = "jp.mcapps_NEW_PREFS";

    private static MCIPreferences instance;

    /**
     * The context is used only on the first call; later calls return the same instance whatever
     * context they pass.
     */
    public static synchronized MCIPreferences getInstance( final Context context ) {
        if (instance == null) {
            instance = new MCIPreferences();
            instance.preferences = context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            instance.androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return instance;
    }

    private SharedPreferences preferences;
    private String androidID;

    /**
     * 文字列を保存
     * @param key キー
     * @param value 値
     */
    public void setString( String key, String value ) {
        // apply() writes to disk in the background, so the call returns before the value is
        // persisted.
        preferences.edit().putString(key, value).apply();
    }

    /**
     * 文字列を読み込む
     * @param key キー
     * @return 値
     */
    public String getString( String key ) {
        // A missing key gives null.
        return preferences.getString(key, null);
    }

    /**
     * 真偽値を保存
     * @param key キー
     * @param value 値
     */
    public void setBoolean( String key, boolean value ) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * 真偽値を読み込む
     * @param key キー
     * @return 値
     */
    public boolean getBoolean( String key ) {
        // A missing key gives false, the same as a stored false.
        return preferences.getBoolean(key, false);
    }

    /**
     * int値を保存
     * @param key キー
     * @param value 値
     */
    public void setInt( String key, int  value ) {
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * int値を読み込む
     * @param key キー
     * @return 値
     */
    public int getInt( String key ) {
        // Integer.MIN_VALUE marks a missing key, so that value cannot be told apart from absence.
        return preferences.getInt(key, Integer.MIN_VALUE);
    }

    /**
     * long値を保存
     *
     * @param key キー
     * @param value 値
     */
    @SuppressWarnings("unused")
    public void setLong( String key, long value ) {
        preferences.edit().putLong(key, value).apply();
    }

    /**
     * long値を読み込む
     * @param key キー
     * @return 値
     */
    public long getLong( String key ) {
        // Long.MIN_VALUE marks a missing key.
        return preferences.getLong(key, Long.MIN_VALUE);
    }

    /**
     * 復号済み文字列のキャッシュ
     */
    private final Map<String,String> secureCache = new HashMap<>();

    /**
     * セキュア（暗号化）データ取得
     * @param key キー
     * @return 値
     */
    public String getSecureString(String key) {
        // キャッシュ確認
        String cached = secureCache.get(key);
        // The cache is keyed by the plain key and filled by reads and writes; only storing null
        // removes an entry.
        if (cached != null) {
            return cached;
        }
        // The fixed password and salt make encryption deterministic, so the same key always maps
        // to the same preference name and the lookup finds what setSecureString wrote.
        String encryptedKey = encrypt(key);
        String encryptedValue = preferences.getString(encryptedKey, null);
        if (encryptedValue == null) {
            return null;
        }
        // When decryption fails, the stored text comes back unchanged, and that text is cached as
        // the value.
        String decrypted = this.decrypt(encryptedValue);
        if (decrypted != null) {
            // 値（暗号検索）キャッシュ
            secureCache.put(key, decrypted);
        }
        if (decrypted == null) {
            return "";
        }
        return decrypted;
    }

    /**
     * セキュア（暗号化）データ設定
     * @param key キー
     * @param value 値
     */
    public void setSecureString(String key, String value) {
        String encryptedKey = encrypt(key);
        // A null value deletes both the stored entry and its cached copy.
        if (value == null) {
            secureCache.remove(key);
            preferences.edit().remove(encryptedKey).apply();
        } else {
            String encryptedValue = encrypt(value);
            if (encryptedValue == null) {
                return;
            }
            // 値キャッシュ
            secureCache.put(key, value);
            // The cache is updated before the background write, so reads in this process see the
            // new value at once.
            preferences.edit().putString(encryptedKey, encryptedValue).apply();
        }
    }

    /**
     * 暗号化
     * @param plaintext プレーンテキスト
     * @return 暗号テキスト（失敗時はプレーンテキスト）
     */
    private String encrypt(String plaintext) {
        try {
            // A null input encrypts as an empty byte array.
            byte[] clearText= plaintext != null ? plaintext.getBytes(StandardCharsets.UTF_8) : new byte[0];
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            // The password joins the device's ANDROID_ID with a fixed suffix, so values written on
            // one device do not decrypt under another ID.
            String keyString = this.androidID + "justそむランドムジャンだいよ";
            SecretKey key = factory.generateSecret(new PBEKeySpec(keyString.toCharArray()));
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            // The salt is the UTF-8 bytes of the same string as the password, with an iteration
            // count of 20.
            cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(keyString.getBytes(StandardCharsets.UTF_8),20));
            byte[] encrypted = cipher.doFinal(clearText);
            // NO_WRAP keeps the Base64 text on one line, so it works as a preference name.
            return new String(Base64.encode(encrypted, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "Warning, could not encrypt the value.  Returned plaintext.  " + e.getMessage());
            // On failure, the key or value is stored under its plain text instead.
            return plaintext;
        }
    }

    /**
     * 暗号解読
     * @param ciphertext 暗号テキスト
     * @return プレーンテキスト（失敗時は暗号テキスト）
     */
    private String decrypt(String ciphertext) {
        try {
            // DEFAULT decoding also accepts the NO_WRAP text produced by encrypt.
            byte[] encodedText = ciphertext != null ? Base64.decode(ciphertext, Base64.DEFAULT) : new byte[0];
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            String keyString = this.androidID + "justそむランドムジャンだいよ";
            SecretKey key = factory.generateSecret(new PBEKeySpec(keyString.toCharArray()));
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            cipher.init(Cipher.DECRYPT_MODE, key,new PBEParameterSpec(keyString.getBytes(StandardCharsets.UTF_8),20));
            byte[] decryptedBytes = cipher.doFinal(encodedText);
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "Warning, could not decrypt the value.  It may be stored in plaintext.  " + e.getMessage());
            // Returning the input lets plain values stored after an encryption failure still be
            // read back.
            return ciphertext;
        }
    }
}
