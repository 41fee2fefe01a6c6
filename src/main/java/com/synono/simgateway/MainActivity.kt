/*
 * Builds the gateway's only control screen in code, without layout XML, and keeps it in step with
 * the per-line settings held in GatewayPrefs. onCreate assembles cards from small factory helpers
 * and keeps references to every widget that later changes; taps go to MainActionTask,
 * DelegatingClickListener and the other listener classes, which receive this activity. refresh
 * rebuilds the SIM section from the phone's active SIMs and the saved settings, while render
 * redraws status, plan, licence, update, pairing and permission rows from shared preferences
 * without touching the form fields. selectedLine and prefs together name the line (1 or 2) being
 * shown and must change together through selectLine. onResume refreshes the form, may restart the
 * gateway and posts refresher on the main handler; onPause removes that callback again.
 */
package com.synono.simgateway

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.synono.bridge.R
import core.Refresher
import app.gateway.DelegatingClickListener
import app.gateway.GatewayPrefs
import app.gateway.Idle
import app.gateway.InsetsPaddingListener
import app.gateway.MainActionTask
import app.gateway.NavClickListener
import app.gateway.ActiveLicence
import app.gateway.Palette
import app.gateway.Sim
import app.gateway.SimSlotClickListener
import app.gateway.SimSlots
import app.gateway.SlotClickListener
import app.gateway.Unverified
import app.gateway.WrongLicence
import app.licence.LicenceState
import app.util.UtilsKt.getActiveSimInfos
import app.service.VersionUtils
import java.net.URI
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every lateinit widget field is assigned in onCreate, and refresh, render and selectLine all read
 * them, so none of those may run before onCreate has finished building the views.
 */
class MainActivity : Activity() {

    // Line shown on screen (1 or 2); the form and status widgets use its settings.
    @JvmField var selectedLine = 1
    /**
     * Settings of selectedLine. Replaced only by onCreate and selectLine; refresh and render read
     * status, slot, label and network from it.
     */
    lateinit var prefs: GatewayPrefs

    lateinit var swapBtn: Button
    lateinit var simCard: LinearLayout
    lateinit var simNotice: TextView

    /**
     * Pairing server address. onCreate fills it from this line's serverUrl, selectLine from the
     * paired line or else the first active line, and render derives the pairing hint from the host
     * typed here.
     */
    lateinit var server: EditText
    /**
     * One-time pairing code, cleared on every line switch so a code typed for one line is not
     * reused for another.
     */
    lateinit var code: EditText
    lateinit var toggleBtn: Button
    lateinit var pairBtn: Button
    lateinit var chkSms: TextView
    lateinit var chkPhone: TextView
    lateinit var chkBattery: TextView
    lateinit var dot: View
    lateinit var statusText: TextView
    lateinit var statSent: TextView
    lateinit var statAirtime: TextView
    lateinit var statSim: TextView
    lateinit var airtimeNote: TextView
    lateinit var planNote: TextView
    lateinit var renewBtn: Button
    lateinit var updateNote: TextView
    lateinit var updateBtn: Button
    lateinit var licenceNote: TextView
    lateinit var licenceBtn: Button
    lateinit var newNote: TextView
    lateinit var newBtn: Button
    lateinit var pairCard: LinearLayout
    lateinit var pairTitle: TextView
    lateinit var connected: TextView
    // The numbers card lists every phone number this device runs, one row
    // each (2 rows). Shown from 2 active lines, or 1 line with 2 SIMs in the phone.
    lateinit var numbersCard: LinearLayout
    lateinit var numberRows: List<TextView>

    /**
     * Rebuilt from empty on every refresh; addSimRow appends the one-SIM choice rows to it.
     */
    lateinit var simList: LinearLayout
    lateinit var simNumber: EditText
    lateinit var simNetwork: TextView
    /**
     * Slot chosen in the SIM form. 0 matches the default-SIM row that refresh adds with slot 0, so
     * a value of 0 marks that row as chosen.
     */
    @JvmField var simSlot = DEFAULT_SLOT
    /**
     * Result of the last getActiveSimInfos call. render reads it without fetching again, so the
     * number rows use the SIM list from the most recent refresh.
     */
    var sims: List<Sim> = emptyList()
    /**
     * Carrier code shown by updateNetworkLabel; empty means no network chosen yet.
     */
    @JvmField var network = ""
    /**
     * Bound to the main looper, so anything posted here, refresher included, runs on the UI
     * thread.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Posted in onResume and removed in onPause.
     */
    val refresher = Refresher(5, this)

    // Permissions we need, grouped by what they are for.
    fun requestAppPermissions() {
        // The request code 1 is not checked later: onRequestPermissionsResult refreshes the SIM
        // list for any result.
        val perms = mutableListOf(
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE
        )
        perms.add(Manifest.permission.READ_PHONE_NUMBERS)
        // Notification permission is only a runtime permission from API 33, so asking for it on
        // older systems is skipped.
        if (Build.VERSION.SDK_INT >= 33) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        requestPermissions(perms.toTypedArray(), 1)
    }

