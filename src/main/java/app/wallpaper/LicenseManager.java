/*
 * Keeps the license state as a JSON object, encrypted with an AES-GCM key from the Android
 * keystore, in an AtomicFile in the no-backup directory. It also posts JSON requests to the
 * license service. readLicense and saveLicense hold the static LOCK, so managers on different
 * threads never interleave file access; readEncrypted and writeEncrypted expect the caller to hold
 * it. applyServerLicense merges a server reply into a license, saves it and bumps an image
 * revision. Checked crypto, IO and JSON failures are rethrown unchecked through sneakyThrow.
 */
package app.wallpaper;

import android.content.Context;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Instant;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseManager {
    private static final String KEY_ALIAS = "solo-license";
    /**
     * Static, so every LicenseManager instance in the process serialises on the same monitor.
     */
    public static final Object LOCK = new Object();
    public static final Object SECONDARY_LOCK = new Object();
    public final Context context;
    /**
     * AtomicFile keeps a backup during writes, so a failed write leaves the previous license
     * readable.
     */
    public final AtomicFile licenseFile;

    public LicenseManager(Context context) {
        // The application context is stored, so a manager never holds on to an activity.
        this.context = context.getApplicationContext();
        licenseFile = new AtomicFile(new File(
                this.context.getNoBackupFilesDir(), "license.enc"
        ));
    }

    /**
     * Active only when the flag is true, the instance id is non-empty and the expiry lies in the
     * future. A missing expiry defaults to Long.MAX_VALUE and never lapses. Any read, decrypt or
     * parse failure counts as inactive.
     */
    public final boolean isActive() {
        synchronized (LOCK) {
            try {
                JSONObject license = readLicense();
                return license.optBoolean("active")
                        && !license.optString("instance_id").isEmpty()
                        && license.optLong("expires_at_ms", Long.MAX_VALUE)
                                > System.currentTimeMillis();
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    public final JSONObject readLicense() {
        // Java monitors are reentrant, so isActive can call this while already holding LOCK.
        synchronized (LOCK) { return readEncrypted(); }
    }

    public final JSONObject readEncrypted() {
        try {
            // With no file yet there is no license; the empty object makes isActive return false.
            if (!licenseFile.getBaseFile().exists()) {
                return new JSONObject();
            }
            // The file holds a 12-byte IV followed by the ciphertext with its 16-byte GCM tag
            // appended, as writeEncrypted writes it.
            byte[] raw = licenseFile.readFully();
            // 12-byte IV, 16-byte GCM tag and at least one byte of data
            if (raw.length < 12 + 16 + 1) {
                throw new Exception("storage_error");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Uses a 128-bit tag with the IV taken from the first 12 bytes. doFinal checks the
            // tag, so a corrupted file or a regenerated key throws instead of returning data.
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(),
                    new GCMParameterSpec(128, raw, 0, 12));
            byte[] plain = cipher.doFinal(raw, 12, raw.length - 12);
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Throwable t) {
            // The original exception, checked or not, reaches the caller unchanged even though
            // none is declared.
            throw sneakyThrow(t);
        }
    }

    public final void saveLicense(JSONObject license) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        synchronized (LOCK) { writeEncrypted(license); }
    }

    public final void writeEncrypted(JSONObject license) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The keystore picks a random IV at init; it is written ahead of the ciphertext so
        // readEncrypted can recover it.
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
        byte[] encrypted = cipher.doFinal(license.toString().getBytes(StandardCharsets.UTF_8));
        FileOutputStream output = null;
        try {
            output = licenseFile.startWrite();
            output.write(cipher.getIV());
            output.write(encrypted);
            licenseFile.finishWrite(output);
        } catch (Exception e) {
            // If startWrite itself failed there is nothing to roll back; otherwise failWrite drops
            // the partial file and keeps the backup.
            if (output != null) {
                licenseFile.failWrite(output);
            }
            throw e;
        }
    }

    public static SecretKey getSecretKey() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // A keystore must be loaded before use; AndroidKeyStore takes no stream.
        store.load(null);
        // The key is created once under the alias and reused. If it disappears, a new key is made,
        // and the existing file then fails its tag check.
        if (!store.containsAlias(KEY_ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"
            );
            generator.init(new KeyGenParameterSpec.Builder(
                    KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        // Keystore keys have no password, hence null.
        return (SecretKey) store.getKey(KEY_ALIAS, null);
    }

    public static JSONObject postRequest(
            String endpoint, JSONObject payload
    ) {
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(
                    System.getProperty("solo.license.url", "https://license.example/api/license/").concat(endpoint)
            ).toURL().openConnection();
            try {
                // Waits at most 15 s to connect and 15 s between reads.
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(15_000);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                // Error bodies come from the error stream, which can be null when the server sent
                // no body.
                InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                if (input == null) {
                    throw new Exception("service_unavailable");
                }
                byte[] body;
                try (InputStream stream = input) {
                    // The body is read through readLimited with a 16 KiB limit before being parsed
                    // as JSON.
                    body = WallpaperRepository.readLimited(stream, 16 * 1024);
                }
                JSONObject result = new JSONObject(new String(body, StandardCharsets.UTF_8));
                // A 404 that reports an inactive or unknown license is a valid answer
                if (code >= 400
                        && !(code == 404 && ("inactive".equals(result.optString("status"))
                        || "not_found".equals(result.optString("status"))))) {
                    throw new Exception(result.optString("error", "service_unavailable"));
                }
                return result;
            } finally {
                // Runs on every path, including failures, so the connection is always
                // disconnected.
                connection.disconnect();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final void applyServerLicense(
            JSONObject license, JSONObject result
    ) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // A missing or null expires_at removes the stored expiry, which isActive treats as never
        // expiring; otherwise an ISO-8601 instant is converted to epoch milliseconds.
        if (result.isNull("expires_at")) {
            license.remove("expires_at_ms");
        } else {
            license.put("expires_at_ms", result.isNull("expires_at")
                    ? Long.MAX_VALUE
                    : Instant.parse(result.getString("expires_at")).toEpochMilli());
        }
        license.put("active", true);
        // The license is saved first and the revision bumped after, so a failed save throws before
        // the revision changes.
        saveLicense(license);
        bumpImageRevision();
    }

    public final void bumpImageRevision() {
        // nanoTime serves only as a value that differs from the previous one, not as a time of
        // day.
        context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE)
                .edit().putLong("image_revision", System.nanoTime()).apply();
    }

    /**
     * Derives a stable id: SHA-256 of the package name, a newline and ANDROID_ID, written as 64
     * lowercase hex digits after the "android-" prefix.
     */
    public final String deviceId() {
        String packageName = context.getPackageName();
        String androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID
        );
        // A null or blank package name or ANDROID_ID fails early rather than hashing a degenerate
        // input.
        if (packageName == null || packageName.codePoints().allMatch(Character::isWhitespace)
                || androidId == null || androidId.codePoints().allMatch(Character::isWhitespace)) {
            throw new IllegalArgumentException("device_identity_unavailable");
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((packageName + '\n' + androidId).getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder("android-");
            for (byte value : hash) {
                // Writes the high nibble and then the low nibble; for example, the byte 0x3F
                // becomes "3f".
                id.append(Character.forDigit((value >>> 4) & 0xF, 16));
                id.append(Character.forDigit(value & 0xF, 16));
            }
            return id.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased. At each call site T is inferred as
        // RuntimeException, so no throws clause is needed. The return type only lets callers write
        // "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
