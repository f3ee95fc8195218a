/*
 * Shows the files in the directory given by Constants.joshSavedPath, newest first, in a
 * RecyclerView with pull-to-refresh and an empty-state layout. Each load swaps in a new savedList,
 * fills it in an IO coroutine, then on the main thread binds a new SavedAdapter to it. Taps come
 * back through onSavedItemClick, which counts the click via Ads and opens SavedViewActivity either
 * directly or after an interstitial ad is dismissed.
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

class JoshSaved : Fragment(), OnSavedClick {
    lateinit var recyclerView: RecyclerView
    /**
     * Replaced on every load rather than reused; adapter positions index into it, and it is passed
     * whole to the viewer.
     */
    var savedList = ArrayList<FilesModel>()
    lateinit var savedAdapter: SavedAdapter
    lateinit var swipe: SwipeRefreshLayout
    lateinit var emptyLayout: RelativeLayout
    /**
     * Holds only the most recent load, so onDestroy cancels just that one.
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

        // The spinner shows from the first load on and is cleared on the main thread when a load
        // finishes.
        swipe.isRefreshing = true
        swipe.setOnRefreshListener {
            // The shown list is emptied before reloading; the load then fills a fresh list.
            savedList.clear()
            savedAdapter.notifyDataSetChanged()
            loadSavedItems()
        }
        return view
    }

    // Reads the saved files on the IO dispatcher, then updates the views on the main thread
    private fun loadSavedItems() {
        // A fresh list is filled off the main thread; an attached adapter keeps the list it shows.
        savedList = ArrayList()
        job = CoroutineScope(Dispatchers.IO).launch{
            getItemsList()

            withContext(Dispatchers.Main) {
                // A new adapter each time, so the view is always bound to the list just filled.
                savedAdapter = SavedAdapter(requireContext(), savedList, this@JoshSaved)
                recyclerView.adapter = savedAdapter
                swipe.isRefreshing = false
                if (savedList.isEmpty())
                    emptyLayout.visibility = View.VISIBLE
                else
                    emptyLayout.visibility = View.GONE
            }
        }
    }

    private fun getItemsList() {
        val dir = File(Constants.joshSavedPath())
        // A missing directory leaves the list empty, which shows the empty layout.
        if (dir.exists()) {
            // listFiles gives null when the directory can't be read; orEmpty turns that into zero
            // entries.
            for (file in dir.listFiles().orEmpty()) {
                savedList.add(FilesModel(file.name, file.path, file.lastModified()))
            }
            // Files modified at 100, 300 and 200 end up ordered 300, 200, 100, so position 0 is
            // the newest.
            savedList.sortByDescending { it.lastModified }
        }
    }

    override fun onSavedItemClick(position: Int) {
        Ads.increaseViewClicks(context)
        // Show the interstitial ad once the click counter reaches 4
        if (Ads.mInterstitialAd != null && Ads.viewClicks == 4) {
            Ads.mInterstitialAd.show(context as Activity)
            Ads.mInterstitialAd?.fullScreenContentCallback =
                object : FullScreenContentCallback() {
                    // The viewer opens only after the ad closes, and a new ad is requested for the
                    // next time.
                    override fun onAdDismissedFullScreenContent() {
                        Ads.loadInterstitialAd(context)
                        val intent = Intent(requireContext(), SavedViewActivity::class.java)
                        // The viewer gets the whole list plus the tapped index, so it can start at
                        // that item.
                        intent.putExtra("file_list", savedList)
                        intent.putExtra("position", position)
                        startActivity(intent)
                    }

                    override fun onAdShowedFullScreenContent() {
                        // Cleared once shown, so the next click can't show the same ad again.
                        Ads.mInterstitialAd = null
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
        job.cancel()
        super.onDestroy()
    }
}
