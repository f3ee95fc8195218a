package com.braverex.vidmedia.model.story

/**
 * The reels tray: one entry per account with a current story.
 */
class StoryModel {
    /**
     * Nullable, so a reply without "tray", like "{}", reads as null.
     */
    var tray: ArrayList<TrayModel>? = null
}
