/*
 * Holds one shared OkHttpClient built once from an OkHttpClient.Builder, and copies the update details from a
 * server JSON reply into a line's prefs.
 */
package app.gateway;

import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import okhttp3.OkHttpClient;

public abstract class VersionConfig {
    public final static OkHttpClient httpClientConfig;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(unit, "unit");
        builder.connectTimeout(10L, unit);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(unit, "unit");
        builder.readTimeout(15L, unit);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(unit, "unit");
        builder.callTimeout(20L, unit);
        httpClientConfig = builder.build();
    }

    /**
     * A missing "latest" object or field becomes empty text or false, so values from an earlier
     * reply are always overwritten. For example, {"latest":{"version":"2.1"}} stores version
     * "2.1", empty notes and URL, required false and an empty ping_min.
     */
    public static void saveLatestVersionInfo(GatewayPrefs GatewayPrefs, JSONObject jSONObject) {
        String version;
        String notes;
        boolean required;
        JSONObject optJSONObject = jSONObject.optJSONObject("latest");
        if (optJSONObject == null || (version = optJSONObject.optString("version", "")) == null) {
            version = "";
        }

        SharedPreferences linePrefs = GatewayPrefs.linePrefs;

        linePrefs.edit().putString("latest_version", version).apply();
        if (optJSONObject == null || (notes = optJSONObject.optString("notes", "")) == null) {
            notes = "";
        }

        linePrefs.edit().putString("latest_notes", notes).apply();
        String url = optJSONObject != null ? optJSONObject.optString("url", "") : "";
        if (url == null) {
            url = "";
        }

        linePrefs.edit().putString("latest_url", url).apply();
        if (optJSONObject != null) {
            required = optJSONObject.optBoolean("required", false);
        } else {
            required = false;
        }

        linePrefs.edit().putBoolean("latest_required", required).apply();
        // min_version is read from the top level of the reply, not from "latest", and saved under
        // ping_min.
        String optString = jSONObject.optString("min_version", "");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(optString, "v");

        linePrefs.edit().putString("ping_min", optString).apply();
    }
}
