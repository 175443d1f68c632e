/*
 * Builds an Android screen entirely in code that shows the VPN service's state, an approval code,
 * the list of peers, an exit-point chooser and an update button. While the activity is visible,
 * the `frissito` Runnable repeats every 2 seconds. It fetches status through `HaloApi` on a worker
 * thread and posts the result to `megjelenit` on the main thread. `megjelenit` keeps the last JSON
 * in `utolso`, hands its update section to `Frissito` and rewrites every view. Installing an
 * update is coordinated by the `telepitFolyik` and `telepitKert` flags, so `frissitesMutat` and
 * `telepitInd` can call each other without starting twice. Switching on goes through
 * `VpnService.prepare` and `onActivityResult` with request code 1.
 */
package hu.obtavel.halo

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import org.json.JSONObject

/** A fő képernyő: állapot, jóváhagyási kód, bekapcsolás. Csak magyarul. */
class MainActivity : Activity() {
    private lateinit var kapcsolo: Button
    private lateinit var allapot: TextView
    private lateinit var reszlet: TextView
    private lateinit var kod: TextView
    private lateinit var kilepoGomb: Button
    private lateinit var gepek: TextView
    private lateinit var frissitesGomb: Button
    /**
     * All view updates from worker threads are posted through this main-looper handler, which also
     * drives the 2-second polling loop.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set in `onResume` and cleared in `onPause`; `frissito` checks it so that a run already in
     * progress stops rescheduling itself after the screen is left.
     */
    private var lathato = false
    /**
     * The last status passed to `megjelenit`, which is null while the service is off or starting;
     * `kilepoValaszt` does nothing while it is null.
     */
    private var utolso: JSONObject? = null
    /**
     * True from `telepitInd` until the callback of `Frissito.telepit`; it blocks a second install
     * and keeps the update button disabled.
     */
    private var telepitFolyik = false
    private var telepitKert = false   // a következő frissitesMutat() elindítja a telepítést
    private var tvFelajanlva = ""     // melyik Tévé-verziót ajánlottuk fel már

