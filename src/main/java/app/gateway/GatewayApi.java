/*
 * Blocking HTTP client for the gateway agent endpoints. Every network call goes through request,
 * which builds the URL from the stored server address, optionally adds the device key, picks the
 * short-timeout or long-timeout client, and turns the reply into a JSONObject or an exception.
 * heartbeat, poll and updateSettings pass the reply's config object to parseConfig, so a missing
 * config yields defaults. Both HTTP clients share one connection pool and dispatcher, and
 * lastCallMillis, shared across calls, decides when that pool is flushed. Checked exceptions
 * escape undeclared through sneakyThrow.
 */
package app.gateway;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.UtilsKt;
import java.time.Duration;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import app.tasks.FileLog;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Talks to the server's /sim-gateway/agent endpoints. Blocking: keep off the main thread. */
public final class GatewayApi {

    /**
     * Source of the server URL and device key, read again on each request, so a change applies
     * from the next call.
     */
    public final GatewayPrefs prefs;

    /**
     * Content type attached to every POST body, built once.
     */
    public final MediaType jsonBody;

    /**
     * Short-timeout client, used for every path except "/poll".
     */
    public final OkHttpClient client;

    /** Longer timeouts than client; same pool. */
    public final OkHttpClient pollClient;

    /** When the last call started or finished; used to drop stale pooled connections. */
    public volatile long lastCallMillis;

    /**
     * The short-timeout client is built first because the poll builder copies its pool, dispatcher
     * and other settings.
     */
    public GatewayApi(GatewayPrefs prefs) {
        this.prefs = prefs;
        this.jsonBody = MediaType.get("application/json");
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(Duration.ofSeconds(10L));   // connect
        builder.readTimeout(Duration.ofSeconds(12L));      // read
        builder.writeTimeout(Duration.ofSeconds(10L));     // write
        builder.callTimeout(Duration.ofSeconds(15L));      // whole call
        this.client = builder.build();
        // Same settings as client, with longer read and whole-call timeouts. newBuilder copies the
        // client's settings and shares its dispatcher and pool, so evictAll on client also clears
        // the connections pollClient would reuse.
        OkHttpClient.Builder pollBuilder = client.newBuilder();
        // Overrides the read and whole-call timeouts copied just above; connect and write keep the
        // client's values.
        pollBuilder.readTimeout(Duration.ofSeconds(30L));
        pollBuilder.callTimeout(Duration.ofSeconds(35L));
        this.pollClient = pollBuilder.build();
    }

    /** Flag 4: POST the body (else GET); flag 8: send the device key. */
    public static JSONObject request(GatewayApi api, String path, JSONObject body, int call) {
        try {
            boolean get = (call & 4) == 0;
            boolean auth = (call & 8) != 0;
            Request.Builder builder = new Request.Builder();
            builder.url(api.prefs.getServerUrl() + "/sim-gateway/agent" + path);
            if (auth) {
                String key = api.prefs.getApiKey();
                // A missing key is sent as an empty header value rather than leaving the header
                // out.
                builder.header("X-Device-Key", key == null ? "" : key);
            }
            if (get) {
                builder.method("GET", null);
            } else {
                builder.method("POST", RequestBody.create((body == null ? new JSONObject() : body).toString(), api.jsonBody));
            }
            // After a long idle gap, pooled connections may have gone stale: drop them.
            if (System.currentTimeMillis() - api.lastCallMillis > 25000L) {
                api.client.connectionPool().evictAll();
            }
            // Stamped at the start as well, so a call whose execute throws still counts as recent
            // activity.
            api.lastCallMillis = System.currentTimeMillis();
            FileLog.write("call " + path + " start");
            // Polls use the client with the longer timeouts.
            OkHttpClient http = path.equals("/poll") ? api.pollClient : api.client;
            Call httpCall = http.newCall(builder.build());
            Response resp;
            try {
                // Failures are logged with the exception type and rethrown unchanged, reaching the
                // caller through sneakyThrow.
                resp = httpCall.execute();
            } catch (Throwable failure) {
                FileLog.write("call " + path + " FAILED " + failure.getClass().getSimpleName()
                        + " " + failure.getMessage());
                throw failure;
            }
            FileLog.write("call " + path + " headers received");
            // try-with-resources closes the response even when a status check below throws.
            try (Response response = resp) {
                String text = "";
                ResponseBody responseBody = response.body();
                // The body is read in full before the status is checked so that an error reply can
                // supply its message.
                String read = responseBody != null ? responseBody.string() : null;
                if (read != null) {
                    text = read;
                }
                api.lastCallMillis = System.currentTimeMillis();   // finished now, not when the call began
                int code = response.code();
                // A 401 on a call without the key is not a rejection and falls through to the
                // generic non-2xx error.
                if (code == 401 && auth) {
                    throw new PhoneRejectedException("The server no longer accepts this phone");
                }
                if (code < 200 || code >= 300) {
                    String msg;
                    try {
                        // Expects {"error": {"message": ...}}; a body that is not JSON, or an error
                        // without a message, falls back to "Server said " plus the code, e.g.
                        // "Server said 503".
                        JSONObject err = new JSONObject(text).optJSONObject("error");
                        msg = err == null ? null : err.optString("message", null);
                    } catch (Exception ex) {
                        msg = null;
                    }
                    throw new IOException(msg == null ? "Server said " + response.code() : msg);
                }
                // A 2xx reply with an empty or blank body becomes an empty object, so the callers'
                // opt lookups return their defaults.
                return StringsKt.isBlank(text) ? new JSONObject() : new JSONObject(text);
            }
        } catch (Throwable t) {
            // Rethrows as-is, so callers can receive IOException, PhoneRejectedException or
            // JSONException although none is declared.
            throw sneakyThrow(t);
        }
    }

