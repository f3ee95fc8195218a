/*
 * Lists the files in the directory from Constants.whatsAppSavedPath(), newest first, and opens a
 * tapped file in SavedViewActivity. onCreateView finds the views and starts loadSavedItems, which
 * fills the list in getItemsList on an IO coroutine and then, on the main thread, attaches a new
 * SavedAdapter, stops the spinner and shows or hides the empty layout. Pull-to-refresh clears the
 * current list and runs the same load again. A tap may first show a loaded interstitial ad and
 * open the viewer once it is dismissed; onDestroy cancels the latest load.
 */
package com.braverex.vidmedia.savedfragment

import android.annotation.SuppressLint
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

class WhatsAppSaved : Fragment(), OnSavedClick {
    /**
     * Each load replaces this list with a new one, so a tap passes whichever list the field holds
     * at that moment.
     */
    var savedList: ArrayList<FilesModel> = arrayListOf()
    /**
     * Holds only the most recent load; earlier launches are no longer referenced.
     */
    private lateinit var job: Job
    lateinit var savedAdapter: SavedAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var emptyLayout: RelativeLayout

    @SuppressLint("NotifyDataSetChanged")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_saved, container, false)
        recyclerView = view.findViewById(R.id.saved_recycler_view)
        swipe = view.findViewById(R.id.refresh)
        emptyLayout = view.findViewById(R.id.empty_layout)

        loadSavedItems()

        // Shows the spinner for the first load; the main-thread block in loadSavedItems turns it
        // off.
        swipe.isRefreshing = true

        swipe.setOnRefreshListener {
            // The shown list is emptied before reloading; the load then fills a fresh list.
            savedList.clear()
            // The adapter still holds the old list here, so clearing it and notifying empties the
            // screen while the reload runs.
            savedAdapter.notifyDataSetChanged()
            loadSavedItems()
        }
        return view
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun loadSavedItems() {
        // A fresh list is filled off the main thread; an attached adapter keeps the list it shows.
        savedList = ArrayList()
        job = CoroutineScope(Dispatchers.IO).launch {
            getItemsList()
            // The adapter is built and attached on the main thread below, since views may only be
            // touched there.
            withContext(Dispatchers.Main) {
                // requireContext throws IllegalStateException if the fragment is no longer
                // attached when this block runs.
                savedAdapter = SavedAdapter(requireContext(), savedList, this@WhatsAppSaved)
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
        val directory = File(Constants.whatsAppSavedPath())
        if (directory.exists()) {
            // listFiles returns null on an I/O error or when the path is not a directory; orEmpty
            // turns that into zero items.
            val files = directory.listFiles()
            for (file in files.orEmpty()) {
                savedList.add(FilesModel(file.name, file.path, file.lastModified()))
            }
            // Newest files first
            savedList.sortWith { lhs, rhs -> rhs.lastModified.compareTo(lhs.lastModified) }
        }
    }

    override fun onSavedItemClick(position: Int) {
        Ads.increaseViewClicks(context)
        // An ad shows only when one is loaded and Ads.viewClicks equals 4 after the increment
        // call; any other count, say 3 or 5, opens the viewer at once.
        if (Ads.mInterstitialAd != null && Ads.viewClicks == 4) {
            Ads.mInterstitialAd!!.show(context as Activity)
            if (Ads.mInterstitialAd != null) {
                // The viewer is opened from the dismissal callback, so with an ad shown it starts
                // only after the user closes the ad.
                Ads.mInterstitialAd!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // Requests the next interstitial before opening the viewer.
                        Ads.loadInterstitialAd(context)
                        val intent = Intent(requireContext(), SavedViewActivity::class.java)
                        // The whole list plus the tapped position is passed, so the viewer starts
                        // at that item.
                        intent.putExtra("file_list", savedList)
                        intent.putExtra("position", position)
                        intent.putExtra("status_type", "saved_status")
                        startActivity(intent)
                    }

                    override fun onAdShowedFullScreenContent() {
                        // Clearing the reference means the same ad is never shown twice.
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

    override fun onDestroy() {
        // Cancellation is cooperative and reaches only the job stored last.
        job.cancel()
        super.onDestroy()
    }
}