    /**
     * Reschedules itself after 2000 ms without waiting for the fetch thread to finish. When the
     * service is not running it posts null, which `megjelenit` renders as the switched-off state.
     */
    private val frissito = object : Runnable {
        override fun run() {
            if (!lathato) return
            Thread {
                val adat = if (HaloVpnService.fut) HaloApi.allapot() else null
                mainHandler.post { megjelenit(adat) }
            }.start()
            mainHandler.postDelayed(this, 2000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts dp to pixels; at density 2.0, `dp(20)` gives 40 px.
        val s = resources.displayMetrics.density
        fun dp(v: Int) = (v * s).toInt()

        val gyoker = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(28), dp(20), dp(20))
        }
        gyoker.addView(TextView(this).apply {
            text = "Háló"; textSize = 30f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.rgb(30, 127, 79))
        })
        allapot = TextView(this).apply { textSize = 20f; setPadding(0, dp(12), 0, 0) }
        gyoker.addView(allapot)
        reszlet = TextView(this).apply {
            textSize = 15f; setTextColor(Color.DKGRAY)
        }
        gyoker.addView(reszlet)
        kod = TextView(this).apply {
            textSize = 34f; typeface = Typeface.MONOSPACE
            gravity = Gravity.CENTER
            setPadding(0, dp(16), 0, dp(4))
            visibility = View.GONE
            // Tapping the approval code copies it to the clipboard.
            setOnClickListener { masol(text.toString(), "A kód a vágólapra került") }
        }
        gyoker.addView(kod)
        kapcsolo = Button(this).apply {
            textSize = 18f
            setOnClickListener { kapcsol() }
        }
        gyoker.addView(kapcsolo, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(20) })

        kilepoGomb = Button(this).apply {
            visibility = View.GONE
            setOnClickListener { kilepoValaszt() }
        }
        gyoker.addView(kilepoGomb, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })

        frissitesGomb = Button(this).apply {
            visibility = View.GONE
            setOnClickListener {
                // `Frissito.varakozo` returns the pending update or null; on null the tap does
                // nothing.
                Frissito.varakozo(this@MainActivity)?.let { telepitInd(it) }
            }
        }
        gyoker.addView(frissitesGomb, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })

        gepek = TextView(this).apply { textSize = 15f; setPadding(0, dp(20), 0, 0)
            // Text is selectable only when not on a TV.
            setTextIsSelectable(!Frissito.tv(this@MainActivity)) }
        gyoker.addView(gepek)

        val gombsor = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        gombsor.addView(Button(this).apply {
            text = "Napló"; setOnClickListener { naplo() }
        })
        gombsor.addView(Button(this).apply {
            text = "Frissítés keresése"; setOnClickListener { frissitesKeres() }
        }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = dp(8) })
        gyoker.addView(gombsor, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(16) })

        gyoker.addView(TextView(this).apply {
            text = "Verzió: 0.14.8"
            textSize = 12f; setTextColor(Color.GRAY)
            setPadding(0, dp(24), 0, 0)
        })

        // Tévén nagy margó, kezdő fókusz a bekapcsoló gombon.
        if (Frissito.tv(this)) {
            // A fifth of the screen width on each side, e.g. 384 px on a 1920 px wide screen.
            val margo = resources.displayMetrics.widthPixels / 5
            gyoker.setPadding(margo, dp(36), margo, dp(36))
            // Gives D-pad navigation a defined starting point on the switch button.
            kapcsolo.requestFocus()
        }

        val gorgetheto = ScrollView(this).apply { addView(gyoker) }
        setContentView(gorgetheto)

        // An install request carried by the launching intent is only stored here;
        // `megjelenit(null)` below calls `frissitesMutat`, which acts on it if an update is
        // pending.
        telepitKert = intent?.getBooleanExtra(HaloVpnService.TELEPIT, false) == true
        // The first render uses no data, so it shows either the switched-off state or "Indul…"
        // until the first poll arrives.
        megjelenit(null)
    }

    /** A "telepit" extrával érkező intent egyből a telepítést indítja. */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.getBooleanExtra(HaloVpnService.TELEPIT, false) == true) {
            telepitKert = true
            frissitesMutat()
        }
    }

    /**
     * Syncs the update button with `Frissito.varakozo`. If no update is pending, the button is
     * hidden and any request in `telepitKert` stays untouched. Otherwise the button's label and
     * enabled state follow `telepitFolyik`, and a pending request starts the install.
     */
    private fun frissitesMutat() {
        val uj = Frissito.varakozo(this)
        if (uj == null) {
            frissitesGomb.visibility = View.GONE
            return
        }
        // Tévén az ajánlat maga a telepítési szándék: gombnyomás nélkül indul.
        if (Frissito.tv(this) && uj.verzio != tvFelajanlva) {
            tvFelajanlva = uj.verzio
            telepitKert = true
        }
        frissitesGomb.visibility = View.VISIBLE
        frissitesGomb.isEnabled = !telepitFolyik
        frissitesGomb.text = if (telepitFolyik) "Telepítés előkészítése…"
            else "Frissítés: ${uj.verzio} telepítése"
        if (telepitKert) {
            // Cleared before the call because `telepitInd` calls back into this method; the nested
            // call must not see the request again.
            telepitKert = false
            telepitInd(uj)
        }
    }

    private fun telepitInd(uj: Frissito.Uj) {
        if (telepitFolyik) return
        // Set before `frissitesMutat` so that the button immediately shows the disabled
        // "preparing" label.
        telepitFolyik = true
        frissitesMutat()
        // On completion the flag is released and the button is refreshed; a non-null `hiba` is
        // also shown in a toast.
        Frissito.telepit(this, uj) { hiba ->
            telepitFolyik = false
            if (hiba != null) Toast.makeText(this, "A frissítés nem sikerült: $hiba", Toast.LENGTH_LONG).show()
            frissitesMutat()
        }
    }

    /**
     * Asks the running service to look for an update and maps its `eredmeny` answer to a message;
     * a null or unknown answer reads as "no reply". After "letoltve", the status is fetched at
     * once so that the install button appears without waiting for the next poll.
     */
    private fun frissitesKeres() {
        if (!HaloVpnService.fut) {
            Toast.makeText(this, "A frissítés kereséséhez kapcsold be a Hálót.", Toast.LENGTH_LONG).show()
            return
        }
        Toast.makeText(this, "Frissítés keresése…", Toast.LENGTH_SHORT).show()
        Thread {
            val valasz = HaloApi.frissites()
            mainHandler.post {
                // A null `valasz` makes this null and falls into the `else` branch.
                val szoveg = when (valasz?.optString("eredmeny")) {
                    "letoltve" -> "Új verzió: ${valasz.optString("verzio")}. Telepítés a gombbal."
                    "naprakesz" -> "A Háló naprakész (0.14.8)."
                    "hiba" -> "Nem sikerült: ${valasz.optString("uzenet")}"
                    "folyamatban" -> "Már folyik egy keresés."
                    else -> "A Háló nem válaszolt."
                }
                Toast.makeText(this, szoveg, Toast.LENGTH_LONG).show()
                if (valasz?.optString("eredmeny") == "letoltve") {
                    Thread {
                        val m = HaloApi.allapot()
                        mainHandler.post { megjelenit(m) }
                    }.start()
                }
            }
        }.start()
    }

    override fun onResume() {
        super.onResume()
        lathato = true
        // Posted immediately, so polling starts without the 2-second delay.
        mainHandler.post(frissito)
    }

    override fun onPause() {
        lathato = false
        // Removes the queued poll; a run already executing stops itself via `lathato`.
        mainHandler.removeCallbacks(frissito)
        super.onPause()
    }

    private fun kapcsol() {
        if (HaloVpnService.fut) {
            // Kis szünet után frissítjük az állapotot.
            HaloVpnService.leallit(this)
            // The off-state is rendered 300 ms later rather than right away.
            mainHandler.postDelayed({ megjelenit(null) }, 300)
            return
        }
        // `prepare` returns a consent intent when the user has not yet approved this app as a VPN,
        // or null when approval already exists. In the null case the result handler is called
        // directly with `RESULT_OK`.
        val engedely = VpnService.prepare(this)
        if (engedely != null) startActivityForResult(engedely, 1)
        else onActivityResult(1, RESULT_OK, null)
    }

    @Deprecated("Activity API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 is the one used in `kapcsol`; any other code is ignored.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            HaloVpnService.indit(this)
            allapot.text = "Indul…"
        } else if (requestCode == 1) {
            Toast.makeText(this, "A Hálóhoz engedélyezni kell a VPN-t.", Toast.LENGTH_LONG).show()
        }
    }

    private fun megjelenit(adat: JSONObject?) {
        // Stored even when null, which disables the exit-point dialog until real data arrives.
        utolso = adat
        if (adat != null) Frissito.megjegyez(this, adat.optJSONObject("frissites"))
        frissitesMutat()
        // The branch is chosen by `HaloVpnService.fut`, not by `adat`. A non-empty `utolsoHiba`
        // "X" yields the text "X", a blank line, then the explanation.
        if (!HaloVpnService.fut) {
            allapot.text = "Kikapcsolva"
            allapot.setTextColor(Color.GRAY)
            reszlet.text = (HaloVpnService.utolsoHiba.takeIf { it.isNotEmpty() }?.let { "$it\n\n" }
                ?: "") + "Bekapcsolva ez az eszköz a Háló tagja: eléri a többi gépet és a megosztott hálókat."
            kod.visibility = View.GONE
            kilepoGomb.visibility = View.GONE
            gepek.text = ""
            kapcsolo.text = "Bekapcsolás"
            return
        }
        kapcsolo.text = "Kikapcsolás"
        // Running with no data means the first status has not arrived yet.
        if (adat == null) {
            allapot.text = "Indul…"; allapot.setTextColor(Color.DKGRAY); return
        }
        // Any missing or unknown state falls to "Csatlakozás…". The approval code is visible only
        // in the "varakozik" state.
        when (adat.optString("allapot")) {
            "megallitva" -> { allapot.text = "Megállítva"; allapot.setTextColor(Color.rgb(176, 48, 48))
                reszlet.text = adat.optString("uzenet"); kod.visibility = View.GONE }
            "nincs-kozpont" -> { allapot.text = "A központ nem érhető el"; allapot.setTextColor(Color.rgb(176, 48, 48))
                reszlet.text = adat.optString("uzenet"); kod.visibility = View.GONE }
            "varakozik" -> { allapot.text = "Jóváhagyásra vár"; allapot.setTextColor(Color.rgb(176, 122, 0))
                reszlet.text = "Az admin a központ felületén ezzel a kóddal fogadja el ezt az eszközt (24 órán belül):"
                kod.text = adat.optString("jovahagyo_kod"); kod.visibility = View.VISIBLE }
            "fut" -> { allapot.text = "Csatlakozva"; allapot.setTextColor(Color.rgb(30, 127, 79))
                reszlet.text = "${adat.optString("nev")} · ${adat.optString("ip")}"; kod.visibility = View.GONE }
            else -> { allapot.text = "Csatlakozás…"; allapot.setTextColor(Color.DKGRAY)
                reszlet.text = ""; kod.visibility = View.GONE }
        }
        // Alhálók, kihagyottak, majd a gépek az útvonalukkal.
        val alhalok = adat.optJSONArray("alhalok")
        val kihagyva = adat.optJSONArray("kihagyva")
        val sb = StringBuilder()
        // A missing array gives zero iterations, so the `!!` is only reached when the array
        // exists.
        for (i in 0 until (alhalok?.length() ?: 0))
            sb.append("Alháló: ").append(alhalok!!.getString(i)).append('\n')
        for (i in 0 until (kihagyva?.length() ?: 0))
            sb.append("Figyelem: ").append(kihagyva!!.getString(i)).append('\n')
        val tarsak = adat.optJSONArray("tarsak")
        var lehetKilepo = false
        if (tarsak != null && tarsak.length() > 0) {
            sb.append("\nGépek:\n")
            for (i in 0 until tarsak.length()) {
                val t = tarsak.getJSONObject(i)
                if (t.optBoolean("kilepo")) lehetKilepo = true
                val ut = t.optString("ut")
                // Route label: an `ut` starting with "közvetlen" and `rtt_ms` 12.4 gives
                // "közvetlen, 12 ms", while a 0 or missing value gives just "közvetlen". Routes
                // that are neither direct nor relayed fall back to the `online` flag.
                val resz = when {
                    ut.startsWith("közvetlen") -> "közvetlen" +
                        t.optDouble("rtt_ms", 0.0).takeIf { it > 0 }?.let { ", %.0f ms".format(it) }.orEmpty()
                    ut.startsWith("közvetítő") -> "közvetítőn át"
                    else -> if (t.optBoolean("online")) "elérhető" else "nem elérhető"
                }
                sb.append("• ").append(t.optString("nev")).append("  ")
                    .append(t.optString("ip")).append("  (").append(resz).append(")\n")
            }
        }
        // `trimEnd` drops the trailing newline left by the last appended line.
        gepek.text = sb.toString().trimEnd()
        // Kilépő pont gomb: csak futás közben, ha van kilépésre képes gép
        // vagy már választott pont; különben eltűnik.
        val valasztott = adat.optString("kilepo_valasztott")
        // `lehetKilepo` is true if any listed peer has `kilepo` set.
        if (adat.optString("allapot") == "fut" && (lehetKilepo || valasztott.isNotEmpty())) {
            kilepoGomb.visibility = View.VISIBLE
            val elerheto = adat.optString("kilepo")
            // The currently reachable exit point (`kilepo`) takes precedence over the chosen one;
            // a chosen but unreachable point is marked as such.
            kilepoGomb.text = when {
                elerheto.isNotEmpty() -> "Kilépő pont: $elerheto"
                valasztott.isNotEmpty() -> "Kilépő pont: $valasztott (most nem elérhető)"
                else -> "Kilépő pont: nincs"
            }
        } else {
            kilepoGomb.visibility = View.GONE
        }
    }

    /** Kilépő-pont választó: a jelöltek listájából. */
    private fun kilepoValaszt() {
        // Builds two parallel lists whose index 0 is "none", with an empty identifier. Each peer
        // whose `kilepo` flag is set adds its name to both lists, so the dialog index selects the
        // identifier directly.
        val adat = utolso ?: return
        val nevek = mutableListOf("Nincs (közvetlenül az internetre)")
        val azonositok = mutableListOf("")
        val tarsak = adat.optJSONArray("tarsak")
        for (i in 0 until (tarsak?.length() ?: 0)) {
            val t = tarsak!!.getJSONObject(i)
            if (t.optBoolean("kilepo")) {
                nevek.add(t.optString("nev"))
                azonositok.add(t.optString("nev"))
            }
        }
        // `indexOf` returns -1 when the chosen name is absent or empty-but-unlisted; coercing to 0
        // preselects "Nincs".
        val aktiv = azonositok.indexOf(adat.optString("kilepo_valasztott")).coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle("Kilépő pont")
            .setSingleChoiceItems(nevek.toTypedArray(), aktiv) { dialog, index ->
                dialog.dismiss()
                Thread {
                    // A null response is ignored, and the screen keeps its old content until the
                    // next poll.
                    val valasz = HaloApi.kilepo(azonositok[index])
                    mainHandler.post { if (valasz != null) megjelenit(valasz) }
                }.start()
            }
            .setNegativeButton("Mégse", null)
            .show()
    }

    private fun naplo() {
        // Reads `filesDir/halo/naplo.txt` and keeps its last 80 lines; a missing or unreadable
        // file falls back to the "Még nincs napló." text.
        val fajl = File(File(filesDir, "halo"), "naplo.txt")
        val szoveg = runCatching { fajl.readLines().takeLast(80).joinToString("\n") }
            .getOrElse { "Még nincs napló." }
        val nezet = TextView(this).apply {
            text = szoveg; textSize = 11f; typeface = Typeface.MONOSPACE
            setTextIsSelectable(!Frissito.tv(this@MainActivity))
            setPadding(24, 16, 24, 16)
        }
        AlertDialog.Builder(this)
            .setTitle("Napló")
            .setView(ScrollView(this).apply { addView(nezet); post { fullScroll(ScrollView.FOCUS_DOWN) } })
            .setPositiveButton("Másolás") { _, _ -> masol(szoveg, "A napló a vágólapra került") }
            .setNegativeButton("Bezárás", null)
            .show()
    }

    private fun masol(szoveg: String, nyugta: String) {
        // Puts plain text on the clipboard under the label "Háló", then confirms with the given
        // toast text.
        getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("Háló", szoveg))
        Toast.makeText(this, nyugta, Toast.LENGTH_SHORT).show()
    }
}