    /**
     * Parses the server's config object.
     * Missing fields keep their defaults (enabled, slot 0, *310#, 1440 min, empty network/plan).
     */
    public static GatewayConfig parseConfig(JSONObject config) throws JSONException {
        // A null config gives every field its default, and "enabled" defaults to true, so an
        // absent field never disables the gateway.
        boolean enabled = config == null || config.optBoolean("enabled", true);
        int simSlot = config == null ? 0 : config.optInt("sim_slot", 0);
        String senderLabel = config == null ? "" : config.optString("sender_label", "");
        String ussd = config == null ? "*310#" : config.optString("balance_ussd", "*310#");
        final List codes;
        List c = null;
        if (config != null) {
            // Codes come from balance_codes with blank entries dropped. If the array is missing or
            // nothing survives, the list falls back to the single balance_ussd value. Example:
            // ["", "*123#"] keeps ["*123#"]; ["  "] gives [balance_ussd].
            JSONArray arr = config.optJSONArray("balance_codes");
            if (arr != null) {
                IntRange range = RangesKt.until(0, arr.length());
                ArrayList raw = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
                IntIterator it = (IntIterator) range.iterator();
                while (it.hasNext()) {
                    raw.add(arr.getString(it.nextInt()));
                }
                ArrayList kept = new ArrayList();
                for (Object o : raw) {
                    String code = (String) o;
                    if (!StringsKt.isBlank(code)) {
                        kept.add(o);
                    }
                }
                c = kept.isEmpty() ? null : kept;
            }
        }
        if (c != null) {
            codes = c;
        } else {
            String fallback = config == null ? "*310#" : config.optString("balance_ussd", "*310#");
            codes = UtilsKt.listOf(fallback);
        }
        String network = config == null ? "" : config.optString("network", "");
        int balanceMinutes = config == null ? 1440 : config.optInt("balance_minutes", 1440);
        // The nested plan and update objects are optional; when either is absent, its strings come
        // back empty and updateRequired is false.
        String planState = config == null || config.optJSONObject("plan") == null
                ? "" : config.optJSONObject("plan").optString("state", "");
        String planExpires = config == null || config.optJSONObject("plan") == null
                ? "" : config.optJSONObject("plan").optString("expires_at", "");
        boolean updateRequired = config != null && config.optJSONObject("update") != null
                && config.optJSONObject("update").optBoolean("required", false);
        String updateUrl = config == null || config.optJSONObject("update") == null
                ? "" : config.optJSONObject("update").optString("url", "");
        String minVersion = config == null || config.optJSONObject("update") == null
                ? "" : config.optJSONObject("update").optString("min_version", "");
        String licenceToken = config == null ? "" : config.optString("licence_token", "");
        String licenceExpiresAt = config == null ? "" : config.optString("licence_expires_at", "");
        return new GatewayConfig(enabled, simSlot, senderLabel, ussd, codes, network, balanceMinutes,
                planState, planExpires, updateRequired, updateUrl, minVersion, licenceToken, licenceExpiresAt);
    }

