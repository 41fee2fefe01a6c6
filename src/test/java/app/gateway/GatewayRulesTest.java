/*
 * Checks the rules the gateway jobs depend on, under Robolectric so that a real Application and
 * SharedPreferences are available. The tests cover how GatewayApi.parseConfig fills in defaults
 * and cleans balance codes, and how amounts are read from USSD replies. They also cover the
 * canonical form of IPv6 hosts and numeric version comparison. The rest check how a version ping
 * reply is saved, when a line needs the licence switch, how a line follows its SIM to another
 * slot, and how a key saved in plain text is read.
 */
package app.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.telephony.SubscriptionManager;
import app.service.VersionUtils;
import app.util.UtilsKt;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** The rules the jobs rest on: config defaults, amounts, versions, SIM choice, the kept key. */
@RunWith(RobolectricTestRunner.class)
public class GatewayRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void configDefaultsAndBalanceCodeFallBack() throws Exception {
        // A null config gives the defaults: enabled, one balance code, 1440 minutes and no
        // required update.
        GatewayConfig none = GatewayApi.parseConfig(null);
        assertTrue(none.enabled);
        assertEquals(List.of("*310#"), none.balanceCodes);
        assertEquals(1440, none.balanceMinutes);
        assertFalse(none.updateRequired);

        // Blank entries in balance_codes are dropped and the rest kept in order, so a blank
        // followed by *123# leaves only *123#.
        GatewayConfig kept = GatewayApi.parseConfig(new JSONObject(
                "{\"enabled\":false,\"balance_codes\":[\"\",\"*123#\"],\"update\":{\"required\":true,\"min_version\":\"2.0\"}}"));
        assertFalse(kept.enabled);
        assertEquals(List.of("*123#"), kept.balanceCodes);
        assertTrue(kept.updateRequired);
        assertEquals("2.0", kept.minVersion);

