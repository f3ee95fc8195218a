package com.braverex.vidmedia.model.story

/**
 * A user's full detail info, of which only the story items are kept.
 */
class FullDetailModel {
    /**
     * Unset when the JSON lacks reel_feed; reading it then throws.
     */
    lateinit var reel_feed: ReelFeedModel
}

class ReelFeedModel {
    lateinit var items: ArrayList<ItemModel>
}
