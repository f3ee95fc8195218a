/*
 * Gathers stateless helpers for the link screens: a network check, pasting the clipboard into a
 * field, short toasts, a blocking progress dialog, and handing a file to the system
 * DownloadManager under a per-app folder. The progress dialog is the one piece of shared state. It
 * is held in the companion, so showProgressBar and hideProgressBar pair up around a background
 * task whichever activity calls them.
 */
package com.braverex.vidmedia.accessory

import android.app.Activity
import android.app.Dialog
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import com.braverex.vidmedia.R

class AppKit {
    companion object {
        /**
         * Folders under the public Download directory, so a file lands in the folder that the
         * app's saved path in Constants lists (Download/Vid Media/<app>).
         */
        const val instaFolder = "Vid Media/Instagram/"
        const val facebookFolder = "Vid Media/Facebook/"
        const val twitterFolder = "Vid Media/Twitter/"
        const val shareChatFolder = "Vid Media/ShareChat/"
        const val chingariFolder = "Vid Media/Chingari/"
        const val roposoFolder = "Vid Media/Roposo/"
        const val joshFolder = "Vid Media/Josh/"

        private var progressDialog: Dialog? = null

        fun isInternetConnected(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network the safe call yields null, and so false.
            return manager.activeNetworkInfo?.isConnected == true
        }

        fun pasteUrl(context: Context, field: EditText) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = clipboard.primaryClip
            if (clip != null && clip.itemCount > 0) {
                // Only the first clip item is used. An empty or absent clip leaves the field
                // untouched.
                field.setText(clip.getItemAt(0).coerceToText(context))
            }
        }

        fun showToast(context: Context, text: String) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }

        /** A second call while the dialog shows keeps the one already on screen. */
        fun showProgressBar(activity: Activity) {
            if (progressDialog?.isShowing == true) return
            progressDialog = Dialog(activity).apply {
                setContentView(ProgressBar(activity))
                // Not cancelable, so only hideProgressBar removes it.
                setCancelable(false)
                show()
            }
        }

        fun hideProgressBar(activity: Activity) {
            progressDialog?.dismiss()
            // Clearing the reference lets the next showProgressBar build a fresh dialog. With no
            // dialog held, this call does nothing.
            progressDialog = null
        }

        fun startDownload(url: String, folder: String, context: Context, fileName: String) {
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle(fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, folder + fileName)
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
            showToast(context, context.getString(R.string.download_started))
        }
    }
}
