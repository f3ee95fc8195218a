/*
 * Lists the files in a saved-media folder in a pull-to-refresh list and opens a viewer when one is
 * tapped, sometimes after an interstitial ad. onCreateView binds the views and starts
 * loadSavedItems. loadSavedItems waits, runs getItemsList on an IO thread, and then attaches a new
 * SavedAdapter and toggles the empty layout on the main thread. Each tap goes through
 * onSavedItemClick, which hands the whole list and the tapped position to SavedViewActivity.
 */
package com.braverex.vidmedia.savedfragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.ads.FullScreenContentCallback
import com.braverex.vidmedia.R
import com.braverex.vidmedia.accessory.Ads
import com.braverex.vidmedia.accessory.Constants
import com.braverex.vidmedia.activity.SavedViewActivity
import com.braverex.vidmedia.adapter.SavedAdapter
import com.braverex.vidmedia.interfaces.OnSavedClick
import com.braverex.vidmedia.model.FilesModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChinSaved: Fragment(), OnSavedClick {

    lateinit var recyclerView : RecyclerView
    lateinit var savedAdapter : SavedAdapter
    /**
     * This list is replaced on every load, so the adapter and the viewer intent use whichever list
     * is current when they run.
     */
    var savedList = ArrayList<FilesModel>()
    private lateinit var swipe: SwipeRefreshLayout
    lateinit var emptyLayout: RelativeLayout
    /**
     * This holds only the most recently launched load, which onDestroy cancels.
     */
    private lateinit var job : Job

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_saved, container, false)

        recyclerView = view.findViewById(R.id.saved_recycler_view)
        swipe = view.findViewById(R.id.refresh)
        emptyLayout = view.findViewById(R.id.empty_layout)
        loadSavedItems()
        // The spinner shows at once because every load waits at least three seconds before any
        // result appears.
        swipe.isRefreshing = true
        swipe.setOnRefreshListener {
            // The shown list is emptied first; the load then fills a fresh list.
            savedList.clear()
            savedAdapter.notifyDataSetChanged()
            loadSavedItems()
        }
        return view
    }

    private fun loadSavedItems(){
        // A fresh list is filled off the main thread; an attached adapter keeps the list it shows.
        savedList = ArrayList()
        job = CoroutineScope(Dispatchers.IO).launch {
            // This fixed wait of 3000 ms keeps the spinner visible for at least that long on every
            // load and refresh.
            delay(3000)
            getItemsList()

            // View updates and the fresh adapter run on the main thread; the scan above runs on IO.
            withContext(Dispatchers.Main){
                savedAdapter = SavedAdapter(requireContext(), savedList, this@ChinSaved)
                recyclerView.adapter = savedAdapter
                swipe.isRefreshing = false
                emptyLayout.visibility = if (savedList.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    private fun getItemsList(){
        val path = Constants.chingariSavedPath()
        val directory = File(path)
        // A path that is missing or is not a directory leaves the list empty, so the empty layout
        // is shown.
        if (directory.exists() && directory.isDirectory){
            val files = directory.listFiles()
            // listFiles returns null when the folder can't be read, and orEmpty turns that into
            // zero iterations.
            for (file in files.orEmpty()){
                savedList.add(FilesModel(file.name, file.path, file.lastModified()))
            }
            // The newest files come first: files modified at 200 and 100 end up in the order 200,
            // 100.
            savedList.sortByDescending { it.lastModified }
        }
    }

    override fun onSavedItemClick(position: Int) {
        Ads.increaseViewClicks(context)
        // The ad shows only when one is loaded and the counter is exactly 4, so counts of 3 or 5
        // go straight to the viewer.
        if (Ads.mInterstitialAd != null && Ads.viewClicks == 4) {
            Ads.mInterstitialAd?.show(context as Activity)
            // Once the ad is dismissed, the next ad is requested and then the viewer opens. When
            // the ad is shown, the stored ad is cleared, so later taps take the else branch until
            // a new one is stored.
            Ads.mInterstitialAd?.fullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        Ads.loadInterstitialAd(context)
                        val intent = Intent(requireContext(), SavedViewActivity::class.java)
                        intent.putExtra("file_list", savedList)
                        intent.putExtra("position", position)
                        startActivity(intent)
                    }
                    override fun onAdShowedFullScreenContent() {
                        Ads.mInterstitialAd = null
                    }
                }
        }else {
            val intent = Intent(requireContext(), SavedViewActivity::class.java)
            intent.putExtra("file_list", savedList)
            intent.putExtra("position", position)
            startActivity(intent)
        }
    }

    override fun onDestroy() {
        // Cancelling here stops the pending main-thread block from touching views after the
        // fragment is destroyed.
        job.cancel()
        super.onDestroy()
    }
}
