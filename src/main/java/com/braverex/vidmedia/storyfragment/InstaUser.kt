/*
 * Shows a list of users whose stories can be opened, once the user has logged in through the
 * InstaLogin activity. On creation it reads a stored login flag. When the flag is set, it fetches
 * stories through APITools with a cookie built from the stored user_id and session_id.
 * storyObserver then fills the RecyclerView with an InstaUserAdapter that is given this fragment
 * as its InstaUserInterface, and onUserClick opens InstaStory. The login button, the activity
 * result for request 103 and the log-out dialog each set the flag and switch between the button
 * and the list.
 */
package com.braverex.vidmedia.storyfragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.braverex.vidmedia.R
import com.braverex.vidmedia.accessory.AppKit
import com.braverex.vidmedia.accessory.AppPrefs
import com.braverex.vidmedia.adapter.InstaUserAdapter
import com.braverex.vidmedia.api.APITools
import com.braverex.vidmedia.interfaces.InstaUserInterface
import com.braverex.vidmedia.login.InstaLogin
import com.braverex.vidmedia.model.story.StoryModel
import com.braverex.vidmedia.model.story.TrayModel

import io.reactivex.observers.DisposableObserver

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InstaUser : Fragment(), InstaUserInterface {
    lateinit var recyclerView: RecyclerView
    lateinit var swipe: SwipeRefreshLayout
    lateinit var instaUserAdapter: InstaUserAdapter
    lateinit var loginButton: MaterialButton
    lateinit var appPrefs: AppPrefs
    var isLoggedIn = false
    /**
     * Assigned in onCreateView and assigned again at the start of every getInstaUsers call.
     */
    lateinit var apiTools: APITools
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_facebook_story, container, false)
        swipe = view.findViewById(R.id.refresh)
        recyclerView = view.findViewById(R.id.stories)
        loginButton = view.findViewById(R.id.login)
        // Built directly here, while onActivityResult goes through AppPrefs.getInstance; both read
        // the same "isInstaLoggedIn" key.
        appPrefs = AppPrefs(requireContext())
        setHasOptionsMenu(true)
        // Kept current by the login result and the log-out dialog
        isLoggedIn = appPrefs.getBoolean("isInstaLoggedIn")
        if (isLoggedIn) {
            // The spinner is started before the load. It is stopped in storyObserver's onNext and
            // onError, or in the no-internet branch of getInstaUsers.
            swipe.isRefreshing = true
            loginButton.visibility = View.GONE
            initData()
        } else {
            loginButton.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        }
        // A refresh hides the list until onNext shows it again. When logged out, nothing would be
        // loaded, so the spinner is simply cancelled.
        swipe.setOnRefreshListener {
            if (isLoggedIn) {
                recyclerView.visibility = View.GONE
                initData()
            } else swipe.isRefreshing = false
        }
        apiTools = APITools.getInstance(requireActivity())
        loginButton.setOnClickListener {
            if (AppKit.isInternetConnected(requireContext())) {
                // Request code 103 must match the check in onActivityResult, or the login result
                // is ignored.
                startActivityForResult(
                    Intent(requireActivity(), InstaLogin::class.java),
                    103
                )
            } else Toast.makeText(
                requireContext(),
                resources.getString(R.string.no_internet),
                Toast.LENGTH_SHORT
            ).show()
        }
        return view
    }

    private fun initData() {
        // The load starts on Dispatchers.Default, so the no-internet branch of getInstaUsers has
        // to switch to Main before it touches views.
        CoroutineScope(Dispatchers.Default).launch {
            getInstaUsers()
        }
    }

    /**
     * Turns the story response into the user list; both outcomes of onNext, and onError, stop the
     * refresh spinner.
     */
    private val storyObserver: DisposableObserver<StoryModel> =
        object : DisposableObserver<StoryModel>() {
            override fun onNext(response: StoryModel) {
                try {
                    // Only tray entries with a user and a full_name are listed
                    val users: ArrayList<TrayModel> = arrayListOf()
                    // A null tray throws here and lands in the outer catch, which shows the error
                    // toast and stops the spinner.
                    for (i in 0..response.tray!!.size - 1) {
                        // An entry that throws while its user is read is skipped, instead of
                        // aborting the whole list.
                        try {
                            if (response.tray!![i].user.full_name != null) {
                                users.add(response.tray!![i])
                            }
                        } catch (ignored: java.lang.Exception) {
                        }
                    }
                    // A new adapter replaces the previous one on every load. The fragment is
                    // passed so that taps reach onUserClick.
                    instaUserAdapter = InstaUserAdapter(
                        users, requireContext(), this@InstaUser
                    )
                    recyclerView.adapter = instaUserAdapter
                    recyclerView.visibility = View.VISIBLE
                    swipe.isRefreshing = false
                } catch (e: java.lang.Exception) {
                    swipe.isRefreshing = false
                    Toast.makeText(
                        requireContext(),
                        "Error While Loading Stories",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    e.printStackTrace()
                }
            }

            // Only the spinner is stopped here; no toast is shown, and a list hidden by a refresh
            // stays hidden.
            override fun onError(e: Throwable) {
                swipe.isRefreshing = false
                e.printStackTrace()
            }

            override fun onComplete() {}
        }

    private suspend fun getInstaUsers() {
        apiTools = APITools.getInstance(requireActivity())
        try {
            if (AppKit.isInternetConnected(requireContext())) {
                if (apiTools != null) {
                    // Stories are requested with the stored session cookie
                    apiTools.getIGStory(
                        storyObserver,
                        "ds_user_id=" + appPrefs.getString("user_id") + "; sessionid=" + appPrefs.getString(
                            "session_id"
                        )
                    )
                }
            } else {
                // This runs on the Default dispatcher, so the spinner and the toast are handled on
                // Main.
                withContext(Dispatchers.Main) {
                    swipe.isRefreshing = false
                    AppKit.showToast(
                        requireActivity(),
                        requireActivity().resources.getString(R.string.no_internet)
                    )
                }
            }
        } catch (e: Exception) {
            // Errors thrown while starting the request are only printed.
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the login request is handled, and a result other than RESULT_OK leaves the screen
        // as it was.
        if (requestCode == 103) {
            if (resultCode == Activity.RESULT_OK) {
                // The flag is read back from stored prefs; the returned Intent is not read.
                isLoggedIn =
                    AppPrefs.getInstance(requireActivity()).getBoolean("isInstaLoggedIn")
                if (isLoggedIn) {
                    loginButton.visibility = View.GONE
                    // The list is shown before the data arrives, and the spinner is not started on
                    // this path.
                    recyclerView.visibility = View.VISIBLE
                    initData()
                } else {
                    loginButton.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                }
            }
        }
    }

    override fun onUserClick(pos: Int, trayModel: TrayModel) {
        val intent = Intent(requireContext(), InstaStory::class.java)
        intent.putExtra("name", trayModel.user.full_name)
        // InstaStory gets the user's pk as a string under "userid" and full_name under "name".
        intent.putExtra("userid", trayModel.user.pk.toString())
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Adds the log-out entry that onOptionsItemSelected looks for; setHasOptionsMenu in
        // onCreateView is what makes this run.
        inflater.inflate(R.menu.log_out, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.log_out_op) {
            showLogOutDialog()
        }
        // Returns false even after the log-out dialog is shown, so the selection is not reported
        // as consumed.
        return false
    }

    private fun showLogOutDialog() {
        val builder: MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(
            requireContext()
        )
        builder.setTitle(getString(R.string.log_out))
        // The dialog cannot be cancelled, so only Yes or No closes it.
        builder.setCancelable(false)
        builder.setMessage(getString(R.string.log_out_desc))
        // Yes clears the flag and the stored cookie, csrf, session and user id. The current
        // adapter stays set on the hidden list, and the login button is shown again.
        builder.setPositiveButton(
            getString(R.string.yes)
        ) { dialog, id ->
            appPrefs.putBoolean("isInstaLoggedIn", false)
            isLoggedIn = false
            appPrefs.putString("Cookies", "")
            appPrefs.putString("csrf", "")
            appPrefs.putString("session_id", "")
            appPrefs.putString("user_id", "")
            dialog.dismiss()
            recyclerView.visibility = View.GONE
            loginButton.visibility = View.VISIBLE
        }
        builder.setNegativeButton(
            getString(R.string.no)
        ) { dialog, id ->
            dialog.dismiss()
        }
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }
}
