/*
 * Lets the user paste or receive a post link, checks that a login flag is stored, and fetches the
 * post's JSON to save its images and videos. The download button bumps an ad counter and may show
 * an interstitial first, in which case the download waits until the ad is dismissed.
 * downloadAction validates the input, and callDownload strips the query, appends a JSON query and
 * sends the stored user id and session id as a cookie. igObserver then parses the response: single
 * posts are read from an "items" array with org.json, and other responses are mapped through Gson
 * to ResponseModel so each sidecar child is downloaded. Login state comes from AppPrefs and is
 * checked again in onResume and when the login activity returns.
 */
package com.braverex.vidmedia.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.braverex.vidmedia.R
import com.braverex.vidmedia.accessory.Ads
import com.braverex.vidmedia.accessory.AppKit
import com.braverex.vidmedia.accessory.AppPrefs
import com.braverex.vidmedia.api.APITools
import com.braverex.vidmedia.login.InstaLogin
import com.braverex.vidmedia.model.ResponseModel
import io.reactivex.observers.DisposableObserver
import java.io.File
import java.net.MalformedURLException
import java.net.URI
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class InstaHome : Fragment() {
    /**
     * Holds the video link being downloaded; igObserver sets it from the response and resets it to
     * an empty string right after each download starts.
     */
    lateinit var videoUrl: String
    /**
     * Holds the image link being downloaded, set and reset by igObserver in the same way as
     * videoUrl.
     */
    lateinit var pictureUrl: String
    private var externalLink: String = ""
    private lateinit var downloadButton: MaterialButton
    private lateinit var pasteButton: MaterialButton
    lateinit var editTextUrl: TextInputEditText
    lateinit var apiTools: APITools
    private lateinit var info: TextView
    private lateinit var infoThumb: ImageView
    private lateinit var loginButton: MaterialButton
    private lateinit var appPrefs: AppPrefs

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val extras = arguments
        // When there is no "url" argument, toString on the null result gives the text "null",
        // which fails the instagram.com check below, so nothing is prefilled.
        externalLink = extras?.getString("url").toString()
        val v: View = inflater.inflate(R.layout.fragment_home, container, false)
        downloadButton = v.findViewById(R.id.download_button)
        pasteButton = v.findViewById(R.id.paste_button)
        editTextUrl = v.findViewById(R.id.enter_url)
        apiTools = APITools.getInstance(requireActivity())
        info = v.findViewById(R.id.info_text)
        infoThumb = v.findViewById(R.id.info_thumb)
        loginButton = v.findViewById(R.id.login_button)
        appPrefs = AppPrefs(requireContext())
        info.text = getString(R.string.insta_useful_info)

        loginButton.setOnClickListener {
            if (AppKit.isInternetConnected(requireContext())) {
                // Uses igLoginResult as the request code so that onActivityResult can recognise
                // this activity's result.
                startActivityForResult(
                    Intent(
                        requireActivity(),
                        InstaLogin::class.java
                    ), igLoginResult
                )
            } else {
                Toast.makeText(requireContext(), resources.getString(R.string.no_internet), Toast.LENGTH_SHORT)
                    .show()
            }
        }

        // Only a passed-in link containing "instagram.com" is prefilled; any other value is
        // ignored.
        if (externalLink.contains("instagram.com")) {
            editTextUrl.setText(externalLink)
        }
        pasteButton.setOnClickListener {
            AppKit.pasteUrl(requireContext(), editTextUrl)
        }

        downloadButton.setOnClickListener {
            if (AppKit.isInternetConnected(requireContext())) {
                // The counter is raised before the check, so the interstitial shows on the click
                // where Ads.downloadClicks reads 4 after the increase, and only if an ad is
                // loaded.
                Ads.increaseDC(requireContext())
                if (Ads.mInterstitialAd != null && Ads.downloadClicks == 4) {
                    Ads.mInterstitialAd!!.show(requireActivity())
                    // On this path the download runs only from onAdDismissedFullScreenContent, so
                    // the fetch starts after the user closes the ad.
                    Ads.mInterstitialAd?.setFullScreenContentCallback(object :
                        FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            // Loads the next interstitial before running the pending download.
                            Ads.loadInterstitialAd(requireActivity())
                            downloadAction()
                        }

                        override fun onAdShowedFullScreenContent() {
                            // Clears the shared reference once the ad shows, so later clicks skip
                            // the ad branch until a new ad has been loaded.
                            Ads.mInterstitialAd = null
                        }
                    })
                } else {
                    // Either no ad is loaded or the counter is not at 4, so the download starts at
                    // once.
                    downloadAction()
                }
            } else {
                AppKit.showToast(requireContext(), getString(R.string.no_internet))
            }
        }

        return v
    }

    override fun onResume() {
        // Runs on every resume, so returning from the login screen or elsewhere updates the prompt
        // from the stored flag.
        val isInstaLoggedIn: Boolean = appPrefs.getBoolean("isInstaLoggedIn")
        if (isInstaLoggedIn) {
            loginButton.visibility = View.GONE
            infoThumb.visibility = View.GONE
            info.visibility = View.GONE
        } else {
            loginButton.visibility = View.VISIBLE
            infoThumb.visibility = View.VISIBLE
            info.visibility = View.VISIBLE
        }
        super.onResume()
    }

    /**
     * Checks the stored login flag before the link, so a logged-out user gets the login message
     * even with an empty field. An empty field and non-Instagram text get different toasts, and
     * only a link accepted by isInstagramLink reaches callDownload.
     */
    internal fun downloadAction() {
        val isInstaLoggedIn: Boolean = appPrefs.getBoolean("isInstaLoggedIn")
        if (isInstaLoggedIn) {
            if (isInstagramLink(editTextUrl.text.toString())) {
                AppKit.showProgressBar(requireActivity())
                callDownload(editTextUrl.text.toString())
            } else {
                if (editTextUrl.text.toString().isEmpty()) {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.no_url_entered),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(requireContext(), getString(R.string.invalid_url), Toast.LENGTH_SHORT)
                        .show()
                }
            }
        } else {
            Toast.makeText(requireContext(), getString(R.string.login_first), Toast.LENGTH_LONG)
                .show()
        }
    }

    /**
     * Created once with the fragment, reused for every request and disposed in onDestroy. onNext,
     * onError and onComplete each hide the progress bar.
     */
    private val igObserver: DisposableObserver<JsonObject> =
        object : DisposableObserver<JsonObject>() {
            override fun onNext(response: JsonObject) {
                AppKit.hideProgressBar(requireActivity())
                try {
                    val json = Gson()
                    Log.e("onNext: ", response.toString())
                    val responseModel: ResponseModel = json.fromJson(
                        response.toString(),
                        object : TypeToken<ResponseModel?>() {}.type
                    )
                    // single post: media_type 1 is an image, 2 is a video
                    if (JSONObject(response.toString()).toString().contains("items")) {
                        // Only the first entry of the items array is read.
                        val result: JSONArray =
                            JSONObject(response.toString()).getJSONArray("items")

                        // A media_type other than 1 or 2 matches neither branch, so nothing is
                        // downloaded and the field keeps its text.
                        if (result.getJSONObject(0).getInt("media_type") == 1) {
                            var vidDetailsArray: String =
                                result.getJSONObject(0).getJSONObject("image_versions2")
                                    .getJSONArray("candidates").toString()
                            // Removing the brackets turns the candidates array text into object
                            // text that JSONObject can parse, and its "url" value is taken as the
                            // image link.
                            vidDetailsArray = vidDetailsArray.replace("[", "").replace("]", "")
                            pictureUrl = JSONObject(vidDetailsArray).getString("url")

                            // The saved file name is the last segment of the link path, worked out
                            // by getImageFileName.
                            AppKit.startDownload(
                                pictureUrl,
                                AppKit.instaFolder,
                                requireContext(),
                                getImageFileName(pictureUrl)
                            )
                            // Clearing the field after the download starts means a second click
                            // reports that no link was entered.
                            editTextUrl.setText("")
                            pictureUrl = ""
                        } else if (result.getJSONObject(0).getInt("media_type") == 2) {
                            var vidDetailsArray: String =
                                result.getJSONObject(0).getJSONArray("video_versions").toString()
                            vidDetailsArray = vidDetailsArray.replace("[", "").replace("]", "")
                            videoUrl = JSONObject(vidDetailsArray).getString("url")

                            AppKit.startDownload(
                                videoUrl,
                                AppKit.instaFolder,
                                requireContext(),
                                getVideoFileName(videoUrl)
                            )
                            editTextUrl.setText("")
                            videoUrl = ""
                        }
                    } else {
                        // In this path the children come from the Gson model; a null video_url or
                        // display_resources throws at the !! operator and is caught below, which
                        // also stops any remaining children.
                        var count = 0
                        responseModel.graphql.shortcode_media.edge_sidecar_to_children
                        Log.d("HELLO", "triggered on first method's inside")
                        val edges = responseModel.graphql.shortcode_media.edge_sidecar_to_children.edges
                        for (i in edges.indices) {
                            count++
                            if (edges[i].node.isIs_video) {
                                videoUrl = edges[i].node.video_url!!
                                AppKit.startDownload(
                                    videoUrl,
                                    AppKit.instaFolder,
                                    requireContext(),
                                    getVideoFileName(videoUrl)
                                )
                                editTextUrl.setText("")
                                videoUrl = ""
                            } else {
                                //getting max res image
                                val displayresources =
                                    edges[i].node.display_resources!!
                                // An empty display_resources list gives index -1 and throws, which
                                // the outer catch absorbs.
                                pictureUrl = displayresources[displayresources.size - 1].src!!

                                AppKit.startDownload(
                                    pictureUrl,
                                    AppKit.instaFolder,
                                    requireContext(),
                                    getImageFileName(pictureUrl)
                                )
                                editTextUrl.setText("")
                                pictureUrl = ""
                            }
                            if (count > edges.size - 1) {
                                break
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onError(e: Throwable) {
                AppKit.hideProgressBar(requireActivity())
                e.printStackTrace()
            }

            override fun onComplete() {
                AppKit.hideProgressBar(requireActivity())
            }
        }

    private fun callDownload(url: String) {
        val jsonUrl = getUrlWithoutParameters(url) + "?__a=1"
        try {
            if (AppKit.isInternetConnected(requireContext())) {
                if (apiTools != null) {
                    AppKit.showProgressBar(requireActivity())
                    // The cookie text joins the user_id and session_id stored in AppPrefs, giving
                    // for example "ds_user_id=42; sessionid=s1". Results arrive at igObserver.
                    apiTools.callIGResult(
                        igObserver,
                        jsonUrl,
                        "ds_user_id=" + AppPrefs.getInstance(requireActivity())
                            .getString("user_id") + "; sessionid=" + AppPrefs.getInstance(
                            requireActivity()
                        ).getString("session_id")
                    )
                }
            } else {
                AppKit.showToast(
                    requireActivity(),
                    resources.getString(R.string.no_internet)
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getImageFileName(urlString: String): String {
        var imageFileName = "Vid_Media_Insta_.png"
        try {
            val url = URL(urlString)
            val path = url.path
            val file = File(path)
            imageFileName = file.name
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }
        return imageFileName
    }

    /**
     * Works like getImageFileName, but falls back to a default ".mp4" name when the link is
     * malformed.
     */
    fun getVideoFileName(urlString: String): String {
        var fileName = "Vid_Media_Insta_.mp4"
        try {
            val url = URL(urlString)
            val path = url.path
            val file = File(path)
            fileName = file.name
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }
        return fileName
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing here ends the observer's life together with the fragment's.
        igObserver.dispose()
    }

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    private val igLoginResult: Int = 103

    /**
     * A quick text check comes first, then the parsed host must be exactly instagram.com or end
     * with ".instagram.com".
     */
    private fun isInstagramLink(url: String): Boolean {
        if (!url.contains("instagram.com")) {
            return false
        }
        val host = try {
            URI(url).host
        } catch (e: Exception) {
            // A syntax error rejects the link, but a link that parses without a host, such as
            // "instagram.com/p/abc" with no scheme, is accepted.
            return false
        } ?: return true
        val name = host.lowercase()
        return name == "instagram.com" || name.endsWith(".instagram.com")
    }

    private fun getUrlWithoutParameters(url: String?): String {
        return try {
            val uri = URI(url)
            // Rebuilding the URI with a null query drops everything after "?" and keeps the
            // scheme, authority, path and fragment.
            URI(uri.scheme, uri.authority, uri.path, null, uri.fragment).toString()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            AppKit.showToast(
                requireActivity(),
                resources.getString(R.string.invalid_url)
            )
            ""
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Acts only on the login request returning RESULT_OK; a cancelled or unrelated result
        // leaves the button as it was. The flag is read again because the login activity is what
        // stores it.
        if (requestCode == igLoginResult && resultCode == Activity.RESULT_OK) {
            val isInstaLoggedIn: Boolean = AppPrefs.getInstance(requireActivity())
                .getBoolean("isInstaLoggedIn")
            if (isInstaLoggedIn) {
                loginButton.visibility = View.GONE
                AppKit.showToast(requireContext(), "Logged In")
            } else {
                loginButton.visibility = View.VISIBLE
            }
        }
    }
}
