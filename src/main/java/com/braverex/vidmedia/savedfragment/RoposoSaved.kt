/*
 * Lists the files in the Roposo saved directory, newest first, in a swipe-to-refresh list, and
 * opens a tapped item in SavedViewActivity, sometimes after an interstitial ad. onCreateView binds
 * the views and starts loadSavedItems, which fills savedList through getItemsList on the IO
 * dispatcher and then builds a new SavedAdapter on the main thread. The adapter reports taps back
 * through onSavedItemClick, which passes the whole savedList and the tapped position to the
 * viewer. The launched coroutine is kept in job so onDestroy can cancel it.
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RoposoSaved : Fragment(), OnSavedClick {

    lateinit var recyclerView: RecyclerView
    var savedList = ArrayList<FilesModel>()
    lateinit var savedAdapter: SavedAdapter
    lateinit var swipe: SwipeRefreshLayout
    lateinit var emptyLayout: RelativeLayout
    /**
     * Holds the most recent load; each refresh replaces it, so onDestroy cancels only the latest
     * one.
     */
    private lateinit var job: Job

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
        // The spinner is turned on here, after the load starts, and stays on until the Main block
        // in loadSavedItems turns it off.
        swipe.isRefreshing = true

        // The shown list is emptied and the adapter told before reloading into a fresh list.
        swipe.setOnRefreshListener {
            savedList.clear()
            savedAdapter.notifyDataSetChanged()
            loadSavedItems()
        }

        return view
    }


    private fun loadSavedItems() {
        // Listing and sorting run on the IO dispatcher; the view and adapter are then touched only
        // inside the Main block.
        // A fresh list is filled off the main thread; an attached adapter keeps the list it shows.
        savedList = ArrayList()
        job = CoroutineScope(Dispatchers.IO).launch {
            getItemsList()
            withContext(Dispatchers.Main) {
                // Each load builds a new adapter, so savedAdapter always refers to the one showing
                // the latest list; requireContext throws if the fragment is no longer attached
                // when this runs.
                savedAdapter = SavedAdapter(requireContext(), savedList, this@RoposoSaved)
                recyclerView.adapter = savedAdapter
                swipe.isRefreshing = false

                // Shows the empty-state layout when the directory was missing or held no files.
                if (savedList.isEmpty()) {
                    emptyLayout.visibility = View.VISIBLE
                } else {
                    emptyLayout.visibility = View.GONE
                }
            }
        }
    }

    private fun getItemsList() {
        val path = Constants.roposoSavedPath()
        val directory = File(path)
        // A missing directory leaves savedList empty, which the caller then shows as the empty
        // layout.
        if (directory.exists()) {
            val files = directory.listFiles()
            // listFiles returns null when the path is not a directory or an I/O error occurs;
            // orEmpty turns that into zero items instead of a crash.
            for (file in files.orEmpty()) {
                savedList.add(FilesModel(file.name, file.path, file.lastModified()))
            }
            // Newest first: comparing second to first reverses the order, so a file modified at
            // 2000 sorts above one at 1000.
            savedList.sortWith { first, second ->
                // this is for sorting by last modified
                second.lastModified.compareTo(first.lastModified)
            }
        }
    }

    override fun onSavedItemClick(position: Int) {
        // The counter is raised first, so this tap is counted in the check below.
        Ads.increaseViewClicks(context)

        // An ad is shown only on the tap that makes the count exactly 4, and only if an ad is
        // loaded; every other tap opens the viewer at once.
        if (Ads.mInterstitialAd != null && Ads.viewClicks == 4) {
            Ads.mInterstitialAd?.show(context as Activity)
            // Navigation for the ad branch waits for this callback, so the tapped item opens only
            // after the ad is dismissed.
            Ads.mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    Ads.mInterstitialAd = null
                }

                override fun onAdDismissedFullScreenContent() {
                    // A new ad is requested once this one closes, because the shared reference was
                    // cleared when it showed.
                    Ads.loadInterstitialAd(context)
                    val intent = Intent(requireContext(), SavedViewActivity::class.java)
                    // SavedViewActivity gets the full list under "file_list" and the tapped index
                    // under "position"; both branches send the same extras.
                    intent.putExtra("file_list", savedList)
                    intent.putExtra("position", position)
                    startActivity(intent)
                }

            }
        } else {
            val intent = Intent(requireContext(), SavedViewActivity::class.java)
            intent.putExtra("file_list", savedList)
            intent.putExtra("position", position)
            startActivity(intent)
        }
    }

    override fun onDestroy() {
        // job is assigned in onCreateView through loadSavedItems, so it is set whenever a view was
        // created.
        job.cancel()
        super.onDestroy()
    }

}
