package com.braverex.vidmedia.savedfragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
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

class TwitterSaved : Fragment(), OnSavedClick {

    var savedList: ArrayList<FilesModel> = ArrayList()
    private lateinit var job: Job
    lateinit var recyclerView: RecyclerView
    lateinit var savedAdapter: SavedAdapter
    lateinit var swipe: SwipeRefreshLayout
    lateinit var emptyLayout: RelativeLayout


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_saved, container, false)

        recyclerView = view.findViewById(R.id.saved_recycler_view)
        swipe = view.findViewById(R.id.refresh)
        emptyLayout = view.findViewById(R.id.empty_layout)
        loadSavedItems()
        // Set after the load starts; the first load clears it on the main thread when its result
        // is shown.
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
        // Runs on a fresh IO scope, not one tied to the view, so onDestroy must cancel this job;
        // each refresh replaces the field, so only the latest launch is cancelled.
        // A fresh list is filled off the main thread; an attached adapter keeps the list it shows.
        savedList = ArrayList()
        job = CoroutineScope(Dispatchers.IO).launch {
            getItemsList()
            // View fields and the adapter may only be touched on the main thread, so the list is
            // handed over only after it is fully filled and sorted. The refresh listener's
            // notifyDataSetChanged call needs this first adapter before the user swipes.
            withContext(Dispatchers.Main) {
                savedAdapter = SavedAdapter(requireContext(), savedList, this@TwitterSaved)
                recyclerView.adapter = savedAdapter
                swipe.isRefreshing = false
                emptyLayout.visibility = if (savedList.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    private fun getItemsList() {
        val dirPath: String = Constants.twitterSavedPath()
        val directory = File(dirPath)
        Log.d("HELLO", directory.path)
        if (directory.exists()) {
            val files = directory.listFiles()
            for (file in files.orEmpty()) {
                savedList.add(FilesModel(file.name, file.path, file.lastModified()))
            }
            // newest first
            savedList.sortWith { o1, o2 -> o2.lastModified.compareTo(o1.lastModified) }
        }
    }


    override fun onSavedItemClick(position: Int) {
        Ads.increaseViewClicks(context)
        // The ad is shown only when the click count is exactly 4 and an ad is loaded; otherwise
        // the viewer opens at once.
        if (Ads.mInterstitialAd != null && Ads.viewClicks == 4) {
            Ads.mInterstitialAd?.show(context as Activity)
            Ads.mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdShowedFullScreenContent() {
                    Ads.mInterstitialAd = null
                }
                // On this path the viewer opens only after the ad is closed, so the ad never
                // covers it.
                override fun onAdDismissedFullScreenContent() {
                    // load next ad
                    Ads.loadInterstitialAd(context)

                    val intent = Intent(requireContext(), SavedViewActivity::class.java)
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
        job.cancel()
        super.onDestroy()
    }
}
