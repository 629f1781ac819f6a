/*
 * Shows a searchable, alphabet-indexed list of metro stations and a horizontal row of recently
 * used ones. On creation the activity takes station and tip JSON from SharedPreferences under
 * "DBASE" and "TIPS". When nothing is cached, a worker thread downloads a links file and then the
 * two files it points to, and stores them. Either way, a second background task downloads the same
 * files again; if either differs from the cache, it overwrites the cache and clears the "IDS"
 * history. Each keystroke in the search field rebuilds the list adapter with the stations whose
 * name has a word starting with the typed text.
 */
package com.misavia.metroalarm

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import `in`.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView

import java.io.IOException
import java.net.URL

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MainActivity : AppCompatActivity() {

    /**
     * Filled from cached or downloaded JSON, and re-parsed from "DBASE" in onResume; updateSearch
     * checks isInitialized because the first download assigns it later, on the UI thread.
     */
    lateinit var stations:List<Stations>
    lateinit var links:List<Links>
    lateinit var tips:List<Tips>

    /**
     * Raw JSON last downloaded, written by both the first-download thread and the update check;
     * saveFile stores json_metro and json_tips, so they must hold the new text before it is
     * called.
     */
    var json_metro=""
    var json_tips=""
    var json_links=""
    /**
     * Cached JSON read at startup; the update check compares the fresh downloads against these two
     * strings.
     */
    var checkJson=""
    var checkTips = ""
    /**
     * Counts the first-download thread's waits for a connection; reaching 30 ends the wait without
     * downloading.
     */
    var attempts=0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Hidden at first; the layout listener below shows it whenever the keyboard is judged
        // closed.
        findViewById<IndexFastScrollRecyclerView>(R.id.fast_scroller_recycler).setIndexBarVisibility(false)

        supportActionBar!!.title = "МЕТРО"

        loadDB()


    // Текст поля поиска
        val searchField = findViewById<EditText>(R.id.searchStation)
        // The stock background's minimum height is read before that background is replaced, and
        // customBg then uses it as the corner radius.
        Trigger.sHeight = searchField.background!!.minimumHeight

        searchField.background = customBg()

        findViewById<RecyclerView>(R.id.ElementsList).visibility=View.GONE

        findViewById<EditText>(R.id.searchStation).addTextChangedListener(object:TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
            // Every text change refilters the list, and updateSearch returns early while no
            // stations are loaded.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateSearch()
            }
        })

        // Clearing the query fires onTextChanged, so the full list comes back.
        searchField.onRightDrawableClicked { it.text.clear() }

        // Индекс скрывается, пока открыта клавиатура
        findViewById<EditText>(R.id.searchStation).viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Runs on every layout pass of the window, so the index bar follows the
                    // keyboard opening and closing.
                    if (keyboardShown(findViewById<EditText>(R.id.searchStation).rootView)) {
                        findViewById<IndexFastScrollRecyclerView>(R.id.fast_scroller_recycler).setIndexBarVisibility(false)
                    } else {
                        findViewById<IndexFastScrollRecyclerView>(R.id.fast_scroller_recycler).setIndexBarVisibility(true)
                    }
                }
            })

    }


    /**
     * The keyboard counts as open when the visible frame ends more than 100 dp above the root
     * view's bottom; at density 3, for example, the gap must exceed 300 px.
     */
    private fun keyboardShown(rootView: View): Boolean {
        val softKeyboardHeight = 100
        val r = Rect()
        rootView.getWindowVisibleDisplayFrame(r)
        val dm = rootView.resources.displayMetrics
        val heightDiff = rootView.bottom - r.bottom
        return heightDiff > softKeyboardHeight * dm.density
    }


    /**
     * Rebuilds the recent-stations row each time the activity comes to the front. The history is a
     * "|"-joined string under "IDS", so "12|7" becomes ["12", "7"]; an empty string builds no row.
     */
    override fun onResume() {
        Log.d("MAIN WINDOW", "OPENED")
        super.onResume()
        val pref = getSharedPreferences("APP", Context.MODE_PRIVATE)
        val usedIDS=pref.getString("IDS","").toString()
        findViewById<EditText>(R.id.searchStation).background=customBg()
        if (usedIDS.length>0) {

            checkJson = pref.getString("DBASE", "").toString()
            stations = Gson().fromJson(checkJson, Array<Stations>::class.java).toList()
            val search = usedIDS.split("|")
            Log.d("LAST USED",usedIDS)
            var usedArray=ArrayList<String>()
            for (id in search) usedArray.add(id)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                findViewById<EditText>(R.id.searchStation).background = customBg()
            }
            findViewById<RecyclerView>(R.id.lastUsedRecycler).layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            findViewById<RecyclerView>(R.id.lastUsedRecycler).adapter = SearchesAdapter(this, usedArray, stations)
        }

    }

   /**
    * A touch whose x lies inside the total right padding, which includes the compound drawable, is
    * consumed, so the field does not react to it; onClicked runs only on ACTION_UP. For a 600 px
    * field with 80 px total right padding, x ≥ 520 counts.
    */
   fun EditText.onRightDrawableClicked(onClicked: (view: EditText) -> Unit) {
        this.setOnTouchListener { v, event ->
            var hasConsumed = false
            if (v is EditText) {
                if (event.x >= v.width - v.totalPaddingRight) {
                    if (event.action == MotionEvent.ACTION_UP) {
                        onClicked(this)
                    }
                    hasConsumed = true
                }
            }
            // Touches elsewhere return false and reach the EditText's normal handling.
            hasConsumed
        }
    }



    /**
     * Stores the downloaded JSON under the keys loadDB and onResume read; apply writes in the
     * background.
     */
    fun saveFile(){
        val pref = getSharedPreferences("APP", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString("DBASE",json_metro)
        editor.putString("TIPS",json_tips)
        editor.apply()
    }

    /**
     * Fills stations and tips from the cache or the network, then starts the update check
     * whichever path ran.
     */
    private fun loadDB(){
        val pref = getSharedPreferences("APP", Context.MODE_PRIVATE)
        checkJson = pref.getString("DBASE", "").toString()
        checkTips = pref.getString("TIPS", "").toString()
        // Where the links JSON is downloaded from, for both the first download and the update check.
        val linksUrl = pref.getString("LINKS", "https://api.jsonbin.io/b/YOUR_BIN_ID/latest")!!
        // Without a connection only a message is shown; the branches below still run.
        var internet=isInternetAvailable(this)
        if (internet) { Log.d("INTERNET","IS ON") } else {
            Toast.makeText(
                this,
                "Необходимо подключение к интернету для загрузки базы данных по станциям.",
                Toast.LENGTH_LONG
            ).show()
        }
            // With no cached DBASE the data is fetched on a background thread. If no connection
            // appears, or a read fails, the thread returns without loading anything and the progress
            // bar stays visible.
            if (checkJson.length==0){
                val t = Thread {

                    // Ждём подключения к интернету, не более 30 попыток
                    while (!internet) {
                        attempts++
                        Log.d("ATTEMPT", attempts.toString())
                        // Attempts are counted before connectivity is checked, so the loop leaves
                        // on the 30th attempt after at most 29 one-second sleeps, or earlier once
                        // a connection appears.
                        if (attempts == 30) break else if (isInternetAvailable(this)) break
                        Thread.sleep(1000)
                    }
                    if (attempts==30) return@Thread
                    try {
                        // The first entry of the links file supplies the URLs of the station and
                        // tip files.
                        json_links = URL(linksUrl).readText()
                        links = Gson().fromJson(json_links, Array<Links>::class.java).toList()
                        json_metro = URL(links[0].linkMetro).readText()
                        json_tips = URL(links[0].linkTips).readText()
                    } catch (e: IOException) { return@Thread }
                    // Parsing, view updates and saving happen on the UI thread, and only after all
                    // three reads succeeded.
                    runOnUiThread {
                        stations = Gson().fromJson(json_metro, Array<Stations>::class.java).toList()
                        tips = Gson().fromJson(json_tips, Array<Tips>::class.java).toList()
                        findViewById<ProgressBar>(R.id.loading_widget).visibility= View.GONE
                        initRecycler(stations)
                        saveFile()
                    }

                }
                t.start()
            } else {
                stations = Gson().fromJson(checkJson, Array<Stations>::class.java).toList()
                tips = Gson().fromJson(checkTips, Array<Tips>::class.java).toList()
                findViewById<ProgressBar>(R.id.loading_widget).visibility= View.GONE
                initRecycler(stations)
            }
        // Downloads the same three files on every start. It never rebuilds the list: new data
        // reaches the screen only through the cache on a later loadDB.
        doAsync {
            json_links = URL(linksUrl).readText()
            links = Gson().fromJson(json_links, Array<Links>::class.java).toList()
            json_metro = URL(links[0].linkMetro).readText()
            json_tips = URL(links[0].linkTips).readText()
            // Both files must equal the cached text exactly. On a first run the cache strings are
            // empty, so a successful download takes the changed branch.
            if (json_metro.compareTo(checkJson) == 0 && json_tips.compareTo(checkTips)==0) {
                Log.d("FILE JSON", "IS THE SAME")
            } else {
                Log.d("FILE JSON", "CHANGED")
                uiThread {
                    Toast.makeText(
                        this@MainActivity,
                        "База обновлена",
                        Toast.LENGTH_LONG
                    ).show()
                }
                // The history is emptied before the new data is saved, so onResume builds no row
                // from the old IDs.
                val editor = pref.edit()
                editor.putString("IDS","")
                editor.apply()
                saveFile()
            }
        }
    }


    /**
     * Matching ignores case and works per word: the name "Парк Культуры" matches "кул", because
     * one of its words starts with it, but not "арк". An empty query restores the full list.
     */
    fun updateSearch(){
        var search = findViewById<EditText>(R.id.searchStation).text.toString().toLowerCase()
            // Typing while the first download runs changes nothing: there are no stations yet.
            if (!::stations.isInitialized) return
            if (search.length==0){
                initRecycler(stations)
            } else {
                var search_filtered=stations.filter { it.name.split(" ").any { it.toLowerCase().startsWith(search) } }
                initRecycler(search_filtered)
            }
    }

    /**
     * Rounded rectangle with a 4 px gray stroke and no fill color set; the radius comes from the
     * height saved in onCreate.
     */
    public fun customBg(): GradientDrawable {
        val shape = GradientDrawable()
        shape.setShape(GradientDrawable.RECTANGLE)
        shape.setCornerRadius(Trigger.sHeight.toFloat())
        shape.setStroke(4, Color.GRAY)
        return shape
    }

    /**
     * Builds a new layout manager and adapter on every call, including each keystroke, and hides
     * the empty-state image.
     */
    internal fun initRecycler(data:List<Stations>) {

        findViewById<IndexFastScrollRecyclerView>(R.id.fast_scroller_recycler).layoutManager = LinearLayoutManager(this@MainActivity)
        findViewById<IndexFastScrollRecyclerView>(R.id.fast_scroller_recycler).adapter = ElementsAdapter(this@MainActivity, data)

        findViewById<IndexFastScrollRecyclerView>(R.id.fast_scroller_recycler).setIndexBarColor("#fafafa")
        findViewById<IndexFastScrollRecyclerView>(R.id.fast_scroller_recycler).setIndexTextSize(10)
        findViewById<IndexFastScrollRecyclerView>(R.id.fast_scroller_recycler).setIndexBarStrokeVisibility(false)
        findViewById<IndexFastScrollRecyclerView>(R.id.fast_scroller_recycler).setIndexBarTextColor("#999999")
        findViewById<IndexFastScrollRecyclerView>(R.id.fast_scroller_recycler).setIndexbarHighLightTextColor("#b40707")

        findViewById<ImageView>(R.id.imageViewEmpty).visibility=View.GONE

    }

    /**
     * On API 23 and later, accepts an active network with a Wi-Fi, cellular or Ethernet transport;
     * older versions accept only the Wi-Fi or mobile network types. A missing ConnectivityManager
     * or no active network gives false.
     */
    fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager: ConnectivityManager? =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager?.apply {
                val network = connectivityManager.activeNetwork
                val actNw = connectivityManager.getNetworkCapabilities(network)
                return actNw != null && (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || actNw.hasTransport(
                    NetworkCapabilities.TRANSPORT_CELLULAR
                ) || actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            }
        } else {
            connectivityManager?.apply {
                @Suppress("DEPRECATION")
                val networkInfo = connectivityManager.activeNetworkInfo
                @Suppress("DEPRECATION")
                return networkInfo?.type == ConnectivityManager.TYPE_WIFI || networkInfo?.type == ConnectivityManager.TYPE_MOBILE
            }
        }
        return false
    }
    override fun onCreateOptionsMenu(menu:Menu?):Boolean{
        val inflater = menuInflater
        inflater.inflate(R.menu.options,menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Both items open an external page through ACTION_VIEW; the superclass result is returned for
     * every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId){

            R.id.DevSupport -> {
                var intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://money.yandex.ru/to/YOUR_WALLET_ID"))
                startActivity(intent)
            }
            R.id.PolicyLink -> {
                var intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://metro-alarm.example/"))
                startActivity(intent)
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
