/*
 * Callbacks for opening or saving a story item, given its list position.
 */
package com.braverex.vidmedia.interfaces

import com.braverex.vidmedia.model.story.ItemModel

interface InstaStoryInterface {
    fun onStoryClick(position: Int, item: ItemModel)
    fun onStorySaveClick(position: Int, item: ItemModel)
}
