/*
 * Lists the files in the saved-files directory from Constants, newest first, in a RecyclerView,
 * showing an empty-state layout when there are none. Each load builds a new list on the IO
 * dispatcher, then switches to the main thread to attach a new adapter and stop the refresh
 * spinner. Pulling to refresh clears the list and runs the same load again. Tapping an item opens
 * SavedViewActivity with the list and the tapped position, sometimes after an interstitial ad.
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

class ShareChatSaved : Fragment(), OnSavedClick {

    lateinit var emptyLayout: RelativeLayout
    private lateinit var job : Job
    /**
     * Replaced with a new list on every load, so other code should read it through this property
     * rather than keep a reference.
     */
    var savedList: ArrayList<FilesModel> = ArrayList<FilesModel>()
    lateinit var recyclerView: RecyclerView
    lateinit var savedAdapter: SavedAdapter
    lateinit var swipe: SwipeRefreshLayout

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
        // Set after the load starts, which is fine because the load's main-thread block cannot run
        // until this method returns, so the spinner is turned on before it is turned off.
        swipe.isRefreshing = true
        swipe.setOnRefreshListener {
            // The shown list is emptied before reloading; the load then fills a fresh list.
            savedList.clear()
            savedAdapter.notifyDataSetChanged()
            loadSavedItems()
        }
        return view
    }

    private fun loadSavedItems() {
        // A fresh list is filled off the main thread; an attached adapter keeps the list it shows.
        savedList = ArrayList()
        // Only the most recent load is kept here, so it is the one that onDestroy cancels.
        job = CoroutineScope(Dispatchers.IO).launch {
            getItemsList()
            // The adapter and view updates run on the main thread, once the list is filled on the
            // IO dispatcher.
            withContext(Dispatchers.Main) {
                // A new adapter is built on each load, with this fragment as its click handler.
                savedAdapter = SavedAdapter(requireContext(), savedList, this@ShareChatSaved)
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
        val path = Constants.shareChatSavedPath()
        val directory = File(path)
        if (directory.exists()) {
            // listFiles returns null if the path is not a readable directory, and that case is
            // treated as an empty folder.
            val files = directory.listFiles().orEmpty()
            for (file in files) {
                savedList.add(FilesModel(file.name, file.path, file.lastModified()))
            }
            // Newest files first
            savedList.sortWith { obj1: FilesModel, obj2: FilesModel ->
                obj2.lastModified.compareTo(obj1.lastModified)
            }
        }
    }

    override fun onSavedItemClick(position: Int) {
        Ads.increaseViewClicks(context)
        // The ad appears only when one is loaded and the counter is exactly 4; otherwise the
        // viewer opens straight away.
        if (Ads.mInterstitialAd != null && Ads.viewClicks == 4) {
            Ads.mInterstitialAd!!.show(context as Activity)
            // When the ad path is taken, the viewer opens only after the ad is dismissed, and
            // another ad is loaded at that point.
            Ads.mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Ads.loadInterstitialAd(context)
                    val intent = Intent(
                        requireContext(),
                        SavedViewActivity::class.java
                    )
                    // The viewer gets the whole list together with the index of the tapped item.
                    intent.putExtra("file_list", savedList)
                    intent.putExtra("position", position)
                    startActivity(intent)
                }

                override fun onAdShowedFullScreenContent() {
                    // Cleared once shown, so the same ad is not shown again.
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
        // Cancels the load started last, so it does not go on to update views after the fragment
        // is gone.
        job.cancel()
        super.onDestroy()
    }
}
