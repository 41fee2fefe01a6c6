/*
 * Ties the two possible gateway slots, ids 1 and 2, to SIM cards. Linked slots are found afresh
 * from each slot's prefs. On a two-slot phone, each line's saved slot and subscription id decide
 * which SIM it owns, with pickSlot as the shared chooser. registerDevice links a slot through the
 * server's /register call and, when another slot is linked, splits the SIMs and reports both.
 * resolveSimId runs at send time and may move a line's saved slot to follow its SIM, while the
 * licence checks compare each slot's licence key and seats.
 */
package app.gateway;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.licence.LicenceState;
import app.util.UtilsKt;

/** Maps the linked slots to the phone's SIMs. */
public final class SimSlots {
    /**
     * Fixed slot ids, in the order activeSlots walks them.
     */
    public static final java.util.List slotIds = java.util.Arrays.asList(1, 2);
    /**
     * Only resolveSimId is an instance method; every other method here is static.
     */
    public static final app.gateway.SimSlots INSTANCE = new SimSlots();

    /** The SIM for {@code slot} on a dual SIM phone: one the other linked slot does not use. */
    public static Sim findOtherSlot(Context context, int slot) {
        // Takes the first linked slot that is not this one. With no such slot, or with fewer than
        // two SIMs, the result is null.
        Integer other = null;
        for (Object o : activeSlots(context)) {
            if (((Number) o).intValue() != slot) {
                other = (Integer) o;
                break;
            }
        }
        if (other != null) {
            int otherSlot = other;
            List<Sim> sims = UtilsKt.getActiveSimInfos(context);
            if (sims.size() >= 2) {
                // Takes the SIM the other slot would pick and returns the first SIM with a
                // different subscription. Example: slot 2 saved subscription 5 and SIMs 5 and 7
                // are present, so slot 1 gets the SIM with 7.
                Sim otherSim = pickSlot(new GatewayPrefs(context, otherSlot), sims);
                Sim found = null;
                for (Sim sim : sims) {
                    if (sim.subId != otherSim.subId) {
                        found = sim;
                        break;
                    }
                }
                return found;
            }
        }
        return null;
    }

    /** True when the slot has no licence state yet, or holds a licence the other slot does not block. */
    public static boolean needsSwitch(Context context, int slot) {
        LicenceState licence = LicenceState.read(context, new GatewayPrefs(context, slot));
        // A non-null licence state that is not active gives false, and so does an active one for
        // which isSwitchBlocked returns false.
        return licence == null || licence instanceof ActiveLicence && isSwitchBlocked(context, slot);
    }

