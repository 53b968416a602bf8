/*
 * Shows the timetable of one bus line at one stop for one day type, taking the stop ID, stop name,
 * line and day type from the launching intent. onCreate reads those extras, fills the title and
 * header, loads an ad and then starts a load whose callback is loadList. loadList turns each
 * timetable string into an hour and destination row for the list and hides the progress bar. The
 * list is kept in horarioList, which the share action joins into a text message, so sharing has
 * nothing to send until a load has succeeded.
 */
package com.m.vigoenbus.detail.horarios

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SimpleAdapter
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdView
import com.m.vigoenbus.Databases.FirebaseDatabase.HorariosRTDBLoader
import com.m.vigoenbus.Databases.FirebaseDatabase.HorariosRTDBReceiver
import com.m.vigoenbus.R
import com.m.vigoenbus.Utilities.AuxMethods
import com.m.vigoenbus.connectivity.AdRequestGenerator

class HorarioParadaActivity : AppCompatActivity() {

    var paradaID: String? = null
    var paradaName: String? = null
    var linea: String? = null
    /**
     * -1 is the fallback when the intent has no day type; it matches none of the cases in
     * onCreate, so tipoDiaString stays empty.
     */
    var tipoDia: Int = -1
    var horarioList: List<String>? = null
    var tipoDiaString: String = ""
    /**
     * Separator between the hour part and the destination part of each timetable entry, used by
     * parseHorario.
     */
    val vitrasaSeparator = " -> "
    val HORA = "hora"
    val DESTINO = "destino"
    var progressBar: ProgressBar? = null
    /**
     * Stays false until the first successful loadList; each later successful load shows an
     * updated-timetable toast.
     */
    var loaded = false

    companion object {
        /**
         * Extra keys the launching code must use; ParadaDetailFragmentHorarioSelect fills all
         * four.
         */
        @JvmStatic val paradaIDLabel = "id"
        @JvmStatic val paradaNombreLabel = "nombre"
        @JvmStatic val lineaLabel = "linea"
        @JvmStatic val tipoDiaLabel = "day"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_horario_parada)

        progressBar = findViewById(R.id.sync_progress_bar)
        progressBar!!.visibility = View.VISIBLE

        paradaID = intent.getStringExtra(paradaIDLabel)
        linea = intent.getStringExtra(lineaLabel)
        tipoDia = intent.getIntExtra(tipoDiaLabel, -1)
        paradaName = intent.getStringExtra(paradaNombreLabel)
        // Any other value, including the -1 default, leaves tipoDiaString as its empty initial
        // value.
        when (tipoDia) {
            Horarios.TIPODIALABORABLE -> {
                tipoDiaString = getString(R.string.tipodia_laborable)
            }
            Horarios.TIPODIASABADO -> {
                tipoDiaString = getString(R.string.tipodia_sabado)
            }
            Horarios.TIPODIADOMINGO -> {
                tipoDiaString = getString(R.string.tipodia_domingo)
            }
        }

        supportActionBar!!.title = String.format(getString(R.string.horario_activity_title), linea)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val paradaTextView = findViewById<TextView>(R.id.textViewParada)
        paradaTextView.text = "$paradaName ($tipoDiaString)"

        val adView = findViewById<AdView>(R.id.HorarioAdView)
        val adRequest = AdRequestGenerator.getRequest(AuxMethods.FAROLA_LOCATION)
        adView.loadAd(adRequest)

        startLoadingList()

    }

    private fun startLoadingList() {
        try {
            progressBar!!.visibility = View.VISIBLE


            // The callback hands the loader's receiver to loadList; paradaID!! throws when the
            // stop ID extra is missing, and the catch turns that into a parsing-error toast while
            // the progress bar stays visible.
            HorariosRTDBLoader(paradaID!!) {
                this.loadList(it)
            }

        } catch (e: NullPointerException) {
            showErrorMessage(R.string.data_parsing_error)
        }
    }

    /**
     * Splits on the separator, so "08:15 -> Centro" gives hora "08:15" and destino "Centro"; any
     * text after a second separator is dropped.
     */
    private fun parseHorario(horarioString: String): Map<String, String> {
        val horario = HashMap<String, String>()

        val tmpHorario: List<String> = horarioString.split(vitrasaSeparator)

        try {
            horario[HORA] = tmpHorario[0]
            horario[DESTINO] = tmpHorario[1]
        } catch (ex: Exception) {
            horario[HORA] = horarioString
            horario[DESTINO] = ""
        }
        return horario
    }

    fun loadList(data: HorariosRTDBReceiver) {
        val listView = findViewById<ListView>(R.id.horariosList)

        try {
            // A null linea and a null result both end in the catch below and give the same
            // parsing-error toast.
            horarioList = data.getHorarios(tipoDia, linea!!)
            if (this.horarioList != null) {
                // Each row is a map keyed by HORA and DESTINO, which the SimpleAdapter binds in
                // that order to the hour and destination text views.
                val adapterList: MutableList<Map<String, String>> = ArrayList(horarioList!!.size)
                for (i in horarioList!!) {
                    adapterList.add(parseHorario(i))
                }
                listView.adapter = SimpleAdapter(
                        this,
                        adapterList,
                        R.layout.horario_list_item,
                        arrayOf(HORA, DESTINO),
                        intArrayOf(R.id.horario_list_hora, R.id.horario_list_destino))

                if (loaded)
                    showErrorMessage(R.string.updated_timetable)
                else
                    loaded = true
            } else {
                throw NullPointerException()
            }
        } catch (e: Exception) {
            showErrorMessage(R.string.data_parsing_error)
        } finally {
            // Runs after success and after every failure, so the bar shown by startLoadingList is
            // hidden once data arrives.
            progressBar!!.visibility = View.GONE
        }
    }

    /**
     * Empty while no timetable is loaded or the loaded one has no entries; shareHorario reads that
     * as not loaded.
     */
    fun getHorarioShareString(): String = if (horarioList == null || horarioList!!.isEmpty()) {
        ""
    } else {
        val joinedString = TextUtils.join("\n", horarioList)
        // Template arguments in order: line, stop ID, stop name, day label, the entries one per
        // line, and the store link string.
        String.format(
                getString(R.string.share_timetable_template),
                linea,
                paradaID,
                paradaName,
                tipoDiaString,
                joinedString,
                getString(R.string.playstore_link))

    }

    fun shareHorario() {
        val shareHorarioString = getHorarioShareString()

        if (shareHorarioString == "") {
            showErrorMessage(R.string.horario_not_loaded)
        } else {
            val sendIntent = Intent()

            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareHorarioString)
            sendIntent.type = "text/plain"
            // Sends the text as plain text through an ACTION_SEND intent to an app that handles
            // it.
            startActivity(sendIntent)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.horario_parada_actions, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_share -> {
                shareHorario()
                return true
            }
            android.R.id.home -> { // Same as back press
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Also used for the non-error toast shown after a refreshed load.
     */
    fun showErrorMessage(messageString: Int) {
        Toast.makeText(this, getString(messageString), Toast.LENGTH_LONG).show()
    }
}
