/*
 * Shows Facebook story nodes in a RecyclerView, one thumbnail per NodeModel, built from the first
 * attachment's preview image. Tapping the thumbnail or the download button hands the bound
 * position and node to FbStoryInterface, which decides what happens. A play icon appears only when
 * that attachment's media type name is "Video".
 */
package com.braverex.vidmedia.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.braverex.vidmedia.R
import com.braverex.vidmedia.interfaces.FbStoryInterface
import com.braverex.vidmedia.model.FBStoryModel.NodeModel
import java.util.ArrayList

class FbStoryAdapter(
    val context: Context,
    val arrayList: ArrayList<NodeModel>,
    val fbStoryInterface: FbStoryInterface
) : RecyclerView.Adapter<FbStoryAdapter.ViewHolder>() {


    /**
     * Caches the fb_story_list views so binding does no repeated lookups.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val storyThumb: ImageView = itemView.findViewById(R.id.story_thumb)
        val fab: FloatingActionButton = itemView.findViewById(R.id.download_story)
        val playStory: ImageView = itemView.findViewById(R.id.play_story)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater.inflate(R.layout.fb_story_list, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val nodeModel: NodeModel = arrayList[position]

        // Only attachment 0 is read, so a node with an empty attachments list throws here.
        val story =
            nodeModel.nodeDataModel.attachmentsList[0].mediaDataModel.previewImage.get("uri").asString

        // thumbnail(0.2f) shows a 20%-size copy first while the full image loads.
        Glide.with(context).load(story).thumbnail(0.2f).into(holder.storyThumb)

        holder.fab.setOnClickListener {
            // The position and node are the ones captured at bind time.
            fbStoryInterface.onFbStorySaveClick(position, nodeModel)
        }

        holder.storyThumb.setOnClickListener {
            fbStoryInterface.onFbStoryClick(position, nodeModel)
        }
        // Both branches set visibility, so a recycled holder never keeps the previous story's play
        // icon. The match is an exact, case-sensitive "Video".
        if (nodeModel.nodeDataModel.attachmentsList[0].mediaDataModel.__typename.equals("Video")) {
            holder.playStory.visibility = View.VISIBLE
        } else {
            holder.playStory.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }
}
