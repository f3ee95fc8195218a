/*
 * Lists Facebook story owners in a RecyclerView, one row per NodeModel, with a name and a circular
 * profile picture. A tap anywhere on the row passes the position and node to FbUserInterface.
 */
package com.braverex.vidmedia.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.braverex.vidmedia.R
import com.braverex.vidmedia.interfaces.FbUserInterface
import com.braverex.vidmedia.model.FBStoryModel.NodeModel
import de.hdodenhof.circleimageview.CircleImageView
import java.util.ArrayList

class FbUserAdapter(
    val context: Context,
    val arrayList: ArrayList<NodeModel>,
    val fbUserInterface: FbUserInterface
) : RecyclerView.Adapter<FbUserAdapter.ViewHolder>() {


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val userThumb: CircleImageView = itemView.findViewById(R.id.user_thumb)
        val userFullName: TextView = itemView.findViewById(R.id.user_full_name)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater.inflate(R.layout.fb_user_list, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {


        // The name comes from the story_bucket_owner JSON object, not from owner.
        holder.userFullName.text =
            arrayList[position].nodeDataModel.story_bucket_owner["name"].asString

        // The picture URI is read from owner's nested profile_picture object. It throws if either
        // key is absent.
        val userThumb =
            (arrayList[position].nodeDataModel.owner.getAsJsonObject("profile_picture")["uri"].asString)
        Glide.with(context).load(userThumb).thumbnail(0.2f).into(holder.userThumb)
        // The node is looked up again at click time, using the position captured when the row was
        // bound.
        holder.itemView.setOnClickListener {
            fbUserInterface.onFbUserClick(position, arrayList[position])
        }

    }


    override fun getItemCount(): Int {
        return arrayList.size
    }
}
