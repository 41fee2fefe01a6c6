package app.gateway;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;

import com.synono.simgateway.GatewayService;
import com.synono.simgateway.HistoryActivity;
import com.synono.simgateway.MainActivity;

import java.util.Iterator;
import java.util.List;

import app.service.VersionUtils;
import app.util.UtilsKt;

public final class MainActionTask implements Function0<Unit> {
    /**
     * Chooses the action in invoke(). Cases 0 and 12 both open the update flow, 4 and 5 both request
     * permissions, and any value not listed falls to default.
     */
    public final int caseId;
    public final MainActivity activity;

    public MainActionTask(MainActivity mainActivity, int caseId) {
        this.caseId = caseId;
        this.activity = mainActivity;
    }

    /**
     * Runs the chosen action and returns Unit.INSTANCE in every case; DelegatingClickListener, for one,
     * drops that result.
     */
    @Override
    public final Unit invoke() {
        switch (this.caseId) {
            case 0: {
                this.activity.openUpdate();
                return Unit.INSTANCE;
            }
            // Pairs the selected line using the server and code typed on screen.
            case 1: {
                final MainActivity mainActivity = this.activity;
                EditText editText = mainActivity.server;
                // A null view field ends the call here with an exception, before any input is
                // read.
                if (editText == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("server");
                    throw null;
                }
                String server = kotlin.text.StringsKt.trim((CharSequence) editText.getText().toString()).toString();
                EditText editText2 = mainActivity.code;
                if (editText2 == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("code");
                    throw null;
                }
                final String code = kotlin.text.StringsKt.trim((CharSequence) editText2.getText().toString()).toString();
                // Both texts must be non-empty after trimming; for example, a blank code only
                // shows a toast and starts nothing.
                if (server.length() != 0 && code.length() != 0) {
                    // The selected line becomes PairTask's slot argument.
                    final int line = mainActivity.selectedLine;
                    View view2 = mainActivity.pairBtn;
                    if (view2 == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("pairBtn");
                        throw null;
                    }
                    // Disabled so a second tap cannot start another pairing. UiMessageRunnable
                    // case 0 enables it again when PairTask finishes, whether pairing worked or
                    // not.
                    view2.setEnabled(false);
                    new Thread(new PairTask(mainActivity, line, server, code)::invoke).start();
                } else {
                    mainActivity.showToast("Enter the server and the pairing code");
                }
                return Unit.INSTANCE;
            }
            // Only asks for confirmation. The swap itself runs when Swap is tapped, through
            // SwapSimsListener and case 6, and Cancel closes the dialog with no action.
            case 2: {
                MainActivity mainActivity2 = this.activity;
                new AlertDialog.Builder(mainActivity2).setTitle("Swap the two SIMs?").setMessage("Each number will start sending from the other SIM. Do this only if they were set up the wrong way round.").setPositiveButton("Swap", new SwapSimsListener(mainActivity2)).setNegativeButton("Cancel", null).show();
                return Unit.INSTANCE;
            }
            // Saves the number typed for this SIM, together with slot, network and label, but only
            // once the line is paired; otherwise it just shows a toast.
            case 3: {
                final MainActivity mainActivity3 = this.activity;
                GatewayPrefs gatewayPrefs = mainActivity3.prefs;
                if (gatewayPrefs == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                // hasApiKey is also false when the stored key cannot be decrypted, so a line with
                // an unreadable key is treated as unpaired.
                if (gatewayPrefs.hasApiKey()) {
                    GatewayPrefs gatewayPrefs2 = mainActivity3.prefs;
                    if (gatewayPrefs2 == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }
                    EditText editText3 = mainActivity3.simNumber;
                    if (editText3 == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("simNumber");
                        throw null;
                    }
                    String number = kotlin.text.StringsKt.trim((CharSequence) editText3.getText().toString()).toString();
                    SimSlots simSlots = SimSlots.INSTANCE;
                    int size = SimSlots.activeSlots(mainActivity3).size();
                    final int selectedSlot = mainActivity3.simSlot;
                    // With more than one active SIM, the slot stored in prefs wins over the one
                    // tapped on screen; with one or none, the activity's simSlot is used. For
                    // example, two active slots and a stored slot of 2 send slot 2 even if slot 1
                    // was tapped.
                    int slot = size > 1 ? gatewayPrefs2.getSlot() : selectedSlot;
                    String network = mainActivity3.network;
                    Object sim = null;

                    // Find the active SIM in the chosen slot
                    Iterator it = UtilsKt.getActiveSimInfos(mainActivity3).iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        Object next = it.next();
                        // Takes the first active SIM whose slot matches; sim stays null when none
                        // does.
                        if (((Sim) next).slot == slot) {
                            sim = next;
                            break;
                        }
                    }
                    Sim sim2 = (Sim) sim;
                    String label = sim2 != null ? sim2.label() : null;
                    // Slot 0 stands for the default SIM. Any other slot with no matching SIM gets
                    // a label built by g.d_2.b from the slot number.
                    if (label == null) {
                        if (slot == 0) {
                            label = "Default SIM";
                        } else {
                            label = "No SIM in slot " + slot;
                        }
                    }
                    // SaveSimTask sends these values, writes the server's answer back into the
                    // same prefs and reports the outcome.
                    new Thread(new SaveSimTask(gatewayPrefs2, slot, number, network, label, mainActivity3)::invoke).start();
                } else {
                    mainActivity3.showToast("Pair this phone first");
                }
                return Unit.INSTANCE;
            }
            case 4: {
                this.activity.requestAppPermissions();
                return Unit.INSTANCE;
            }
            case 5: {
                this.activity.requestAppPermissions();
                return Unit.INSTANCE;
            }
            case 6: {
                SimSlots simSlots2 = SimSlots.INSTANCE;
                final MainActivity mainActivity4 = this.activity;
                GatewayPrefs gatewayPrefs3 = new GatewayPrefs(mainActivity4, 1);
                GatewayPrefs gatewayPrefs4 = new GatewayPrefs(mainActivity4, 2);
                int slot2 = gatewayPrefs3.getSlot();
                int simSub = gatewayPrefs3.getSimSub();
                String label2 = gatewayPrefs3.getLabel();
                String network = gatewayPrefs3.getNetwork();
                gatewayPrefs3.setSlot(gatewayPrefs4.getSlot());
                gatewayPrefs3.setSimSub(gatewayPrefs4.getSimSub());
                gatewayPrefs3.setLabel(gatewayPrefs4.getLabel());
                gatewayPrefs3.setNetwork(gatewayPrefs4.getNetwork());
                gatewayPrefs4.setSlot(slot2);
                gatewayPrefs4.setSimSub(simSub);
                gatewayPrefs4.setLabel(label2);
                gatewayPrefs4.setNetwork(network);
                // The SIM signature and the airtime and balance entries described the SIM each
                // line used before the swap, so both lines drop them.
                for (GatewayPrefs gatewayPrefs5 : (List<GatewayPrefs>) java.util.Arrays.asList(new GatewayPrefs[]{gatewayPrefs3, gatewayPrefs4})) {
                    gatewayPrefs5.setSimSignature("");
                    gatewayPrefs5.linePrefs.edit().remove("airtime").remove("airtime_at").remove("airtime_note").remove("balance_try_at").apply();
                }
                // Each line's state is reported only after both lines hold their swapped values.
                SimSlots.reportSlotState(gatewayPrefs3);
                SimSlots.reportSlotState(gatewayPrefs4);
                mainActivity4.runOnUiThread(() -> { mainActivity4.refresh(true); mainActivity4.render(); });
                return Unit.INSTANCE;
            }
            // Opens the system request to exempt this package from battery optimization, or only
            // shows a toast when the exemption is already in place.
            case 7: {
                MainActivity mainActivity5 = this.activity;
                PowerManager powerManager = (PowerManager) mainActivity5.getSystemService(PowerManager.class);
                String packageName = mainActivity5.getPackageName();
                if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    mainActivity5.showToast("Already allowed");
                } else {
                    Uri parse = Uri.parse("package:" + packageName);
                    mainActivity5.startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", parse));
                }
                return Unit.INSTANCE;
            }
            // Shows what to change, then opens this app's system details page where those switches
            // live.
            case 8: {
                MainActivity mainActivity6 = this.activity;
                mainActivity6.showToast("Turn on Auto-start and set Battery to Unrestricted / No restrictions");
                Uri parse2 = Uri.parse("package:" + mainActivity6.getPackageName());
                mainActivity6.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", parse2));
                return Unit.INSTANCE;
            }
            // Toggles the gateway using the shared running flag. When it is set, a STOP action
            // goes to GatewayService, the flag is cleared at once and the status is redrawn.
            case 9: {
                MainActivity mainActivity7 = this.activity;
                GatewayPrefs gatewayPrefs6 = mainActivity7.prefs;
                if (gatewayPrefs6 == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                if (gatewayPrefs6.isRunning()) {
                    boolean running = GatewayService.running;
                    Intent action = new Intent(mainActivity7, (Class<?>) GatewayService.class).setAction("com.synono.simgateway.STOP");
                    mainActivity7.startService(action);
                    GatewayPrefs gatewayPrefs7 = mainActivity7.prefs;
                    if (gatewayPrefs7 == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }
                    gatewayPrefs7.setRunning(false);
                    mainActivity7.render();
                } else if (mainActivity7.checkSelfPermission("android.permission.SEND_SMS") != 0) {
                    mainActivity7.requestAppPermissions();
                } else {
                    boolean running2 = GatewayService.running;
                    VersionUtils.ensureServiceRunning(mainActivity7);
                    mainActivity7.render();
                }
                return Unit.INSTANCE;
            }
            // Opens the history screen for the currently selected line, passed as the "line"
            // extra.
            case 10: {
                MainActivity mainActivity8 = this.activity;
                mainActivity8.startActivity(new Intent(mainActivity8, (Class<?>) HistoryActivity.class).putExtra("line", mainActivity8.selectedLine));
                return Unit.INSTANCE;
            }
            // Builds the dashboard link from this line's server URL: "api." after the scheme is
            // dropped, the result has trailing '/' trimmed, and "/dashboard/bridge" is
            // appended.
            case 11: {
                MainActivity mainActivity9 = this.activity;
                GatewayPrefs gatewayPrefs8 = mainActivity9.prefs;
                if (gatewayPrefs8 == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                String serverUrl = gatewayPrefs8.getServerUrl();
                // The dashboard lives on the server host without the "api." prefix
                String format = serverUrl.replace("://api.", "://");

                String trimEnd = kotlin.text.StringsKt.trimEnd(format, '/');
                // startActivity throws when no app can handle the view intent; any such failure is
                // ignored and the tap does nothing.
                try {
                    mainActivity9.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(trimEnd + "/dashboard/bridge")));
                } catch (Throwable ignored) {
                }
                return Unit.INSTANCE;
            }
            case 12: {
                this.activity.openUpdate();
                return Unit.INSTANCE;
            }
            // Any caseId not listed opens a fixed dashboard page rather than one derived from the
            // stored server URL; launch failures are ignored.
            default: {
                final MainActivity mainActivity10 = this.activity;
                try {
                    mainActivity10.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://sms-bridge.example/dashboard/bridge")));
                } catch (Throwable ignored) {
                }
                return Unit.INSTANCE;
            }
        }
    }
}
