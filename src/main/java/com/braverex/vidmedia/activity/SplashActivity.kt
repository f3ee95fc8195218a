/*
 * Runs the launch sequence: check for an immediate in-app update, then the storage read
 * permission, then, after a one-second delay, route to the main screen or to a section activity
 * chosen from shared text. checkForAppUpdates reaches checkPermissions either directly or, when
 * the update flow ran, through onActivityResult. checkPermissions reaches launchApp either at once
 * or through onRequestPermissionsResult. Request code 101 serves both the update flow and the
 * permission request, and each returns through its own callback. onResume resumes an immediate
 * update that is already in progress.
 */
package com.braverex.vidmedia.activity

import android.Manifest
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.braverex.vidmedia.R

class SplashActivity : AppCompatActivity() {
    /**
     * Created in onCreate and read with !! afterwards, so every use, including the one in
     * onResume, relies on onCreate having run first.
     */
    var appUpdateManager: AppUpdateManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        appUpdateManager = AppUpdateManagerFactory.create(this)

        checkForAppUpdates()
    }

    private fun checkForAppUpdates() {
        // The outer try only covers getting the task and registering listeners; if it throws, no
        // path reaches checkPermissions and the splash stays open.
        try {
            val appUpdateInfoTask = appUpdateManager!!.appUpdateInfo

            // Only an available update that allows the IMMEDIATE type starts the flow; every other
            // outcome, including a failed check, moves on to the permission check.
            appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                ) {
                    try {
                        appUpdateManager!!.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            this,
                            101
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        // If the update flow cannot be launched, continue with the permission check
                        e.printStackTrace()
                        checkPermissions()
                    }
                } else {
                    // No update or update not allowed, continue with permission check
                    checkPermissions()
                }
            }.addOnFailureListener { e ->
                // If update check fails, proceed with permission check
                e.printStackTrace()
                checkPermissions()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun checkPermissions() {
        // Below API 23, permissions are granted at install time, so launch goes ahead without a
        // runtime request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                launchApp()
            } else {
                requestPerm()
            }
        } else {
            launchApp()
        }
    }

    private fun requestPerm() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            101
        )
    }

    private fun launchApp() {
        // Routing waits one second on the main looper, which keeps the splash layout visible
        // before handleIntents runs.
        Handler(Looper.getMainLooper()).postDelayed({
            handleIntents()
        }, 1000)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String?>,
        grantResults: IntArray
    ) {
        // Only the first result is checked, matching the single permission asked for in
        // requestPerm; an empty array, as when the request is interrupted, counts as a denial.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchApp()
        } else {
            Toast.makeText(this, getString(R.string.perm_error), Toast.LENGTH_SHORT).show()
            Handler().postDelayed({ finish() }, 1000)
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun handleIntents() {
        val intent = Intent(this, MainActivity::class.java)

        // The main screen opens only when the action is not ACTION_SEND and the type is not
        // text/plain; if either one matches, the shared text is inspected instead.
        if (Intent.ACTION_SEND != getIntent().action && "text/plain" != getIntent().type) {
            startActivity(intent)
            finish()
        } else {
            val sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT)
            // Branches are tried top to bottom and the first substring match wins, so text
            // containing both "facebook.com" and "josh" opens FacebookActivity; the whole shared
            // text is passed as the "url" extra.
            if (sharedText != null && (sharedText.contains("facebook.com"))) {
                val facebookIntent = Intent(this, FacebookActivity::class.java)
                facebookIntent.putExtra("url", sharedText)
                startActivity(facebookIntent)
                finish()
            } else if (sharedText != null && (sharedText.contains("instagram.com"))) {
                val instagramIntent = Intent(this, InstagramActivity::class.java)
                instagramIntent.putExtra("url", sharedText)
                startActivity(instagramIntent)
                finish()
            } else if (sharedText != null && (sharedText.contains("twitter.com"))) {
                val twitterIntent = Intent(this, TwitterActivity::class.java)
                twitterIntent.putExtra("url", sharedText)
                startActivity(twitterIntent)
                finish()
            } else if (sharedText != null && (sharedText.contains("sharechat"))) {
                val shareChatIntent = Intent(this, ShareChatActivity::class.java)
                shareChatIntent.putExtra("url", sharedText)
                startActivity(shareChatIntent)
                finish()
            } else if (sharedText != null && (sharedText.contains("chingari"))) {
                val chingariIntent = Intent(this, ChingariActivity::class.java)
                chingariIntent.putExtra("url", sharedText)
                startActivity(chingariIntent)
                finish()
            } else if (sharedText != null && (sharedText.contains("roposo"))) {
                val roposoIntent = Intent(this, RoposoActivity::class.java)
                roposoIntent.putExtra("url", sharedText)
                startActivity(roposoIntent)
                finish()
            } else if (sharedText != null && (sharedText.contains("josh"))) {
                val joshIntent = Intent(this, JoshActivity::class.java)
                joshIntent.putExtra("url", sharedText)
                startActivity(joshIntent)
                finish()
            } else {
                Toast.makeText(this, "Not Supported URL", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // An immediate update that was started earlier and is still running when the user returns
        // is relaunched here, so it stays in front.
        appUpdateManager!!.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                try {
                    appUpdateManager!!.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.IMMEDIATE,
                        this,
                        101
                    )
                } catch (e: IntentSender.SendIntentException) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both success and failure of the update flow continue to the permission check, so a
        // declined update does not block launch.
        if (requestCode == 101) {
            if (resultCode != RESULT_OK) {
                // Update failed or cancelled
                checkPermissions()
            } else {
                // Update was successful
                checkPermissions()
            }
        }
    }
}
