/*
 * Lists Instagram story trays in a RecyclerView using the Facebook user row layout, showing the
 * full name, the username and the profile picture. Only trays with a positive media_count get data
 * and a click listener that passes the position and tray to InstaUserInterface. Every other row is
 * blanked.
 */
package com.braverex.vidmedia.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.braverex.vidmedia.R
import com.braverex.vidmedia.interfaces.InstaUserInterface
import com.braverex.vidmedia.model.story.TrayModel
import de.hdodenhof.circleimageview.CircleImageView
import java.util.ArrayList

/**
 * The list comes first and the context second, which is the reverse of the other adapters'
 * parameter order.
 */
class InstaUserAdapter(
    private val trayList: ArrayList<TrayModel>,
    val context: Context,
    val userInterface: InstaUserInterface
) : RecyclerView.Adapter<InstaUserAdapter.ViewHolder>() {


    /**
     * The inflated fb_user_list layout must contain user_name and user as well as the ids shared
     * with FbUserAdapter.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val userName: TextView = itemView.findViewById(R.id.user_name)
        val userThumb: CircleImageView = itemView.findViewById(R.id.user_thumb)
        val user: LinearLayout = itemView.findViewById(R.id.user)
        val realName: TextView = itemView.findViewById(R.id.user_full_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.fb_user_list, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The username is forced visible on every bind, whatever a previous bind left behind.
        holder.userName.visibility = View.VISIBLE

        // Trays with no media get an empty row, so a recycled holder drops the previous tray's
        // data and click.
        if (trayList[position].media_count > 0) {
            holder.realName.text = trayList[position].user.full_name
            holder.userName.text = trayList[position].user.username
            Glide.with(context).load(trayList[position].user.profile_pic_url).thumbnail(0.2f).into(holder.userThumb)
            // The listener sits on the inner user layout, so taps outside it do nothing.
            holder.user.setOnClickListener {
                userInterface.onUserClick(position, trayList[position])
            }
        } else {
            holder.realName.text = ""
            holder.userName.text = ""
            // Clearing cancels any pending load and removes the old picture from the view.
            Glide.with(context).clear(holder.userThumb)
            holder.user.setOnClickListener(null)
        }

    }


    /**
     * Empty trays still count toward this total and take up a blank row each.
     */
    override fun getItemCount(): Int {
        return trayList.size
    }
}
