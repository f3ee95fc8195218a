/*
 * Lists the files in a saved-media directory newest first in a RecyclerView, with pull-to-refresh,
 * and opens a viewer activity on tap. onCreateView binds the views and starts loadSavedItems,
 * which fills savedList on the IO dispatcher through getItemsList and then, on Main, builds a
 * fresh SavedAdapter and shows or hides the empty layout. savedList is shared between the loader
 * and the click handler, which hands the whole list plus the tapped position to SavedViewActivity.
 * The running load is held in job and cancelled in onDestroy.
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

class InstaSaved : Fragment(), OnSavedClick {
    lateinit var recyclerView: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout
    var savedList = ArrayList<FilesModel>()
    lateinit var emptyLayout: RelativeLayout
    private lateinit var job: Job
    lateinit var savedAdapter: SavedAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_saved, container, false)

        recyclerView = view.findViewById(R.id.saved_recycler_view)

        swipe = view.findViewById(R.id.refresh)
        emptyLayout = view.findViewById(R.id.empty_layout)

        loadSavedItems()
        // The spinner shows from the first load's start; only the Main block of loadSavedItems
        // turns it off.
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
        // Listing and sorting run on the IO dispatcher; only the adapter swap and view changes go
        // back to Main, since views may only be touched there.
        // A fresh list is filled off the main thread; an attached adapter keeps the list it shows.
        savedList = ArrayList()
        // Each call replaces job, so onDestroy cancels only the most recent load.
        job = CoroutineScope(Dispatchers.IO).launch {
            getItemsList()
            withContext(Dispatchers.Main) {
                savedAdapter = SavedAdapter(requireContext(), savedList, this@InstaSaved)
                recyclerView.adapter = savedAdapter
                swipe.isRefreshing = false
                if (savedList.isEmpty()) {
                    emptyLayout.visibility = View.VISIBLE
                } else {
                    emptyLayout.visibility = View.GONE
                }
            }
        }
    }

    private fun getItemsList() {
        val filePath = Constants.instaSavedPath()
        val file = File(filePath)
        if (file.exists()) {
            val files = file.listFiles()
            // listFiles returns null when the path is not a readable directory; orEmpty turns that
            // into zero entries, leaving the list empty and the empty layout shown.
            for (data in files.orEmpty()) {
                savedList.add(FilesModel(data.name, data.path, data.lastModified()))
            }

            // newest files first
            savedList.sortWith { file1, file2 ->
                file2.lastModified.compareTo(file1.lastModified)
            }
        }
    }

    override fun onSavedItemClick(position: Int) {
        Ads.increaseViewClicks(context)
        // The ad is shown only when one is loaded and the click counter is exactly 4; any other
        // count opens the viewer at once.
        if (Ads.mInterstitialAd != null && Ads.viewClicks == 4) {
            Ads.mInterstitialAd!!.show(context as Activity)
            Ads.mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // The viewer opens only after the ad is dismissed, at the same tapped
                    // position.
                    Ads.loadInterstitialAd(context)
                    val intent = Intent(requireContext(), SavedViewActivity::class.java)
                    intent.putExtra("file_list", savedList)
                    intent.putExtra("position", position)
                    startActivity(intent)
                }


                override fun onAdShowedFullScreenContent() {
                    // Clearing the reference makes the null check above fail, sending later clicks
                    // straight to the viewer until Ads.mInterstitialAd is set again.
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
        // Stops a load still in progress so it does not go on to touch this fragment's views.
        job.cancel()
        super.onDestroy()
    }
}
