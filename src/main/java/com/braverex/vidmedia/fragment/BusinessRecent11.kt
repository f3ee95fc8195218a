/*
 * Shows the files in a folder the user grants through the Storage Access Framework as a list,
 * newest first, and opens a viewer when an item is tapped. The granted tree URI is kept in
 * AppPrefs under "permission_uri_business". On creation, the fragment either shows a grant button
 * or reloads from the stored URI. A pick returned to onActivityResult and each pull-to-refresh
 * both end in recycleData. recycleData lists the folder on the IO dispatcher, then builds a new
 * adapter on the main thread.
 */
package com.braverex.vidmedia.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.material.button.MaterialButton
import com.braverex.vidmedia.R
import com.braverex.vidmedia.accessory.Ads
import com.braverex.vidmedia.accessory.AppPrefs
import com.braverex.vidmedia.activity.SavedViewActivity
import com.braverex.vidmedia.adapter.SavedAdapter
import com.braverex.vidmedia.interfaces.OnSavedClick
import com.braverex.vidmedia.model.FilesModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BusinessRecent11 : Fragment(), OnSavedClick {
    lateinit var recyclerView: RecyclerView
    lateinit var savedAdapter : SavedAdapter
    lateinit var swipe: SwipeRefreshLayout
    lateinit var emptyLayout: RelativeLayout
    lateinit var emptyText: TextView
    private lateinit var permButton : MaterialButton
    private lateinit var loadingAnim: LottieAnimationView

    /**
     * Each load swaps in a fresh list rather than reusing this one. The current list is handed
     * both to the adapter and to the viewer intent, so both see the same items and order.
     */
    var savedList: ArrayList<FilesModel> = arrayListOf()
    private lateinit var appPrefs: AppPrefs
    /**
     * Set only by recycleData. It runs only after a URI has been stored, which is why onDestroy
     * cancels it only when one exists.
     */
    private lateinit var job: Job
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_saved_eleven, container, false)
        recyclerView = v.findViewById(R.id.saved_recycler_view)
        swipe = v.findViewById(R.id.refresh)
        emptyLayout = v.findViewById(R.id.empty_layout)
        emptyText = v.findViewById(R.id.no_status_text)
        permButton = v.findViewById(R.id.btn_perm_eleven)
        loadingAnim = v.findViewById(R.id.loading_status_anim)

        appPrefs = AppPrefs(requireContext())
        val permUri = appPrefs.getString("permission_uri_business")
        // An empty stored string means no folder has been granted yet, so only the grant button is
        // offered.
        if (permUri.isEmpty()){
            permButton.visibility = View.VISIBLE
        } else{
            permButton.visibility = View.GONE
            swipe.isRefreshing = true
            loadSavedItems()
        }
        // A pull reloads whenever a URI is stored; clearing first empties the current adapter
        // before the reload replaces it.
        swipe.setOnRefreshListener {
            if (appPrefs.getString("permission_uri_business").isEmpty()) {
                swipe.isRefreshing = false
            } else {
                savedList.clear()
                savedAdapter.notifyDataSetChanged()
                loadSavedItems()
            }
        }
        permButton.setOnClickListener{
            getStorageAccessFrameworkPermission()
        }

        return v
    }

    /**
     * Parses the stored string back into the tree URI that was saved after the pick.
     */
    private fun loadSavedItems() {
        val pathUri = appPrefs.getString("permission_uri_business")

        val uri = Uri.parse(pathUri)
        recycleData(uri)
    }

    override fun onSavedItemClick(position: Int) {
        // The counter is bumped on every tap before it is checked, so the ad branch runs only on
        // the tap that makes it exactly 4 while an ad is loaded.
        Ads.increaseDC(requireContext())
// Show the interstitial ad when the click count reaches 4
        if (Ads.mInterstitialAd!=null && Ads.downloadClicks == 4) {
            Ads.mInterstitialAd!!.show(requireActivity())
            // Navigation moves into the dismiss callback, so the viewer opens only after the ad
            // closes; a new ad is loaded at that point.
            Ads.mInterstitialAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Ads.loadInterstitialAd(requireActivity())
                    val intent = Intent(requireContext(), SavedViewActivity::class.java)
                    intent.putExtra("file_list", savedList)
                    intent.putExtra("position", position)
                    intent.putExtra("android_version", "android_r")
                    intent.putExtra("status_type", "recent_status")
                    intent.putExtra("app_type", "business")
                    startActivity(intent)
                }

                // Clearing the reference once shown keeps the same ad object from being shown
                // twice.
                override fun onAdShowedFullScreenContent() {
                    Ads.mInterstitialAd = null
                }
            })
        } else {
            // Same extras as the ad path, so the viewer behaves alike whichever route is taken.
            val intent = Intent(requireContext(), SavedViewActivity::class.java)
            intent.putExtra("file_list", savedList)
            intent.putExtra("position", position)
            intent.putExtra("status_type", "recent_status")
            intent.putExtra("android_version", "android_r")
            intent.putExtra("app_type", "business")
            startActivity(intent)
        }
    }

    /**
     * Handles the picker launched with request code 606. Any pick whose URI string lacks
     * ".Statuses" is ignored, leaving the grant button visible.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        if (requestCode == 606 && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                val selectedPath = resultData.data.toString()
                if (selectedPath.contains(".Statuses")) {
                    permButton.visibility = View.GONE
                    swipe.isRefreshing = true
                    val treeUri = resultData.data
                    if (treeUri != null) {
                        // A persistable read grant keeps the URI usable after the app restarts,
                        // which is what lets onCreateView reload from prefs alone.
                        requireActivity().contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        savedList = arrayListOf()
                        val pickedDir = DocumentFile.fromTreeUri(requireContext(), treeUri)
                        val docUri = pickedDir!!.uri
                        // The DocumentFile's URI is stored, not the raw result, so later loads
                        // parse the same form.
                        appPrefs.putString("permission_uri_business", docUri.toString())
                        recycleData(docUri)
                    }
                }
            }
        }
    }

    private fun recycleData(uri: Uri) {
        // Folder listing runs off the main thread; only the adapter and view updates switch back
        // to Main.
        job = CoroutineScope(Dispatchers.IO).launch {
            savedList = arrayListOf()
            val directory = DocumentFile.fromTreeUri(requireContext(), uri)
                appPrefs.putString("permission_uri_business", directory!!.uri.toString())
                directory.listFiles().forEach {
                    // Only plain files are kept: subfolders are skipped, and so is any name
                    // containing ".nomedia".
                    if (!it.isDirectory && !(it.name!!.contains(".nomedia"))){
                        savedList.add(FilesModel(it.name.toString(), it.uri.toString(), it.lastModified()))
                    }
                }
                // Sorted by descending lastModified. For example, files stamped 300, 100 and 200
                // end up ordered 300, 200, 100.
                savedList.sortWith { f1, f2 -> f2.lastModified.compareTo(f1.lastModified) }

            withContext(Dispatchers.Main){
                // The refresh spinner stays up at least two seconds before results appear, even
                // when the listing is instant.
                delay(2000)
                // A new adapter is built per load instead of updating the old one. That matches
                // the fresh savedList created above.
                savedAdapter = SavedAdapter(requireContext(), savedList, this@BusinessRecent11)
                recyclerView.adapter = savedAdapter
                swipe.isRefreshing = false
                // An empty result swaps the list for the "no recent status" message. Otherwise the
                // empty layout is hidden.
                if (savedList.isEmpty()){
                    emptyLayout.visibility = View.VISIBLE
                    emptyText.visibility = View.VISIBLE
                    emptyText.text = getString(R.string.no_recent_status)
                    emptyText.textSize = 17f
                } else {
                    emptyLayout.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Uses StorageManager.primaryStorageVolume, hence the Android Q minimum.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun getStorageAccessFrameworkPermission() {
        val sm = requireActivity().getSystemService(Context.STORAGE_SERVICE) as StorageManager
        val intent = sm.primaryStorageVolume.createOpenDocumentTreeIntent()
        // Open the picker at the WhatsApp Business statuses folder
        var uri = intent.getParcelableExtra<Uri>(DocumentsContract.EXTRA_INITIAL_URI)
        var uriString = uri.toString()
        // The volume's initial URI is switched from its root form to a document form by replacing
        // the "/root/" segment. A child path can then be appended to it.
        uriString = uriString.replace("/root/", "/document/")
        // The appended suffix is already percent-encoded, so Uri.parse takes it as is.
        uriString += "%3AAndroid%2Fmedia%2Fcom.whatsapp.w4b%2FWhatsApp%20Business%2FMedia%2F.Statuses"
        uri = Uri.parse(uriString)
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
        // 606 must match the request code checked in onActivityResult, or the pick is never
        // handled.
        startActivityForResult(intent, 606)
    }
    override fun onDestroy() {
        val permUri = appPrefs.getString("permission_uri_business")
        if(permUri.isNotEmpty()) job.cancel()
        super.onDestroy()
    }
}
