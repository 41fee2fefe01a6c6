package app.gateway;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class GatewayPrefs {
    // Decrypted API keys, by their encrypted form
    public static final ConcurrentHashMap keyCache = new ConcurrentHashMap<>();
    public final SharedPreferences defaultPrefs;
    public final int slot;
    public final SharedPreferences linePrefs;

    /**
     * For example, slot 2 reads line settings from "gateway_line2", while slot 1 makes
     * defaultPrefs and linePrefs the same file. Mode 0 keeps the files private to the app.
     */
    public GatewayPrefs(Context context, int slot) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        this.slot = slot;
        SharedPreferences applicationContext = context.getApplicationContext().getSharedPreferences("gateway", 0);
        this.defaultPrefs = applicationContext;
        if (slot != 1) {
            applicationContext = context.getApplicationContext().getSharedPreferences("gateway_line" + slot, 0);
        }
        this.linePrefs = applicationContext;
    }

    /**
     * Removes this line's key, licence, plan, update, SIM, airtime and status entries in one
     * apply(). The server URL and the running flag are not in the list and stay.
     */
    public final void clearCredentials() {
        SharedPreferences.Editor edit = this.linePrefs.edit();
        String[] strArr = {"key", "key_enc", "push_sent", "config_seen", "lic_token", "lic_exp", "lic_sub", "plan_state", "plan_expires", "update_required", "update_url", "min_version", "airtime", "airtime_at", "airtime_note", "balance_try_at", "slot", "sim_sub", "label", "network", "sim_sig", "sim_notice", "sent_today", "day", "reconnect_ms", "status", "status_at", "inbound_queue"};
        Iterator it = java.util.Arrays.asList(strArr).iterator();
        while (it.hasNext()) {
            edit.remove((String) it.next());
        }
        edit.apply();
    }

    /**
     * Looks first for the encrypted key, then for a plain one. A plain key is re-saved through
     * setApiKey and returned as is.
     */
    public final String getApiKey() {
        SharedPreferences sharedPreferences = this.linePrefs;
        String encrypted = sharedPreferences.getString("key_enc", null);
        if (encrypted == null) {
            // Older installs kept the key in plain text; move it to the encrypted form
            String plain = sharedPreferences.getString("key", null);
            if (plain == null) {
                return null;
            }
            setApiKey(plain);
            return plain;
        }
        ConcurrentHashMap concurrentHashMap = keyCache;
        String cached = (String) concurrentHashMap.get(encrypted);
        // A cached plaintext skips decryption entirely.
        if (cached != null) {
            return cached;
        }
        String decrypted = null;
        try {
            byte[] decode = Base64.decode(encrypted, 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKey secretKey = keystoreKey();
            kotlin.jvm.internal.Intrinsics.checkNotNull(decode);
            // The first 12 bytes are the GCM IV
            byte[] copyOfRange = java.util.Arrays.copyOfRange(decode, 0, 12);
            // Mode 2 is DECRYPT_MODE and 128 is the GCM tag length in bits. If the stored bytes or
            // the key do not match, doFinal throws, the exception is swallowed and null is
            // returned.
            cipher.init(2, secretKey, new GCMParameterSpec(128, copyOfRange));
            byte[] doFinal = cipher.doFinal(java.util.Arrays.copyOfRange(decode, 12, decode.length));
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(doFinal, "doFinal(...)");
            Charset charset = java.nio.charset.StandardCharsets.UTF_8;
            decrypted = new String(doFinal, charset);
        } catch (Exception unused) {
        }
        // Failures are not cached, so each later call tries to decrypt again.
        if (decrypted != null) {
            concurrentHashMap.put(encrypted, decrypted);
        }
        return decrypted;
    }

    /** The app's AES key in the Android keystore, made on first use. */
    private static SecretKey keystoreKey() throws Exception {
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias("gateway_key")) {
            javax.crypto.KeyGenerator generator = javax.crypto.KeyGenerator.getInstance("AES", "AndroidKeyStore");
            generator.init(new android.security.keystore.KeyGenParameterSpec.Builder("gateway_key", 3)
                    .setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
            generator.generateKey();
        }
        return (SecretKey) keyStore.getKey("gateway_key", null);
    }

    public final String getLabel() {
        String string = this.linePrefs.getString("label", "");
        return string == null ? "" : string;
    }

    public final String getNetwork() {
        String string = this.linePrefs.getString("network", "");
        return string == null ? "" : string;
    }

    /**
     * Falls back to a built-in server URL when none is stored.
     */
    public final String getServerUrl() {
        String string = this.linePrefs.getString("server", "https://api.sms-bridge.example");
        return string == null ? "https://api.sms-bridge.example" : string;
    }

    /**
     * Returns -1 when no subscription id is stored, while getSlot falls back to 0, the value the
     * rest of the app treats as the default SIM.
     */
    public final int getSimSub() {
        return this.linePrefs.getInt("sim_sub", -1);
    }

    public final int getSlot() {
        return this.linePrefs.getInt("slot", 0);
    }

    /**
     * False for a missing key, an empty one, or one that could not be decrypted.
     */
    public final boolean hasApiKey() {
        CharSequence apiKey = getApiKey();
        return !(apiKey == null || apiKey.length() == 0);
    }

    public final boolean isRunning() {
        return this.defaultPrefs.getBoolean("running", false);
    }

    /**
     * Always removes the plain "key" entry first. Mode 1 is ENCRYPT_MODE and the cipher picks a
     * fresh IV on each call. If encryption throws, the key is kept in plain text under "key".
     */
    public final void setApiKey(String key) {
        String encodeToString;
        SharedPreferences.Editor edit = this.linePrefs.edit();
        edit.remove("key");
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(1, keystoreKey());
            byte[] iv = cipher.getIV();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(iv, "getIV(...)");
            byte[] bytes = key.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            byte[] doFinal = cipher.doFinal(bytes);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(doFinal, "doFinal(...)");
            // Stored as IV followed by the ciphertext
            encodeToString = Base64.encodeToString(kotlin.collections.ArraysKt.plus(iv, doFinal), 2);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(encodeToString, "encodeToString(...)");
            edit.putString("key_enc", encodeToString);
        } catch (Exception unused) {
            edit.putString("key", key);
        }
        edit.apply();
    }

    public final void setLabel(String label) {
        this.linePrefs.edit().putString("label", label).apply();
    }

    public final void setNetwork(String network) {
        this.linePrefs.edit().putString("network", network).apply();
    }

    public final void setSimSignature(String v) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(v, "v");
        this.linePrefs.edit().putString("sim_sig", v).apply();
    }

    public final void setSimSub(int simSub) {
        this.linePrefs.edit().putInt("sim_sub", simSub).apply();
    }

    public final void setSlot(int slot) {
        this.linePrefs.edit().putInt("slot", slot).apply();
    }

    /**
     * Stores the time of the change next to the status text.
     */
    public final void setStatus(String v) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(v, "v");
        this.linePrefs.edit().putString("status", v).putLong("status_at", System.currentTimeMillis()).apply();
    }

    public final void setReconnectMs(long reconnectMs) {
        this.linePrefs.edit().putLong("reconnect_ms", reconnectMs).apply();
    }

    /**
     * Writes the flag to the shared "gateway" file, so it applies to every line.
     */
    public final void setRunning(boolean running) {
        this.defaultPrefs.edit().putBoolean("running", running).apply();
    }
}
