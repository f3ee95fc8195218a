/*
 * Lists the files in the directory given by Constants.whatsAppRecentPath(), newest first, and
 * shows them in a RecyclerView. The directory is read on the IO dispatcher, and the adapter and
 * empty view are set back on Main. Pull-to-refresh clears the list and runs the same load again. A
 * tapped item opens SavedViewActivity with the whole list, but when Ads.downloadClicks is 4 and an
 * interstitial is loaded, the ad is shown first and the activity opens only after the ad is
 * dismissed.
 */
package com.braverex.vidmedia.fragment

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
import com.google.android.material.snackbar.Snackbar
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

class WhatsAppRecent : Fragment(), OnSavedClick {
    lateinit var savedAdapter: SavedAdapter
    lateinit var recyclerView: RecyclerView
    lateinit var swipe: SwipeRefreshLayout
    /**
     * Replaced with a new list on each load, then handed to the adapter and sent in the click
     * intents.
     */
    var savedList = ArrayList<FilesModel>()
    lateinit var emptyLayout: RelativeLayout

    /**
     * Holds only the most recent load, which onDestroy cancels.
     */
    private lateinit var job: Job

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView: View = inflater.inflate(R.layout.fragment_saved, container, false)

        recyclerView = rootView.findViewById(R.id.saved_recycler_view)
        swipe = rootView.findViewById(R.id.refresh)
        emptyLayout = rootView.findViewById(R.id.empty_layout)
        loadSavedItems()
        // The spinner is turned on here and turned off on Main once the load finishes.
        swipe.isRefreshing = true

        swipe.setOnRefreshListener {
            // The shown list is emptied before reloading; the load then fills a fresh list.
            savedList.clear()
            savedAdapter.notifyDataSetChanged()
            loadSavedItems()
        }

        return rootView
    }

    private fun loadSavedItems() {
        // Files are read on the IO dispatcher, and the adapter is attached to the RecyclerView
        // back on Main. A fresh list is filled; an attached adapter keeps the list it shows.
        savedList = ArrayList()
        job = CoroutineScope(Dispatchers.IO).launch {
            getItemsList()

            withContext(Dispatchers.Main) {
                // The adapter is built with the list that was just filled, so click positions
                // index into the same savedList that the intent sends.
                savedAdapter = SavedAdapter(requireContext(), savedList, this@WhatsAppRecent)
                recyclerView.adapter = savedAdapter
                swipe.isRefreshing = false

                // The empty view also shows when the directory is missing or every entry was
                // skipped.
                if (savedList.isEmpty()) {
                    emptyLayout.visibility = View.VISIBLE
                } else {
                    emptyLayout.visibility = View.GONE
                }
            }
        }
    }


    private suspend fun getItemsList() {
        // If the directory is missing, the list stays empty and a snackbar is shown.
        val filePath: String = Constants.whatsAppRecentPath()
        val targetDirectory = File(filePath)
        if (targetDirectory.exists()) {
            val files = targetDirectory.listFiles()
            // listFiles() returns null if the path exists but cannot be listed; nothing is listed.
            for (file in files.orEmpty()) {
                // Folders and WhatsApp's .nomedia file are no statuses
                if (file.isDirectory || file.name.contains(".nomedia")) continue
                // lastModified is kept so that the list can be sorted by it below.
                savedList.add(FilesModel(file.name, file.path, file.lastModified()))
            }
            // Newest files first
            savedList.sortWith { file1, file2 ->
                file2.lastModified.compareTo(file1.lastModified)
            }
        } else {
            // The Snackbar is made on Main and attached to the activity's content view.
            withContext(Dispatchers.Main) {
                val view: View = requireActivity().findViewById(android.R.id.content)
                Snackbar.make(
                    view,
                    getString(R.string.whatsapp_not_installed),
                    Snackbar.LENGTH_SHORT
                ).show()
            }
        }
    }


    override fun onSavedItemClick(position: Int) {
        Ads.increaseDC(requireContext())
        // The ad is only tried after Ads.increaseDC has run. For example, with an ad loaded and
        // downloadClicks equal to 4, the ad is shown and opening the viewer waits for its
        // dismissal.
        if (Ads.mInterstitialAd != null && Ads.downloadClicks == 4) {
            Ads.mInterstitialAd!!.show(requireActivity())
            Ads.mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // The next ad is requested before the viewer opens.
                    Ads.loadInterstitialAd(requireActivity())
                    val intent = Intent(requireContext(), SavedViewActivity::class.java)
                    // The viewer gets the full list and the tapped index. This extra is a
                    // Serializable ArrayList, so FilesModel must be serializable as well.
                    intent.putExtra("file_list", savedList)
                    intent.putExtra("position", position)
                    intent.putExtra("status_type", "recent_status")
                    intent.putExtra("app_type", "whatsapp")
                    startActivity(intent)
                }

                override fun onAdShowedFullScreenContent() {
                    // Clearing the ad makes the check above fail until loadInterstitialAd supplies
                    // a new one.
                    Ads.mInterstitialAd = null
                }
            }
        } else {
            val intent = Intent(requireContext(), SavedViewActivity::class.java)
            intent.putExtra("file_list", savedList)
            intent.putExtra("position", position)
            intent.putExtra("status_type", "recent_status")
            intent.putExtra("app_type", "whatsapp")
            startActivity(intent)
        }
    }


    override fun onDestroy() {
        // Cancelling makes the load's pending withContext(Main) throw, so the adapter is not set
        // on a destroyed fragment.
        job.cancel()
        super.onDestroy()
    }
}