    // Styled button: gradient with white text when primary, outlined otherwise.
    fun makeButton(text: String, primary: Boolean, action: () -> Unit): Button {
        val view = Button(this)
        view.text = text
        view.isAllCaps = false
        view.textSize = 15f
        view.typeface = Typeface.DEFAULT_BOLD
        view.stateListAnimator = null
        view.setTextColor(if (primary) Color.WHITE else Palette.ACCENT_LIGHT)
        view.background = if (primary) {
            GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Palette.ACCENT, Palette.DANGER_PINK)
            ).apply { cornerRadius = dp(14).toFloat() }
        } else {
            makeBackground(Color.TRANSPARENT, 14, Palette.BORDER)
        }
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50))
        lp.topMargin = dp(10)
        view.layoutParams = lp
        view.setOnClickListener(DelegatingClickListener(action, 1))
        return view
    }

    // Card container with dark surface, rounded corners and a subtle border.
    fun makeCard(vararg children: View): LinearLayout {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.background = makeBackground(Palette.BG_CARD, 18, Palette.BORDER)
        card.setPadding(dp(18), dp(16), dp(18), dp(16))
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.topMargin = dp(14)
        card.layoutParams = lp
        for (child in children) card.addView(child)
        return card
    }

    // Small tappable text row (used for permissions and settings links).
    fun makeLink(text: String, action: () -> Unit) = TextView(this).apply {
        textSize = 14f
        setTextColor(Palette.TEXT_PRIMARY)
        setPadding(0, dp(10), 0, dp(10))
        this.text = text
        setOnClickListener(DelegatingClickListener(action, 0))
        tag = text
    }

    /**
     * Converts dp to pixels, truncating: on a density of 2.75, dp(14) is 38.5 and becomes 38.
     */
    fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // Single-line text input with matching dark styling.
    fun makeInput(hintText: String, url: Boolean) = EditText(this).apply {
        hint = hintText
        setHintTextColor(Palette.TEXT_MUTED)
        setTextColor(Palette.TEXT_PRIMARY)
        setSingleLine()
        textSize = 15f
        inputType = if (url) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        } else {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        }
        background = makeBackground(Palette.BG_DEEP, 12, Palette.BORDER)
        setPadding(dp(14), 0, dp(14), 0)
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48))
        lp.topMargin = dp(8)
        layoutParams = lp
    }

    // Settings of the first active line (line 1 when none is active).
    fun createPrefs(): GatewayPrefs = GatewayPrefs(this, SimSlots.activeSlots(this).minOrNull() ?: 1)

    // Open the update download in the browser, falling back to the website
    // when no address is stored.
    fun openUpdate() {
        var url = prefs.linePrefs.getString("update_url", "") ?: ""
        if (url.isBlank()) url = createPrefs().linePrefs.getString("latest_url", "") ?: ""
        if (url.isBlank()) url = "https://exampleco.example/bridge/download"
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Throwable) {}
    }

    // Rebuild the SIM section from the SIMs in the phone; with populate, the
    // fields are filled from the saved settings first.
    fun refresh(populate: Boolean) {
        // Clearing first is needed because refresh runs on every resume and permission result;
        // without it the SIM rows would pile up.
        simList.removeAllViews()
        sims = getActiveSimInfos(this)

        // With two or more SIMs each line is bound to its own SIM, so only the
        // SIM in use is shown instead of a choice.
        val multiSim = SimSlots.activeSlots(this).size > 1
        swapBtn.visibility = if (multiSim) View.VISIBLE else View.GONE
        // With several active lines the chosen slot always follows the saved slot, even when
        // populate is false, so the form cannot show a SIM other than the one bound to this line.
        if (multiSim) simSlot = prefs.getSlot()
        // Saved values win; the SIM in the saved slot only fills gaps. Example: saved slot 2,
        // blank label, and the SIM in slot 2 reports a number, so the field shows that detected
        // number and the network falls back to its carrier if none was saved.
        if (populate) {
            simSlot = prefs.getSlot()
            network = prefs.network
            simNumber.setText(prefs.label)
            val simFound = sims.firstOrNull { it.slot == simSlot }
            if (network.isEmpty() && simFound != null) network = simFound.normalizedCarrier()
            if (simNumber.text.isNullOrBlank() && simFound != null) {
                val detected = simFound.number
                if (!detected.isBlank()) simNumber.setText(detected)
            }
        }
        // An empty list is read as missing permissions, which is what the message asks the user to
        // grant.
        if (sims.isEmpty()) {
            simList.addView(makeText(
                "Allow the permissions below to see the SIMs in this phone.",
                13f, Palette.TEXT_MUTED, false))
        } else if (multiSim) {
            // Matched on the saved slot; if no active SIM has that slot the amber warning replaces
            // the label.
            val chosen = sims.firstOrNull { it.slot == prefs.getSlot() }
            simList.addView(makeText(
                if (chosen == null) "This number's SIM is not in the phone."
                else "●  This number uses ${chosen.label()}",
                14f, if (chosen != null) Palette.SUCCESS_GREEN else Palette.WARNING_AMBER, false)
                .apply { setPadding(0, dp(10), 0, dp(10)) })
        } else {
            // One SIM: list each SIM, then the phone's default.
            for (sim in sims) {
                addSimRow(this, sim.label(), sim.slot, sim)
            }
            // The default row uses slot 0 and no Sim, so choosing it clears the SIM binding to the
            // phone's own default.
            addSimRow(this, "The phone's default SIM for texts", 0, null)
        }
        // network may have just been filled from the SIM, so the label is redrawn after the
        // populate step.
        updateNetworkLabel()

        // A notice stored in this line's settings shows in amber; an empty string hides the view
        // entirely.
        val notice = prefs.linePrefs.getString("sim_notice", "") ?: ""
        simNotice.text = notice
        simNotice.visibility = if (notice.isEmpty()) View.GONE else View.VISIBLE
    }

    // Redraw every status line, note and button from the saved settings.
    fun render() {
        val lines = SimSlots.activeSlots(this)
        // Example: one active line with two SIMs in the phone shows the card so a second number
        // can be added; one line and one SIM hides it.
        val showNumbers = lines.size > 1 || (lines.size == 1 && sims.size > 1)
        numbersCard.visibility = if (showNumbers) View.VISIBLE else View.GONE
        if (!showNumbers) {
            // selectLine itself calls render, so this recurses once; the nested call sees
            // selectedLine equal to lines[0] and does not recurse again, and the outer call then
            // continues with the new prefs.
            if (lines.size == 1 && selectedLine != lines[0]) {
                selectLine(lines[0])
            }
        } else {
            numberRows.forEachIndexed { index, view ->
                val line = index + 1
                // Each row reads its own line's settings, independent of the line currently
                // selected.
                val linePrefs = GatewayPrefs(this, line)
                val current = line == selectedLine
                view.background = makeBackground(Palette.BG_DEEP, 14, if (current) Palette.ACCENT_LIGHT else Palette.BORDER)
                if (linePrefs.hasApiKey()) {
                    // Match by subscription id when one is saved, else by slot.
                    val sim = sims.firstOrNull {
                        // A negative subId means none was saved, so the slot is compared instead.
                        if (linePrefs.simSub >= 0) it.subId == linePrefs.simSub else it.slot == linePrefs.getSlot()
                    }
                    // Label falls back from the matched SIM's slot to the saved slot, and to
                    // Default SIM when the saved slot is 0 or less.
                    val simName = sim?.let { "SIM ${it.slot}" }
                        ?: if (linePrefs.getSlot() > 0) "SIM ${linePrefs.getSlot()}" else "Default SIM"
                    var number = linePrefs.label
                    if (number.isBlank()) number = sim?.number ?: ""
                    val title = simName + (if (number.isBlank()) "" else "  ·  $number")
                    val lineSp = linePrefs.linePrefs
                    // A running line whose status_at is older than 90000 ms (90 s) shows
                    // Reconnecting… instead of its stored text. Example: last update 120 s ago
                    // gives Reconnecting…; a missing status_at reads as 0, so a running line with
                    // no timestamp always shows it.
                    val status = if (linePrefs.isRunning &&
                        System.currentTimeMillis() - lineSp.getLong("status_at", 0L) > 90000L
                    ) "Reconnecting…" else lineSp.getString("status", "Not started") ?: "Not started"
                    view.text = "$title\n$status"
                    val colorStatus = if (linePrefs.isRunning &&
                        System.currentTimeMillis() - lineSp.getLong("status_at", 0L) > 90000L
                    ) "Reconnecting…" else lineSp.getString("status", "Not started") ?: "Not started"
                    // Green only for text starting with Online; a stale line reads Reconnecting…
                    // and stays in the normal text color.
                    view.setTextColor(if (colorStatus.startsWith("Online")) Palette.SUCCESS_GREEN else Palette.TEXT_PRIMARY)
                } else {
                    // An unpaired line is offered for pairing, naming the SIM that findOtherSlot
                    // assigns to it when there is one.
                    val sim = SimSlots.findOtherSlot(this, line)
                    view.text = "＋  Add a second number" + (sim?.let { " on SIM ${it.slot}" } ?: "")
                    view.setTextColor(Palette.ACCENT_LIGHT)
                }
            }
        }

        val paired = prefs.hasApiKey()
        // Not paired yet while another line already runs: this pairs a further number.
        val addingLine = !paired && lines.isNotEmpty()
        var status = prefs.linePrefs.getString("status", "Not started") ?: "Not started"
        // Chosen from the raw stored status before the Reconnecting… override: Online is green,
        // Paused amber, Stopped or Not started muted, anything else red; unpaired lines are always
        // muted.
        val dotColor = if (paired) {
            if (status.startsWith("Online")) {
                Palette.SUCCESS_GREEN
            } else if (!status.startsWith("Stopped") && !status.startsWith("Not started")) {
                if (status.startsWith("Paused")) Palette.WARNING_AMBER else Palette.ERROR_RED
            } else {
                Palette.TEXT_MUTED
            }
        } else {
            Palette.TEXT_MUTED
        }
        // A 6dp radius on the 12dp dot makes it a circle.
        dot.background = makeBackground(dotColor, 6, null)
        if (!paired) {
            status = "Not paired yet"
        } else if (prefs.isRunning &&
            System.currentTimeMillis() - prefs.linePrefs.getLong("status_at", 0L) > 90000L
        ) {
            status = "Reconnecting…"
        }
        statusText.text = status

        val sp = prefs.linePrefs
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The count applies only when day equals today's date in yyyy-MM-dd; any other day shows
        // 0. Locale.US keeps the formatted digits comparable with the stored string whatever the
        // device language.
        statSent.text = (if (sp.getString("day", "") == today) sp.getInt("sent_today", 0) else 0).toString()
        // -1 is the default and shows as a dash; other values are truncated and grouped, e.g.
        // 1234.9 becomes ₦1,234 in an English locale.
        statAirtime.text = if (prefs.linePrefs.getFloat("airtime", -1f) >= 0f) {
            "₦" + NumberFormat.getIntegerInstance().format(prefs.linePrefs.getFloat("airtime", -1f).toLong())
        } else {
            "-"
        }
        statSim.text = if (prefs.getSlot() > 0) "SIM ${prefs.getSlot()}" else "Default"

        // Milliseconds shown in seconds with one decimal, e.g. 1500 becomes 1.5 s; a negative or
        // missing value hides the line.
        val reconnect = if (prefs.linePrefs.getLong("reconnect_ms", -1L) >= 0L) {
            "Last reconnect after waking: " +
                String.format(Locale.US, "%.1f", prefs.linePrefs.getLong("reconnect_ms", -1L) / 1000.0) + " s"
        } else {
            ""
        }
        // Only these four stored codes get a display name; any other code leaves the carrier
        // blank.
        val carrier = when (prefs.network) {
            "9mobile" -> "9mobile"
            "airtel" -> "Airtel"
            "glo" -> "Glo"
            "mtn" -> "MTN"
            else -> ""
        }
        // Example: carrier Airtel and a saved number give Airtel  ·  Number: followed by the
        // number; no number gives just the carrier name.
        val route = if (prefs.label.isNotEmpty()) {
            (if (carrier.isNotEmpty()) "$carrier  ·  " else "") + "Number: " + prefs.label
        } else if (carrier.isNotEmpty()) {
            carrier
        } else {
            ""
        }
        val reply = if ((sp.getString("airtime_note", "") ?: "").isNotEmpty()) {
            "\nLast reply from the network: " + (sp.getString("airtime_note", "") ?: "")
        } else {
            ""
        }
        val notes = route + reply
        // Route, network reply and reconnect time end up on separate lines, with no blank line
        // when a part is empty.
        airtimeNote.text = if (reconnect.isEmpty()) {
            notes
        } else if (notes.isEmpty()) {
            reconnect
        } else {
            "$notes\n$reconnect"
        }

        val planState = sp.getString("plan_state", "") ?: ""
        // Only the first ten characters of the stored expiry are shown.
        val planEnds = (sp.getString("plan_expires", "") ?: "").take(10)
        planNote.visibility = if (paired && planState.isNotEmpty()) View.VISIBLE else View.GONE
        planNote.text = when (planState) {
            "active" -> "Plan active until $planEnds"
            "expired" -> "Plan ended. Top up your wallet to renew."
            "grace" -> "Your wallet could not renew this phone. Top up soon or it stops."
            "trial" -> "Free trial until $planEnds"
            else -> ""
        }
        // Shown for the four known plan states and only when paired; grace and expired read Renew,
        // active and trial read Manage plan.
        renewBtn.visibility = if (paired && (planState == "grace" || planState == "expired" ||
                planState == "trial" || planState == "active")) View.VISIBLE else View.GONE
        renewBtn.text = if (planState != "grace" && planState != "expired") "Manage plan" else "Renew"

        // Any failure reading the package gives an empty version name, which is then passed to the
        // version checks as is.
        val versionName = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
        // Version and ping values are read from the first active line's settings, while
        // min_version and update_required come from this line's.
        val latestSp = createPrefs().linePrefs
        // Set when isOlder holds for the installed version against this line's min_version or the
        // first line's ping_min.
        val tooOld = VersionUtils.isOlder(versionName, sp.getString("min_version", "") ?: "") ||
            VersionUtils.isOlder(versionName, latestSp.getString("ping_min", "") ?: "")
        val newer = if ((latestSp.getString("latest_version", "") ?: "").isNotEmpty()) {
            VersionUtils.isOlder(versionName, latestSp.getString("latest_version", "") ?: "")
        } else {
            false
        }
        // Any of three reasons forces the update screen, but only on a paired line; a newer
        // version forces it only when latest_required is set.
        val mustUpdate = paired && (sp.getBoolean("update_required", false) || tooOld ||
            (newer && latestSp.getBoolean("latest_required", false)))
        // Excludes mustUpdate so the optional offer and the forced notice never show together.
        val offerUpdate = paired && !mustUpdate && newer
        newNote.visibility = if (offerUpdate) View.VISIBLE else View.GONE
        newBtn.visibility = if (offerUpdate) View.VISIBLE else View.GONE
        val latestVersion = latestSp.getString("latest_version", "") ?: ""
        val releaseNotes = if (!(latestSp.getString("latest_notes", "") ?: "").isBlank()) {
            "\n" + (latestSp.getString("latest_notes", "") ?: "").trim()
        } else {
            ""
        }
        newNote.text = "Update available: version $latestVersion$releaseNotes"

        // The licence is checked only for a paired line; null stands for not paired.
        val licence: LicenceState? = if (paired) LicenceState.read(this, prefs) else null
        // Idle before the first config has been seen means the server has not checked in yet,
        // which is shown as a muted wait message rather than an error.
        val waiting = licence is Idle && !sp.getBoolean("config_seen", false)
        val licenceEnded = licence != null && licence !is ActiveLicence && !waiting
        // Applies only when the licence is otherwise fine and the selected line is not among the
        // licensed ones.
        val lineBlocked = paired && !licenceEnded && !waiting && !SimSlots.isSwitchBlocked(this, selectedLine)
        // The three states are exclusive by construction; the note shows for any of them, but the
        // button is hidden while waiting because there is nothing to renew yet.
        licenceNote.visibility = if (!licenceEnded && !waiting && !lineBlocked) View.GONE else View.VISIBLE
        licenceNote.setTextColor(if (waiting) Palette.TEXT_MUTED else Palette.ERROR_RED)
        licenceBtn.visibility = if (!licenceEnded && !lineBlocked) View.GONE else View.VISIBLE
        licenceBtn.text = if (lineBlocked) "Add a line" else "Renew"
        licenceNote.text = if (lineBlocked) {
            "Your licence covers one phone number, so this second SIM sends nothing. Add a line at exampleco.example/dashboard/bridge."
        } else if (waiting) {
            "Waiting for the first check-in from your server. Press Start the bridge below if you have not yet."
        } else {
            "Licence ended. Renew at exampleco.example/dashboard/bridge" +
                (if (licence is WrongLicence) "\nThis server's licence is not the one this phone was set up with."
                else if (licence is Unverified) "\nThe licence from the server could not be verified."
                else "") +
                "\nNo texts are sent until it is renewed. This phone keeps checking and resumes by itself."
        }

        updateNote.visibility = if (mustUpdate) View.VISIBLE else View.GONE
        updateBtn.visibility = if (mustUpdate) View.VISIBLE else View.GONE
        // The newest of the two minimum versions.
        val minimum = listOf(
            sp.getString("min_version", "") ?: "",
            latestSp.getString("ping_min", "") ?: ""
        ).maxWithOrNull(Comparator { a, b -> VersionUtils.compareVersions(a, b) }) ?: ""
        // The suffix names the minimum when one is known, else the required latest version, else
        // nothing.
        updateNote.text = "This version is too old and has been switched off" + when {
            minimum.isNotEmpty() -> ". Install $minimum or newer."
            latestSp.getBoolean("latest_required", false) && newer ->
                ". Install ${latestSp.getString("latest_version", "") ?: ""}."
            else -> "."
        }

        // Pairing shows only for an unpaired line; the SIM card hides only while adding a further
        // line.
        pairCard.visibility = if (paired) View.GONE else View.VISIBLE
        simCard.visibility = if (addingLine) View.GONE else View.VISIBLE
        val url = server.text.toString().trim()
        // A blank or malformed address gives an empty host, which selects the own-server hint.
        val host = try {
            URI(url).host?.lowercase() ?: ""
        } catch (e: Exception) {
            ""
        }
        // The platform's own host or any of its subdomains gets the dashboard instructions; every
        // other host gets the admin-panel instructions.
        var hint = if (host != "exampleco.example" && !host.endsWith(".exampleco.example")) {
            "Type your server address above, and make the code in your Bridge admin panel (open admin.php on your server). It works once and lasts 10 minutes."
        } else {
            "Make the code in your ExampleCo dashboard: Dashboard → Bridge → Make a pairing code. It works once and lasts 10 minutes."
        }
        pairTitle.text = if (addingLine) "Add a second number" else "Connect to your platform"
        pairBtn.text = if (addingLine) "Pair this SIM" else "Pair this phone"
        // The lead sentence names the SIM only when findOtherSlot finds one for the selected line.
        if (addingLine) {
            val sim = SimSlots.findOtherSlot(this, selectedLine)
            val lead = sim?.let { "This pairs ${it.label()} as its own number. " } ?: ""
            hint = lead + "It can be for your business or another one: use a code from that account. It is counted like another phone: its own plan on ExampleCo, or one more line on your own server's licence.\n\n" + hint
        }
        connected.text = hint

        // Each row is ticked only when both of its permissions are granted.
        setCheckLabel(chkSms,
            checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED,
            "Allow sending and receiving texts")
        setCheckLabel(chkPhone,
            checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED,
            "Allow reading airtime balance")
        setCheckLabel(chkBattery,
            getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName),
            "Never put the app to sleep")
        // Disabled and dimmed to 0.4 while no line is active and the bridge is not running, since
        // there is nothing to start or stop.
        toggleBtn.isEnabled = lines.isNotEmpty() || prefs.isRunning
        toggleBtn.alpha = if (lines.isNotEmpty() || prefs.isRunning) 1f else 0.4f
        toggleBtn.text = if (prefs.isRunning) "Stop the bridge" else "Start the bridge"
    }

    // Switch the screen to another line and reload its settings.
    fun selectLine(line: Int) {
        if (line == selectedLine) return
        selectedLine = line
        prefs = GatewayPrefs(this, line)
        // An unpaired line borrows the first active line's server address, so adding a number
        // starts from the server already in use.
        val source = if (prefs.hasApiKey()) prefs else createPrefs()
        server.setText(source.serverUrl)
        code.setText("")
        refresh(true)
        render()
    }

    fun updateNetworkLabel() {
        // Stored codes are shown upper-case, e.g. mtn becomes MTN.
        val name = if (network.isEmpty()) "not set (tap to choose)" else network.uppercase()
        simNetwork.text = "Network:  $name  ▸"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A release build closes itself while a debugger is attached.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0 &&
            (Debug.isDebuggerConnected() || Debug.waitingForDebugger())
        ) {
            finishAndRemoveTask()
            return
        }

        selectedLine = savedInstanceState?.getInt("line", 0)?.takeIf { it > 0 }
            ?: SimSlots.activeSlots(this).minOrNull() ?: 1
        // Must be set before the widgets, because the server field below is filled from it.
        prefs = GatewayPrefs(this, selectedLine)

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL

        // Header: gradient background with rounded bottom corners
        val header = LinearLayout(this)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        header.background = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(Palette.ACCENT, Palette.DANGER_PINK)
        ).apply {
            // Pairs run top-left, top-right, bottom-right, bottom-left, so the top corners stay
            // square and only the bottom ones round by 28dp.
            cornerRadii = floatArrayOf(
                0f, 0f, 0f, 0f,
                dp(28).toFloat(), dp(28).toFloat(),
                dp(28).toFloat(), dp(28).toFloat()
            )
        }
        header.setPadding(dp(20), dp(28), dp(20), dp(26))

        // Logo badge: white rounded square with the app logo.
        val badge = LinearLayout(this)
        badge.gravity = Gravity.CENTER
        badge.background = makeBackground(Color.WHITE, 18, null)
        val badgeLp = LinearLayout.LayoutParams(dp(60), dp(60))
        badgeLp.marginEnd = dp(14)
        badge.layoutParams = badgeLp
        val logo = ImageView(badge.context)
        logo.setImageResource(R.drawable.logo)
        logo.layoutParams = LinearLayout.LayoutParams(dp(42), dp(42))
        badge.addView(logo)
        header.addView(badge)

        val titleCol = LinearLayout(this)
        titleCol.orientation = LinearLayout.VERTICAL
        titleCol.addView(makeText("ExampleCo Bridge", 22f, Color.WHITE, true))
        titleCol.addView(makeText("Your SIM, our platform", 13f, Color.parseColor("#F5E9FF"), false))
        header.addView(titleCol)

        root.addView(header)

        // Body container with 16dp side padding
        val body = LinearLayout(this)
        body.orientation = LinearLayout.VERTICAL
        body.setPadding(dp(16), dp(2), dp(16), dp(28))

        // The numbers this device runs, one row per line. Hidden until render() shows it.
        numberRows = listOf(1, 2).map { line ->
            TextView(this).apply {
                textSize = 14f
                setPadding(dp(14), dp(12), dp(14), dp(12))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, -2
                ).apply { topMargin = dp(8) }
                // Each row's listener carries its line number, 1 or 2.
                setOnClickListener(SlotClickListener(this@MainActivity, line))
            }
        }
        val card = makeCard(
            makeText("Your numbers", 16f, Palette.TEXT_PRIMARY, true),
            *numberRows.toTypedArray()
        ).apply { visibility = View.GONE }
        numbersCard = card
        body.addView(card)

        dot = View(this)
        val dotLp = LinearLayout.LayoutParams(dp(12), dp(12))
        dotLp.marginEnd = dp(10)
        dot.layoutParams = dotLp
        statusText = makeText("", 16f, Palette.TEXT_PRIMARY, true)

        val statusRow = LinearLayout(this)
        statusRow.gravity = Gravity.CENTER_VERTICAL
        statusRow.addView(dot)
        // Width 0 with weight 1 lets the status text take all space left after the dot.
        statusRow.addView(statusText, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        // Three stat cells; the last one has no end margin.
        val sentCell = makeStat("Sent today"); val sent = sentCell.first; statSent = sentCell.second
        val airtimeCell = makeStat("Airtime"); val airtime = airtimeCell.first; statAirtime = airtimeCell.second
        val simCell = makeStat("SIM"); val simstat = simCell.first; statSim = simCell.second
        (simstat.layoutParams as LinearLayout.LayoutParams).marginEnd = 0

        val stats = LinearLayout(this)
        val statsLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        statsLp.topMargin = dp(14)
        stats.layoutParams = statsLp
        stats.addView(sent); stats.addView(airtime); stats.addView(simstat)

        // Network, number, last network reply and last reconnect time.
        airtimeNote = makeText("", 11f, Palette.TEXT_MUTED, false).apply {
            setPadding(0, dp(10), 0, 0)
        }

        // Plan status from the platform.
        planNote = makeText("", 12f, Palette.TEXT_MUTED, false).apply {
            setPadding(0, dp(8), 0, 0)
            visibility = View.GONE
        }
        renewBtn = makeButton("Renew", true, MainActionTask(this, 11)).apply {
            visibility = View.GONE
        }
        // Shown when this version has been switched off.
        updateNote = makeText("", 13f, Palette.ERROR_RED, true).apply {
            setPadding(0, dp(10), 0, 0)
            visibility = View.GONE
        }
        updateBtn = makeButton("Download the update", true, MainActionTask(this, 12)).apply {
            visibility = View.GONE
        }
        licenceNote = makeText("", 13f, Palette.ERROR_RED, true).apply {
            setPadding(0, dp(10), 0, 0)
            visibility = View.GONE
        }
        licenceBtn = makeButton("Renew", true, MainActionTask(this, 13)).apply {
            visibility = View.GONE
        }
        newNote = makeText("", 13f, Palette.ACCENT_LIGHT, true).apply {
            setPadding(0, dp(10), 0, 0)
            visibility = View.GONE
        }
        newBtn = makeButton("Download", false, MainActionTask(this, 0)).apply {
            visibility = View.GONE
        }
        // Argument order is display order; the hidden notes and buttons keep their place and
        // appear when render shows them.
        val statusCard = makeCard(
            statusRow, stats, airtimeNote, planNote, renewBtn,
            licenceNote, licenceBtn, updateNote, updateBtn, newNote, newBtn
        )
        body.addView(statusCard)

        // Pairing: server address and one-time code.
        connected = makeText("", 14f, Palette.TEXT_MUTED, false)
        server = makeInput("Server address", true)
        server.setText(prefs.serverUrl)
        code = makeInput("Pairing code (works once, 10 minutes)", false)
        pairBtn = makeButton("Pair this phone", true, MainActionTask(this, 1))
        pairTitle = makeText("Connect to your platform", 16f, Palette.TEXT_PRIMARY, true)
        pairCard = makeCard(pairTitle, connected, server, code, pairBtn)
        body.addView(pairCard)

        // SIM routing: which SIM this line sends from, its number and network.
        simNotice = makeText("", 13f, Palette.WARNING_AMBER, false)
        simNotice.visibility = View.GONE
        simNotice.setPadding(0, dp(8), 0, 0)
        simList = LinearLayout(this)
        simList.orientation = LinearLayout.VERTICAL
        simNumber = makeInput("Number on this SIM, e.g. 0800 000 0000", false)
        // Replaces the capitalising type set by makeInput with a phone keypad.
        simNumber.inputType = InputType.TYPE_CLASS_PHONE
        simNetwork = makeText("", 14f, Palette.ACCENT_LIGHT, true)
        simNetwork.setPadding(0, dp(12), 0, dp(4))
        simNetwork.setOnClickListener(NavClickListener(this, 1))
        // Only shown with two or more SIMs in the phone.
        swapBtn = makeButton("Swap the two SIMs", false, MainActionTask(this, 2)).apply {
            visibility = View.GONE
        }
        val simLabel = makeText("SIM to send from", 16f, Palette.TEXT_PRIMARY, true)
        val simHint = makeText(
            "Tap the network to change it. It decides which code reads your airtime and where airtime is bought.",
            11f, Palette.TEXT_MUTED, false
        )
        val save = makeButton("Save SIM settings", true, MainActionTask(this, 3))
        val simcard = makeCard(simLabel, simNotice, simList, simNumber, simNetwork, simHint, save, swapBtn)
        body.addView(simcard)
        simCard = simcard

        // Permissions and battery settings: each line is tappable.
        chkSms = makeLink("Allow sending and receiving texts", MainActionTask(this, 4))
        chkPhone = makeLink("Allow reading airtime balance", MainActionTask(this, 5))
        chkBattery = makeLink("Never put the app to sleep", MainActionTask(this, 7))
        val androidMobile = makeLink("Allow background and auto-start (phone settings)", MainActionTask(this, 8))
        // The visible text is replaced after creation, while tag still holds the label passed to
        // makeLink.
        androidMobile.text = "▸  Allow background activity and auto-start (open phone settings)"
        val permsCard = makeCard(
            makeText("Keep it running", 16f, Palette.TEXT_PRIMARY, true),
            chkSms, chkPhone, chkBattery, androidMobile,
            makeText(
                "Once these are on, the bridge keeps working with the screen locked, in your pocket, or while you use other apps.",
                12f, Palette.TEXT_MUTED, false
            )
        )
        body.addView(permsCard)

        // Core actions
        toggleBtn = makeButton("Start", true, MainActionTask(this, 9))
        body.addView(toggleBtn)
        body.addView(makeButton("Message history", false, MainActionTask(this, 10)))

        // Footer hint
        val hint = makeText(
            "You can also change the SIM, number and network from your admin console. It applies within seconds.",
            12f, Palette.TEXT_MUTED, false
        )
        hint.setPadding(dp(4), dp(14), dp(4), 0)
        hint.gravity = Gravity.CENTER
        body.addView(hint)

        root.addView(body)

        val scroll = ScrollView(this)
        scroll.setBackgroundColor(Palette.BG_DEEP)
        // Stretches the content to the full screen height when it is shorter than the screen.
        scroll.isFillViewport = true
        scroll.addView(root, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        // Window insets pad the header and the body.
        val insetPad = InsetsPaddingListener(header, this, body)
        scroll.setOnApplyWindowInsetsListener(insetPad)
        setContentView(scroll)

        // Status-bar and nav-bar colors match the app background.
        window.statusBarColor = Palette.BG_DEEP
        window.navigationBarColor = Palette.BG_DEEP
    }

    /**
     * Runs refresh(true) each time, so unsaved edits in the SIM form are replaced by saved values
     * on every return to the screen.
     */
    override fun onResume() {
        super.onResume()
        refresh(true)
        if (SimSlots.activeSlots(this).isNotEmpty()) {
            // The gateway is restarted only when some line is active, this line is marked running
            // and the service reports not running; any exception from starting it is ignored.
            if (prefs.isRunning && !GatewayService.running) {
                try { VersionUtils.ensureServiceRunning(this) } catch (e: Exception) {}
            }
        }
        // No call is made when there is no service instance.
        GatewayService.instance?.nudge()
        handler.post(refresher)
    }

    override fun onPause() {
        super.onPause()
        // Removing the callback here pairs with the post in onResume, so refresher does not keep
        // being queued while the screen is paused.
        handler.removeCallbacks(refresher)
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        // Read back in onCreate so a recreated screen stays on the same line.
        out.putInt("line", selectedLine)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the SIM list is rebuilt, keeping typed values; the permission rows update on the
        // next render.
        refresh(false)
    }

    /**
     * Width 0 with weight 1 makes the three cells equal; the value view is returned too so render
     * can set it.
     */
    fun makeStat(label: String): Pair<LinearLayout, TextView> {
        val value = makeText("-", 18f, Palette.TEXT_PRIMARY, true)
        val cell = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = makeBackground(Palette.BG_DEEP, 14, Palette.BORDER)
            setPadding(dp(8), dp(12), dp(8), dp(12))
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = dp(8)
            }
            addView(value)
            addView(makeText(label, 11f, Palette.TEXT_MUTED, false))
        }
        return cell to value
    }

    fun makeText(text: String, size: Float, color: Int, bold: Boolean) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * A null stroke draws no border; otherwise the border is 1dp wide.
     */
    fun makeBackground(fill: Int, radiusDp: Int, stroke: Int?): GradientDrawable {
        return GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(radiusDp).toFloat()
            if (stroke != null) setStroke(dp(1), stroke)
        }
    }

    fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * Slot 0, the same value the default-SIM row uses.
         */
        const val DEFAULT_SLOT = 0

        // Permission line: check mark in the success color when granted, a circle when not.
        @JvmStatic
        fun setCheckLabel(v: TextView, ok: Boolean, label: String) {
            // Rewrites the whole text each call, so the label must be passed every time.
            v.text = "${if (ok) "✓" else "○"}  $label"
            v.setTextColor(if (ok) Palette.SUCCESS_GREEN else Palette.TEXT_PRIMARY)
        }

        // SIM choice: ● marks the one in use, shown in the success color.
        @JvmStatic
        fun addSimRow(activity: MainActivity, label: String, slot: Int, sim: Sim?) {
            val on = activity.simSlot == slot
            activity.simList.addView(TextView(activity).apply {
                text = (if (on) "●  " else "○  ") + label
                textSize = 14f
                setTextColor(if (on) Palette.SUCCESS_GREEN else Palette.TEXT_PRIMARY)
                setPadding(0, activity.dp(10), 0, activity.dp(10))
                setOnClickListener(SimSlotClickListener(activity, slot, sim))
            })
        }
    }
}
