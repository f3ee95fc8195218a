/*
 * Shows Instagram story items in a RecyclerView, reusing the Facebook story layout. Each item gets
 * a thumbnail from its first image candidate and a play icon when media_type is 2. Tapping the row
 * or the download button hands the bound position and item to InstaStoryInterface.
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
import com.braverex.vidmedia.interfaces.InstaStoryInterface
import com.braverex.vidmedia.model.story.ItemModel
import java.util.ArrayList

class InstaStoryAdapter(
    val context: Context,
    val arrayList: ArrayList<ItemModel>,
    val instaStoryInterface: InstaStoryInterface
) : RecyclerView.Adapter<InstaStoryAdapter.ViewHolder>() {


    /**
     * Uses the same view ids as fb_story_list, which is the layout inflated below.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val storyThumb: ImageView = itemView.findViewById(R.id.story_thumb)
        val saveStory: FloatingActionButton = itemView.findViewById(R.id.download_story)
        val playStory: ImageView = itemView.findViewById(R.id.play_story)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater.inflate(R.layout.fb_story_list, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val itemModel: ItemModel = arrayList[position]
        // A failure while choosing the icon or loading the image is only logged. The click
        // listeners below are still set, so the row stays usable.
        try {
            // A media_type of 2 shows the play icon. Any other value hides it, which resets a
            // recycled holder.
            if (itemModel.media_type == 2) {
                holder.playStory.visibility = View.VISIBLE
            } else {
                holder.playStory.visibility = View.GONE
            }
            // Takes candidates[0] without a thumbnail step, so an empty candidates list lands in
            // the catch.
            Glide.with(context).load(itemModel.image_versions2.candidates[0].url).into(holder.storyThumb)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        holder.saveStory.setOnClickListener {
            instaStoryInterface.onStorySaveClick(position, itemModel)
        }

        // The whole row is clickable here, unlike the Facebook adapter, which listens on the
        // thumbnail only.
        holder.itemView.setOnClickListener {
            instaStoryInterface.onStoryClick(position, itemModel)
        }


    }


    override fun getItemCount(): Int {
        return arrayList.size
    }
}
