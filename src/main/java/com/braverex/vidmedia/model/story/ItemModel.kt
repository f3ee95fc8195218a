package com.braverex.vidmedia.model.story

/**
 * One story item; media_type 2 is a video, anything else an image.
 */
class ItemModel {
    var media_type: Int = 0
    lateinit var image_versions2: ImageVersionModel
    /**
     * Only video items (media_type 2) carry video_versions; for images it stays unset.
     */
    lateinit var video_versions: ArrayList<VideoVersionModel>
}

class ImageVersionModel {
    lateinit var candidates: ArrayList<CandidateModel>
}

class CandidateModel {
    var url: String? = null
}

class VideoVersionModel {
    var url: String? = null
}
