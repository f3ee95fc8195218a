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

class BuisnessSaved : Fragment(), OnSavedClick {
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout
    var savedList = ArrayList<FilesModel>()
    lateinit var savedAdapter: SavedAdapter
    private lateinit var emptyLayout: RelativeLayout
    private lateinit var job: Job

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_saved, container, false)
        recyclerView = view.findViewById(R.id.saved_recycler_view)
        swipe = view.findViewById(R.id.refresh)
        emptyLayout = view.findViewById(R.id.empty_layout)
        loadSavedItems()
        swipe.setRefreshing(true)
        swipe.setOnRefreshListener {
            // The shown list is emptied before reloading; the load then fills a fresh list.
            savedList.clear()
            savedAdapter.notifyDataSetChanged()
            loadSavedItems()
        }
        return view
    }

    private fun loadSavedItems() {
        // The listing runs on the IO thread; the adapter and the views are set up on Main.
        // A fresh list is filled off the main thread; an attached adapter keeps the list it shows.
        savedList = ArrayList()
        job = CoroutineScope(Dispatchers.IO).launch {
            getItemsList()
            withContext(Dispatchers.Main) {
                savedAdapter = SavedAdapter(requireContext(), savedList, this@BuisnessSaved)
                recyclerView.setAdapter(savedAdapter)
                swipe.setRefreshing(false)
                if (savedList.isEmpty()) {
                    emptyLayout.setVisibility(View.VISIBLE)
                } else {
                    emptyLayout.setVisibility(View.GONE)
                }
            }
        }
    }

    /**
     * Runs on Dispatchers.IO and fills the fresh savedList, which no adapter shows yet.
     */
    private fun getItemsList() {
        val path: String = Constants.businessSavedPath()
        val f = File(path)
        if (f.exists()) {
            val files = f.listFiles()
            // listFiles() returns null when the path exists but is not a readable directory.
            for (file in files.orEmpty()) {
                savedList.add(FilesModel(file.getName(), file.getPath(), file.lastModified()))
            }
            // Newest files first
            savedList.sortWith(Comparator { first, second -> second.lastModified.compareTo(first.lastModified) })
        }
    }

    override fun onSavedItemClick(position: Int) {
        Ads.increaseViewClicks(context)
        // On the fourth counted click the interstitial is shown first and the viewer opens after it is dismissed
        if (Ads.mInterstitialAd != null && Ads.viewClicks == 4) {
            Ads.mInterstitialAd.show(context as Activity)
            // The callback is set after show() is called, and onAdShowedFullScreenContent clears
            // the shared ad so it is not shown twice.
            if (Ads.mInterstitialAd != null) {
                Ads.mInterstitialAd.setFullScreenContentCallback(object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        Ads.loadInterstitialAd(context)
                        val intent = Intent(requireContext(), SavedViewActivity::class.java)
                        // The whole list is sent as a Parcelable ArrayList, so its size counts
                        // toward the Intent size limit.
                        intent.putExtra("file_list", savedList)
                        intent.putExtra("position", position)
                        intent.putExtra("status_type", "saved_status")
                        startActivity(intent)
                    }

                    override fun onAdShowedFullScreenContent() {
                        Ads.mInterstitialAd = null
                    }
                })
            }
        } else {
            val intent = Intent(requireContext(), SavedViewActivity::class.java)
            intent.putExtra("file_list", savedList)
            intent.putExtra("position", position)
            intent.putExtra("status_type", "saved_status")
            startActivity(intent)
        }
    }

    /**
     * Cancels the loading job; a launch still in progress may otherwise touch views or
     * requireContext() after the fragment is gone.
     */
    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }
}
