/*
 * Version comparison for the update notice, and the start of the gateway service that MainActivity,
 * PairTask and MainActionTask call.
 */
package app.service;

import android.content.Context;
import android.content.Intent;
import app.gateway.GatewayPrefs;
import com.synono.simgateway.GatewayService;

public final class VersionUtils {
    private VersionUtils() {
    }

    /** True when a required version is known and the current one is below it. */
    public static boolean isOlder(String current, String required) {
        return required != null && !required.isEmpty() && compareVersions(current, required) < 0;
    }

    /** Compares dotted versions part by part as numbers; a missing or non-numeric part counts as 0. */
    public static int compareVersions(String a, String b) {
        String[] left = a.trim().split("\\.");
        String[] right = b.trim().split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int diff = Integer.compare(part(left, i), part(right, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[index].replaceAll("\\D.*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Marks the gateway running and starts its foreground service. */
    public static void ensureServiceRunning(Context context) {
        new GatewayPrefs(context, 1).setRunning(true);
        context.startForegroundService(new Intent(context, GatewayService.class));
    }
}
