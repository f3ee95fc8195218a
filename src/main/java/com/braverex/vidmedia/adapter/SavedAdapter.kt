/*
 * Binds a list of FilesModel entries to card rows. Glide loads each entry's path into the
 * thumbnail, a play icon appears for names ending in mp4, and a tap on a card is passed to the
 * OnSavedClick given to the constructor, with that row's position.
 */
package com.braverex.vidmedia.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView
import com.braverex.vidmedia.R
import com.braverex.vidmedia.interfaces.OnSavedClick
import com.braverex.vidmedia.model.FilesModel

class SavedAdapter(
    val context: Context,
    val arrayList: ArrayList<FilesModel>,
    private val clickInterface: OnSavedClick
) : RecyclerView.Adapter<SavedAdapter.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val savedThumb: ImageView = itemView.findViewById(R.id.saved_thumb)
        val playItem: ImageView = itemView.findViewById(R.id.play_item)
        val savedCard: MaterialCardView = itemView.findViewById(R.id.saved_card)


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.items_saved, parent, false)

        return ViewHolder(view)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        Glide.with(context).load(arrayList[position].path).into(holder.savedThumb)

        // The check looks at the end of the name and is case-sensitive: clip.mp4 gets the icon,
        // while clip.MP4 and photo.jpg do not.
        if (arrayList[position].name.endsWith("mp4")) {

            holder.playItem.visibility = View.VISIBLE

        } else {

            // Both branches set the visibility, since a recycled row may still show the icon from
            // an earlier item.
            holder.playItem.visibility = View.GONE


        }

        holder.savedCard.setOnClickListener {

            clickInterface.onSavedItemClick(position)

        }
    }

    override fun getItemCount(): Int {

        return arrayList.size
    }
}