    /** One page of this device's message history, optionally filtered by status. */
    public static HistoryPage history(GatewayApi api, int page, String status) {
        try {
            // Example: page 2 with status "failed" requests /history?page=2&size=20&status=failed
            // as a GET with the key; an empty status adds no filter.
            String filter = status.length() > 0 ? "&status=" + status : "";
            JSONObject body = request(api, "/history?page=" + page + "&size=" + 20 + filter, null, 8);
            // A reply without items yields an empty page rather than an error.
            JSONArray rows = body.optJSONArray("items");
            if (rows == null) {
                rows = new JSONArray();
            }
            IntRange indices = RangesKt.until(0, rows.length());
            ArrayList items = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
            for (IntIterator iter = (IntIterator) indices.iterator(); iter.hasNext(); ) {
                JSONObject r = rows.getJSONObject(iter.nextInt());
                // Timing fields that are missing or JSON null stay null instead of becoming NaN;
                // the string fields use optString, so missing ones arrive as empty strings.
                items.add(new HistoryItem(
                        r.optString("id"), r.optString("kind"), r.optString("to"),
                        r.optString("by"), r.optString("status"), r.optString("error"),
                        r.optString("created_at"),
                        r.isNull("pickup_s") ? null : r.optDouble("pickup_s"),
                        r.isNull("send_s") ? null : r.optDouble("send_s"),
                        r.isNull("deliver_s") ? null : r.optDouble("deliver_s")));
            }
            // A missing page falls back to the requested page and a missing pages value to 1, so a
            // bare reply still reads as a single page.
            return new HistoryPage(items, body.optInt("total"), body.optInt("page", page),
                    body.optInt("pages", 1));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Sends battery, app version, sleep state and airtime; returns the server's config. */
    public GatewayConfig heartbeat(int battery, String appVersion, Double airtime, boolean asleep) {
        try {
            // Flag 12 posts this body with the device key; airtime is added only when known, so a
            // null reading sends no airtime field.
            JSONObject body = new JSONObject()
                    .put("battery", battery)
                    .put("app_version", appVersion)
                    .put("asleep", asleep);
            if (airtime != null) {
                body.put("airtime", airtime);
            }
            // A reply without config reaches parseConfig as null and yields the all-default
            // config.
            JSONObject config = request(this, "/heartbeat", body, 12).optJSONObject("config");
            return parseConfig(config);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Fetches pending jobs, the config and the next poll interval. */
    public PollResult poll() {
        try {
            // Goes through pollClient because the path is exactly "/poll".
            JSONObject body = request(this, "/poll", null, 8);
            JSONArray rows = body.optJSONArray("jobs");
            if (rows == null) {
                rows = new JSONArray();
            }
            IntRange indices = RangesKt.until(0, rows.length());
            ArrayList jobs = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
            for (IntIterator iter = (IntIterator) indices.iterator(); iter.hasNext(); ) {
                JSONObject o = rows.getJSONObject(iter.nextInt());
                // id, to and body are required; getString throws when one is missing, which fails
                // the whole poll, not just that job.
                String id = o.getString("id");
                String to = o.getString("to");
                String text = o.getString("body");
                String expiryText = o.optString("expires_at");
                long expiresAt;
                // An absent or unparsable expires_at gives the job ten seconds from now instead of
                // dropping it.
                try {
                    expiresAt = OffsetDateTime.parse(expiryText).toInstant().toEpochMilli();
                } catch (Exception ex) {
                    expiresAt = System.currentTimeMillis() + 10000L;
                }
                jobs.add(new Job(id, to, text, expiresAt));
            }
            // The interval is raised to at least 60 by coerceAtLeast, then multiplied by 1000: 0
            // or 30 gives 60000, and 120 gives 120000.
            return new PollResult(
                    parseConfig(body.optJSONObject("config")),
                    jobs,
                    RangesKt.coerceAtLeast(body.optInt("poll_interval", 0), 60) * 1000L);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Report one job's final state. */
    public void report(String jobId, String state, String error) throws JSONException {
        // Posted with the device key; org.json removes a key whose value is null, so a null error
        // is left out of the body.
        request(this, "/report", new JSONObject()
                .put("job_id", jobId)
                .put("state", state)
                .put("error", error), 12);
    }

    /** Sends only the non-null fields; returns the config. */
    public GatewayConfig updateSettings(
            Integer simSlot, String senderLabel, String network, String simSeen) {
        try {
            // Only non-null arguments become fields, so passing all nulls posts {} and still
            // returns the parsed config from the reply.
            JSONObject body = new JSONObject();
            if (simSlot != null) {
                body.put("sim_slot", simSlot.intValue());
            }
            if (senderLabel != null) {
                body.put("sender_label", senderLabel);
            }
            if (network != null) {
                body.put("network", network);
            }
            if (simSeen != null) {
                body.put("sim_seen", simSeen);
            }
            return parseConfig(request(this, "/settings", body, 12).optJSONObject("config"));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable, checked or not, is thrown
        // as-is; the RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
