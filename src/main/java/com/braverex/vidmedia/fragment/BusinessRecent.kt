/*
 * Lists the files of the folder given by Constants.businessRecentPath, newest first, as saved-item
 * cards, and opens a viewer when one is tapped. onCreateView starts a load that reads the folder
 * into savedList on an IO coroutine. The load then switches to Main to set a new SavedAdapter,
 * stop the refresh spinner and show or hide the empty view. Pull-to-refresh repeats the load. A
 * tap may first show an interstitial ad, and in that case SavedViewActivity opens only once the ad
 * is closed.
 */
package com.braverex.vidmedia.fragment

import android.content.Intent
import android.os.Build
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BusinessRecent : Fragment(), OnSavedClick {


    lateinit var recyclerView: RecyclerView
    lateinit var swipe: SwipeRefreshLayout
    lateinit var emptyLayout : RelativeLayout

    lateinit var savedAdapter: SavedAdapter
    var savedList: ArrayList<FilesModel> = ArrayList()

    /**
     * Only the latest load's Job is held, because each loadSavedItems call replaces it, so
     * onDestroy cancels that one.
     */
    private lateinit var job: Job


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(R.layout.fragment_saved, container, false)

        recyclerView = rootView.findViewById(R.id.saved_recycler_view)
        swipe = rootView.findViewById(R.id.refresh)
        emptyLayout = rootView.findViewById(R.id.empty_layout)

        loadSavedItems()

        // The spinner is switched on here and is switched off only at the end of a load's Main
        // block.
        swipe.isRefreshing = true

        swipe.setOnRefreshListener {

            // The shown entries are cleared first; the load then fills a fresh list.
            savedList.clear()
            savedAdapter.notifyDataSetChanged()
            loadSavedItems()

        }

        return rootView


    }

    private fun loadSavedItems() {

        // Runs on a standalone IO scope that is not tied to the view lifecycle; only onDestroy
        // cancels it. A fresh list is filled there; an attached adapter keeps the list it shows.
        savedList = ArrayList()
        job = CoroutineScope(Dispatchers.IO).launch {

            delay(1000)

            getItemsList()

            withContext(Dispatchers.Main) {

                // A new adapter is made on every load and wraps that load's savedList.
                savedAdapter = SavedAdapter(requireContext(), savedList, this@BusinessRecent)

                recyclerView.adapter = savedAdapter

                swipe.isRefreshing = false

                // When no files were added, as when the folder is missing or the device runs
                // Android 11 or later, the empty layout is shown instead of the list.
                if (savedList.isEmpty()) {
                    emptyLayout.visibility = View.VISIBLE
                } else {
                    emptyLayout.visibility = View.GONE
                }


            }


        }


    }

    private suspend fun getItemsList() {

        val path: String = Constants.businessRecentPath()
        val directory = File(path)

        // There are three outcomes. Below Android 11 with the folder present, the files are read.
        // On Android 11 and later, only a Snackbar is shown, whether or not the folder exists.
        // Below Android 11 without the folder, a different Snackbar is shown; on API 29 with no
        // folder, for example, the last branch runs.
        if (directory.exists() && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

            // listFiles() returns null if the folder cannot be read; then nothing is listed.
            for (file in directory.listFiles().orEmpty()) {

                // Folders and WhatsApp's .nomedia file are no statuses
                if (file.isDirectory || file.name.contains(".nomedia")) continue
                savedList.add(FilesModel(file.name, file.path, file.lastModified()))

            }

            // The list is sorted in descending order of lastModified, since o2 is compared to o1.
            // Files stamped 200 and 100 end up as 200, 100, so the newest file is at position 0.
            savedList.sortWith { o1, o2 ->

                compareValues(o2.lastModified, o1.lastModified)


            }

        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {

            // The Snackbars touch the UI, so they are shown on Main.
            withContext(Dispatchers.Main) {
                Snackbar.make(
                    requireActivity().findViewById(android.R.id.content),
                    getString(R.string.android_eleven),
                    Snackbar.LENGTH_SHORT
                ).show()
            }

        } else {

            withContext(Dispatchers.Main) {
                Snackbar.make(
                    requireActivity().findViewById(android.R.id.content),
                    getString(R.string.whatsapp_not_installed),
                    Snackbar.LENGTH_SHORT
                ).show()
            }

        }


    }

    override fun onSavedItemClick(position: Int) {

        Ads.increaseDC(requireContext())

        // The ad path runs only when an ad is loaded and Ads.downloadClicks is exactly 4; every
        // other click opens the viewer at once.
        if (Ads.mInterstitialAd != null && Ads.downloadClicks == 4) {

            Ads.mInterstitialAd!!.show(requireActivity())

            Ads.mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {

                // The viewer is started only here, after the ad closes, and a new ad is requested
                // before that.
                override fun onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    Ads.loadInterstitialAd(requireActivity())

                    val intent = Intent(requireContext(), SavedViewActivity::class.java)

                    // The whole current savedList and the tapped index are sent, along with
                    // strings marking this as a recent business list.
                    intent.putExtra("file_list", savedList)
                    intent.putExtra("position", position)
                    intent.putExtra("status_type", "recent_status")
                    intent.putExtra("app_type", "business")
                    startActivity(intent)

                }

                // Clearing the ad here means a later click takes the else branch until
                // Ads.mInterstitialAd is set again.
                override fun onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    Ads.mInterstitialAd = null
                }
            }


        } else {

            // The same extras as on the ad path are sent here, without waiting for an ad.
            val intent = Intent(requireContext(), SavedViewActivity::class.java)

            intent.putExtra("file_list", savedList)
            intent.putExtra("position", position)
            intent.putExtra("status_type", "recent_status")
            intent.putExtra("app_type", "business")
            startActivity(intent)
        }

    }

    override fun onDestroy() {


        job.cancel()
        super.onDestroy()
    }

}