    /** False when the first linked slot shares this slot's licence key and the licence covers fewer than two slots. */
    public static boolean isSwitchBlocked(Context context, int slot) {
        Integer first = (Integer) kotlin.collections.CollectionsKt.firstOrNull(activeSlots(context));
        // A null pick, or a pick equal to this slot, returns true without reading any licence.
        if (first != null) {
            int firstSlot = first;
            if (firstSlot != slot) {
                LicenceState firstLicence = LicenceState.read(context, new GatewayPrefs(context, firstSlot));
                LicenceState licence = LicenceState.read(context, new GatewayPrefs(context, slot));
                if (firstLicence instanceof ActiveLicence && licence instanceof ActiveLicence) {
                    String licenceKey = ((ActiveLicence) firstLicence).licenceKey;
                    ActiveLicence activeLicence = (ActiveLicence) licence;
                    // The same key with fewer than two seats cannot cover both slots, so this slot
                    // gets false.
                    if (licenceKey.equals(activeLicence.licenceKey) && activeLicence.seats < 2) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Links the slot with the admin's code; with a second linked slot, also splits the two SIMs between them. */
    public static void registerDevice(Context context, int slot, String server, String code) throws JSONException {
        GatewayPrefs prefs = new GatewayPrefs(context, slot);
        Integer other = null;
        for (Object o : activeSlots(context)) {
            if (((Number) o).intValue() != slot) {
                other = (Integer) o;
                break;
            }
        }
        Sim sim = null;
        String name = Build.MODEL;
        if (name == null) {
            name = "Android phone";
        }
        if (other != null) {
            sim = findOtherSlot(context, slot);
            // With another slot linked, a free SIM must exist before any network call; otherwise
            // registration stops with this message.
            if (sim == null) {
                throw new IllegalStateException("Put the second SIM in the phone and allow the phone permission first");
            }
        }
        prefs.linePrefs.edit().putString("server", kotlin.text.StringsKt.trimEnd(kotlin.text.StringsKt.trim((CharSequence) server).toString(), new char[]{'/'})).apply();
        GatewayApi api = new GatewayApi(prefs);
        if (sim != null) {
            // Example: linking for SIM 2 registers the phone as its model name followed by " · SIM
            // 2".
            name = name + " \u00b7 SIM " + sim.slot;
        }
        String versionName;
        try {
            // A missing package or version name sends an empty app_version.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (versionName == null) {
                versionName = "";
            }
        } catch (Exception e) {
            versionName = "";
        }
        // The reply must hold device_secret; otherwise getString throws JSONException and nothing
        // below runs.
        String secret = GatewayApi.request(api, "/register",
                new JSONObject().put("link_code", code).put("name", name).put("app_version", versionName), 4)
                .getString("device_secret");
        // reset runs only after the server has answered, and the secret is written after it.
        prefs.clearCredentials();
        if (other != null && sim != null) {
            GatewayPrefs otherPrefs = new GatewayPrefs(context, other);
            // The other slot chooses among the SIMs left after this slot's choice, so the two
            // lines end up on different subscriptions whenever any SIM remains.
            ArrayList<Sim> rest = new ArrayList<>();
            int subscriptionId = sim.subId;
            for (Sim candidate : (Iterable<Sim>) UtilsKt.getActiveSimInfos(context)) {
                if (candidate.subId != subscriptionId) {
                    rest.add(candidate);
                }
            }
            Sim otherSim = pickSlot(otherPrefs, rest);
            otherPrefs.setSlot(otherSim.slot);
            otherPrefs.setSimSub(otherSim.subId);
            otherPrefs.setSimSignature("");
            prefs.setSlot(sim.slot);
            prefs.setSimSub(subscriptionId);
            prefs.setLabel(sim.number);
            prefs.setNetwork(sim.normalizedCarrier());
            prefs.setApiKey(secret);
            // Both slots report their SIM details once this slot has its secret; failures in
            // reporting are ignored.
            reportSlotState(prefs);
            reportSlotState(otherPrefs);
            return;
        }
        prefs.setApiKey(secret);
    }

    /** Every linked slot, read fresh each time. */
    public static ArrayList<Integer> activeSlots(Context c) {
        // A slot counts when its prefs say it is linked, so the list is [], [1], [2] or [1, 2].
        ArrayList<Integer> list = new ArrayList<>();
        for (Object o : slotIds) {
            int slot = ((Number) o).intValue();
            if (new GatewayPrefs(c, slot).hasApiKey()) {
                list.add((Integer) o);
            }
        }
        return list;
    }

    /** The saved subscription, else the saved slot, else the default SMS SIM, else the first SIM. */
    public static Sim pickSlot(GatewayPrefs prefs, List<Sim> sims) {
        for (Sim sim : sims) {
            if (sim.subId == prefs.getSimSub()) {
                return sim;
            }
        }
        // Example: if saved subscription 9 is absent and saved slot 2 is present, the SIM in slot
        // 2 is chosen.
        for (Sim sim : sims) {
            if (sim.slot == prefs.getSlot()) {
                return sim;
            }
        }
        for (Sim sim : sims) {
            if (sim.subId == SubscriptionManager.getDefaultSmsSubscriptionId()) {
                return sim;
            }
        }
        return (Sim) kotlin.collections.CollectionsKt.first(sims);
    }

    /** Sends the slot's SIM details to the admin. */
    public static void reportSlotState(GatewayPrefs prefs) {
        try {
            // The returned config is ignored; the call serves only to send the slot, label and
            // network.
            new GatewayApi(prefs).updateSettings(prefs.getSlot(), prefs.getLabel(), prefs.getNetwork(), null);
        } catch (Exception e) {
            // Best effort.
        }
    }

    /** The SIM slot this line sends from; on a dual SIM phone it follows the saved SIM and updates the saved slot. */
    public final Integer resolveSimId(Context context, int slot) {
        GatewayPrefs prefs = new GatewayPrefs(context, slot);
        Integer other = null;
        for (Object o : activeSlots(context)) {
            if (((Number) o).intValue() != slot) {
                other = (Integer) o;
                break;
            }
        }
        // With only this slot linked, the saved slot is returned as is, without reading the SIMs.
        if (other != null) {
            int otherSlot = other;
            int savedSlot = prefs.getSlot();
            int savedSubscriptionId = prefs.getSimSub();
            GatewayPrefs otherPrefs = new GatewayPrefs(context, otherSlot);
            int otherSavedSlot = otherPrefs.getSlot();
            int otherSavedSubscriptionId = otherPrefs.getSimSub();
            Iterable<Sim> sims = UtilsKt.getActiveSimInfos(context);
            // Slot and subscription pairs of the SIMs present now.
            ArrayList<InTray> pairs = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(sims, 10));
            for (Sim sim : sims) {
                pairs.add(new InTray(sim.slot, sim.subId));
            }
            InTray match = null;
            for (InTray pair : pairs) {
                // A SIM with the saved subscription wins, wherever it now sits.
                if (pair.subId == savedSubscriptionId) {
                    match = pair;
                    break;
                }
            }
            if (match == null) {
                for (InTray pair : pairs) {
                    if (pair.slot == savedSlot) {
                        match = pair;
                        break;
                    }
                }
                // Otherwise the SIM in the saved slot is taken, unless it carries the other line's
                // saved subscription.
                if (match != null && match.subId != otherSavedSubscriptionId) {
                    if (otherSavedSlot == savedSlot) {
                        // Both slots saved the same SIM slot: while the other's SIM is gone, the higher slot yields.
                        boolean otherPresent = false;
                        for (InTray pair : pairs) {
                            if (pair.subId == otherSavedSubscriptionId) {
                                otherPresent = true;
                                break;
                            }
                        }
                        if (!otherPresent && prefs.slot > otherSlot) {
                            match = null;
                        }
                    }
                } else {
                    match = null;
                }
            }
            if (match == null) {
                return null;
            }
            int currentSlot = prefs.getSlot();
            int subscriptionId = match.subId;
            int simSlot = match.slot;
            if (simSlot != currentSlot || subscriptionId != prefs.getSimSub()) {
                prefs.setSlot(simSlot);
                prefs.setSimSub(subscriptionId);
            }
            return simSlot;
        }
        return prefs.getSlot();
    }
}