        // When balance_codes holds only blanks, the single balance_ussd code is used in its place.
        GatewayConfig blank = GatewayApi.parseConfig(new JSONObject(
                "{\"balance_ussd\":\"*556#\",\"balance_codes\":[\"  \"]}"));
        assertEquals(List.of("*556#"), blank.balanceCodes);
    }

    @Test
    public void amountsAreReadFromUssdReplies() {
        // Thousands commas are removed, so N1,250.50 becomes 1250.5, and the later 2GB figure is
        // not taken.
        assertEquals(1250.5, UtilsKt.parseDoubleFromText("Total Airtime: N1,250.50. Data: 2GB"), 0.001);
        // Where several amounts appear, the expected values show that the one labelled main
        // balance wins over an earlier gift or bonus figure.
        assertEquals(200.0, UtilsKt.parseDoubleFromText("You got N50 gift. Main balance N200"), 0.001);
        assertEquals(80.5, UtilsKt.parseDoubleFromText("Bonus balance 500MB, main balance 80.5"), 0.001);
        // Numbered menu lines are not read as amounts: a reply holding only a menu gives null, and
        // so does a reply with no number at all.
        assertEquals(300.0, UtilsKt.parseDoubleFromText("Bal N300\n1. Buy data\n2. Borrow"), 0.001);
        assertNull(UtilsKt.parseDoubleFromText("1. Check balance\n2. Buy data"));
        assertNull(UtilsKt.parseDoubleFromText("Dear customer, please try again"));
    }

    @Test
    public void ipv6HostsArePrintedInHexWithTheLongestZeroRunCompressed() {
        // Brackets are stripped, hex digits lowercased and leading zeros dropped, and the zero run
        // is written as ::.
        assertEquals("2001:db8::1", UtilsKt.canonicalizeHost("[2001:0DB8:0:0:0:0:0:1]"));
        // The run of three zero groups is compressed, and the later run of two is written out.
        assertEquals("fe80::ab:0:0:1", UtilsKt.canonicalizeHost("fe80:0:0:0:ab:0:0:1"));
        // Eight written groups plus :: would make more than eight groups in all, so this host is
        // refused with null.
        assertNull(UtilsKt.canonicalizeHost("1:2:3:4:5:6:7::8"));
    }

    @Test
    public void versionsCompareByNumberPerPart() {
        // Parts compare as numbers, so 10 beats 9; a missing part counts the same as 0, and a
        // -beta suffix does not change the result.
        assertTrue(VersionUtils.compareVersions("1.10", "1.9") > 0);
        assertEquals(0, VersionUtils.compareVersions("2", "2.0"));
        assertEquals(0, VersionUtils.compareVersions("1.2.3-beta", "1.2.3"));
        assertTrue(VersionUtils.isOlder("1.0", "1.0.1"));
        assertFalse(VersionUtils.isOlder("1.2", "1.1"));
        assertFalse(VersionUtils.isOlder("1.0", ""));
    }

    @Test
    public void versionPingReplyIsSavedAndClearedWhenAbsent() throws Exception {
        GatewayPrefs prefs = new GatewayPrefs(app, 1);
        // The version and the required flag come from the latest object, while ping_min comes from
        // the top-level min_version and not from latest's own.
        VersionConfig.saveLatestVersionInfo(prefs, new JSONObject(
                "{\"latest\":{\"version\":\"2.1\",\"required\":true,\"min_version\":\"9\"},\"min_version\":\"1.5\"}"));
        SharedPreferences saved = prefs.linePrefs;
        assertEquals("2.1", saved.getString("latest_version", null));
        assertTrue(saved.getBoolean("latest_required", false));
        assertEquals("1.5", saved.getString("ping_min", null));
        // A reply without these fields overwrites all three saved values instead of leaving the
        // old ones in place.
        VersionConfig.saveLatestVersionInfo(prefs, new JSONObject("{}"));
        assertEquals("", saved.getString("latest_version", null));
        assertFalse(saved.getBoolean("latest_required", true));
        assertEquals("", saved.getString("ping_min", null));
    }

    @Test
    public void onlyAnUnpairedLineSkipsTheLicenceStop() {
        // An unpaired line needs the switch and pairing removes that need; a stored lic_token does
        // not bring it back, but isSwitchBlocked then reports true.
        assertTrue(SimSlots.needsSwitch(app, 1));
        GatewayPrefs prefs = new GatewayPrefs(app, 1);
        prefs.setApiKey("secret");
        assertFalse(SimSlots.needsSwitch(app, 1));
        prefs.linePrefs.edit().putString("lic_token", "any.token.text").apply();
        assertFalse(SimSlots.needsSwitch(app, 1));
        assertTrue(SimSlots.isSwitchBlocked(app, 1));
    }

    @Test
    public void lineFollowsItsSimToAnotherSlot() {
        // Subscription 5 sits at index 0 and 7 at index 1; slots in the prefs count from one, so
        // index 1 is slot 2.
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Arrays.asList(
                SubscriptionInfoBuilder.newBuilder().setId(5).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).buildSubscriptionInfo()));
        GatewayPrefs one = new GatewayPrefs(app, 1);
        GatewayPrefs two = new GatewayPrefs(app, 2);
        one.setApiKey("one");
        two.setApiKey("two");
        one.setSlot(1);
        one.setSimSub(7);
        two.setSlot(2);
        two.setSimSub(9);
        assertEquals(Integer.valueOf(2), SimSlots.INSTANCE.resolveSimId(app, 1));
        assertEquals(2, one.getSlot());
        // Line 2's saved SIM is gone and its slot holds line 1's SIM: it gets none.
        assertNull(SimSlots.INSTANCE.resolveSimId(app, 2));
    }

    @Test
    public void keyIsKeptPlainWhenTheKeystoreFails() {
        GatewayPrefs prefs = new GatewayPrefs(app, 1);
        // A key saved in plain text under key is read as it is, and it is not rewritten into
        // key_enc.
        prefs.linePrefs.edit().putString("key", "from-an-old-install").apply();
        assertEquals("from-an-old-install", prefs.getApiKey());
        assertEquals("from-an-old-install", prefs.linePrefs.getString("key", null));
        assertFalse(prefs.linePrefs.contains("key_enc"));
        // With only a key_enc entry left, hasApiKey is false, so the line reads as unpaired.
        prefs.linePrefs.edit().remove("key").putString("key_enc", "bm90LWEta2V5").apply();
        assertFalse(prefs.hasApiKey());
    }
}
