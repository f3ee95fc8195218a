/*
 * Lists the files in the folder given by Constants.facebookSavedPath(), newest first, and opens a
 * tapped file in SavedViewActivity. onCreateView finds the views and starts loadSavedItems, which
 * reads the folder on an IO coroutine and then attaches a new SavedAdapter on the main thread.
 * Pulling to refresh repeats that load. The fragment is the adapter's click listener, so
 * onSavedItemClick gets the tapped position and sends it with the whole list, sometimes after an
 * interstitial ad.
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

class FacebookSaved : Fragment(), OnSavedClick {
    lateinit var recyclerView: RecyclerView
    lateinit var savedAdapter: SavedAdapter
    /**
     * Each load replaces this list, and onSavedItemClick sends whatever list this field holds, so
     * positions match the adapter once the load has finished.
     */
    var savedList = ArrayList<FilesModel>()
    lateinit var swipe: SwipeRefreshLayout
    lateinit var emptyLayout: RelativeLayout
    /**
     * Each load reassigns this, so onDestroy cancels only the latest load.
     */
    private lateinit var job: Job

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_saved, container, false)

        recyclerView = view.findViewById(R.id.saved_recycler_view)
        swipe = view.findViewById(R.id.refresh)
        emptyLayout = view.findViewById(R.id.empty_layout)

        loadSavedItems()

        // making swipe refresh visible until operation is completed
        swipe.isRefreshing = true

        swipe.setOnRefreshListener {
            // The shown list is emptied first; the load then fills a fresh list.
            savedList.clear()
            savedAdapter.notifyDataSetChanged()
            loadSavedItems()
        }

        return view
    }

    private fun loadSavedItems() {
        // A fresh list is filled off the main thread; an attached adapter keeps the list it shows.
        savedList = ArrayList()
        job = CoroutineScope(Dispatchers.IO).launch {
            getItemsList()
            // The adapter is built and attached only inside the Main block, because views must be
            // touched on the main thread.

            withContext(Dispatchers.Main) {
                savedAdapter = SavedAdapter(requireContext(), savedList, this@FacebookSaved)
                recyclerView.adapter = savedAdapter
                // This stops the spinner started in onCreateView or by the pull gesture, whether
                // or not any files were found.
                swipe.isRefreshing = false

                // For example, a missing or empty folder leaves savedList empty, so the empty
                // layout is shown instead of a blank list.
                if (savedList.isEmpty()) {
                    emptyLayout.visibility = View.VISIBLE
                } else emptyLayout.visibility = View.GONE
            }
        }
    }

    private fun getItemsList() {
        val path: String = Constants.facebookSavedPath()
        val directory = File(path)
        val files = directory.listFiles()
        // If the folder does not exist, nothing is added and the list stays empty.
        if (directory.exists()) {
            // listFiles() is called before the exists() check, and is null if the path is a plain
            // file or unreadable.
            for (file in files.orEmpty()) {
                savedList.add(FilesModel(file.name, file.path, file.lastModified()))
            }
            // newest first
            savedList.sortWith(Comparator { lhs, rhs -> rhs.lastModified.compareTo(lhs.lastModified) })
        }
    }


    override fun onSavedItemClick(position: Int) {
        Ads.increaseViewClicks(context)

        // The ad is shown only when one is loaded and the click counter is exactly 4; on any other
        // count, the viewer opens at once.
        if (Ads.mInterstitialAd != null && Ads.viewClicks == 4) {
            Ads.mInterstitialAd?.show(context as Activity)

            Ads.mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                // The viewer opens only after the ad is closed, and a new ad load is started
                // first.
                override fun onAdDismissedFullScreenContent() {
                    Ads.loadInterstitialAd(context)

                    val intent = Intent(requireContext(), SavedViewActivity::class.java)
                    intent.putExtra("file_list", savedList)
                    intent.putExtra("position", position)
                    startActivity(intent)
                }

                override fun onAdShowedFullScreenContent() {
                    // Clearing the shared ad once it is shown sends later clicks to the else
                    // branch until Ads.mInterstitialAd is set again.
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
        // This cancels a folder read that has not finished, so its main-thread block does not run
        // after the fragment is destroyed.
        job.cancel()
        super.onDestroy()
    }
}
