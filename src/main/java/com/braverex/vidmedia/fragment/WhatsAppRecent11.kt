/*
 * Lists the files of a folder that the user grants through the Storage Access Framework, newest
 * first, and lets the user tap one to open it. On creation it reads a stored tree URI from
 * AppPrefs. If none is stored, it shows a button that launches the folder picker. The picker
 * result (request 606) persists read access, stores the URI and loads the list. Loading runs on an
 * IO coroutine that lists the folder, then switches to the main thread to rebuild the adapter and
 * show or hide the empty view. A tap opens SavedViewActivity with the whole list and the position,
 * sometimes after an interstitial ad.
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
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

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

class WhatsAppRecent11 : Fragment(),
    OnSavedClick {

    private lateinit var recyclerView: RecyclerView
    lateinit var savedAdapter: SavedAdapter
    /**
     * Each load replaces this with a new list, so the adapter and the viewer intent get the list
     * from the latest load.
     */
    var savedList: ArrayList<FilesModel> = ArrayList()
    private lateinit var appPrefs: AppPrefs
    private lateinit var swipe: SwipeRefreshLayout
    /**
     * Holds only the most recently launched load, which onDestroy cancels.
     */
    private lateinit var job: Job
    private lateinit var emptyText: TextView
    private lateinit var emptyLayout: RelativeLayout
    private lateinit var permButton: MaterialButton

    @RequiresApi(Build.VERSION_CODES.R)
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View{


        val v = inflater.inflate(R.layout.fragment_saved_eleven, container, false)

        recyclerView = v.findViewById(R.id.saved_recycler_view)
        swipe = v.findViewById(R.id.refresh)
        emptyLayout = v.findViewById(R.id.empty_layout)
        emptyText = v.findViewById(R.id.no_status_text)
        permButton = v.findViewById(R.id.btn_perm_eleven)


        appPrefs = AppPrefs(requireContext())

        // An empty string means no folder has been granted yet, and the button is then the only
        // way to load anything.
        val permission = appPrefs.getString("permission_uri")
        if (permission.isEmpty()) {
            permButton.visibility = View.VISIBLE
        }else {
            permButton.visibility = View.GONE
            // The spinner stays on until the main-thread block in recycleData turns it off.
            swipe.isRefreshing = true
            loadSavedItems()
        }
        // A pull reloads whenever a folder is stored, also one picked after the view was made.
        swipe.setOnRefreshListener {
            if (appPrefs.getString("permission_uri").isEmpty()) {
                swipe.isRefreshing = false
            } else {
                // Clearing and notifying empties the shown rows at once, before recycleData builds
                // a new list and adapter.
                savedList.clear()
                savedAdapter.notifyDataSetChanged()
                loadSavedItems()
            }
        }

        permButton.setOnClickListener { getStorageAccessFrameworkPermission() }

       return v
    }

    private fun loadSavedItems(){

            job = CoroutineScope(Dispatchers.IO).launch {
                // Waits one second before reading the stored URI, so the spinner shows for at
                // least that long.
                delay(1000)
                val permPath = Uri.parse(appPrefs.getString("permission_uri"))
                recycleData(permPath)
            }

    }



    override fun onSavedItemClick(position: Int) {

        Ads.increaseDC(requireContext())

        // An ad shows only when one is loaded and the counter equals exactly 4; otherwise the
        // viewer opens straight away.
        if (Ads.mInterstitialAd != null && Ads.downloadClicks == 4) {
            Ads.mInterstitialAd.show(requireActivity())
            // The callback opens the viewer only after the ad is dismissed, so the item opens
            // after the ad rather than under it.
            Ads.mInterstitialAd?.fullScreenContentCallback =
                object : FullScreenContentCallback() {

                    override fun onAdDismissedFullScreenContent() {
                        Ads.loadInterstitialAd(requireActivity())
                        /**
                         * Once the ad is dismissed,
                         * open the play activity.
                         */
                        val intent = Intent(requireContext(), SavedViewActivity::class.java)
                        // The whole list is sent so the viewer can move through every item,
                        // starting from the tapped position.
                        intent.putExtra("file_list", savedList)
                        intent.putExtra("position", position)
                        intent.putExtra("android_version", "android_r")
                        intent.putExtra("status_type", "recent_status")
                        intent.putExtra("app_type", "whatsapp")
                        startActivity(intent)

                    }

                    override fun onAdShowedFullScreenContent() {
                        // Clearing the reference once the ad shows means later taps take the
                        // direct branch until loadInterstitialAd sets a new ad.
                        Ads.mInterstitialAd = null
                    }
                }
        } else {
            val intent = Intent(requireContext(), SavedViewActivity::class.java)
            intent.putExtra("file_list", savedList)
            intent.putExtra("position", position)
            intent.putExtra("status_type", "recent_status")
            intent.putExtra("android_version", "android_r")
            intent.putExtra("app_type", "whatsapp")
            startActivity(intent)
        }

    }


    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)

        // 606 matches the request code used in getStorageAccessFrameworkPermission; other codes
        // and cancelled picks fall to the "not granted" toast.
        if (requestCode == 606 && resultCode == Activity.RESULT_OK) {

            // Only a picked folder whose URI contains ".Statuses" is accepted; any other folder
            // stores nothing and leaves the button visible.
            if (resultData != null && "${resultData.data}".contains(".Statuses")) {

                permButton.visibility = View.GONE
                swipe.isRefreshing = true

                resultData.data?.let {data ->
                    //Persisting permission for later use.
                    requireActivity().contentResolver?.takePersistableUriPermission(
                        data,
                        (Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    )


                    val documentTree = DocumentFile.fromTreeUri(requireContext(), data)!!
                    //Saving the permission data to shared prefs.
                    appPrefs.putString("permission_uri",documentTree.uri.toString())

                    //Calling function to feed the recyclerview with data.
                    job = CoroutineScope(Dispatchers.IO).launch {
                        // Unlike loadSavedItems, this load starts without the one-second delay.
                        recycleData(documentTree.uri)
                    }

                }

            }else {
                Toast.makeText(requireContext(), "Wrong Folder is selected", Toast.LENGTH_SHORT).show()
            }
        }else {
            Toast.makeText(requireContext(), "Permission not granted", Toast.LENGTH_SHORT).show()
        }

    }



    private suspend fun recycleData(path: Uri) {


        // A new list is made rather than clearing the old one, so the current adapter keeps its
        // list until it is replaced below.
        savedList = ArrayList()

        // Convert the tree uri to a DocumentFile.
        val directory = DocumentFile.fromTreeUri(requireContext(), path)

        //Running loop to find the status files and adding them to the savedList.
        directory?.listFiles()?.forEach {
            // Subfolders are skipped; only files directly in the granted folder are listed.
            if (!it.isDirectory) {
                // Files whose name contains ".nomedia" are left out of the list.
                if(it.name?.contains(".nomedia")!! == false) {
                    savedList.add(FilesModel("${it.name}", "${it.uri}",it.lastModified()))
                }
            }
        }

        //Sorting the statuses, newest first
        savedList.sortWith { savedFile1, savedFile2 ->
            savedFile2.lastModified.compareTo(savedFile1.lastModified )
        }


        // Views and the adapter are touched only on the main thread, while the listing above ran
        // on IO.
        withContext(Dispatchers.Main){

            // This fragment is passed as the OnSavedClick listener, so taps on rows reach
            // onSavedItemClick.
            savedAdapter = SavedAdapter(requireContext().applicationContext, savedList, this@WhatsAppRecent11)
            recyclerView.adapter = savedAdapter

            swipe.isRefreshing = false

            // With an empty folder, the empty layout and a "no recent status" message replace the
            // list.
            if (savedList.isEmpty()) {
                emptyLayout.visibility = View.VISIBLE
                emptyText.visibility = View.VISIBLE
                emptyText.text = getString(R.string.no_recent_status)
                emptyText.textSize = 17F
            } else {
                emptyLayout.visibility = View.GONE
            }

        }


    }



    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onDestroy() {

        // No job is started while the folder permission is missing.
        if (::job.isInitialized) job.cancel()
        super.onDestroy()

    }


    @RequiresApi(Build.VERSION_CODES.R)
    private fun getStorageAccessFrameworkPermission() {
        // The open-tree intent from the primary volume carries an initial URI that points at the
        // volume root.
        val storageManager = requireActivity().getSystemService(Context.STORAGE_SERVICE) as StorageManager
        val intent = storageManager.primaryStorageVolume.createOpenDocumentTreeIntent()
        var uri = intent.getParcelableExtra<Uri>(DocumentsContract.EXTRA_INITIAL_URI)

        var uriString = uri.toString()
        // Swapping "/root/" for "/document/" and appending an encoded path makes the initial URI
        // name a document inside the volume, so the picker can open there; the user may still pick
        // any folder, which onActivityResult then checks.
        uriString = uriString.replace("/root/", "/document/")
        uriString += "%3AAndroid%2Fmedia%2Fcom.whatsapp%2FWhatsApp%2FMedia%2F.Statuses"

        uri = Uri.parse(uriString)
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
        // The picker's answer returns to onActivityResult under request code 606.
        startActivityForResult(intent, 606)
    }

}
